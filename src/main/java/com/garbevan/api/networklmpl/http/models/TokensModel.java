/*
 * Turns each key of the tokens object into a Token in the map, so networks not named here are kept
 * too. A null object leaves the map empty, and a value that is not an object throws JSONException.
 * Absent fields become null, e.g. a facebook entry gets secret null.
 */
package com.garbevan.api.networklmpl.http.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's linked social tokens keyed by network: {"facebook":{id, token}, "twitter":{id, token, secret}}.
 */
public class TokensModel {

	public static class Token {
		public String id;
		public String token;
		public String secret;
	}

	public Map<String, Token> tokens = new HashMap<String, Token>();

	public TokensModel(JSONObject json) throws JSONException {
		if (json == null) return;
		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			String network = (String) keys.next();
			JSONObject t = json.getJSONObject(network);
			Token token = new Token();
			token.id = UserModel.str(t, "id");
			token.token = UserModel.str(t, "token");
			token.secret = UserModel.str(t, "secret");
			tokens.put(network, token);
		}
	}
}
