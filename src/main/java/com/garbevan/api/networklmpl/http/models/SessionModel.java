package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "session" object of a session create answer: {id, public_id, created_at, user, userkey}.
 * userkey is the user key encrypted with Aes256 and the game secret.
 */
public class SessionModel {

	public String id;
	public String public_id;
	public String created_at;
	public String encryptedUserkey;
	public UserModel user;

	public SessionModel(JSONObject json) throws JSONException {
		if (json == null) throw new JSONException("no session");
		id = UserModel.str(json, "id");
		public_id = UserModel.str(json, "public_id");
		created_at = UserModel.str(json, "created_at");
		// Kept as sent, still encrypted. Nothing here decrypts it.
		encryptedUserkey = UserModel.str(json, "userkey");
		// Unlike the string fields, a missing user throws JSONException.
		user = new UserModel(json.getJSONObject("user"));
	}
}
