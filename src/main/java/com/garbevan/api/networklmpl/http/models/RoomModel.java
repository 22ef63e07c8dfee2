/*
 * Maps a room object onto public fields, with absent numbers becoming 0 and absent booleans false,
 * except the version range, which defaults to 0 and Integer.MAX_VALUE so an absent bound does not
 * narrow it. Members are parsed through parseMemberships, which other code can also call on a bare
 * array.
 */
package com.garbevan.api.networklmpl.http.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room: {id, name, max_members, is_public, is_pairing_requested, is_locked, lobby_id,
 * min_version, max_version, memberships[]}.
 */
public class RoomModel {

	public String id;
	public String name;
	public int max_members;
	public boolean is_public;
	public boolean is_pairing_requested;
	public boolean is_locked;
	public int lobby_id;
	public int minVersion;
	public int maxVersion;
	public List<MembershipModel> memberships;

	public RoomModel(JSONObject json) throws JSONException {
		if (json == null) throw new JSONException("no room");
		id = UserModel.str(json, "id");
		name = UserModel.str(json, "name");
		max_members = json.optInt("max_members");
		is_public = json.optBoolean("is_public");
		is_pairing_requested = json.optBoolean("is_pairing_requested");
		is_locked = json.optBoolean("is_locked");
		lobby_id = json.optInt("lobby_id");
		minVersion = json.optInt("min_version", 0);
		maxVersion = json.optInt("max_version", Integer.MAX_VALUE);
		memberships = parseMemberships(json.optJSONArray("memberships"));
	}

	/** Parses a memberships array; null when the array is absent. */
	public static List<MembershipModel> parseMemberships(JSONArray array) throws JSONException {
		// Null rather than an empty list, so memberships == null means the key was absent while []
		// gives an empty list.
		if (array == null) return null;
		List<MembershipModel> list = new ArrayList<MembershipModel>();
		for (int i = 0; i < array.length(); i++) {
			// An element that is not an object, or that lacks a user, throws and aborts the whole
			// parse.
			list.add(new MembershipModel(array.getJSONObject(i)));
		}
		return list;
	}
}
