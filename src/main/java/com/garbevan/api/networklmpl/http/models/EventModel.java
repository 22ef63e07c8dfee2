/*
 * Parses one event object into nested holders; data and data.match are created eagerly, so they
 * are never null, while data.membership stays null when absent. A missing topic throws
 * JSONException, and a missing data object leaves the defaults (maxed_out false, no users).
 */
package com.garbevan.api.networklmpl.http.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server event: {"topic":"/room/42/join", "data":{"membership":{...}, "maxed_out":bool,
 * "match":{"users":[...]}}}.
 */
public class EventModel {

	public static class Match {
		public List<UserModel> users = new ArrayList<UserModel>();
	}

	public static class Data {
		public MembershipModel membership;
		public boolean maxed_out;
		public Match match = new Match();
	}

	public String topic;
	public Data data = new Data();

	public EventModel(JSONObject json) throws JSONException {
		topic = json.getString("topic");
		JSONObject d = json.optJSONObject("data");
		if (d == null) return;
		JSONObject membership = d.optJSONObject("membership");
		if (membership != null) data.membership = new MembershipModel(membership);
		data.maxed_out = d.optBoolean("maxed_out");
		JSONObject match = d.optJSONObject("match");
		// A missing match or users key gives an empty users list, not an error, because the loop
		// condition tests users for null.
		JSONArray users = match == null ? null : match.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			data.match.users.add(new UserModel(users.getJSONObject(i)));
		}
	}
}
