/*
 * Requests Twitter credentials and passes "token" and "token_secret" to the listener, leaving the
 * current user unchanged.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the account's token and secret without linking it.
 */
public class TwitterLoginTask extends GarbevanTask<TwitterManagerListener> {

	public TwitterLoginTask(HTTPService service, TwitterManagerListener listener) {
		super(service, "/twitter/login", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// getString throws JSONException if either key is missing, so the listener never gets a
		// partial pair.
		mListener.onTwitterLoginSuccess(result.getString("token"), result.getString("token_secret"));
	}
}
