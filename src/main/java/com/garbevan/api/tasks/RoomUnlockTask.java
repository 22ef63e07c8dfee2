/*
 * Posts a room unlock request. The answer reaches the listener's unlock success callback without
 * its body being read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls "/room/unlock"; the answer carries only the status.
 */
public class RoomUnlockTask extends GarbevanTask<RoomManagerListener> {

	public RoomUnlockTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/unlock", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomUnlockSuccess();
	}
}
