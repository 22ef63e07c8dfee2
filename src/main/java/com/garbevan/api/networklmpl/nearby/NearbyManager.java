/*
 * Runs a nearby match over Bluetooth RFCOMM. A host device listens on a server socket, a joining
 * device connects to the host and sends a join packet, and connectToPeers links members to one
 * another; every link is stored in memberSocks under the remote address. Each socket gets a
 * BluetoothListener that stamps incoming data and ping traffic, drops a peer silent for more than
 * eight seconds, and forwards every packet to the handler built from BTPacketHandler as a
 * BLUETOOTH message. announceStart sends sync packets, then startSynchronization waits five
 * seconds: addresses left in syncAddressCounter are dropped and a timeout is reported, otherwise
 * gameStart registers heartbeat targets and notifies the GameSessionListeners. initialize must
 * run, and setNearbyRoom must be called, before the socket and room methods are used.
 */
package com.garbevan.api.networklmpl.nearby;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Lobby;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocketListener;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.api.networklmpl.udp.RematchListener;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NearbyMatchJoinedRoomActivityListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class NearbyManager extends GameSession {
	
	/**
	 * ConnectThread makes up to four attempts with this value (it retries while the decremented
	 * count is still 0 or more). JoinThread makes three (it attempts only while the count is above
	 * 0).
	 */
	private static final int MAX_RETRY_TIMES = 3;
	
	protected Room nearbyRoom;
	
	/**
	 * The listening side (AcceptThread) and the connecting side (connectToPeer) must use the same
	 * service UUID, or connections never match.
	 */
	private static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	
	private BluetoothAdapter btAdapter;
	
	/**
	 * Remote Bluetooth address to live socket. On a joining device the host's socket is stored
	 * here too, under hostAddress. Null until initialize runs.
	 */
	private HashMap<String, AsyncBluetoothSocket> memberSocks;
	
	private AcceptThread acceptThread;
	
	/**
	 * On the host addSelf sets this to its own address; on a joiner JoinThread sets it to the
	 * host's address. connectToPeers skips this address, and leaveFromCurrentRoom uses it.
	 * complete clears it.
	 */
	protected String hostAddress = null;
	
	private static final String NAME = "Garbevan:";
	
	// Delay before the pairing report packet is sent to each member.
	private static final int PAIRING_DELAY = 1000;

	// Game session parameter
	private long matchStartedTimeMillis = 0;

	/**
	 * Keyed by registration name, so registering again under an existing key replaces that
	 * listener.
	 */
	protected HashMap<String, GameSessionListener> mGameSessionListeners;	
	
	protected RoomUpdateListener mRoomUpdateListener;
	
	/**
	 * Message codes posted to handler. BLUETOOTH carries a received BluetoothPacket;
	 * CONNECTION_TO_MEMBER_FAILURE carries the username of a member that could not be reached.
	 */
	protected static final int  BLUETOOTH =1;
	protected static final int  CONNECTION_TO_MEMBER_FAILURE = 2;
	protected Lobby nearbyLobby;
	
	private Handler handler;
	
	/**
	 * Set true by startSynchronization. A listener thread that receives TYPE_SYNC_ACK yields in a
	 * loop until this is true, and only then forwards the packet. createRoom, join and complete
	 * reset it.
	 */
	private boolean isSynchronizing = false;
	protected boolean hasGameStarted = false;
	/**
	 * START_SYNCHRONIZE_DELAY is the gap between sending sync packets and starting
	 * synchronization. SYNCHRONIZE_WAIT_TIME is how long members have to confirm before the
	 * unconfirmed ones are dropped.
	 */
	private static final int START_SYNCHRONIZE_DELAY = 100;
	private static final int SYNCHRONIZE_WAIT_TIME = 5000;
	
	/**
	 * Rebuilt by each startSynchronization with every member address. Any address still present
	 * after SYNCHRONIZE_WAIT_TIME counts as lost.
	 */
	protected ArrayList<String> syncAddressCounter;
	/**
	 * Gains one entry per member each time announcePairReport runs. Only complete clears it.
	 */
	protected ArrayList<String> pairAddressCounter;
	
	protected boolean isJoining = false;
	protected NearbyMatchJoinedRoomActivityListener joinedActivityListener;
	
	private NearbyHeartbeatManager heartbeatManager;

	/**
	 * Milliseconds each accept waits before timing out and looping.
	 */
	private static final int  ACCEPT_TIMEOUT = 10000;
	
	/**
	 * Milliseconds between connect attempts in ConnectThread and JoinThread.
	 */
	private static final int RETRY_DELAY = 300;

	private boolean isPairing;
	
	/**
	 * memberSocks is not created here, so initialize must still be called before sockets are used.
	 */
	public NearbyManager() {
		super();
		btAdapter = BluetoothController.getBluetoothAdapter();
		heartbeatManager = new NearbyHeartbeatManager();
		hostAddress = null;
		mGameSessionListeners = new HashMap<String, GameSessionListener>();
		handler = new BTPacketHandler(this).getHandler();
		pairAddressCounter = new ArrayList<String>();
	}
	
	/**
	 * Swaps in an empty socket map and clears heartbeat targets. Sockets in the previous map are
	 * not closed here.
	 */
	public void initialize(){
		heartbeatManager.clearTarget();
		memberSocks = new HashMap<String, AsyncBluetoothSocket>();
	}
	
	/**
	 * Resets flags and room state and empties the socket map. closeGameSession calls it after
	 * leaveFromCurrentRoom, so the leave packets go out before the sockets are dropped.
	 */
	private void complete() {
		heartbeatManager.clearTarget();
		isSynchronizing = false;
		hasGameStarted = false;
		isJoining = false;
		pairAddressCounter.clear();
		nearbyRoom.clearPeers();
		nearbyRoom.setJoinCount(0);
		hostAddress = null;
		dropAllMemberSocks();
	}

	public void registGameSessionListener(String key, GameSessionListener listener) {
		if (mGameSessionListeners != null) {
			mGameSessionListeners.put(key, listener);
		}
	}

	public void unregistGameSessionListener(String key) {
		if (mGameSessionListeners != null) {
			mGameSessionListeners.remove(key);
		}
	}
	
	public void clearGameSessionListener() {
		if (mGameSessionListeners != null) {
			mGameSessionListeners.clear();
		}
	}
	
	/**
	 * Writes a single log line such as "Call GameSessionListener::name : keyA : keyB", listing
	 * every registered key.
	 */
	protected void logRegistListeners(String methodName) {
		Set<String> keys = mGameSessionListeners.keySet();
		StringBuffer str = new StringBuffer();
		str.append("Call GameSessionListener::" + methodName);
		for(String key : keys) {
			str.append(" : " + key);
		}
		PNLog.i(LogFilter.LOCAL_MATCH, str.toString());
	}
	
	/**
	 * Seats this device as owner, with joined number equal to the current join count (1 after
	 * createRoom). A NullPointerException, for example from an unset nearbyRoom, is printed and
	 * the peer is not added, though hostAddress may already have changed.
	 */
	public void addSelf(User myself){
		try {
			Peer peer = new Peer();
			peer.setUser(myself);
			hostAddress = BluetoothController.getDeviceAddress();
			peer.setAddress(hostAddress);
			peer.setIsOwner(true);
			peer.setJoinedNumber(nearbyRoom.getJoinCount());
			peer.setUdpPort(-1);
			nearbyRoom.addPeers(btAdapter.getAddress(), peer);			
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	public void setRoomUpdateListener(RoomUpdateListener listener){
		mRoomUpdateListener = listener;
	}
	
	public RoomUpdateListener getRoomUpdateListener(){
		return mRoomUpdateListener;
	}
	
	/**
	 * Takes the owner role: join count 1 counts this device's own seat, and the sync and game
	 * flags are cleared before accepting starts.
	 */
	public void createRoom(){
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		
		isJoining = false;
		nearbyRoom.setJoinCount(1);
		nearbyRoom.setOwner(true);
		isSynchronizing = false;
		hasGameStarted = false;
		GarbevanController pnController = GarbevanController.getInstance();
		Activity activity = GarbevanController.getMainActivity();
		
		// The pairing hint is shown only when no Garbevan device is bonded and an activity exists.
		// Accepting starts only after OK is pressed, because the dialog cannot be cancelled.
		if(BluetoothController.hasBondedGarbevanDevice()==false && activity!=null){
			final GarbevanAlertDialog alert = 
					pnController.garbevanAlertOK( 
							"Hint"
					, activity.getString(
							R.string.PN_UI_LOCALMATCH_pairing_hint 
							)
					);
			alert.setCancelable(false);
			alert.getOkButton().setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					alert.dismiss();
					startAccepting();
				}
			});
			alert.show();
		}else{
			startAccepting();
		}
	}
	
	public void setNearbyLobby(Lobby _lobby){
		nearbyLobby = _lobby;
	}
	
	public Lobby getNearbyLobby(){
		return nearbyLobby;
	}

	public void setNearbyRoom(Room _room) {
		nearbyRoom = _room;
	}
	
	public Room getNearbyRoom(){
		return nearbyRoom;
	}
	
	/**
	 * Returns "Garbevan:LID <lobby id>:RName ", or null when no nearby lobby is set. The same value
	 * names the RFCOMM service record.
	 */
	public static String getGarbevanDeviceName(){
		GarbevanController controller = GarbevanController.getInstance();
		String deviceName = null;
		if(controller.getNearbyManager().getNearbyLobby() != null){
			deviceName = NAME+"LID "+controller.getNearbyManager().getNearbyLobby().getId()
												+ ":RName ";
		}
		return deviceName;
	}
	
	protected HashMap<String, AsyncBluetoothSocket> getMemberSocks() {
		return memberSocks;
	}
	
	/**
	 * The owner restores its Bluetooth name, and the start time is recorded for
	 * getElapsedTimeMillis. Heartbeats then cover every socket present at this moment; sockets
	 * added later are not given a heartbeat target here.
	 */
	private void gameStart(){
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		
		if (nearbyRoom.isOwner()) {
			BluetoothController.recoverBluetoothName();
		}
		hasGameStarted = true;
		matchStartedTimeMillis = System.currentTimeMillis();
		for(Entry<String, AsyncBluetoothSocket> entry : getMemberSocks().entrySet()) {
			heartbeatManager.addTarget(entry.getKey(), entry.getValue());
		}

		for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
			if(gameSessionListener != null){
				PNLog.i(LogFilter.LOCAL_MATCH, "Call gameSessionListener.onStart(Session)");
				gameSessionListener.onStart(this);
			}
		}
	}
	
	
	/**
	 * If this device is the owner and is not discoverable, it asks for 300 seconds of
	 * discoverability and returns without starting the thread. A joiner starts accepting whatever
	 * its scan mode, so other members can reach it. At most one AcceptThread is kept at a time.
	 */
	private synchronized void startAccepting() {
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		if (btAdapter.getScanMode()!= BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE && nearbyRoom.isOwner()) {
			GarbevanController.getInstance().getIntentManager().ensureBluetoothDiscoverable(300);			
			return;
		} else {
			if(acceptThread == null) {
				acceptThread = new AcceptThread();
				acceptThread.start();
			} else {
				PNLog.w(LogFilter.LOCAL_MATCH, "acceptThread is already started.");
			}
		}
	}
	
	/**
	 * cancel closes the server socket, which ends the thread's accept loop. Clearing the field
	 * lets startAccepting create a new thread later.
	 */
	public synchronized void stopAccepting() {
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		} else {
			PNLog.w(LogFilter.LOCAL_MATCH, "acceptThread is already stoped.");
		}
	}
	
	public void setNearbyMatchJoinedRoomActivityListener(NearbyMatchJoinedRoomActivityListener lstnr){
		joinedActivityListener = lstnr;
	}
	
	/**
	 * Because this is synchronized, connects from every ConnectThread and from JoinThread run one
	 * at a time.
	 */
	private synchronized BluetoothSocket connectToPeer(BluetoothDevice device) {
		BluetoothSocket socketTmp = null;
		try {
			socketTmp = device.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Discovery is cancelled before connecting because an ongoing scan slows or breaks RFCOMM
		// connects. The method returns null when no socket can be made, and on any connect failure
		// after closing the socket.
		if (btAdapter.isDiscovering()) {
			//キャンセル処理
			btAdapter.cancelDiscovery();
		}
		try {
			PNLog.i(LogFilter.LOCAL_MATCH, "Start Socket Connect");
			socketTmp.connect();
			PNLog.i(LogFilter.LOCAL_MATCH, "Finish Socket Connect");
		} catch (IOException ee) {
			ee.printStackTrace();
			try{
				PNLog.w(LogFilter.LOCAL_MATCH, "Failed to connect socket to host due to "+ee.getLocalizedMessage());
				if(socketTmp != null){
					socketTmp.close();
				}
			}catch(IOException e){
				PNLog.w(LogFilter.LOCAL_MATCH, "Failed to close due to "+ee.getLocalizedMessage());
			}
			socketTmp = null;
		}
		return socketTmp;
	}
	
	/**
	 * Each address that is not this device, not the host and not already in memberSocks gets its
	 * own thread. Example: given [me, host, A, B] with A already connected, only B gets a
	 * ConnectThread.
	 */
	protected void connectToPeers(ArrayList<String> userAddrs){
		PNLog.d(LogFilter.LOCAL_MATCH, "hostAddr = " + hostAddress + ". myAddr = " + BluetoothController.getDeviceAddress());
		Iterator<String> itr = userAddrs.iterator();
		while(itr.hasNext()){
			String tarAddr = itr.next();
			PNLog.d(LogFilter.LOCAL_MATCH, "potential tarAddr=" + tarAddr);
			if(!tarAddr.equals(BluetoothController.getDeviceAddress()) // the tarAddr is not myAddr
					&& !tarAddr.equals(hostAddress) 
					&& !getMemberSocks().containsKey(tarAddr)){
				new Thread(new ConnectThread(tarAddr)).start();
			}
		}
	}
	
	/**
	 * Takes the member role with join count 0. It also starts accepting, so members that join
	 * later can connect to this device directly.
	 */
	public void join(final BluetoothDevice device) {
		isJoining = true;
		nearbyRoom.setOwner(false);
		isSynchronizing = false;
		hasGameStarted = false;
		nearbyRoom.setJoinCount(0);
		GarbevanController pnController = GarbevanController.getInstance();
		Activity activity = GarbevanController.getMainActivity();

		if(BluetoothController.hasBondedGarbevanDevice()==false && activity!=null){
			final GarbevanAlertDialog alert = 
					pnController.garbevanAlertOK( 
							"Hint"
							, activity.getString(
									R.string.PN_UI_LOCALMATCH_pairing_hint
									)
							);
			alert.setCancelable(false);
			alert.getOkButton().setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					alert.dismiss();
					// Both steps are posted to the main looper rather than run inside the click
					// callback.
					Handler mHandler = new Handler(GarbevanController.getMainActivity().getMainLooper());
					mHandler.post(new Runnable() {
						public void run() {
							startAccepting();
							startJoining(device);
						}
					});
				}
			});
			alert.show();
		}else{
			startAccepting();
			startJoining(device);
		}
	}
	
	/**
	 * JoinThread is a Runnable run on handler's thread, not a new thread; its retries are posted
	 * back to the same handler.
	 */
	private void startJoining(BluetoothDevice device) {
		handler.post(new JoinThread(device));
	}
	
	/**
	 * The owner sends TYPE_HOST_LEAVE to each connected member; a member sends TYPE_LEAVE to the
	 * host only. The packets must go out before dropAllMemberSocks, which closes the sockets.
	 */
	public void leaveFromCurrentRoom(){
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		stopAccepting();
		if (nearbyRoom.isOwner()) {
			BluetoothController.recoverBluetoothName();
			Set<Entry<String, AsyncBluetoothSocket>> entryset = getMemberSocks().entrySet();
			for (Entry<String, AsyncBluetoothSocket> entry : entryset) {
				AsyncBluetoothSocket socket = entry.getValue();
				if (socket.connected()) {
					BluetoothPacket packet = new BluetoothPacket();
					packet.setAddress(hostAddress);
					packet.setPacketType(PacketType.TYPE_HOST_LEAVE);
					PNLog.d(LogFilter.LOCAL_MATCH, "Sending HOST_LEAVE to " + entry.getKey());
					socket.send(packet);
				}
			}
		} else {
			PNLog.d(LogFilter.LOCAL_MATCH, "Send leave request to Host("+hostAddress+")");
			AsyncBluetoothSocket socket = getMemberSocks().get(hostAddress);
			if (socket != null) {
				BluetoothPacket packet = new BluetoothPacket();
				packet.setAddress(BluetoothController.getDeviceAddress());
				packet.setPacketType(PacketType.TYPE_LEAVE);
				socket.send(packet);
			} else {
				PNLog.w(LogFilter.LOCAL_MATCH, "host socket is null");
			}
		}
		dropAllMemberSocks();
		nearbyRoom.clearPeers();		
	}
	
	/**
	 * Stops accepting and closes all member links. Room peers are left as they are.
	 */
	public void onHostLeave() {
		stopAccepting();
		dropAllMemberSocks();
	}
	
	protected void dropAllMemberSocks() {
		// iterate over a copy, dropMemberSocks removes entries from the map
		for(String memberAddress : new ArrayList<String>(getMemberSocks().keySet())) {
			dropMemberSocks(memberAddress);
		}
		getMemberSocks().clear();
	}

	/**
	 * The cast assumes each socket's listener is a BluetoothListener, which every socket created
	 * in this class has. Stopping its timer first keeps the timeout check from firing on a removed
	 * peer. An unknown address still clears its heartbeat target and map key.
	 */
	protected void dropMemberSocks(String address) {
		AsyncBluetoothSocket socket = getMemberSocks().get(address);
		if (socket != null) {
			BluetoothListener listener = 
					(BluetoothListener) socket.getAsyncBluetoothSocketListener();
			if ( listener != null ){
				listener.stopTimeoutDetector();
			}
			if(socket.connected()){
				socket.close();
			}
		}
		heartbeatManager.removeTarget(address);
		getMemberSocks().remove(address);
	}
	
	/**
	 * Each member gets the same TYPE_PAIR packet after PAIRING_DELAY, sent from handler's thread,
	 * and its address is recorded in pairAddressCounter at once.
	 */
	public void announcePairReport() {
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		final BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress( BluetoothController.getDeviceAddress() );
		packet.setPacketType(PacketType.TYPE_PAIR);
		Set<Entry<String, AsyncBluetoothSocket>> entryset = getMemberSocks().entrySet();
		for (Entry<String, AsyncBluetoothSocket> entry : entryset) {
			String addr = entry.getKey();
			final AsyncBluetoothSocket socket = entry.getValue();
			PNLog.i(LogFilter.LOCAL_MATCH, "Send Pair Packet to " + addr);
			pairAddressCounter.add(addr);
			handler.postDelayed(new Runnable(){
				public void run(){
					socket.send(packet);
				}
			}, PAIRING_DELAY);
		}
	}
	
	/**
	 * Sends TYPE_SYNC to every member, then starts synchronization START_SYNCHRONIZE_DELAY (100
	 * ms) later on handler's thread.
	 */
	public void announceStart() {
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		Set<Entry<String, AsyncBluetoothSocket>> entryset = getMemberSocks().entrySet();
		for (Entry<String, AsyncBluetoothSocket> entry : entryset) {
			BluetoothPacket packet = new BluetoothPacket();
			packet.setAddress( BluetoothController.getDeviceAddress() );
			packet.setPacketType(PacketType.TYPE_SYNC);
			AsyncBluetoothSocket socket = entry.getValue();
			socket.send(packet);
			PNLog.d(LogFilter.LOCAL_MATCH, "Send Sync Pakcet to " + BluetoothController.getDeviceAddress());
		}
		handler.postDelayed(new Runnable(){
			public void run(){
				startSynchronization();	
			}
		}, START_SYNCHRONIZE_DELAY);
	}
	
	/**
	 * Members confirm during the window by being removed from syncAddressCounter by the packet
	 * handling, which runs on handler's thread.
	 */
	protected void startSynchronization(){
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		String memberLog = "Before sync process with "+getMemberSocks().size()+" members: \n";
		syncAddressCounter = new ArrayList<String>();
		for (String address : getMemberSocks().keySet()) {
			memberLog += "\n"+address;
			syncAddressCounter.add(address);
			PNLog.d(LogFilter.LOCAL_MATCH, "add member "+address+" to playerNotSynced list.");
		}
		PNLog.d(LogFilter.LOCAL_MATCH, memberLog);
		// Set before the SYNC_ACK packets go out, so listener threads already waiting on an
		// incoming SYNC_ACK are released.
		isSynchronizing = true;
		for(AsyncBluetoothSocket socket: getMemberSocks().values()) {
			BluetoothPacket packet = new BluetoothPacket();
			packet.setAddress( BluetoothController.getDeviceAddress() );
			packet.setPacketType(PacketType.TYPE_SYNC_ACK);
			socket.send(packet);
		}
		for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
			if (gameSessionListener != null){
				gameSessionListener.onAvailable(this);
				PNLog.i(LogFilter.LOCAL_MATCH, "Call gameSessionListener.onAvailable(Session)");
			}
		}
		// After SYNCHRONIZE_WAIT_TIME accepting stops in both cases. Example: members A, B and C
		// with only C still listed: C's socket and peer are removed, the join count drops by one
		// (4 to 3), and onSynchronousProcessingTimeout fires. If the list is empty, which includes
		// a room with no members, gameStart runs.
		handler.postDelayed(new Runnable() {
			public void run() {
				stopAccepting();
				if(syncAddressCounter != null && syncAddressCounter.size() != 0){
					for(int i = 0; i < syncAddressCounter.size(); i++){
						PNLog.d(LogFilter.LOCAL_MATCH, "Member lost: "+syncAddressCounter.get(i));
						dropMemberSocks(syncAddressCounter.get(i));
						nearbyRoom.removePeers(syncAddressCounter.get(i));
						nearbyRoom.setJoinCount(nearbyRoom.getJoinCount() - 1);
					}
					if (nearbyRoom.isOwner()) {
						BluetoothController.recoverBluetoothName();
					}
					mRoomUpdateListener.onSynchronousProcessingTimeout();
				}else{
					String memberLog = "About to start game with "+getMemberSocks().size()+" members: \n";
					for (String address : getMemberSocks().keySet()) {
						memberLog += "\n"+address;
					}
					PNLog.d(LogFilter.LOCAL_MATCH, memberLog);
					gameStart();
				}
			}
		}, SYNCHRONIZE_WAIT_TIME);
	}
	
	
	/**
	 * The Handler is created in the constructor, on the thread that called connectToPeers, so
	 * retries run on that thread's looper rather than on a new thread. When the last attempt
	 * fails, the failure message needs addr to be in nearbyRoom's peers to look up the username.
	 */
	private class ConnectThread implements Runnable {
		private String addr;
		private int retry_times;
		private Handler mhandler;

		public ConnectThread(String _addr){
			addr = _addr;
			retry_times = MAX_RETRY_TIMES;
			mhandler = new Handler();
		}
		
		public void run() {
			PNLog.d(LogFilter.LOCAL_MATCH, "ConnectThread.run(). Address["+addr+"]Times["+retry_times+"]");
			BluetoothDevice device = BluetoothController.getBluetoothAdapter().getRemoteDevice(addr);
			BluetoothSocket socket = connectToPeer(device);
			if(socket != null){
				AsyncBluetoothSocket asyncSock = new AsyncBluetoothSocket(socket,
						new BluetoothListener(addr));
				getMemberSocks().put(addr, asyncSock);
				PNLog.d(LogFilter.LOCAL_MATCH, "(ConnectThread) connection with "+addr+" stored. " +
						"memberSocks.size()="+getMemberSocks().size());
			}else {
				// Count trace: failures take 3 to 2, 1 and 0, each posting a retry; the fourth
				// failure reaches -1 and reports the failure.
				retry_times--;
				if(retry_times >=0){
					mhandler.postDelayed(this, RETRY_DELAY);
				}else{
					handler.obtainMessage(CONNECTION_TO_MEMBER_FAILURE
							, nearbyRoom.getPeers().get(addr).
							getUser().getUsername()).sendToTarget();
				}
			}
		}
	}
	
	/**
	 * Each run makes one attempt and reposts itself on failure. When the count reaches 0, the next
	 * run reports onJoinFailed instead.
	 */
	private class JoinThread implements Runnable {
		
		private int retryTimes = MAX_RETRY_TIMES;
		private BluetoothDevice device;
		
		public JoinThread(BluetoothDevice _device){
			device = _device;
		}
		
		public void run() {
			
			if(retryTimes>0){
				StringBuffer buf = new StringBuffer();
				buf.append("NearbyManager is going to try connecting to host machine. \n");
				buf.append("Count "+(retryTimes)+"/"+(MAX_RETRY_TIMES)+"\n");
				buf.append("Device Address :"+device.getAddress()+"\n");
				buf.append("Device Name    :"+device.getName());
				PNLog.d(LogFilter.LOCAL_MATCH, buf.toString());
				retryTimes--;
				BluetoothSocket socket = connectToPeer(device);
				if(socket==null){
					handler.postDelayed(this, RETRY_DELAY);
				}else{
					// hostAddress is set before the socket is stored so that the map key matches
					// it. The TYPE_JOIN payload is the current user as JSON text encoded with the
					// platform default charset.
					hostAddress = device.getAddress();
					AsyncBluetoothSocket asyncBluetoothSocket = new AsyncBluetoothSocket(socket,
							new BluetoothListener(device.getAddress()));
					User me = GarbevanController.getInstance().getCurrentUser();
					JSONObject json = JSONUtil.getUserJson(me);
					byte[] data = json.toString().getBytes();
					BluetoothPacket packet = new BluetoothPacket();
					packet.setPacketType(PacketType.TYPE_JOIN);
					packet.setAddress( BluetoothController.getDeviceAddress() );
					packet.setData(data);
					asyncBluetoothSocket.send(packet);
					getMemberSocks().put(hostAddress, asyncBluetoothSocket);
					PNLog.i(LogFilter.ROOM, "Finish to connect to host ... Device Address[" + device.getAddress() +"]");
				}
			}else{
				PNLog.w(LogFilter.ROOM, "Failed connect to master...");
				if(joinedActivityListener != null){
					joinedActivityListener.onJoinFailed();
				}else{
					PNLog.w(LogFilter.ROOM, "joinedActivityListener is null.");
				}
			}
		}
	}
	
	
	/**
	 * Watches one socket for silence. The timer checks every second, but only after a TYPE_DATA or
	 * TYPE_PING packet has set the timestamp, so a peer that never sends either is never timed out
	 * here. Example: last ping at t and a check at t+9000 ms give a diff of 9000, above 8000, so
	 * the peer is disconnected.
	 */
	private class BluetoothListener implements AsyncBluetoothSocketListener {
		
		private static final long TIMEOUT_MILLIS = 8000;
		
		private static final long SCHEDULE_WAIT_TIME_MILLIS = 1000;
		private long receivingTimestamp = 0;
		private String targetAddress = null;
		
		/**
		 * A daemon timer, so it does not keep the process alive.
		 */
		private Timer timer = new Timer(true);
		private TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				long diffTimeMillis = System.currentTimeMillis() - receivingTimestamp;
				PNLog.d(LogFilter.LOCAL_MATCH, targetAddress+" Check previous time millis. " +
						"Diff:"+diffTimeMillis);
				if(receivingTimestamp != 0 && diffTimeMillis > TIMEOUT_MILLIS) {
					PNLog.w(LogFilter.LOCAL_MATCH, targetAddress+" has disconnected.");
					disconnectPeer(getNearbyRoom().getPeers().get(targetAddress));
					heartbeatManager.removeTarget(targetAddress);
					stopTimeoutDetector();
				}
			}
		};
		
		public BluetoothListener(String address) {
			targetAddress = address;
			timer.schedule(timerTask, 0, SCHEDULE_WAIT_TIME_MILLIS);
		}
		
		/**
		 * Timer.cancel is final; this listener's check cannot be restarted afterwards.
		 */
		public void stopTimeoutDetector() {
			timer.cancel();
		}
		
		@Override
		public void onFailure(Exception e, AsyncBluetoothSocket socket) {
			PNLog.e(LogFilter.LOCAL_MATCH, "BluetoothListener.onFailure(): "+e.getLocalizedMessage());
			dropMemberSocks(targetAddress);
			disconnectPeer(getNearbyRoom().getPeers().get(targetAddress));
		}

		@Override
		public void onReceive(BluetoothPacket packet) {
			PNLog.d(LogFilter.LOCAL_MATCH, "BluetoothListener.onReceive()");
			if(packet == null){
				PNLog.e(LogFilter.LOCAL_MATCH, "onReceive. packet is null");
				return;
			}
			printPacketData(packet);

			switch (packet.getPacketType()) {
			
				case TYPE_DATA:
				case TYPE_PING:
					
					receivingTimestamp = System.currentTimeMillis();
					
					break;
					
				case TYPE_SYNC_ACK:
					
					/*
					 * TYPE_SYNC_ACKを受け取ったら
					 * クライアントは同期処理を行う
					 */
					while (true) {
						if (isSynchronizing)
							break;
						Thread.yield();
					}
					break;
					
				default:
					break;
			}
			handler.obtainMessage(BLUETOOTH, packet).sendToTarget();
		}
		
		/**
		 * Logs each byte as a signed decimal followed by a space, or "none" when there is no
		 * payload.
		 */
		private void printPacketData(BluetoothPacket packet) {
			byte[] data = packet.getData();
			StringBuffer str = new StringBuffer();
			if(data != null) {
				for (int i = 0; i < data.length; i++) {
					str.append(data[i]+" ");
				}
			} else {
				str.append("none");
			}
			PNLog.d(LogFilter.LOCAL_MATCH, "("+packet.getPacketType()+") Recive BT Packet = "+str.toString());
		}
	}
	
	
	
	/**
	 * A daemon thread, so it does not block process exit.
	 */
	private class AcceptThread extends Thread {
		
		private BluetoothServerSocket serverSocket;
		
		public AcceptThread() {
			setDaemon(true);
			try {
				// The service record name comes from getGarbevanDeviceName. If listening fails,
				// serverSocket stays null and run only logs.
				serverSocket = btAdapter.listenUsingRfcommWithServiceRecord(getGarbevanDeviceName(), MY_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void run() {
			if(serverSocket != null) {
				// The member limit is copied from the controller's current room when the thread
				// starts, not when it is constructed.
				nearbyRoom.setMaxMemberNum(GarbevanController.getInstance().getCurrentRoom().getMaxMemberNum());
				PNLog.d(LogFilter.LOCAL_MATCH, "Start Accept. room max member num "+nearbyRoom.getMaxMemberNum());
				// While the room holds maxMemberNum - 1 sockets (this device's own seat has none),
				// the loop spins without accepting.
				// Otherwise each accept waits up to ACCEPT_TIMEOUT (10 s). A timeout message of
				// "Connection timed out" keeps listening; any other IOException, including the one
				// raised when cancel closes the server socket, ends the thread.
				while(true) {
					// keep polling while the room is full
					if(getMemberSocks().size() >= nearbyRoom.getMaxMemberNum() - 1){
						continue;
					}
					BluetoothSocket socket = null;
					try {
						PNLog.i(LogFilter.LOCAL_MATCH, getGarbevanDeviceName()+". serverSocket accept. listening ...");
						socket = serverSocket.accept(ACCEPT_TIMEOUT);
						PNLog.i(LogFilter.LOCAL_MATCH, getGarbevanDeviceName()+". serverSocket accept. Finish.");
					} catch(IOException e) {
						PNLog.i(LogFilter.LOCAL_MATCH, "AcceptThread.run():"+e.getLocalizedMessage());
						if (!e.getMessage().equals("Connection timed out") ) {
							return;
						}
					}
					// The socket is null after a timeout. An accepted socket is stored under its
					// remote address, and a second link from the same address replaces the earlier
					// entry.
					if(socket != null) {
						String address = socket.getRemoteDevice().getAddress();
						AsyncBluetoothSocket asyncSock = new AsyncBluetoothSocket(socket,
								new BluetoothListener(address));
						getMemberSocks().put(address, asyncSock);
						PNLog.d(LogFilter.LOCAL_MATCH, "connection with "+address+" stored. " +
								"memberSocks.size()="+getMemberSocks().size());
					}else {
						PNLog.w(LogFilter.LOCAL_MATCH, "Socket is null");
					}
				}
			}
			// Reached only when serverSocket is null, because the loop above exits only by
			// returning.
			PNLog.w(LogFilter.LOCAL_MATCH, "BluetoothServerSocket is null");
		}

		public void cancel() {
			try{
				serverSocket.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public void closeGameSession() {
		leaveFromCurrentRoom();
		complete();//reset room and peer state
		logRegistListeners("onFinishGameSession()");
		for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
			if (gameSessionListener != null){
				gameSessionListener.onGameSessionClosed();
			}
		}
	}
	
	@Override
	public void finishMatch(GameSet score){
		for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
			if (gameSessionListener != null){
				gameSessionListener.onMatchFinished(score);
			}
		}
	}

	
	@Override
	public List<Peer> getPeers(){
		List<Peer> peers = new ArrayList<Peer>(nearbyRoom.getPeers().size());
		for (Iterator<Peer> iterator = nearbyRoom.getPeers().values().iterator(); iterator.hasNext();) {
			peers.add(iterator.next());
		}
		return peers;
	}
	
	@Override
	public boolean send(final byte data[], final Collection<Peer> targetMembers, final Session.ConnectionType type) {
		PNLog.i(LogFilter.LOCAL_MATCH, "send");
		if (data == null) {
			PNLog.e(LogFilter.LOCAL_MATCH, "Data is invalid.");
			return false;
		} else if (targetMembers == null) {
			PNLog.e(LogFilter.LOCAL_MATCH, "target is invalid.");
			return false;
		} else {

			//Create data packet
			final BluetoothPacket packet = createBluetoothPacket(data);
			
			//Find target
			try {
				for (Peer peer : targetMembers) {
					final String address = peer.getAddress();
					if (getMemberSocks().containsKey(address)) {

						AsyncBluetoothSocket socket = getMemberSocks().get(address);
						socket.send(packet);
						heartbeatManager.updateSendingTimestamp(address);						
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	@Override
	public boolean send(final byte data[], final Session.ConnectionType type) {
		PNLog.i(LogFilter.LOCAL_MATCH, "send");
		if (data == null) {
			PNLog.e(LogFilter.LOCAL_MATCH, "Data is invalid.");
			return false;
		} else {
			final BluetoothPacket packet = createBluetoothPacket(data);
			try {
				Set<Entry<String, AsyncBluetoothSocket>> entryset = getMemberSocks().entrySet();
				for (Entry<String, AsyncBluetoothSocket> entry : entryset) {
					entry.getValue().send(packet);
					heartbeatManager.updateSendingTimestamp(entry.getKey());
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Wraps the payload as TYPE_DATA from this device's address. Receiving listeners count
	 * TYPE_DATA as liveness, just like pings.
	 */
	private BluetoothPacket createBluetoothPacket(final byte[] data) {
		StringBuffer buf = new StringBuffer(data.length);
		for(byte d : data) {
			buf.append(d+" ");
		}
		PNLog.d(LogFilter.LOCAL_MATCH, buf.toString());

		String address = BluetoothController.getDeviceAddress();
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(address);
		packet.setPacketType(PacketType.TYPE_DATA);
		packet.setData(data);
		return packet;
	}

	
	@Override
	public void setPeers(Map<String, Peer> peers){
		nearbyRoom.clearPeers();
		for(String key : peers.keySet()) {
			nearbyRoom.addPeers(key, peers.get(key));
		}
	}
	
	@Override
	public boolean isInternetMatch(){
		return false;
	}
	
	@Override
	public int getLobbyId() {
		int pnNearbyLID = -1;
		GarbevanController pnController = GarbevanController.getInstance();
		if(pnController != null && pnController.getNearbyManager() != null){
			pnNearbyLID = pnController.getNearbyManager().getNearbyLobby().getId();
		}
		return pnNearbyLID;
	}
	
	@Override
	@Deprecated
	public boolean dissconnectGameSession(){
		return false;
	}
	
	
	@Override
	public long getElapsedTimeMillis(){
		return System.currentTimeMillis() - matchStartedTimeMillis;
	}

	
	
	/*********** Methods are not implemented yet  Start***********/	

	
	@Override
	public Collection<GameSessionListener> getGameSessionListeners() {
		return mGameSessionListeners.values();
	}
	
	@Override
	public void registerGameSessionListener(String name, GameSessionListener listener) {
		registGameSessionListener(name, listener);
	}
	
	@Override
	public void setRematchListener(RematchListener lstsnr) {
		PNLog.i(LogFilter.LOCAL_MATCH, "setRematchListener is called.");
		
	}
	
	@Override
	public void removeListener(String name) {
		unregistGameSessionListener(name);
	}

	@Override
	public void removeAllListener() {
		clearGameSessionListener();
	}
	
	@Override
	public List<Peer> peerList() {
		return getPeers();
	}

	@Override
	public void disconnect() {
		PNLog.i(LogFilter.LOCAL_MATCH, "disconnect is called");
	}

	@Override
	public void disconnectPeer(final Peer peer) {
		PNLog.i(LogFilter.LOCAL_MATCH, "NearbyManager::DisconnectPeer is called. Peer:"+peer.getUser().getUsername());
		dropMemberSocks(peer.getAddress());
		nearbyRoom.removePeers(peer.getAddress());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (GameSessionListener listener : mGameSessionListeners.values()) {
					listener.onDisconnect(NearbyManager.this, peer);
				}
			}
		});
	}

	@Override
	public void startGameSession() {
		PNLog.i(LogFilter.LOCAL_MATCH, "startGameSession is called");
		
	}

	@Override
	public void waitForRematch(int timeout) {
		PNLog.i(LogFilter.LOCAL_MATCH, "waitForRematch is called");
		
	}

	@Override
	public int getRematchTableSize(){
		// Always returns 0.
		PNLog.i(LogFilter.LOCAL_MATCH, "getRematchTableSize is called");
		return 0;
	}

	@Override
	public void sendRematchRequest(boolean accept){
		PNLog.i(LogFilter.LOCAL_MATCH, "sendRematchRequest is called");
		
	}

	
	
	/*********** Methods are not implemented yet End***********/
	
}
