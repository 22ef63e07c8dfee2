/*
 * Fetches the tokens of the linked social accounts and hands the listener a TokensModel built from
 * the "tokens" object.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SocialServiceManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.TokensModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the linked social tokens: "tokens" {network: {id, token, secret}}.
 */
public class SocialTokensTask extends GarbevanTask<SocialServiceManagerListener> {

	public SocialTokensTask(HTTPService service, SocialServiceManagerListener listener) {
		super(service, "/social/tokens", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// optJSONObject yields null when "tokens" is absent or is not an object, so TokensModel
		// then receives null and this line does not throw.
		mListener.onTokensSuccess(new TokensModel(result.optJSONObject("tokens")));
	}
}
