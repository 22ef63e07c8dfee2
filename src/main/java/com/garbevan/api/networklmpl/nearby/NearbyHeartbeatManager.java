/*
 * Keeps a send timestamp per address and, from a daemon timer that fires every second after a
 * one-second delay, pings each target idle for at least PING_INTERVAL_MILLIS. Every method is
 * synchronized on the instance, so the timer thread and callers never use the map at once. A new
 * target starts with timestamp 0, so the next tick pings it at once.
 */
package com.garbevan.api.networklmpl.nearby;

import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a PING to each target that got nothing for PING_INTERVAL_MILLIS, well under the 8 s
 * receive timeout of NearbyManager; data sends refresh the timestamp.
 */
class NearbyHeartbeatManager {

	private static final long PING_INTERVAL_MILLIS = 2000;

	private static class Target {
		AsyncBluetoothSocket socket;
		long sendingTimestamp;
	}

	private HashMap<String, Target> targets = new HashMap<String, Target>();

	public NearbyHeartbeatManager() {
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				ping();
			}
		}, 1000, 1000);
	}

	private synchronized void ping() {
		long now = System.currentTimeMillis();
		for (Target target : targets.values()) {
			// The check runs once a second, so a ping follows the last send after 2 to 3 s, e.g. a
			// send at 0.5 s is not due at 2 s (1.5 s idle) and is pinged at 3 s.
			if (now - target.sendingTimestamp >= PING_INTERVAL_MILLIS) {
				BluetoothPacket packet = new BluetoothPacket();
				packet.setAddress(BluetoothController.getDeviceAddress());
				packet.setPacketType(PacketType.TYPE_PING);
				target.socket.send(packet);
				target.sendingTimestamp = now;
			}
		}
	}

	/**
	 * Re-adding an address replaces its entry and resets its timestamp to 0.
	 */
	public synchronized void addTarget(String address, AsyncBluetoothSocket socket) {
		Target target = new Target();
		target.socket = socket;
		targets.put(address, target);
	}

	public synchronized void removeTarget(String address) {
		targets.remove(address);
	}

	public synchronized void clearTarget() {
		targets.clear();
	}

	public synchronized void updateSendingTimestamp(String address) {
		Target target = targets.get(address);
		if (target != null) {
			target.sendingTimestamp = System.currentTimeMillis();
		}
	}
}
