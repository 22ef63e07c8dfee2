/*
 * Runs server-mediated UDP hole punching between the local player and the other members of the
 * current room, and serves as the listener that a UDP connection service calls back. startPairing
 * sends a pair.start for each opponent and arms a timeout. A p2p.punch.start reply from the server
 * triggers startPunch, which sends one jab, then a countdown of numbered punch requests, then,
 * after eight seconds, a pair.report carrying the averaged round-trip time. Peers answer the
 * requests with punch responses, which fill each peer's RTT samples and, on non-owners, clock
 * offset samples. Later server messages pair.done, pair.fail and pair.delete complete or undo a
 * pairing. Listener callbacks are posted to the main-looper handler created in onAvailable, so
 * onAvailable must run before any server message is handled.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.GameSessionListener;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its entry points are the connection-service callbacks onAvailable, onError, onReceiveFromServer
 * and onReceiveFromPeer, plus the public pairing methods.
 */
public class UDPController implements UDPConnectionServiceListener {
	
	/**
	 * Static, so every instance shares it. pair.done handling reads its address and port, so it
	 * must be set before then; punch requests are answered only while it is non-null.
	 */
	private static Peer	mSelfPeer;
	
	/**
	 * Set by onAvailable and null until then. startPairing refuses to run while it is null.
	 */
	private UDPConnection			mUDPConnection;
	/**
	 * Read under the controller lock inside posted callbacks. startPairing refuses to run while it
	 * is null, so setPairingListener must be called first.
	 */
	private PairingListener			mPairingListener;
	/**
	 * Main-looper handler created once in onAvailable. All listener callbacks, the punch sequence
	 * and the delayed pair.delete resend run through it.
	 */
	private Handler					mHandler;
	/**
	 * Identifies the current timeout: a timeout runnable acts only while it is still this field's
	 * value, so clearing or replacing the field disarms older ones.
	 */
	private Runnable				mPairingTimeout;
	
	/**
	 * RTT limit in ms for an "ok" report. It is static, so the value from the most recently
	 * constructed controller's config applies to all instances.
	 */
	private static int				mPermissibleSpeed = 500;
	
	/**
	 * With 8 requests 300 ms apart starting 2 s after the jab, the last request goes out at about
	 * 2000 + 7 × 300 = 4100 ms. That leaves about 3.9 s for responses before the report at 8 s.
	 */
	private static final int		NUM_OF_REQUEST_PACKET_TO_SEND = 8;
	private static final int		INTERVAL_OF_REQUEST_PACKET_TO_SEND = 300;
	private static final int		PAIRING_TIMEOUT_TIME = 15 * 1000; // ms
	private static final int		INTERVAL_HEARTBEAT = 1 * 1000; // ms
	
	/**
	 * These strings are compared against the "do" and "for" fields of server and peer JSON, or
	 * used as the first word of text commands sent to the server.
	 */
	private static final String P2P_PUNCH_REQUEST = "p2p.punch.request";
	private static final String P2P_PUNCH_RESPONSE = "p2p.punch.response";
	private static final String P2P_PUNCH_JAB = "p2p.punch.jab";
	private static final String PAIR_DELETE = "pair.delete";
	private static final String PAIR_REPORT = "pair.report";
	private static final String P2P_PUNCH_START = "p2p.punch.start";
	private static final String PAIR_START = "pair.start";
	private static final String PAIR_DONE = "pair.done";
	private static final String PAIR_FAIL = "pair.fail";
	private static final String P2P_SYMMETRIC_INITIATE = "p2p.symmetric.initiate";
	private static final String P2P_SYMMETRIC_RESPOND = "p2p.symmetric.respond";
	
	/**
	 * Copies the core session ID into the self user's publicSessionId. The peer is dereferenced
	 * immediately, so it must not be null.
	 */
	public static void setSelfPeer(Peer peer) {
		mSelfPeer = peer;
		mSelfPeer.getUser().publicSessionId = GarbevanCore.getInstance().getSessionID();
	}
	
	public static Peer getSelfPeer() {
		return mSelfPeer;
	}
	
	/**
	 * Overwrites the shared static threshold with this config's value.
	 */
	public UDPController(Config config) {
		mPermissibleSpeed = config.mRTTThreshold;
	}

	/**
	 * Sends the delete only when a connection exists and at least one pairing has a
	 * server-assigned ID. The pairing table is cleared in every case, including when nothing was
	 * sent.
	 */
	public void deletePairing(final String myPrivateSession){
		PNLog.i(LogFilter.PAIRING, "UDPController:deletePairing");
		Collection<Pairing> ary = GarbevanController.getInstance().getInternetMatchManager().currentRoom.valuesPairingTable();
		if(mUDPConnection != null){
			StringBuffer ids = new StringBuffer();
			boolean needDelete = false;
			for( Pairing p : ary ){
				if( p.pairingID != null ){
					ids.append(" " + p.pairingID);
					needDelete = true;
				}
			}
			if(needDelete){
				// Builds one text command naming every pairing ID; for example, IDs 7 and 9 with
				// session S give "pair.delete S 7 9". The command is sent at once and sent again
				// 500 ms later on the handler.
				final String message = String.format("%s %s%s", PAIR_DELETE, myPrivateSession, ids.toString());
				mUDPConnection.sendMessageToServer(message);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mUDPConnection.sendMessageToServer(message);
					}
				}, 500);
			}
		}
		ary.clear();
	}
	
	/**
	 * Synchronized on the controller, matching the synchronized blocks that read the listener
	 * before calling it.
	 */
	synchronized public void setPairingListener(PairingListener pairingListener) {
		mPairingListener = pairingListener;
	}
	
	/**
	 * get pairing of peers, for peers against other peers
	 */
	public boolean startPairing(PairingListener aListener){
		
		// Clears the room's pairing table, then starts one pairing per room member other than the
		// current user. The result is false if any single attempt fails, but the remaining members
		// are still tried.
		GarbevanController pnController = GarbevanController.getInstance(); 
		Room room = pnController.getCurrentRoom();
		room.clearPairingTable();

		
		boolean result = true;
		PNLog.d(LogFilter.PAIRING, "StartPairing. Current Member num : " + room.getRoomMembers().size());
		for( Peer peer : room.getRoomMembers() ){
			PNLog.d(LogFilter.PAIRING, "StartPairing. Curent Member Id : " + peer.getUser().getUserId());
			if(pnController.getCurrentUser().getUserId() != peer.getUser().getUserId()){
				if( startPairing(GarbevanCore.getInstance().getSessionID(), peer) == false ) result = false;
			}
		}
		return result;
	}
	
	/** 
	 * get pairing of peers, for peers against opponent peer
	 */
	private boolean startPairing(final String myPrivateSessionID, Peer opponent){
		// Each call replaces mPairingTimeout, so with several opponents only the last-started
		// timeout can report failure. The opponent is stored under its public session ID before
		// pair.start is sent, so a later punch.start for that session finds this entry and updates
		// its endpoint instead of creating a new peer.
		PNLog.i(LogFilter.PAIRING, "UDPController:startPairing");
		
		// All three prerequisites are checked together, and each missing one is logged before
		// returning false; nothing is stored or sent in that case.
		if( mUDPConnection == null ||
			GarbevanController.getInstance().getInternetMatchManager().currentRoom == null ||
			mPairingListener == null){
			
			if(mUDPConnection == null) PNLog.e(LogFilter.PAIRING, "UDP connection is not available.");
			if(GarbevanController.getInstance().getInternetMatchManager().currentRoom == null) PNLog.e(LogFilter.PAIRING, "Room instance is not setted.");
			if(mPairingListener == null) PNLog.e(LogFilter.PAIRING, "Listener instance is not setted.");
			return false;
		}
		
		// The latest attempt's timer, until a done or fail message clears it: the 15 s timeout
		// reports failure only if neither arrived and no later attempt replaced it.
		// Created on the calling thread, so this method must run on a thread with a Looper.
		Handler timeout_handler = new Handler();
		timeout_handler.postDelayed(mPairingTimeout = new Runnable() {
			public void run() {
				if( mPairingTimeout == this ){
					if( mPairingListener != null ){
						PNLog.w(LogFilter.PAIRING, "Pairing Timeout. Call onFailure");
						mPairingListener.onFailure("Pairing failed.");
					} else {
						PNLog.w(LogFilter.PAIRING, "unset pairingListener");
					}
				}
			}
		}, PAIRING_TIMEOUT_TIME);
		
		
		final Pairing pair = new Pairing();
		pair.peer = opponent;
		GarbevanController.getInstance().getInternetMatchManager().currentRoom.putToPairingTable(pair.peer.getUser().publicSessionId, pair);
		PNLog.i(LogFilter.PAIRING, "startPairing : pairingTable put  key = " + pair.peer.getUser().publicSessionId);
		
		// Text command in the form "pair.start <private session> <opponent public session>".
		final String message = String.format("%s %s %s", PAIR_START, myPrivateSessionID, pair.peer.getUser().publicSessionId );
		mUDPConnection.sendMessageToServer( message );
		
		StringBuffer log = new StringBuffer();
		log.append("private session = " + myPrivateSessionID);
		log.append(": public session = " + pair.peer.getUser().publicSessionId);
		log.append(": address = " + pair.peer.getAddress());
		log.append(": port = "	+ pair.peer.getUdpPort());		
		PNLog.i(LogFilter.PAIRING, log.toString());
		
		return true;
	}
	
	/**
	 * Keeps the latest connection but creates the handler only once, so later callbacks reuse the
	 * same main-looper handler.
	 */
	public void onAvailable(UDPConnection connection) {
		PNLog.i(LogFilter.PAIRING, "UDPController:onAvailable");
		mUDPConnection = connection;
		if(mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
	}

	
	/**
	 * Only prints the stack trace; no state changes, so the stored connection stays in place.
	 */
	public void onError(Exception e) {
		PNLog.i(LogFilter.PAIRING, "UDPController:onError");
		e.printStackTrace();
	}

	
	/**
	 * The body is parsed as JSON and routed. A "do" field selects punch.start, pair.fail or
	 * pair.done, and "for" is checked for pair.delete only when "do" is absent. Unknown commands
	 * are dropped silently, a message with neither field logs its "detail", and parse errors are
	 * printed and swallowed.
	 */
	public void onReceiveFromServer(UDPPacket packet, UDPConnection connection) {
		
		try {
			JSONObject json = new JSONObject( new String(packet.data, "UTF-8") );

			PNLog.i(LogFilter.PAIRING, "onReceiveFromServer:" + new String(packet.data, 0, packet.length, "UTF-8"));
			
			String doCommand = json.optString("do",  null);
			String forCommand = json.optString("for", null);
			if(doCommand != null){
				
				if( doCommand.equals(P2P_PUNCH_START) ){
					onReceivePunchStartFromServer(json);
				}
				else if( doCommand.equals(PAIR_FAIL) ){
					onReceivePairFailFromServer( json );
				}
				else if( doCommand.equals(PAIR_DONE) ){
					onReceivePairDoneFromServer( json );
				}
			
			} else if( forCommand != null ){

				if( forCommand.equals(PAIR_DELETE) ){
					onReceivePairDeleteFromServer( json );
				}
			} else if(doCommand == null && forCommand == null ) {
				
				String message = json.optString("detail", "none");
				PNLog.e(LogFilter.PAIRING, "onReceiveFromServer. Invalid message. detail is \"" + message + "\"");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects {opponent:{endpoint:"host:port", session}, pair}. The endpoint's host and port are
	 * written onto the pairing for that session. A session with no entry (this side sent no
	 * pair.start for it) gets a fresh peer and table entry. The punch sequence then starts, and
	 * onStartPairing is posted.
	 */
	private void onReceivePunchStartFromServer(JSONObject json){
		
		JSONObject opponent = null;
		String endPoint = null;
		String publicSession = null;
		String pairingID = null;
		try {
			opponent = json.getJSONObject("opponent");
			endPoint = opponent.getString("endpoint");
			publicSession = opponent.getString("session");
			pairingID = json.getString("pair");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PNLog.d(LogFilter.PAIRING,
				"Session:" + publicSession + " endPoint:" + endPoint + " Pair:"
						+ pairingID + " Opp:" + opponent.toString());

		// The host is the piece before the first colon and the port the piece after it, parsed as
		// an int.
		String[] sp = endPoint.split(":");
		String endPointAddress = sp[0]; // 203.0.113.55
		String endPointPort = sp[1]; // 27343
		int iEndPointPort = Integer.valueOf(endPointPort);
		FireWall.registerClientAddress(endPointAddress, iEndPointPort);
		
		Pairing pair = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getFromPairingTable(publicSession);
		if( pair == null ){
			// You are not client. E.g. owner
			PNLog.i(LogFilter.PAIRING, "You are not client. Create a new Peer instance.");
			Peer peer = new Peer().setUser(new User());
			peer.setAddress(endPointAddress);
			peer.setUdpPort(iEndPointPort);
			peer.getUser().publicSessionId = publicSession;
			
			pair = new Pairing();
			pair.peer = peer;
			GarbevanController.getInstance().getInternetMatchManager().currentRoom.putToPairingTable(publicSession, pair);
			PNLog.i(LogFilter.PAIRING, "onReceiveFromServer : pairingTable put  key = " + publicSession);
		} else {
			pair.peer.setAddress(endPointAddress);
			pair.peer.setUdpPort(iEndPointPort);
		}
		// The server's pair ID is kept so that the report and deletePairing can name this pairing.
		pair.pairingID = pairingID;
		startPunch(pair, mUDPConnection, mHandler);
		
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (UDPController.this) {
					if (mPairingListener != null) {
						mPairingListener.onStartPairing();
					}
				}
			}
		});
		
	}
	
	/**
	 * Removes the pairing keyed by the "with" session. If that field is missing, the exception is
	 * printed and the failure is still reported on the handler.
	 */
	private void onReceivePairFailFromServer(JSONObject json) {
		PNLog.w(LogFilter.UDP, "Failed... " + json.toString() );
		try {
			GarbevanController.getInstance().getInternetMatchManager().currentRoom.removeFromPairingTable( json.getString("with") );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mHandler.post(new Runnable() {
			public void run() {
				// Disable pairing timeout. Prevent multiple invocation.
				mPairingTimeout = null;
				synchronized (UDPController.this) {
					if (mPairingListener != null) {
						mPairingListener.onFailure("Pairing failed.");
					}
				}
			}
		});
	}
	
	/**
	 * Everything runs on the handler under the controller lock. A found pairing counts only if its
	 * port or address differs from the self peer's; one whose endpoint equals our own is ignored
	 * without any callback. On success it disarms the timeout, calls onDone, registers a heartbeat
	 * listener that removes the peer on disconnect, and starts heartbeats. A missing pairing gives
	 * onFailure, and a missing listener shows an alert instead.
	 */
	private void onReceivePairDoneFromServer(JSONObject json) {
		final String opponentPublicSession = json.optString("with", "");
		PNLog.d(LogFilter.PAIRING, "opponent Public Session ID : " + opponentPublicSession );
		
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (UDPController.this) {
					if (mPairingListener != null) {
						Pairing pairing = GarbevanController.getInstance().getInternetMatchManager().
								currentRoom.getFromPairingTable(opponentPublicSession);
						if( pairing != null ){
							Peer peer = pairing.peer;
							Peer self = UDPController.getSelfPeer();
							if( self.getUdpPort() != peer.getUdpPort() ||
									(self.getAddress().equals(peer.getAddress()) == false ) ){					
								PNLog.d(LogFilter.PAIRING, "found pair. " + peer.toString());
								// Disable pairing timeout. Prevent multiple invocation.
								mPairingTimeout = null;
								 
								mPairingListener.onDone(peer);
								
								// Register HeartBeat
								GarbevanController.getInstance().getHeartBeatManager()
										.registerHeartbeatManagerListener(
												new HeartbeatManager.HeartbeatManagerListener() {

													public void onDisconnect(Peer peer) {
														removePeer(peer);
													}
												});

								// Heartbeats go to the address and port learned from punch.start,
								// every INTERVAL_HEARTBEAT ms.
								GarbevanController.getInstance().getHeartBeatManager()
										.startHeartBeatWithHost(peer.getAddress(),
												peer.getUdpPort(), INTERVAL_HEARTBEAT);							
							}
						} else {
							PNLog.e(LogFilter.PAIRING, getClass().toString() + ". not content same publicSession in pairing table. " + opponentPublicSession);
							mPairingListener.onFailure("Pairing failed.");
						}
					} else {
						PNLog.e(LogFilter.PAIRING, getClass().toString() + " pairingListener = null!!!!!!");
						GarbevanController.getInstance().showAlertDialog("Pairing failed.", "Pairing failed.");
					}
				}
			}
		});
		
	}
	
	/**
	 * Searches the room's peers map for the first peer whose public session equals "with"; entries
	 * added by sendReportToUDPServer are keyed by address plus port. On a match it removes the
	 * peer from the map and the membership and stops its heartbeat; otherwise it only logs the
	 * sessions it holds. The search and removal hold the room's monitor, so other code that locks
	 * the room cannot change it in between.
	 */
	private void onReceivePairDeleteFromServer(JSONObject json){
		final String opponentPublicSession = json.optString("with", "");
		PNLog.d(LogFilter.UDP, "opponent Public Session ID : " + opponentPublicSession );

		if( GarbevanController.getInstance().getInternetMatchManager().currentRoom == null ) {
			PNLog.w(LogFilter.UDP, "Available room has not existed in UDPController.");
			return;
		}
		
		synchronized (GarbevanController.getInstance().getInternetMatchManager().currentRoom) {
			String targetKey = null;
			for( String key : GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers().keySet()){
				Peer peer = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers().get(key);
				if ( peer.getUser().publicSessionId.equals(opponentPublicSession) ) {
					targetKey = key;
					break;
				}
			}
			if (targetKey == null) {
				PNLog.w(LogFilter.UDP, "Received Pair.Delete. But didn't find " + opponentPublicSession);
				StringBuffer buf = new StringBuffer();
				for( Peer peer : GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers().values() ){
					buf.append( peer.getUser().publicSessionId + ". ");
				}
				PNLog.w(LogFilter.UDP, "has public session IDs " + buf.toString() );
				
			} else {
				Peer targetPeer = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers().get(targetKey);
				PNLog.d(LogFilter.UDP, "Received Pair.Delete. " + opponentPublicSession + ". So delete peer " + targetPeer.toString());
				
				GarbevanController.getInstance().getInternetMatchManager().currentRoom.removePeers(targetKey);
				GarbevanController.getInstance().getInternetMatchManager().currentRoom.deleteMembership(targetPeer);
				clearPreviousTime( targetPeer ); // for HeartBeat

			}
		}
		
	}

	
	/**
	 * Only a datagram that unpacks to exactly one packet is handled; anything else is just logged.
	 * Flag fields 2, 1 and 0 give the command, method and data type. Heartbeats are only logged,
	 * pairing messages carry JSON with a "do" field, and a fin with fin data marks the sender
	 * disconnected. Any throwable is logged and swallowed, so one bad datagram never escapes the
	 * callback.
	 */
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
		P2PPacket[] ps;
		
		try {
			ps = P2PPacket.blockUnpack(packet.data, packet.length);
			
			if( ps.length != 1 ){
				PNLog.i(LogFilter.PAIRING, "Packet type is reliable.");
			}
			else {			
				P2PPacket p = P2PPacket.blockUnpack(packet.data, packet.length)[0];
			
				int command = P2PPacket.getFlag(p.theFlag, 2);
				int method = P2PPacket.getFlag(p.theFlag, 1);
				int dataType = P2PPacket.getFlag(p.theFlag, 0);

				if (command == P2PPacket.commandSystem) {
					if (method == P2PPacket.methodHeartbeat) { // heartbeat

						PNLog.d(LogFilter.PAIRING, "Received heartbeat from " + packet.ipv4 + ":" + packet.port );
						
					} else if (method == P2PPacket.methodPairing) { // pairing
						
						PNLog.i(LogFilter.PAIRING, "UDPController:onReceiveFromPeer. Method Pairing.");
						
						String received = new String(p.data, "UTF-8");
						JSONObject json = new JSONObject(received);

						String doCommand = json.optString("do", null);
						if (doCommand == null) {
							PNLog.i(LogFilter.PAIRING, "Invalid message.");
						} else {
							PNLog.i(LogFilter.PAIRING, "Do message from Peer:" + doCommand + ":" + P2P_PUNCH_START );

							if (doCommand.equals(P2P_SYMMETRIC_RESPOND)
									|| doCommand.equals(P2P_SYMMETRIC_INITIATE)) {
								
								// Symmetric NAT messages are ignored.
								
							} else if (doCommand.equals(P2P_PUNCH_REQUEST)) {
								
								PNLog.i(LogFilter.PAIRING, "Received p2p.punch.request message.");
								
								// The reply goes to the sender's address and port and echoes its
								// "number" with our name, device time in ms and owner flag. The
								// echoed number lets the requester match the reply to its send
								// time.
								if( getSelfPeer() != null ){
									JSONObject j = UDPControllerUtil.BuildDoMessage(P2P_PUNCH_RESPONSE);
									j.put("number", json.get("number"));
									j.put("name", getSelfPeer().getUser().getUsername());
									j.put("deviceTime", System.currentTimeMillis());
									j.put("isOwner",
											GarbevanController.getInstance()
													.getInternetMatchManager()
													.currentRoom.isOwner());
									j.put("status", "ok"); // ... Well, Jab server. We are ready to JOIN.
									
									String message = j.toString();
									PNLog.i(LogFilter.PAIRING, "Response = " + message );
									UDPPacket udpPacket = UDPControllerUtil.CreatePairingPacket(message, packet.ipv4, packet.port);
									connection.sendUDPPacket(udpPacket);
								} else {
									PNLog.w(LogFilter.UDP, "Received p2p.punch.request. But self peer is null." );
								}

							} else if (doCommand.equals(P2P_PUNCH_RESPONSE)) {
								
								PNLog.i(LogFilter.PAIRING, "Received p2p.punch.response message.");
								
				                // The echoed number is the key under which requestPunchMessage
				                // stored the send time, so now minus that time is one RTT sample;
				                // for example, a request sent at 1000 and answered at 1120 gives
				                // 120 ms.
				                int number = json.getInt("number");

								// Find correct pairing.
				                Peer peer = null;
								Collection<Pairing> ary = GarbevanController.getInstance().getInternetMatchManager().currentRoom.valuesPairingTable();
								// The sender is matched to a pairing by exact address and port.
								for( Pairing pair : ary ){
									if( pair.peer.getAddress().equals( packet.ipv4 ) &&
										pair.peer.getUdpPort() == packet.port ){

										peer = pair.peer;
										break;
									}
								}
								
								long timePassed_ms = System.currentTimeMillis() - peer.getReceivedPacketsForRtt().get(number);
								peer.getSavedRtts().add(timePassed_ms);
								
				                // for NTP
				                if ( !GarbevanController.getInstance().getInternetMatchManager().currentRoom.isOwner()) {
					                
					                // Estimates the opponent's clock minus ours, assuming the
					                // opponent stamped deviceTime half an RTT before we received
					                // it. For example, RTT 120, opponent time 5000 and our time
					                // 4940 give (5000 + 60) − 4940 = 120 ms. Only non-owners
					                // record these offsets, keyed by number, and the sender's
					                // owner flag; sendReportToUDPServer averages them.
					                long rttHalfTime = timePassed_ms / 2;
									long opponentDeviceTime = json.getLong("deviceTime");
									long selfDeviceTime = System.currentTimeMillis();
										
									long subDeviceTime = (opponentDeviceTime + rttHalfTime) - selfDeviceTime;                               
					                // PeerにsubDeviceTimeを記録
					                peer.getSavedNTPTimeStamps().put(number,subDeviceTime);
					                peer.setIsOwner(json.getBoolean("isOwner"));
				                } 

							} else if (doCommand.equals(P2P_PUNCH_JAB)) {
								
								// A jab arriving here is only logged as a warning.
								PNLog.w(LogFilter.PAIRING, "Received p2p.punch.jab message.");
								PNLog.w(LogFilter.PAIRING, "Warning. Check 'Time to live' value or network path.");
								
							} else {
								
								PNLog.e(LogFilter.PAIRING, "Invalid P2P message.");
								
							}
						}
					} else if (method == P2PPacket.methodFin
							&& dataType == P2PPacket.dataFin) { // request to quit (kFin)
						PNLog.w(LogFilter.PAIRING, "Received kFin message. From " + packet.ipv4 + ":" + packet.port );
						
						// Find correct peer.
		                Peer peer = UDPControllerUtil.getPeer(GarbevanController.getInstance().getInternetMatchManager().currentRoom, packet.ipv4, packet.port );
		                
		                // The flag is cleared before the listeners run, so a repeated fin from the
		                // same peer notifies nobody a second time.
		                if ( peer.isConnecting() ) {
		                	peer.setIsConnecting( false );
		 				for( GameSessionListener listener : GarbevanController.getInstance().getInternetMatchManager().getGameSessionListeners() ){
		 					listener.onDisconnect( GarbevanController.getInstance().getInternetMatchManager(), peer );
		 				}
		                }							
					}
				}
			}
		} catch (Throwable e) {
			PNLog.e(LogFilter.PAIRING, e);
		}
	}	
	/**
	 * Sends one jab with TTL 3 to the peer's endpoint, then schedules the request countdown at 2 s
	 * and the report at 8 s on the handler. The two timers are independent, so the report fires at
	 * 8 s regardless of how many requests were sent or answered.
	 */
	private void startPunch(final Pairing pair, final UDPConnection connection, final Handler handler){
		
		PNLog.i(LogFilter.PAIRING, "UDPController:startPunch");

		JSONObject j = UDPControllerUtil.BuildDoMessage(P2P_PUNCH_JAB);
		try {
			j.put("status", "ok"); // ... Well, Jab client. We are ready to JOIN.
		} catch (JSONException e) {
			PNLog.e(LogFilter.PAIRING, e);
		}
		String message = j.toString();
		
		PNLog.i(LogFilter.PAIRING, "jab = " + message.toString());
		UDPPacket udpPacket = UDPControllerUtil.CreatePairingPacket(message, pair.peer.getAddress(), pair.peer.getUdpPort());
		// The jab is sent with a TTL of 3.
		connection.sendUDPPacket(udpPacket, 3);
		
		handler.postDelayed(new Runnable() {
			public void run() {
				requestPunchMessage(pair, connection, handler, NUM_OF_REQUEST_PACKET_TO_SEND, INTERVAL_OF_REQUEST_PACKET_TO_SEND);
			}
		}, 2000);

		// 最後のrequest pairから号令を保持して、その時刻より少し後に次の処理を起動
		handler.postDelayed(new Runnable() {
			public void run() {
				sendReportToUDPServer(pair, connection, handler);
			}
		}, TimeUnit.MILLISECONDS.convert(8, TimeUnit.SECONDS) );
	}

	/**
	 * Recursive countdown: it sends request number counter, records its send time under that
	 * number, and reposts itself with counter − 1 after delay ms. It stops once counter is 0, so
	 * with the constants used the numbers run from 8 down to 1.
	 */
	private void requestPunchMessage(final Pairing pair, final UDPConnection connection, final Handler handler, final int counter, final int delay){
		PNLog.d(LogFilter.PAIRING, pair.toString() + " Counter:" + counter + " Delay:" + delay);
		
		if(counter != 0 ){
			
			Peer peer = pair.peer;

			JSONObject j = UDPControllerUtil.BuildDoMessage(P2P_PUNCH_REQUEST);
			try {
				j.put("number", counter);
				j.put("status", "ok"); // ... Well, Jab client. We are ready to JOIN.
				
				pair.peer.getReceivedPacketsForRtt().put(counter, System.currentTimeMillis());
			} catch (JSONException e) {
				PNLog.e(LogFilter.PAIRING, e);
			}
			String message = j.toString();
			
			PNLog.d(LogFilter.PAIRING, "" + message.toString());
			UDPPacket udpPacket = UDPControllerUtil.CreatePairingPacket(message, peer.getAddress(), peer.getUdpPort());
			connection.sendUDPPacket(udpPacket);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestPunchMessage(pair, connection, handler, counter - 1, delay);
				}
			}, delay);
		}
	}

	/**
	 * Adds the peer to the room's peers map under its address concatenated with its port. It
	 * averages the RTT samples and clock offsets, seeds the reliable connector, and sends
	 * "pair.report {json}" to the server. onResult is then posted, followed by onFailure when the
	 * status is "ng".
	 */
	private void sendReportToUDPServer(final Pairing pair, final UDPConnection connection, final Handler handler){
		
		PNLog.d(LogFilter.PAIRING, "Start. Pair:" + pair.peer.toString());
		
		Peer peer = pair.peer;

	                        // List、peers List、RoomDataにPeerを入れる
		GarbevanController.getInstance().getInternetMatchManager().currentRoom
				.addPeers(peer.getAddress() + peer.getUdpPort(), peer);

	                        // pong.count == 0 の時は返ってきたPongの数が0
		long rttAverage = peer.getSavedRtts().size() == 0 ? -1 : 0;

		// RTT is -1 when no samples were collected. Otherwise it is an integer mean; for example,
		// samples 100, 130 and 145 give 375 / 3 = 125 ms.
		if(rttAverage != -1) {

			for (Long rtt : peer.getSavedRtts()) {
		    	rttAverage += rtt;
		    }
			rttAverage = rttAverage / peer.getSavedRtts().size();
		}

		// Offsets are averaged the same way and stored on the peer only if any were recorded, so
		// owners keep their previous sub device time.
		long averageSubDeviceTime = 0l;

		if ( peer.getSavedNTPTimeStamps().size() != 0 ) {
			for (long i : peer.getSavedNTPTimeStamps().values()) {
				averageSubDeviceTime += i;
			}
			averageSubDeviceTime = averageSubDeviceTime / peer.getSavedNTPTimeStamps().size();
			peer.setSubDeviceTime(averageSubDeviceTime);
		}
		// XXX 本当はdoubleでRTT Field持つ
		double doubleRttAverage = rttAverage;

		// ReliableConnector counts seconds; kept at its default when nothing was measured.
		if (rttAverage > 0) peer.getReliableConnector().rtt = peer.getReliableConnector().rto = doubleRttAverage / 1000.0;

		
		final String pairID = pair.pairingID;
		// The opponent endpoint is formatted as "address:port".
		String opponentEndPoint = String.format("%s:%d", pair.peer.getAddress(), pair.peer.getUdpPort());
		// The -1 survives the cast, so with no samples the report carries rtt -0.001 (seconds) and
		// onResult gets -1.
		final int resultRtt = (int) rttAverage;
		
		// スピード判定
		String status;
		// Pairs with no measured round trip, or at or above the configured RTT threshold (default
		// 500 ms), are reported "ng" and also raise onFailure after onResult.
		if(rttAverage != -1 && resultRtt < mPermissibleSpeed) {
			status = "ok";
		} else {
			status = "ng";
		}	
		
		JSONObject j = new JSONObject();
		try {
			j.put("status", status);
			j.put("with", opponentEndPoint);
			j.put("rtt", resultRtt / 1000.0);
			j.put("count", peer.getSavedRtts().size());
			j.put("pair", pairID);	
			j.put("session", GarbevanController.getSessionID());
		} catch (JSONException e) {
			PNLog.e(LogFilter.PAIRING, e);
		}
    
		final String message = String.format("%s %s", PAIR_REPORT, j.toString());
		PNLog.i(LogFilter.PAIRING, "send report to server = " + message.toString());			
		connection.sendMessageToServer(message.toString());
    
		// Both posts go to the same looper queue, so onResult always runs before onFailure.
		handler.post(new Runnable() {
			public void run() {
				synchronized (UDPController.this) {
					if( UDPController.this.mPairingListener != null ){
						UDPController.this.mPairingListener.onResult(pair, resultRtt);
					}
				}
			}
		});
		
		if( status.equals("ng") ){
			handler.post(new Runnable() {
				public void run() {
					synchronized (UDPController.this){
						if(UDPController.this.mPairingListener != null) {
							UDPController.this.mPairingListener.onFailure("Connection speed is too late.");
						}						
					}
				}
			});
		}
	}
	
	/**
	 * Removes the membership first, then disconnects the peer; it returns true in every case.
	 */
	public boolean removePeer(Peer peer) {
		
		// Remove peer form Membership list(RoomData).
		GarbevanController.getInstance().getInternetMatchManager().currentRoom.deleteMembership(peer);
		GarbevanController.getInstance().getInternetMatchManager().disconnectPeer(peer);
		return true;
	}
	
	/**
	 * Stops heartbeats to the peer's address and port and resets previousTimeMillis to 0 once
	 * pair.delete has removed the peer.
	 */
	public void clearPreviousTime(Peer peer) { 
		PNLog.i(LogFilter.HEARTBEAT, "Start");
		GarbevanController.getInstance().getHeartBeatManager().stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());
		peer.previousTimeMillis = 0;
	}
}
