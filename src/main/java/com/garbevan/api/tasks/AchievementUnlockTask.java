/*
 * Posts to /achievement/unlock through GarbevanTask, passing the same false flag as the other
 * tasks; when onPostGarbevanExecute runs it only calls onAchievementUnlockSuccess and reads
 * nothing from the answer.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlocks achievements on the server.
 */
public class AchievementUnlockTask extends GarbevanTask<AchievementManagerListener> {

	public AchievementUnlockTask(HTTPService service, AchievementManagerListener listener) {
		super(service, "/achievement/unlock", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onAchievementUnlockSuccess();
	}
}
