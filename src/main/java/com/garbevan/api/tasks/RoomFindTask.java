/*
 * Asks the server for rooms at "/room/find" and, once the JSON reply arrives, turns each element
 * of its "rooms" array into a Room tied to the controller's internet match manager, drops the
 * locked ones and hands the rest to the listener's onRoomFindSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.Room;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RoomModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomFindTask extends GarbevanTask<RoomManagerListener> {

	public RoomFindTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/find", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject response, String originalJson) throws JSONException {
		// inform results via listener
		mListener.onRoomFindSuccess(getRooms(response.getJSONArray("rooms")));
	}

	/**
	 * Keeps the array's order; an empty array gives an empty list, and an element that isn't an
	 * object throws JSONException out of the task.
	 */
	private List<Room> getRooms(JSONArray responseRooms) throws JSONException {
		List<Room> rooms = new ArrayList<Room>();
		for (int idx = 0; idx < responseRooms.length(); idx++) {
			Room room = new Room(GarbevanController.getInstance().getInternetMatchManager());
			room.setRoomModel(new RoomModel(responseRooms.getJSONObject(idx)));
			// locked rooms are left out
			if (room.isLocked()==false) {
				rooms.add(room);
			}
			
		}

		return rooms;
	}

}
