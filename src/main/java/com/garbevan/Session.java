package com.garbevan;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/*
 * base class to transport which is not connect sockets
 */
public interface Session {
	
	/*
	 * Data sending type
	 */
	public enum ConnectionType {
		/**
		 * Reliable delivery, as named by the send methods.
		 */
		Reliable,
		Unreliable;
	};
	
	/*
	 * Sending data to friend for reliable communication
	 * must return true/false value
	 */
	public boolean send(byte[] data, Collection<Peer> target, ConnectionType type);
	/**
	 * Sends without naming target peers.
	 */
	public boolean send(byte[] data, ConnectionType type);
	
	/*
	 * Get Match Players
	 */
	@Deprecated
	public void setPeers(Map<String, Peer> peers);
	
	public List<Peer> getPeers();
	
	public void finishMatch(GameSet gameSet);
	
	public boolean isInternetMatch();
	
	public long getElapsedTimeMillis();
	
	public int getLobbyId();
	
	public void closeGameSession();
	
	public boolean dissconnectGameSession();
}
