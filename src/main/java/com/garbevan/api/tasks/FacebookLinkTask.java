/*
 * Posts to /social/link and hands the answer's user object, parsed as a UserModel, to
 * onFacebookLinkSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a Facebook account; the answer carries the updated "user".
 */
public class FacebookLinkTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookLinkTask(HTTPService service, FacebookManagerListener listener) {
		super(service, "/social/link", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// A missing or non-object user throws JSONException here instead of calling the listener.
		mListener.onFacebookLinkSuccess(new UserModel(result.getJSONObject("user")));
	}
}
