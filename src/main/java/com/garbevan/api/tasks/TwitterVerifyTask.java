/*
 * Reads the server's view of the user and reports its Twitter details to the listener, without
 * changing or saving the local user.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user as the server knows it; linked when it carries "twitter".
 */
public class TwitterVerifyTask extends GarbevanTask<TwitterManagerListener> {

	public TwitterVerifyTask(HTTPService service, TwitterManagerListener listener) {
		super(service, "/twitter/verify", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		JSONObject json = result.getJSONObject("user");
		UserModel model = new UserModel(json);
		JSONObject twitter = json.optJSONObject("twitter");
		// With no "twitter" object the id is 0, the screen name is null and the linked flag is
		// false. The icon URL and the raw user JSON are passed either way.
		mListener.onTwitterVerifySuccess(twitter == null ? 0 : twitter.optInt("id"), twitter == null ? null : twitter.optString("screen_name"),
				model.icon_url, twitter != null, json);
	}
}
