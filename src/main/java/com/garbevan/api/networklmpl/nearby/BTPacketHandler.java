/*
 * Runs all handling of NearbyManager's Bluetooth packets on one HandlerThread, so the room and the
 * manager's counters are changed here from a single thread. The handler takes two message kinds: a
 * failed connection to a member, passed to the joined-activity listener, and a BluetoothPacket,
 * dispatched by type. The host keeps the room list and broadcasts it; members rebuild their room
 * from each MEMBERS packet and connect onward, and the host drains pairAddressCounter as PAIR
 * replies arrive. Exceptions from any message are logged and swallowed so the looper keeps
 * running.
 */
package com.garbevan.api.networklmpl.nearby;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garbevan.GameSessionListener;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Handles NearbyManager's packets on a dedicated looper thread (JoinThread and ConnectThread also
 * run there). Join flow: member JOIN -> host MEMBERS to all members -> members connect to each
 * other; full room: host PAIR -> members PAIR back -> host SYNC -> SYNC_ACK among all.
 */
class BTPacketHandler {

	private NearbyManager manager;
	private Handler handler;

	BTPacketHandler(NearbyManager manager) {
		this.manager = manager;
		HandlerThread thread = new HandlerThread("BTPacketHandler");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == NearbyManager.CONNECTION_TO_MEMBER_FAILURE) {
						BTPacketHandler.this.manager.joinedActivityListener.onPairingFailed((String) msg.obj);
					} else if (msg.what == NearbyManager.BLUETOOTH) {
						handlePacket((BluetoothPacket) msg.obj);
					}
				} catch (Exception e) {
					PNLog.e(LogFilter.LOCAL_MATCH, e);
				}
			}
		};
	}

	public Handler getHandler() {
		return handler;
	}

	private void handlePacket(BluetoothPacket packet) throws JSONException {
		Room room = manager.nearbyRoom;
		String address = packet.getAddress();
		switch (packet.getPacketType()) {
		case TYPE_JOIN: {
			if (!manager.getMemberSocks().containsKey(address)) {
				// the JOIN can be read before AcceptThread stores the joiner's socket: handle it after
				handler.sendMessage(handler.obtainMessage(NearbyManager.BLUETOOTH, packet));
				break;
			}
			// Join numbers come from the room's join count, e.g. with a count of 1 the joiner gets
			// number 1 and the count becomes 2.
			Peer peer = new Peer().setUser(toUser(new JSONObject(new String(packet.getData()))))
					.setAddress(address).setUdpPort(-1).setJoinedNumber(room.getJoinCount());
			room.setJoinCount(room.getJoinCount() + 1);
			room.addPeers(address, peer);
			// Every member, the new one included, gets the full list, since sendMembers writes to
			// all member sockets.
			sendMembers();
			manager.mRoomUpdateListener.onUpdateRoomMembers();
			// Only a full room moves the host on to the pairing phase.
			if (room.isFullMember()) {
				manager.announcePairReport();
			}
			break;
		}
		case TYPE_MEMBERS: {
			JSONObject json = new JSONObject(new String(packet.getData()));
			JSONArray peers = json.getJSONArray("peers");
			ArrayList<String> addresses = new ArrayList<String>();
			// The member replaces its whole peer list with the host's, so peers missing from the
			// packet are dropped, and the join count becomes the number of peers listed.
			room.setMaxMemberNum(json.getInt("max"));
			room.clearPeers();
			for (int i = 0; i < peers.length(); i++) {
				JSONObject p = peers.getJSONObject(i);
				String peerAddress = p.getString("address");
				room.addPeers(peerAddress, new Peer().setUser(toUser(p.getJSONObject("user")))
						.setAddress(peerAddress).setUdpPort(-1).setIsOwner(p.getBoolean("owner"))
						.setJoinedNumber(p.getInt("number")));
				addresses.add(peerAddress);
			}
			room.setJoinCount(peers.length());
			// Cleared first so onJoinSuccess fires only for the first MEMBERS after a join; later
			// ones only refresh the list.
			if (manager.isJoining) {
				manager.isJoining = false;
				manager.joinedActivityListener.onJoinSuccess();
			}
			manager.mRoomUpdateListener.onUpdateRoomMembers();
			manager.connectToPeers(addresses);
			break;
		}
		case TYPE_PAIR:
			// On the host each PAIR reply removes its sender; start is announced once none are
			// left and the room is still full.
			if (room.isOwner()) {
				manager.pairAddressCounter.remove(address);
				if (manager.pairAddressCounter.isEmpty() && room.isFullMember()) {
					manager.announceStart();
				}
			} else if (address.equals(manager.hostAddress)) {
				replyPair();
			}
			break;
		case TYPE_SYNC:
			manager.startSynchronization();
			break;
		case TYPE_SYNC_ACK:
			manager.syncAddressCounter.remove(address);
			break;
		case TYPE_DATA:
			// DATA that arrives before the game has started is dropped.
			if (manager.hasGameStarted) {
				for (GameSessionListener listener : manager.mGameSessionListeners.values()) {
					listener.onReceive(manager, packet.getData(), room.getPeers().get(address));
				}
			}
			break;
		case TYPE_LEAVE: {
			Peer peer = room.getPeers().get(address);
			// After the start the peer goes through disconnectPeer; before it only the socket is
			// dropped.
			if (manager.hasGameStarted && peer != null) {
				manager.disconnectPeer(peer);
			} else {
				manager.dropMemberSocks(address);
			}
			room.removePeers(address);
			// The count falls by one and the smaller list is rebroadcast to the remaining members.
			room.setJoinCount(room.getJoinCount() - 1);
			sendMembers();
			manager.mRoomUpdateListener.onUpdateRoomMembers();
			break;
		}
		case TYPE_HOST_LEAVE:
			if (manager.hasGameStarted && room.getPeers().get(address) != null) {
				manager.disconnectPeer(room.getPeers().get(address));
			}
			manager.joinedActivityListener.onHostLeave();
			break;
		default:
			// TYPE_PING: its receive time is already taken by the socket listener
			break;
		}
	}

	/**
	 * A member answers the host's PAIR once connected to every other member.
	 */
	private void replyPair() {
		// E.g. with 4 peers in the room it waits for at least 3 member sockets, re-checking every
		// 300 ms on this handler's thread until then.
		if (manager.getMemberSocks().size() < manager.nearbyRoom.getPeers().size() - 1) {
			handler.postDelayed(new Runnable() {
				public void run() {
					replyPair();
				}
			}, 300);
		} else {
			manager.announcePairReport();
		}
	}

	/**
	 * Host to every member: {"max":n,"peers":[{"address","owner","number","user"}]}.
	 */
	private void sendMembers() throws JSONException {
		JSONArray peers = new JSONArray();
		for (Peer peer : manager.nearbyRoom.getPeers().values()) {
			peers.put(new JSONObject().put("address", peer.getAddress()).put("owner", peer.isOwner())
					.put("number", peer.getJoinedNumber()).put("user", JSONUtil.getUserJson(peer.getUser())));
		}
		BluetoothPacket packet = new BluetoothPacket();
		// Marks the host as the sender of the list.
		packet.setAddress(manager.hostAddress);
		packet.setPacketType(PacketType.TYPE_MEMBERS);
		packet.setData(new JSONObject().put("max", manager.nearbyRoom.getMaxMemberNum()).put("peers", peers)
				.toString().getBytes());
		// The same packet object is sent on every member socket.
		for (AsyncBluetoothSocket socket : manager.getMemberSocks().values()) {
			socket.send(packet);
		}
	}

	/**
	 * A user that cannot be parsed becomes an empty User, so one bad entry does not abort JOIN or
	 * MEMBERS handling.
	 */
	private static User toUser(JSONObject json) {
		try {
			return new User(new UserModel(json));
		} catch (Exception e) {
			PNLog.e(LogFilter.LOCAL_MATCH, e);
			return new User();
		}
	}
}
