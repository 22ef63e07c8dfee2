/*
 * Posts a room remove request. The answer reaches the listener's remove success callback without
 * its body being read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls "/room/remove"; the answer carries only the status.
 */
public class RoomRemoveTask extends GarbevanTask<RoomManagerListener> {

	public RoomRemoveTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/remove", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomRemoveSuccess();
	}
}
