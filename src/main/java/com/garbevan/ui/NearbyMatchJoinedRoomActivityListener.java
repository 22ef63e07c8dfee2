package com.garbevan.ui;

/**
 * Outcome of joining a nearby (Bluetooth) room, reported by NearbyManager.
 */
public interface NearbyMatchJoinedRoomActivityListener {
	/**
	 * One listener gets both the join result and the later host or pairing events.
	 */
	public void onJoinSuccess();
	public void onJoinFailed();
	public void onHostLeave();
	public void onPairingFailed(String user);
}
