/*
 * Declares eight callbacks for room events: member changes, game and match start, two timeouts,
 * and rematch dialog outcomes.
 */
package com.garbevan.ui;

public interface RoomUpdateListener {
	public void onUpdateRoomMembers();
	public void onGameStart();
	public void onMatchStarted();
	public void onSynchronousProcessingTimeout();
	public void onMatchStartTimeout();
	public void onShowRematchDialog();
	public void onRematchOk();
	public void onRematchCancel();
}
