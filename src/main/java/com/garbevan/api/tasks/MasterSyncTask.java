/*
 * Requests the game's master data and hands the whole parsed answer object to the listener. This
 * task does not parse the leaderboards, achievements or items inside it.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.MasterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the game's master data: {"leaderboards":[...], "achievements":[...], "items":[...]}.
 */
public class MasterSyncTask extends GarbevanTask<MasterManagerListener> {

	public MasterSyncTask(HTTPService service, MasterManagerListener listener) {
		super(service, "/game/master", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onMasterSyncSuccess(result);
	}
}
