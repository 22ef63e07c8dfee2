/*
 * Holds the answer handling shared by linking and, through TwitterUnlinkTask, unlinking. The
 * answer's "user" is merged into the controller's current user, the Twitter token is stored or
 * cleared, and the user is saved to preferences. The listener then gets the link or the unlink
 * callback, depending on whether "user" still carries "twitter".
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a Twitter account; the answer's "user" (linked when it carries "twitter") updates the
 * current user, and its "token" is kept by the TwitterManager.
 */
public class TwitterLinkTask extends GarbevanTask<TwitterManagerListener> {

	public TwitterLinkTask(HTTPService service, TwitterManagerListener listener) {
		this(service, "/twitter/link", listener);
	}

	/**
	 * Lets subclasses reuse this answer handling with another endpoint.
	 */
	protected TwitterLinkTask(HTTPService service, String api, TwitterManagerListener listener) {
		super(service, api, listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		JSONObject json = result.getJSONObject("user");
		UserModel model = new UserModel(json);
		JSONObject twitter = json.optJSONObject("twitter");
		GarbevanController garbevan = GarbevanController.getInstance();
		User user = garbevan.getCurrentUser();
		user.updateFieldsFromUserModel(model);
		// Without a "twitter" object the account counts as unlinked, so the local Twitter status
		// is reset.
		if (twitter == null) {
			user.resetTwitterStatus();
		}
		// The token is cleared when the account is unlinked; when it is linked but "token" is
		// missing, optString's fallback also gives null.
		garbevan.getTwitterManager().setTwitterToken(twitter == null ? null : result.optString("token", null));
		// The user is saved after the update and before the callbacks, so the stored copy already
		// holds the change when the listener runs.
		Preferences.saveCurrentUserData(garbevan.getAppContext(), user);
		if (twitter == null) {
			mListener.onTwitterUnlinkSuccess(model);
		} else {
			mListener.onTwitterLinkSuccess(model);
		}
	}
}
