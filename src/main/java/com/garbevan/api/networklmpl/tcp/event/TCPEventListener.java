/*
 * Callbacks through which the TCP event layer reports room membership, match start and result,
 * session deletion, disconnects and errors to the game code.
 */
package com.garbevan.api.networklmpl.tcp.event;

import com.garbevan.Peer;

public interface TCPEventListener {
	public void onUpdateJoinedUsers();
	public void onJoinedUser(Peer peer);
	public void onLeaveUser(Peer peer);	
	public void onMatchStartSuccess(String sessionId);
	public void onMatchStartFailed(String msg);
	public void onGameSessionStart();
	public void onMatchFinish(boolean isGradeEnable, int changePoint, int nowGradePoint);
	public void onDisconnect(String msg);
	public void onError(String msg);
	public void onSessionDelete(String sessionId);
}
