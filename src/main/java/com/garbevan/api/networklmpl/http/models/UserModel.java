/*
 * Copies a user object into public fields, with str() turning absent or JSON null strings into
 * null and optInt or optBoolean turning absent numbers and flags into 0 and false. Since false is
 * also what an absent flag reads as, the has_* fields record whether those keys were present.
 * Nested twitter, facebook and enrollment objects become holders only when present, and the
 * enrollments array becomes a list of Install; the raw JSON is kept for toString.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.Install;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server sends it. The has_* flags tell whether the key was present.
 */
public class UserModel {

	public static class Twitter {
		public int id;
		public String screen_name;
	}

	public static class Facebook {
		public String id;
		public String name;
	}

	public int id;
	public String username;
	public String fullname;
	public int friends_count;
	public String email;
	public String country;
	public String icon_url;
	public String icon_used;
	public boolean is_guest;
	public boolean is_secured;
	public boolean is_following;
	public boolean is_followed;
	public boolean is_blocking;
	public boolean has_icon_url;
	public boolean has_icon_used;
	public boolean has_is_guest;
	public boolean has_is_secured;
	public Twitter twitter;
	public Facebook facebookAccount;
	public Install install;
	public int installs_count;
	public List<Install> installs;

	/**
	 * Kept only so toString() can give back the server's object as received.
	 */
	private final JSONObject mJson;

	public UserModel(JSONObject json) throws JSONException {
		if (json == null) throw new JSONException("no user");
		mJson = json;
		id = json.optInt("id");
		username = str(json, "username");
		fullname = str(json, "fullname");
		friends_count = json.optInt("friends_count");
		email = str(json, "email");
		country = str(json, "country");
		has_icon_url = json.has("icon_url");
		icon_url = str(json, "icon_url");
		has_icon_used = json.has("icon_used");
		icon_used = str(json, "icon_used");
		has_is_guest = json.has("is_guest");
		is_guest = json.optBoolean("is_guest");
		has_is_secured = json.has("is_secured");
		is_secured = json.optBoolean("is_secured");
		is_following = json.optBoolean("is_following");
		is_followed = json.optBoolean("is_followed");
		is_blocking = json.optBoolean("is_blocking");
		JSONObject t = json.optJSONObject("twitter");
		if (t != null) {
			twitter = new Twitter();
			twitter.id = t.optInt("id");
			twitter.screen_name = str(t, "screen_name");
		}
		JSONObject f = json.optJSONObject("facebook");
		if (f != null) {
			facebookAccount = new Facebook();
			facebookAccount.id = str(f, "id");
			facebookAccount.name = str(f, "name");
		}
		JSONObject enrollment = json.optJSONObject("enrollment");
		if (enrollment != null) install = new Install(enrollment);
		// Read separately from the array, so the count can be set while installs stays null.
		installs_count = json.optInt("enrollments_count");
		JSONArray enrollments = json.optJSONArray("enrollments");
		if (enrollments != null) {
			installs = new ArrayList<Install>();
			for (int i = 0; i < enrollments.length(); i++) {
				installs.add(new Install(enrollments.getJSONObject(i)));
			}
		}
	}

	/** The string value of key, or null when it is absent or JSON null. */
	static String str(JSONObject json, String key) {
		// isNull is true for both a missing key and JSON null; otherwise optString turns numbers
		// and booleans into text, e.g. "id":5 gives "5". Package-private so the other models share
		// it.
		return json.isNull(key) ? null : json.optString(key);
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}
