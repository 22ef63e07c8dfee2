/*
 * Serves the web dashboard's room requests in nearby (Bluetooth) mode: find, create, show, list
 * members, join and leave. It does this through the NearbyManager and the
 * NearbyMatchFindRoomManager, and pushes room changes back to the page as JavaScript calls. Most
 * handlers fill the shared request and call performCallback at once. Discovery and joining answer
 * later: discovery keeps the request open and answers each room list from onUpdateFindRooms, and
 * joining answers from onJoinSuccess or onJoinFailed. Create and join first register a
 * RoomControllerGameSessionListener plus this object as the joined-room and room-update listener,
 * so session events reach the dashboard.
 */
package com.garbevan.ui.controller;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.garbevan.Global;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequestListener;
import com.garbevan.ui.NearbyMatchJoinedRoomActivityListener;
import com.garbevan.ui.parts.DashboardView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*****************************************************
 * RoomController with Nearby implement class.
 *****************************************************/
public class RoomControllerWithNearbyImpl extends RoomControllerImpl 
						implements NearbyMatchJoinedRoomActivityListener, NearbyMatchFindRoomManagerListener {
	
	// Bluetooth
	Handler find_timeout_handler = new Handler();
	/**
	 * The adapter is fetched once per instance and is used only to rename the device when hosting.
	 */
	private BluetoothAdapter btAdapter = BluetoothController.getBluetoothAdapter();
	
	
	/**
	 * Each create() call builds a fresh controller, so no state such as mLocalRooms is shared
	 * between instances.
	 */
	public static RoomController.RoomControllerFactory getFactory() {
		return new RoomController.RoomControllerFactory() {
			@Override
			public RoomControllerWithNearbyImpl create() {
				return new RoomControllerWithNearbyImpl();
			}
		};
	}
	
	// Callback in Nearby Mode
	@Override
	protected void onRoomUpdateForLocalMatch(String method){
		// Pushes a call such as javascript:method({"status":"ok","members":["p1","p2"]}), built
		// from the nearby peers' usernames, into the dashboard.
		PNLog.d(LogFilter.ROOM, "Start");
		DashboardView	dashboard_view = request.dashboard;
		JSONObject 		result 		 = new JSONObject();
		JSONArray	 	memberships  = new JSONArray();
		
		for (Peer member : GarbevanController.getInstance().getNearbyManager().getPeers()) {
			memberships.put(member.getUser().getUsername());
			PNLog.d(LogFilter.ROOM, "onRoomUpdateForLocalMatch: " + member.getUser().getUsername());
		}
		
		try {
			result.put("status", 	   "ok");
			result.put("members", 	    memberships);
		} catch (JSONException e) {
			// If a put fails, the partly filled object is still sent below.
			e.printStackTrace();
		}
		
		// The JSON text is pasted directly as the argument of the named JavaScript function.
		dashboard_view.loadUrl("javascript:" + method + "(" + result.toString() + ")");
	}
	
	@Override
	protected void onMatchStartForLocalMatch(){
		request.dashboard.loadUrl ("javascript:onMatchStart()");
	}
	
	// Implements RoomControllerImpl 
	@Override
	protected void findForNearby(int limit, int lobbyId) {
		// limit is not read. The manager is initialised and the cached room list cleared before
		// discovery starts, so names from an earlier search are not reused.
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null && garbevan.getNearbyManager() != null) {
			NearbyManager manager = garbevan.getNearbyManager();
			manager.initialize();
			// startFindNearbyRooms calls keepRequest, so after the immediate ok below the same
			// request is answered again from onUpdateFindRooms.
			mLocalRooms = null;
			startFindNearbyRooms();
			manager.setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
			request.setAsOk();
		} else {
			PNLog.w(LogFilter.ROOM, "Garbevan is Null");
			request.setAsError("Garbevan is Null");
		}
		request.performCallback();
	}
	
	@Override
	protected void createForNearby(String roomName, int maxNum, String gradeRange, boolean isPublic) {
		GarbevanController garbevan = GarbevanController.getInstance();
		// Hosting also requires a device name, because it becomes the prefix of the advertised
		// Bluetooth name.
		if (garbevan != null && garbevan.getNearbyManager() != null && NearbyManager.getGarbevanDeviceName() != null) {
			mIsOwner = true;
			mIsJoined = true;
			NearbyManager manager = garbevan.getNearbyManager();
			manager.initialize();
			// The host's room has an empty id. Its minimum size comes from config, and its maximum
			// comes from the request.
			manager.setNearbyRoom(new Room(manager)
				.setRoomId("")
				.setRoomName(roomName)
				.setMaxMemberNum(maxNum)
				.setMinMemberNum(garbevan.getConfig().mMinNumberOfMatch)
			);
			// The host joins its own room as a peer. The adapter is then renamed to the device
			// name followed by the room name, e.g. device name D and room "Lobby" advertise
			// "DLobby".
			manager.addSelf(garbevan.getCurrentUser());
			
			// Create BT room name
			btAdapter.setName(new StringBuilder().append(NearbyManager.getGarbevanDeviceName()).append(roomName).toString());

			// Set Listeners
			setNearbyManagerListeners(garbevan);
			
			// Any discovery still running is stopped before the room is created.
			if (garbevan.getNearbyMatchFindRoomManager() != null) {
				// Clean Bluetooth setting
				garbevan.getNearbyMatchFindRoomManager().stopFindRoom();
			};
			// Room Create and CallBack.
			startCreateNearbyRoom();
			// The answer carries only the room name, under "room_name".
			request.setAsOkWithObject(roomName, "room_name");
		} else {
			PNLog.e(LogFilter.ROOM, "garbevan is null");
			request.setAsError("Garbevan is Null");
		}
		request.performCallback();
	}
	
	@Override
	protected void showForNearby(String roomId) {
		PNLog.d(LogFilter.ROOM, "Start");
		JSONObject result    = new JSONObject();
		try {
			// roomId is not read. The current room is taken from the controller, and its JSON is
			// copied by re-parsing its text.
			Room room = GarbevanController.getInstance().getCurrentRoom();
			JSONObject room_json_serializable = new JSONObject(room.JsonRepresentation().toString());
			result.put("room", room_json_serializable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response = result.toString();
		request.performCallback();
	}
	
	
	@Override
	protected void current_roomForNearby(Room currentRoom){
		// memberships is always sent as an empty object. The version bounds and max_members come
		// from the room passed in.
		PNLog.d(LogFilter.ROOM, "Start");
		
		JSONObject result  		  = new JSONObject();
		JSONObject current_room   = new JSONObject();
		JSONObject membership 	  = new JSONObject();
		
		try {
			current_room.put("id",   		  		 currentRoom.getRoomId());
			current_room.put("name", 		  		 currentRoom.getRoomName());
			current_room.put("maxVersion",   		 currentRoom.getMaxVersion());
			current_room.put("minVersion",   		 currentRoom.getMinVersion());	
			current_room.put("max_members",   		 currentRoom.getMaxMemberNum());
			current_room.put("memberships",   		 membership);
			result.put("current_room",               current_room);
			result.put("status", 					"ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response = result.toString();
		request.performCallback();
	}
	
	
	@Override
	protected void membersForNearby(Room currentRoom){
		// Members are the usernames of the nearby manager's peers, not of currentRoom.
		JSONArray  members = new JSONArray();
		JSONObject result  = new JSONObject();
		try {
			for (Peer peer_member : GarbevanController.getInstance().getNearbyManager().getPeers()){
				members.put(peer_member.getUser().getUsername());
			}
			result.put("members", members);
			result.put("status", "ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response = result.toString();
		request.performCallback();
	}
	
	
	@Override
	protected void joinNearby(String roomId) {
		PNLog.d(LogFilter.ROOM, "Start. roomId : "+roomId);
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null && garbevan.getNearbyManager() != null) {
			NearbyManager manager = garbevan.getNearbyManager();
			NearbyMatchFindRoomManager find_manager = garbevan.getNearbyMatchFindRoomManager();
			// Buttons stay locked until the join succeeds or fails; the garbevan-null branch never
			// locks them.
			Global.setButtonsLock(true,"joinNearbyRoom");
			// The room id doubles as its name, because discovery yields only names. Discovery is
			// stopped before connecting, and the device is looked up by that name.
			setNearbyManagerListeners(garbevan);
			// Set Room
			manager.setNearbyRoom( new Room(manager).setRoomId(roomId).setRoomName(roomId) );
			// Clean Bluetooth setting
			find_manager.stopFindRoom();
			// No callback is made here. The response is deferred to onJoinSuccess or onJoinFailed.
			garbevan.getNearbyManager().join(find_manager.getDevice(roomId));
		} else {
			PNLog.w(LogFilter.ROOM, "garbevan is null.");
			request.setAsError("Garbevan is Null");
			request.performCallback();
		}
	}
	
	
	@Override
	protected void leaveNearby() {
		PNLog.d(LogFilter.ROOM, "Start");
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null && garbevan.getNearbyManager() != null) { 
			NearbyManager manager = garbevan.getNearbyManager();
			// The manager leaves the room before the reference to it is cleared.
			manager.leaveFromCurrentRoom();
			manager.setNearbyRoom(null);
			request.setAsOk();
			request.performCallback();
		} else {
			PNLog.w(LogFilter.ROOM, "garbevan is NULL.");
			request.setAsError("Garbevan is NULL.");
			request.performCallback();
		}
		PNLog.d(LogFilter.ROOM, "End");
	}
	
	
	@Override
	protected void onUpdateRoomMembersNearby(){
		PNLog.d(LogFilter.ROOM, "Start");
		// onRoomUpdateMethod holds the dashboard's JavaScript callback name. While it is null,
		// member changes are only logged.
		if (this.onRoomUpdateMethod != null) {
			this.onRoomUpdateForLocalMatch(this.onRoomUpdateMethod);
		} else {
			PNLog.w(LogFilter.ROOM, "onRoomUpdateMethod is null");
		}
	}
	
	@Override
	protected void onMatchStartedNearby(){
		// Only logs. Match start for nearby play is pushed by onMatchStartForLocalMatch instead.
		PNLog.i(LogFilter.ROOM, "Start");
	}
		
	//--------------------------------------------------------------
	// Event Nearby Mode. 
	//--------------------------------------------------------------
	
	// RoomCreate in Bluetooth mode.
	private void startCreateNearbyRoom() {
		PNLog.d(LogFilter.ROOM, "Start");
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null && garbevan.getNearbyManager() != null) {
			garbevan.getNearbyManager().createRoom();
		} else {
			PNLog.e(LogFilter.ROOM, "Garbevan is null");
		}
		
	}
	
	// Start request for find rooms in Bluetooth mode.
	private void startFindNearbyRooms() {
		PNLog.d(LogFilter.ROOM, "Start");
		
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null) {
			NearbyMatchFindRoomManager manager = garbevan.getNearbyMatchFindRoomManager();
			// Without a main activity nothing is started and no listener is set, yet findForNearby
			// still answers ok.
			if (manager != null && GarbevanController.getMainActivity() != null) {
				manager.setNearbyMatchFindRoomManagerListener(this);
				manager.startFindRoom();
				request.keepRequest();
				// When the page cancels the request, discovery is stopped.
				request.setListener(new NativeRequestListener() {
					@Override
					public void onCancel() {
						if (GarbevanController.getInstance() != null) {
							// Stop request for find rooms
							NearbyMatchFindRoomManager manager = GarbevanController.getInstance().getNearbyMatchFindRoomManager();
							if (manager != null) {
								manager.stopFindRoom();
							}
						}
					}
				});
			} else {
				PNLog.e(LogFilter.ROOM, "manager or mainActivity is null");
			}
		} else {
			PNLog.e(LogFilter.ROOM, "Garbevan is null");
		}
	}
	
	@Override
	public void onJoinSuccess() {
		PNLog.i(LogFilter.ROOM, "onJoinSuccess");
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null) {
			// Buttons are unlocked only after the callback, and only on this branch; the
			// null-controller branch leaves them locked.
			request.setAsOkWithObject(garbevan.getCurrentRoom().getRoomName(), "room_name");
			request.performCallback();
			Global.setButtonsLock(false, "joinNearbyRoom");
		} else {
			request.setAsError();
			request.performCallback();
		}
	}

	@Override
	public void onJoinFailed() {
		PNLog.i(LogFilter.ROOM, "onJoinFailed");
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null) {
			// Every join failure is reported to the page as "connection timeout".
			request.setAsError("connection timeout");
			request.performCallback();
			Global.setButtonsLock(false, "joinNearbyRoom");
		}
	}

	@Override
	public void onHostLeave() {
		PNLog.i(LogFilter.ROOM, "onHostLeave");
		// The host leaving is handled entirely by the nearby manager.
		GarbevanController.getInstance().getNearbyManager().onHostLeave();
	}

	@Override
	public void onPairingFailed(String user) {
		PNLog.i(LogFilter.ROOM, "onPairingFailed");
	}

	@Override
	public void onEndFindRoom() {
		PNLog.i(LogFilter.ROOM, "onEndFindRoom");
	}

	@Override
	public void onUpdateFindRooms(final List<String> roomnames) {
		PNLog.i(LogFilter.ROOM, "onUpdateFindRooms. : " + roomnames.size());
		for (String roomname : roomnames) {
			PNLog.i(LogFilter.ROOM, "Room:" + roomname);
		}
		
		// Each update replaces the whole cached list, so rooms that are no longer seen drop out.
		mLocalRooms = roomnames;

		JSONObject result 					 = new JSONObject();
		JSONArray  rooms_array				 = new JSONArray();
        for (String roomname : mLocalRooms) {
        	try {
        		// Each name becomes a bare Room whose id and name are both that name, e.g.
        		// ["R1","R2"] becomes {"rooms":[R1 json, R2 json]}.
        		Room room = new Room(GarbevanController.getInstance().getNearbyManager());
        		room.setRoomId(roomname);
        		room.setRoomName(roomname);
        		JSONObject room_json = new JSONObject( room.JsonRepresentation().toString() );
        		rooms_array.put(room_json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
        try {
        	result.put("rooms", rooms_array);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        request.response = result.toString();
       
        // Answers through onRoomUpdateMethod on the kept request. This can happen many times while
        // discovery runs.
        request.performCallbackWithMethod(onRoomUpdateMethod);
	}
	
	
	private void setNearbyManagerListeners(GarbevanController garbevan) {
		if (garbevan != null && garbevan.getNearbyManager() != null) {
			NearbyManager manager = garbevan.getNearbyManager();
			// The session listener is registered under this class's name string, and this object
			// receives joined-room and room-update events.
			manager.registGameSessionListener(getClass().toString(), new RoomControllerGameSessionListener());
			manager.setNearbyMatchJoinedRoomActivityListener(this);
			manager.setRoomUpdateListener(this);
		}
	}
}
