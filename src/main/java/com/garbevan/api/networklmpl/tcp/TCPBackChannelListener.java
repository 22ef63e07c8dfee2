package com.garbevan.api.networklmpl.tcp;

/**
 * Back channel events, delivered on the looper of the thread that registered the observer.
 */
public interface TCPBackChannelListener {

	public void onConnect(TCPConnection connection);

	/**
	 * Ends the channel; msg gives the reason.
	 */
	public void onDisconnect(String msg);

	public void onError(String msg);

	/**
	 * One received line without its terminator.
	 */
	public void onReceive(String message, TCPConnection connection);
}
