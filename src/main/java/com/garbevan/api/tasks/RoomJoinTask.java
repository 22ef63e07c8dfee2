/*
 * Joins a room and passes the member list from the answer to the listener. It reuses
 * RoomMembershipsTask.getMemberships, so the join, leave and membership-query answers are parsed
 * alike.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a room; the answer lists the members after the join.
 */
public class RoomJoinTask extends GarbevanTask<RoomManagerListener> {

	public RoomJoinTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/join", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomJoinSuccess(RoomMembershipsTask.getMemberships(result));
	}
}
