/*
 * Keeps the SDK's state as string and boolean entries in one private SharedPreferences file, most
 * values as JSON text. Per-user entries use the user id as a key suffix, for example "userkey_42"
 * or "funnel_42". Reads go through getJSON, which returns null both for a missing entry and for
 * one that fails to parse, so callers treat broken data as absent. Funnel states are stored per
 * user id, and transferFunnelStatesFromGuestUser merges the guest's entry into a new user's entry
 * and then deletes it.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's persisted state, in the SharedPreferences file "garbevan".
 */
public class Preferences {
    /**
     * User id under which a guest's funnel states are stored, compared as a string against
     * getStringUserId().
     */
    private static final String GUEST_ID = "-1";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("garbevan", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        // commit() writes synchronously on the calling thread, and its boolean result is not
        // checked.
        prefs(context).edit().putString(key, value).commit();
    }

    private static JSONObject getJSON(Context context, String key) {
        String s = prefs(context).getString(key, null);
        try {
            // A parse failure is logged and returns null, the same as a missing key, so the caller
            // cannot tell the two apart.
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            PNLog.w(LogFilter.APPLICATION, "Broken preference " + key + ": " + e.getMessage());
            return null;
        }
    }

    // userkey, per user id
    public static String getUserKey(Context context, String userId) {
        return prefs(context).getString("userkey_" + userId, null);
    }

    public static void saveUserKey(Context context, String userkey, String userId) {
        put(context, "userkey_" + userId, userkey);
    }

    // privacy agreement, per agreement version
    public static boolean getStateOfAgreement(Context context, String agreementVersion) {
        // Defaults to false when no entry exists for that version.
        return prefs(context).getBoolean("agreement_" + agreementVersion, false);
    }

    // game of the last session; an empty Game before any session was stored
    public static Game getGameInformation(Context context) {
        JSONObject json = getJSON(context, "game");
        // An empty JSONObject is substituted so the Game constructor is never given null.
        return new Game(json != null ? json : new JSONObject());
    }

    public static void saveGameInformation(Context context, Game game) {
        put(context, "game", game.toJSONObject().toString());
    }

    // current user, restored at start-up
    public static void saveCurrentUserData(Context context, User user) {
        JSONObject json = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so a user with no icon URL is
            // stored without "icon_url" and is read back as null by optString(..., null).
            json.put("id", user.getUserId()).put("username", user.getUsername()).put("fullname", user.getFullname())
                .put("is_guest", user.isGuest()).put("icon_url", user.getIconUrl()).put("country", user.getCountryCode());
        } catch (JSONException e) {
            // not thrown for these values
        }
        put(context, "current_user", json.toString());
    }

    /**
     * Returns null when no user was saved.
     */
    public static User getCurrentUserData(Context context) {
        // Null here covers both "never saved" and "stored JSON is unreadable".
        JSONObject json = getJSON(context, "current_user");
        if (json == null) {
            return null;
        }
        User user = new User();
        // optInt and optBoolean give 0 and false for missing fields, while the optString calls
        // give null.
        user.setmUserId(json.optInt("id"));
        user.setmUsername(json.optString("username", null));
        user.setFullname(json.optString("fullname", null));
        user.setIsGuest(json.optBoolean("is_guest"));
        user.setmIconUrl(json.optString("icon_url", null));
        user.setmCountryCode(json.optString("country", null));
        return user;
    }

    // user icon url, per user id
    public static void saveUserIconUrl(Context context, String userId, String iconUrl) {
        put(context, "icon_url_" + userId, iconUrl);
    }

    // "update required" flag
    public static void enableUpdateStateFlag(Context context) {
        prefs(context).edit().putBoolean("update_state", true).commit();
    }

    public static void disableUpdateStateFlag(Context context) {
        prefs(context).edit().putBoolean("update_state", false).commit();
    }

    public static boolean getUpdateStateFlag(Context context) {
        return prefs(context).getBoolean("update_state", false);
    }

    // splashes of the last session
    public static void updateSplashesCache(Context context, List<Splash> splashes, SplashManager splashManager) {
        // Replaces the whole cached list, so splashes not in this call are dropped.
        put(context, "splashes", MiscUtil.convertToJSONArray(splashes).toString());
    }

    public static List<Splash> getAllSplashes(Context context) {
        List<Splash> splashes = new ArrayList<Splash>();
        try {
            // The default "[]" yields an empty list when nothing is cached.
            JSONArray array = new JSONArray(prefs(context).getString("splashes", "[]"));
            for (int i = 0; i < array.length(); i++) {
                splashes.add(new Splash(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Splashes parsed before the error are kept; if element 2 is not an object, elements 0
            // and 1 are returned.
            PNLog.w(LogFilter.SPLASH, "Broken splash cache: " + e.getMessage());
        }
        return splashes;
    }

    // funnel step states, per user id: {"step": "SENT"|"INVALID"|"UNSENT"}
    public static void saveFunnelState(Context context, User user, HashMap<String, User.FunnelState> states) {
        saveFunnelState(context, user.getStringUserId(), states);
    }

    private static void saveFunnelState(Context context, String userId, HashMap<String, User.FunnelState> states) {
        JSONObject json = new JSONObject();
        try {
            for (String step : states.keySet()) {
                // Each step is stored as the state's getValue() string.
                json.put(step, states.get(step).getValue());
            }
        } catch (JSONException e) {
            // not thrown for string values
        }
        // Overwrites the user's whole entry, so steps missing from states are lost.
        put(context, "funnel_" + userId, json.toString());
    }

    public static HashMap<String, User.FunnelState> getFunnelState(Context context, User user) {
        return getFunnelState(context, user.getStringUserId());
    }

    private static HashMap<String, User.FunnelState> getFunnelState(Context context, String userId) {
        HashMap<String, User.FunnelState> states = new HashMap<String, User.FunnelState>();
        JSONObject json = getJSON(context, "funnel_" + userId);
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String step = it.next();
                // valueOf turns the stored string back into a constant; an unknown string throws
                // IllegalArgumentException, which is not caught here.
                states.put(step, User.FunnelState.valueOf(json.optString(step)));
            }
        }
        return states;
    }

    /**
     * Moves the guest's funnel states to newUser (the guest's entries win only for steps newUser lacks).
     */
    public static void transferFunnelStatesFromGuestUser(Context context, User newUser) {
        HashMap<String, User.FunnelState> states = getFunnelState(context, GUEST_ID);
        // Returns when the guest has nothing or the new user is the guest, so the guest entry is
        // never deleted right after being saved to itself.
        if (states.isEmpty() || GUEST_ID.equals(newUser.getStringUserId())) {
            return;
        }
        // putAll lets the new user's entries overwrite the guest's; guest {a:SENT, b:UNSENT} plus
        // user {b:SENT} gives {a:SENT, b:SENT}.
        states.putAll(getFunnelState(context, newUser));
        saveFunnelState(context, newUser, states);
        // Removal follows the save, so once the merge is written the next transfer finds no guest
        // states and returns early.
        prefs(context).edit().remove("funnel_" + GUEST_ID).commit();
    }
}
