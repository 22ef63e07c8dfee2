/*
 * Turns each line received on the back channel into room and session events for one
 * TCPEventListener. A line is parsed as JSON. When its status is OK and it carries an events
 * array, each event's topic is split on '/' into controller, value and action, and room join,
 * leave, match start, match finish and session delete are handled. Join and leave update the
 * current room's peers and pairing table. A full room arms a delayed match-start signal and a
 * timeout that a later match_start cancels, and match finish updates the current user's grade and
 * coins.
 */
package com.garbevan.api.networklmpl.tcp.event;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.networklmpl.http.models.EventModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.networklmpl.tcp.TCPBackChannelListener;
import com.garbevan.api.networklmpl.tcp.TCPConnection;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCPEventParser implements TCPBackChannelListener {
	
	/**
	 * Set each time the timeout counter is armed and cleared by a match_start event. The timeout
	 * callback reports failure only while it is still set.
	 */
	private boolean mIsMatchStartTimeout = true;
	private TCPEventListener mTCPEventListener;
	
	private static final String TOPIC_SESSION = "session";
	private static final String TOPIC_SESSION_DELETE = "delete";
	
	private static final String TOPIC_ROOM = "room";
	private static final String TOPIC_ROOM_JOIN = "join";
	private static final String TOPIC_ROOM_LEAVE = "leave";
	private static final String TOPIC_ROOM_MATCH_START = "match_start";
	private static final String TOPIC_ROOM_MATCH_FINISH = "match_finish";
	private static final String TOPIC_ROOM_REMOVE = "remove";
	private static final String TOPIC_ROOM_SAY = "say";
	
	private static final int SEPARATED_EVENTS_MIN_LENGTH = 3;
	
	/**
	 * In milliseconds: the owner waits 1000 ms before signalling match start, and failure is
	 * reported 15000 ms after a room fills without a match_start.
	 */
	private static final int MATCH_START_DELAY = 1000;
	private static final int MATCH_START_TIMEOUT = 15*1000;
	
	public TCPEventParser(TCPEventListener listener) {
		mTCPEventListener = listener;
	}
	
	@Override
	public void onConnect(TCPConnection connection) {
		
	}

	@Override
	public void onDisconnect(String msg) {
		mTCPEventListener.onDisconnect(msg);
	}

	@Override
	public void onError(String msg) {
		mTCPEventListener.onError(msg);
	}

	@Override
	public void onReceive(String message, TCPConnection connection) {
		PNLog.i(LogFilter.TCP, "Receive TCP message = " + message);
		try {
			JSONObject jsonObj = new JSONObject(message);
			// Events are handled only when the status check passes and the events key is present
			// and not JSON null.
			if(JSONUtil.isStatusOK(jsonObj) && !jsonObj.isNull("events") && jsonObj.has("events")){ //events
				JSONArray events_json = jsonObj.getJSONArray("events");
				
				for(int i = 0; i < events_json.length(); i++){
					EventModel eventModel = new EventModel(events_json.getJSONObject(i));					
					// Example: "/room/42/join" splits into "", "room", "42", "join", giving four
					// parts. That makes controller "room", value "42" and action "join". A topic
					// without the leading slash, such as "room/42/join", has only three parts and
					// is skipped.
					String[] separatedTopic = eventModel.topic.split("/");
					if(separatedTopic.length <= SEPARATED_EVENTS_MIN_LENGTH){
						PNLog.e(LogFilter.TCP, "Invalid topic. " + message);
						continue;
					}

					String controller = separatedTopic[1];
					String value = separatedTopic[2];
					String action = separatedTopic[3];
					
					PNLog.i(LogFilter.TCP, "Parser : controller:" + controller + ". value:" + value + ". action:" + action);
					
					if(controller.equals(TOPIC_ROOM)){
						if(action.equals(TOPIC_ROOM_JOIN)){ //user has joined
							onReceivedRoomJoinPacket(message, jsonObj, eventModel, value);
						} else if(action.equals(TOPIC_ROOM_LEAVE)){ //user left
							onReceivedRoomLeavePacket(eventModel);
						} else if(action.equals(TOPIC_ROOM_MATCH_START)){ //join complete
							onReceivedMatchStartPacket(message, jsonObj, eventModel);
						} else if(action.equals(TOPIC_ROOM_MATCH_FINISH)){ //game finish
							// Match finish is read from the raw event JSON, not from the
							// EventModel.
							onReceivedMatchFinish(events_json.getJSONObject(i));
						} else if(action.equals(TOPIC_ROOM_REMOVE)){ //remove my room
							
						} else if(action.equals(TOPIC_ROOM_SAY)) {
							
						}						
					} else if(controller.equals(TOPIC_SESSION)){
						// For session topics the middle part is the deleted session's id;
						// "/session/abc/delete" passes "abc".
						if(action.equals(TOPIC_SESSION_DELETE) && mTCPEventListener != null) mTCPEventListener.onSessionDelete(value);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * members join to my room
	 * @param jsonObject
	 */
	private void onReceivedRoomJoinPacket(String data, JSONObject jsonObject, EventModel eventModel, String roomId){

		Room currentRoom = GarbevanController.getInstance().getCurrentRoom();

		Peer peer = null;
		String joinedUserSessionId = eventModel.data.membership.id;
		
		PNLog.i(LogFilter.PAIRING, "joined user session id = " + joinedUserSessionId);
		PNLog.i(LogFilter.PAIRING, "currentRoom.pairingTable = " + currentRoom.valuesPairingTable());
		// The peer is looked up in the pairing table first. Failing that, it is the self peer when
		// the user ids match, and otherwise a new Peer built from the membership's user.
		if(currentRoom.containsKeyInPairingTable(joinedUserSessionId)){
			peer = currentRoom.getFromPairingTable(joinedUserSessionId).peer;
		} else {
			int joinedUserId = -1;

			Peer selfPeer = UDPController.getSelfPeer();

			joinedUserId = eventModel.data.membership.user.id;

			PNLog.d(LogFilter.PAIRING, "SelfPeer UserID:" + (selfPeer != null ? selfPeer.getUser().getUserId() : "null") + ". Joined UserID:" + joinedUserId);
			if(selfPeer != null && selfPeer.getUser().getUserId() == joinedUserId){
				peer = UDPController.getSelfPeer();
			} else {
				PNLog.e(LogFilter.TCP, "Not Paired with " + eventModel.data.membership.user.username);
				peer = new Peer();
				peer.setUser(new User(eventModel.data.membership.user));
			}
		}

		String cacheAddress = peer.getAddress();

		peer.setMembershipModel(eventModel.data.membership);
		// The address read before setMembershipModel is written back after it, so the peer keeps
		// the address it had before the membership was applied.
		peer.setAddress(cacheAddress);

		//add joined user to room member
		peer.setIsOwner(false);
		// The room's peer map is keyed by the address text followed directly by the UDP port.
		currentRoom.addPeers(peer.getAddress() + peer.getUdpPort(), peer);
		
		for (Peer member : currentRoom.getPeers().values()) {
			member.setIsConnecting(true);
		}
		
		// Only the owner schedules the match-start signal, but every peer arms the timeout.
		if (eventModel.data.maxed_out) {
			//once the room is full, the owner peer requests the match start.
			if (currentRoom.isOwner()) {
				matchStartRequestDelayed(roomId, MATCH_START_DELAY);
			}
			startMatchStartTimeOutCounter(MATCH_START_TIMEOUT);
		}
		
		if(mTCPEventListener != null) {
			mTCPEventListener.onJoinedUser(peer);
			mTCPEventListener.onUpdateJoinedUsers();
		} else {
			PNLog.w(LogFilter.TCP, "Listener is NULL. So not calls onJoinedUser and onUpdateJoinedUser.");
		}
		
		
		// In debug mode a toast reports the join, and a second toast lists every peer with name,
		// session id, address key and role.
		if (InternalSettings.IS_DEBUG_MODE) {

			showMessageByToast("Has been received Join packet. \nUser is " + peer.getUser().getUsername());
			StringBuffer buf = new StringBuffer();
			buf.append("< Peers >\n");
			for(Peer p : currentRoom.getPeers().values()){
				String message = String.format(
						"%s %s\n"
				      + " %s %s\n\n",
				      p.getUser().getUsername(), p.getUser().publicSessionId,
				      p.getAddress() + p.getUdpPort(), (p.isOwner()) ? "Owner" : "Common"
				      		).toString();
				buf.append(message);
			}
			showMessageByToast(buf.toString());
		}
	}
	
	private void matchStartRequestDelayed(final String roomId, long delay) {
		
		// new Handler() binds to the looper of the thread running this code, so the callback runs
		// on that thread after the delay.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mTCPEventListener != null) {
					mTCPEventListener.onMatchStartSuccess(roomId);
				} else {
					PNLog.w(LogFilter.TCP, "TCPEventListener is NULL.");
				}
			}
		}, delay);
	}
	
	private void startMatchStartTimeOutCounter(long delay){
		mIsMatchStartTimeout = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mIsMatchStartTimeout && mTCPEventListener != null) {
					mTCPEventListener.onMatchStartFailed("timeout");
				}else{
					PNLog.w(LogFilter.TCP, "TCPEventListener is NULL.");
				}
			}
		}, delay);
	}
	
	/**
	 * members leave from my room
	 */
	private void onReceivedRoomLeavePacket(EventModel eventModel){
		//leave
		Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
		// A user who is not in the pairing table has no peer here.
		Peer peer = currentRoom.containsKeyInPairingTable(eventModel.data.membership.id)
				? currentRoom.getFromPairingTable(eventModel.data.membership.id).peer : null;
		// Leave events for users missing from the pairing table are ignored.
		if (peer == null) {
			PNLog.i(LogFilter.TCP, "Notice:Peer is null.");
			return;
		}

		if (eventModel.data.membership.id != null) {
			// The pairing entry and the ping to that peer are dropped before the peer is removed
			// from the room.
			currentRoom.removeFromPairingTable(eventModel.data.membership.id);
			GarbevanController.getInstance().stopInternetMatchPing(peer);
		}
		currentRoom.deleteMembership(peer);

		if(mTCPEventListener != null) {
			mTCPEventListener.onLeaveUser(peer);
			mTCPEventListener.onUpdateJoinedUsers();
		}else{
			PNLog.w(LogFilter.TCP, "TCPEventListener is NULL.");
		}

		if (InternalSettings.IS_DEBUG_MODE) {
			showMessageByToast("Has been received Leave packet. \nUser is " + peer.getUser().getUsername());
		}
	}
	
	/**
	 * paring start!
	 * @param jsonObject
	 */
	private void onReceivedMatchStartPacket(String data, JSONObject jsonObject, EventModel evt){
		// Cancels a pending timeout, which then only logs when it fires.
		mIsMatchStartTimeout = false;
		
		Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
		// Peers are verified while holding the room's lock, against the users listed in the match
		// event.
		synchronized (currentRoom) {
			currentRoom.getPeers();
			
			// users reported by the match event, used to verify the peers
			List<User> users = new ArrayList<User>();
			for (UserModel um : evt.data.match.users) {
				users.add(new User(um));
			}
			RoomManager roomManager = GarbevanController.getInstance().getRoomManager();
			roomManager.peerVerifier(users);
		}
		
		PNLog.i(LogFilter.TCP, "\"Peers\":{" + currentRoom.getPeers()+ "}");
		
		int i = 0;
		// Joined numbers start at 0 and follow getRoomMembers order; three members get 0, 1 and 2.
		for(Peer p : currentRoom.getRoomMembers()){
			p.setJoinedNumber(i++);
		}
		
		if (mTCPEventListener != null) {
			mTCPEventListener.onGameSessionStart();
		} else {
			PNLog.w(LogFilter.TCP, "TCPEventListener is NULL.");
		}
		
		if (InternalSettings.IS_DEBUG_MODE) {
			showMessageByToast("Has been received Match_Start packet. \n");
		}
	}
	
	/**
	 * payment and exp gain
	 */
	private void onReceivedMatchFinish(JSONObject evt) {
		User currentUser = GarbevanController.getInstance().getCurrentUser();
		try {
			JSONObject data = evt.optJSONObject("data");
			JSONObject match = data.optJSONObject("match");
			JSONArray users = match.getJSONArray("users");
			for(int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				String username = user.optString("username", "");
				// Only the entry whose username equals the current user's name is applied; other
				// users in the match are ignored.
				if(username.equals(currentUser.getUsername())) {
					JSONObject install = user.optJSONObject("enrollment");
					if (currentUser.isGradeEnabled()) {
						JSONObject gradeStatus = install.optJSONObject("grade_status");
						
						int nowGradePoint = currentUser.getGradeTotal();
						int newGradePoint = gradeStatus.optInt("grade_point", 0);
						// Example: a stored total of 120 and a reported grade_point of 135 give
						// changePoint 15. A missing grade_point counts as 0.
						int changePoint = newGradePoint - nowGradePoint;
						
						currentUser.setmGradeTotal(newGradePoint);
						
						// A graded match finish also deducts one coin.
						currentUser.setCoins(currentUser.getCoins() - 1);
						
						JSONObject grade = gradeStatus.optJSONObject("grade");
						int gradeId = grade.optInt("id");
						String gradeName = grade.optString("name");
						currentUser.setmGradeId(gradeId);
						currentUser.setmGradeName(gradeName);
						PNLog.i(LogFilter.TCP, "mTCPEventListener = " + mTCPEventListener);
						if (mTCPEventListener != null) {
							mTCPEventListener.onMatchFinish(true, changePoint, newGradePoint);
						} else {
							PNLog.w(LogFilter.TCP, "TCPEventListener is NULL.");
						}
						
					} else {
						if (mTCPEventListener != null) {
							mTCPEventListener.onMatchFinish(false, 0, 0);
						} else {
							PNLog.w(LogFilter.TCP, "TCPEventListener is NULL.");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}


	private void showMessageByToast(String message) {
		// Shown for a long duration at the bottom-left of the main activity, and copied to the
		// debug log.
		Toast toast = Toast.makeText(GarbevanController.getMainActivity(), message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		toast.show();
		Log.d("showMessageByToast", message);
	}
}
