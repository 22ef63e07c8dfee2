/*
 * Sends periodic UDP pings to registered hosts and detects room peers that have gone silent. The
 * constructor starts a thread whose only job is to post two self-rescheduling runnables to the
 * main looper. One ticks every second and pings each target whose interval has elapsed; the other
 * checks each peer in the current room for more than 8 s without a packet. onReceiveFromPeer
 * refreshes a peer's timestamp, and a timed-out peer has its heartbeat stopped and is reported to
 * the listener. Callers and the tick share the target list under this object's lock.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class HeartbeatManager extends Thread implements UDPConnectionServiceListener {
	
	/**
	 * Called on the main looper for each peer that the monitoring pass finds timed out.
	 */
	public interface HeartbeatManagerListener {
		public void onDisconnect(Peer peer);
	}
	
	/** Peerのタイムアウト時間 [ms] */
	private static final int HEARTBEAT_TIMEOUT_MILLIS = 8*1000;

	
	/**
	 * Set by onAvailable; until then each heartbeat tick only logs a warning and reschedules.
	 */
	private UDPConnection udpConnection = null;
	/**
	 * Guarded by this object's monitor, which the synchronized start and stop methods and the
	 * heartbeat tick all take.
	 */
	private ArrayList<TargetInformation> targetList = new ArrayList<TargetInformation>();
	private Handler heartbeatHandler = null;
	private Handler mainHandler = null;
	private HeartbeatManagerListener listener = null;
	
	/**
	 * Per-target send schedule: currentMillis counts up in one-second steps until it reaches
	 * intervalMillis, then resets to zero when a ping is sent.
	 */
	private class TargetInformation {
		public String address;
		public int port;
		public int ttl;
		/** 前回の送信時刻からの経過時間 [ms] */
		public long currentMillis = 0;
		/** 送信間隔 [ms] */
		public long intervalMillis;
		
		public TargetInformation(String address,int port,int ttl,int intervalMillis) {
			this.address = address;
			this.port = port;
			this.ttl = ttl;
			this.intervalMillis = intervalMillis;
		}
	}
	
    /**
     * start() runs before mainHandler is assigned, and the monitoring pass skips the disconnect
     * callback while mainHandler is still null.
     */
    public HeartbeatManager(){
    	start();
    	mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * The worker thread only builds a main-looper handler and posts the two loops, then ends; both
     * runnables run and reschedule themselves on the main thread.
     */
    public void run(){
    	heartbeatHandler = new Handler(Looper.getMainLooper());
        heartbeatHandler.post(new MonitoringRunnable());
        heartbeatHandler.post(new HeartbeatRunnable());
    	
    }
    
    /** Peerのタイムアウトを監視する */
    private class MonitoringRunnable implements Runnable {
		/** タイムアウトを調べる間隔 [ms] */
    	private static final long DELAY_MILLIS_OF_MONITORING = 2000;				// 2sec
    	private static final long DELAY_MILLIS_OF_GARBEVAN_IS_NULL = 20*1000;		// 20sec
    	private static final long DELAY_MILLIS_OF_MANAGER_IS_NULL = 10*1000;		// 10sec
    	private static final long DELAY_MILLIS_OF_ROOM_IS_NULL = 5*1000;			// 5sec
    	
		@Override
		public void run() {
			// Backs off while the controller, match manager or current room is absent (20 s, 10 s
			// and 5 s respectively); otherwise it rechecks every 2 s.
			if(GarbevanController.getInstance()==null){
				heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_GARBEVAN_IS_NULL);
				return;
			} else if(GarbevanController.getInstance().getInternetMatchManager()==null){
				heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_MANAGER_IS_NULL);
				return;
			} else {
				if(GarbevanController.getInstance().getInternetMatchManager().currentRoom!=null){
					Collection<Peer> peerlist = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers().values();
					long nowTimeInMillis = System.currentTimeMillis();
					
					for(final Peer peer : peerlist){
						// 初回に previousTimeMillis は 0
						if(peer.previousTimeMillis!=0 && (nowTimeInMillis - peer.previousTimeMillis) > HEARTBEAT_TIMEOUT_MILLIS){
							PNLog.w(LogFilter.HEARTBEAT, peer.getAddress()+":"+peer.getUdpPort()+" was timed out.");
							// Reset to 0 so the same peer is not reported again on later passes
							// unless a new packet arrives first.
							peer.previousTimeMillis = 0;
							
							// ハートビート送信を停止する
							stopHeartBeatWithHost(peer.getAddress(),peer.getUdpPort());
							
							// タイムアウト判定したPeerのコールバックを呼び出す
							if(listener!=null && mainHandler!=null){
								// The listener runs later on the main looper, after this pass has
								// already stopped that peer's heartbeat.
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										listener.onDisconnect(peer);
									}
								});
							}
						}
					}
					heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_MONITORING);
				} else {
					heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_ROOM_IS_NULL);
				}
			}
		}
    }
    
	public void registerHeartbeatManagerListener(HeartbeatManagerListener listener){
		this.listener = listener;
	}

	private class HeartbeatRunnable implements Runnable {
		
		/** 1秒間隔で起動する */
		private static final long RUNNABLE_INTERVAL_MILLIS = 1000;
		
		private final String message;
		private UDPPacket udpPacket;
		
		HeartbeatRunnable() {
			message = UDPControllerUtil.BuildDoMessage("p2p.punch.ping").toString();
			// One packet is built once and reused; run() rewrites its address and port for each
			// due target before sending.
			udpPacket = UDPControllerUtil.CreateHeartbeatPacket(message, "", 0);
		}
		
		@Override
		public void run(){
			if(udpConnection != null){
				// Walks targetList under the lock that the start and stop methods take.
				synchronized (HeartbeatManager.this) {
					for(TargetInformation info : targetList) {
					
						PNLog.d(LogFilter.HEARTBEAT,
								info.address + ":" + info.port + " " + info.currentMillis + "/" + info.intervalMillis + "(ms)");
						// Example: with intervalMillis 3000 the counter goes 1000, 2000 (skipped),
						// then 3000 (send, reset to 0), so a ping goes out every third tick; an
						// interval of 1000 or less sends on every tick.
						info.currentMillis += RUNNABLE_INTERVAL_MILLIS;
						if(info.currentMillis < info.intervalMillis) continue;
					
						info.currentMillis = 0;
						udpPacket.ipv4 = info.address;
						udpPacket.port = info.port;
						PNLog.d(LogFilter.HEARTBEAT, "send ping message to " + udpPacket.ipv4 + ":" + udpPacket.port + " ttl:" + info.ttl);
						udpConnection.sendUDPPacket(udpPacket, info.ttl);
					}
				}
			} else {
				PNLog.w(LogFilter.HEARTBEAT, "UDPConnection is null.");
			}
			
			// Rescheduled whether or not a connection exists, so the loop keeps running before
			// onAvailable is called.
			heartbeatHandler.postDelayed(this, RUNNABLE_INTERVAL_MILLIS);	// 1sec
		}
	    
	}
    /**
     * Adds without checking for an existing entry for the same host; a null address or a port
     * below 1 is rejected.
     */
    public synchronized void startHeartBeatWithHost(String address,int port,int ttl,int intervalMillis) throws IllegalArgumentException{
    	PNLog.d(LogFilter.HEARTBEAT, address + ":" + port + " ttl:" + ttl);
    	if(address==null || port < 1) throw new IllegalArgumentException();
		targetList.add(new TargetInformation(address, port, ttl, intervalMillis));
    }
    
    public void startHeartBeatWithHost(String address,int port,int intervalMillis) throws IllegalArgumentException{
    	final int DEFAULT_TTL = 64;
    	startHeartBeatWithHost(address, port, DEFAULT_TTL, intervalMillis);
    }
    
    
    
    public synchronized void stopHeartBeatWithHost(String address,int port)throws IllegalArgumentException{
    	if(address==null || port < 1) throw new IllegalArgumentException();
    	// Removes only the first entry matching both port and address, so a host added twice needs
    	// two calls.
    	for(int i=0; i < targetList.size(); ++i){
    		int _port = targetList.get(i).port;
    		String _address = targetList.get(i).address;
    		if(_port == port && _address.equals(address)){
    			targetList.remove(i);
    			break;
    		}
    	}
    }
    
    public synchronized void stopAllHeartBeat(){
    	PNLog.d(LogFilter.HEARTBEAT, "Stop All Heartbeat. Length:" + targetList.size());
    	targetList.clear();
    }

	@Override
	public void onAvailable(UDPConnection udpConnection) {
		this.udpConnection = udpConnection;
	}

	@Override
	public void onReceiveFromServer(UDPPacket packet, UDPConnection udpService) {}

	@Override
	public void onError(Exception e) {}
	
	/** Peerのタイムアウトを監視するためのメソッド */
	@Override
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection udpService) {
		// Any packet from a peer counts as a heartbeat; the room map is looked up under the
		// address followed directly by the port.
		if(GarbevanController.getInstance().getInternetMatchManager().currentRoom!=null){
			LinkedHashMap<String, Peer> currentRoomPeerList =
					GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers();
			String key = packet.ipv4 + packet.port;
			Peer peer = currentRoomPeerList.get(key);
			if(peer!=null){
				peer.previousTimeMillis = System.currentTimeMillis();
			}
		}
	}
}
