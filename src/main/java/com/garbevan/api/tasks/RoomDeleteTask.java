/*
 * Posts a room delete request. The answer reaches the listener's delete success callback without
 * its body being read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls "/room/delete"; the answer carries only the status.
 */
public class RoomDeleteTask extends GarbevanTask<RoomManagerListener> {

	public RoomDeleteTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/delete", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomDeleteSuccess();
	}
}
