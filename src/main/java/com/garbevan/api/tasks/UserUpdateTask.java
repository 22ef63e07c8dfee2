/*
 * Applies an update answer to the controller's current user. The fields are copied from "user",
 * the user is saved to preferences and the dashboard, if there is one, is told. Last, the listener
 * receives that same User object.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the current user; the answer's "user" is copied into it and saved.
 */
public class UserUpdateTask extends GarbevanTask<UserManagerListener> {

	public UserUpdateTask(HTTPService service, UserManagerListener listener) {
		super(service, "/user/update", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		GarbevanController garbevan = GarbevanController.getInstance();
		User user = garbevan.getCurrentUser();
		// getJSONObject throws when "user" is missing, before anything is changed or saved.
		user.updateFieldsFromUserModel(new UserModel(result.getJSONObject("user")));
		Preferences.saveCurrentUserData(garbevan.getAppContext(), user);
		// The dashboard may be absent; the null check skips only its refresh, and the listener is
		// still called.
		if (garbevan.getBaseDashboard() != null) {
			garbevan.getBaseDashboard().onUserUpdate();
		}
		mListener.onUserUpdateSuccess(user);
	}
}
