/*
 * Fetches one room from "/room/show", builds a Room from the reply's "room" object and gives it to
 * the listener's onRoomShowSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Lobby;
import com.garbevan.GarbevanController;
import com.garbevan.Room;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RoomModel;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomShowTask extends GarbevanTask<RoomManagerListener> {

	public RoomShowTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/show", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject response, String originalJson) throws JSONException {
		// inform results via listener
		mListener.onRoomShowSuccess(getRoom(response));
	}

	private Room getRoom(JSONObject response) throws JSONException {
		// optJSONObject yields null instead of throwing when "room" is missing or is not an
		// object.
		RoomModel roomResponse = new RoomModel(response.optJSONObject("room"));
		Room room = new Room(GarbevanController.getInstance().getInternetMatchManager());
		room.setRoomModel(roomResponse);
		// The Lobby holds only the model's lobby_id; no other lobby data is filled in here.
		Lobby lobby = new Lobby();
		lobby.setId(roomResponse.lobby_id);
		
		room.setLobby(lobby);
		return room;
	}
}
