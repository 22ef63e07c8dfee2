/*
 * Posts a room lock request. The answer reaches the listener's lock success callback without its
 * body being read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls "/room/lock"; the answer carries only the status.
 */
public class RoomLockTask extends GarbevanTask<RoomManagerListener> {

	public RoomLockTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/lock", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomLockSuccess();
	}
}
