/*
 * Holds the game's master lists in one shared instance and fills them from one of two sources. The
 * getters load the asset copy on their first call, and startSynchronizationWithServer downloads
 * the server's copy, whose callback hands the JSON to set. set parses all three arrays and swaps
 * in the new lists together. Every method that touches the fields runs under the instance lock,
 * either directly or through a synchronized caller.
 */
package com.garbevan.api.manager;

import android.content.Context;

import com.garbevan.Achievement;
import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Item;
import com.garbevan.Leaderboard;
import com.garbevan.api.tasks.MasterSyncTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's master data: leaderboards, achievements and items. Until the server answers, the
 * offline copy in assets (Config.mPlistPath, JSON of the same shape as the server's answer:
 * {"leaderboards":[...], "achievements":[...], "items":[...]}) is used.
 */
public class MasterManager {

    /**
     * Exceptions from the download are turned into failures, so a caller handles only these two
     * outcomes.
     */
    public interface syncServerListener {
        public void onSuccess();

        public void onFailure(GarbevanError error);
    }

    /**
     * Created eagerly with no data; the lists stay null until a getter loads the asset copy or a
     * sync calls set.
     */
    private static final MasterManager instance = new MasterManager();

    /**
     * The three lists are replaced together and are always read-only, since they are built only by
     * unmodifiableList or emptyList.
     */
    private List<Leaderboard> mLeaderboards;
    private List<Achievement> mAchievements;
    private List<Item> mItems;

    public static MasterManager getInstance() {
        return instance;
    }

    /**
     * The first getter call reads the asset and later calls just return the held list; the lock
     * keeps a reader from seeing the three lists mid-replacement.
     */
    public synchronized List<Leaderboard> getLeaderboards() {
        loadOfflineCopy();
        return mLeaderboards;
    }

    public synchronized List<Achievement> getAchievements() {
        loadOfflineCopy();
        return mAchievements;
    }

    public synchronized List<Item> getItems() {
        loadOfflineCopy();
        return mItems;
    }

    /**
     * Downloads the master data and replaces what is held; exactly one of onSuccess / onFailure.
     */
    public MasterSyncTask startSynchronizationWithServer(final syncServerListener listener) {
        MasterSyncTask task = new MasterSyncTask(GarbevanController.getInstance().getHttpService(), new MasterManagerListener() {
            public void onMasterSyncSuccess(JSONObject master) throws JSONException {
                set(master);
                listener.onSuccess();
            }

            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            public void onException(Exception exn) {
                // The exception travels inside a GarbevanError with the code "exception", so the
                // caller sees it as an ordinary failure.
                listener.onFailure(new GarbevanError("exception", exn));
            }

            public void onComplete() {
            }
        });
        // withSession with no pairs sends only the session parameter.
        return (MasterSyncTask) task.execute(RequestParams.withSession());
    }

    /**
     * All three lists are built before any field is assigned, so a JSONException on a bad entry
     * leaves the held data as it was, and onSuccess is never reached.
     */
    private synchronized void set(JSONObject master) throws JSONException {
        List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        List<Achievement> achievements = new ArrayList<Achievement>();
        List<Item> items = new ArrayList<Item>();
        JSONArray array = master.optJSONArray("leaderboards");
        // A missing key, or one that is not an array, gives an empty list; an element that is not
        // an object throws JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            leaderboards.add(new Leaderboard(array.getJSONObject(i)));
        }
        array = master.optJSONArray("achievements");
        for (int i = 0; array != null && i < array.length(); i++) {
            achievements.add(new Achievement(array.getJSONObject(i)));
        }
        array = master.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new Item(array.getJSONObject(i)));
        }
        mLeaderboards = Collections.unmodifiableList(leaderboards);
        mAchievements = Collections.unmodifiableList(achievements);
        mItems = Collections.unmodifiableList(items);
    }

    private void loadOfflineCopy() {
        // mItems serves as the loaded marker, so if a sync finishes before the first getter call,
        // the asset is never read.
        if (mItems != null) {
            return;
        }
        // Empty lists go in before the read, so a missing or broken asset still counts as loaded
        // and is not retried on every call.
        mLeaderboards = Collections.emptyList();
        mAchievements = Collections.emptyList();
        mItems = Collections.emptyList();
        try {
            Context context = GarbevanController.getInstance().getAppContext();
            InputStream in = context.getAssets().open(Config.mPlistPath);
            // The "\\A" delimiter makes next() return the whole stream as one token; an empty
            // asset throws NoSuchElementException, which ends in the warning below.
            try {
                set(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            } finally {
                // The stream is closed even when parsing fails.
                in.close();
            }
        } catch (Exception e) {
            PNLog.w(LogFilter.MASTER, "No offline master data: " + e);
        }
    }
}
