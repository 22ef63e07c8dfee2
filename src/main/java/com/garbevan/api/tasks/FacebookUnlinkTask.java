/*
 * Turns the answer to an unlink request into a UserModel built from its "user" object and passes
 * that model to the listener's unlink success callback.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlinks the Facebook account; the answer carries the updated "user".
 */
public class FacebookUnlinkTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookUnlinkTask(HTTPService service, FacebookManagerListener listener) {
		super(service, "/social/unlink", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// getJSONObject throws JSONException when "user" is absent or is not an object, so the
		// success callback is not reached.
		mListener.onFacebookUnlinkSuccess(new UserModel(result.getJSONObject("user")));
	}
}
