/*
 * Calls the room creation API as a multipart POST. On success it turns the reply's room object
 * into a Room owned by this device, whose only peer is the local UDP peer, and passes that Room to
 * the listener.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RoomModel;
import com.garbevan.api.networklmpl.udp.UDPController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ルーム作成APIを実行するAsyncTask
 *
 */
public class RoomCreateTask extends GarbevanTask<RoomManagerListener> {
	
	public RoomCreateTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/create", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson)
			throws JSONException {
		Room room = getRoom(result.optJSONObject("room"));
		setRoomOption(room);
		mListener.onRoomCreateSuccess(room);
	}
	
	private Room getRoom(JSONObject json) throws JSONException {
		Room room = new Room(GarbevanController.getInstance().getInternetMatchManager());
		room.setRoomModel(new RoomModel(json));
		return room;
	}
	
	private void setRoomOption(Room room) {
		room.setOwner(true);
		Peer selfPeer = UDPController.getSelfPeer();
		if(selfPeer != null) {
			// Existing peers are dropped so the self peer is the sole entry; with no self peer,
			// peers are left untouched.
			room.clearPeers();
			selfPeer.setIsOwner(true);
			// The key joins address and port with no separator, so an address string A with port
			// 5000 gives A5000.
			room.addPeers(selfPeer.getAddress() + "" + selfPeer.getUdpPort(), selfPeer);
		}
		
	}

}
