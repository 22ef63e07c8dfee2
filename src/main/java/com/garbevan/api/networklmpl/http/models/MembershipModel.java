/*
 * Reads a membership object; id and ip become null when absent, while a missing or non-object user
 * throws JSONException from getJSONObject.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room member: {id (public session id), ip, user}.
 */
public class MembershipModel {

	public String id;
	public String ip;
	public UserModel user;

	public MembershipModel(JSONObject json) throws JSONException {
		if (json == null) throw new JSONException("no membership");
		id = UserModel.str(json, "id");
		ip = UserModel.str(json, "ip");
		user = new UserModel(json.getJSONObject("user"));
	}
}
