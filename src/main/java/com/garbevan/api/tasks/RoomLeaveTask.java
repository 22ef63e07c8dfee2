/*
 * Leaves a room and passes the member list from the answer to the listener. It uses the same
 * getMemberships parser as joining and listing members.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaves a room; the answer lists the members after the leave.
 */
public class RoomLeaveTask extends GarbevanTask<RoomManagerListener> {

	public RoomLeaveTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/leave", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomLeaveSuccess(RoomMembershipsTask.getMemberships(result));
	}
}
