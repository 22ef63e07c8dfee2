package com.garbevan.api.networklmpl.tcp;

/**
 * Handle on the back channel handed to listeners, so they can answer on it.
 */
public interface TCPConnection {

	/**
	 * Remote host and port of the back channel.
	 */
	public String getAddress();

	public int getPort();

	public void sendMessage(String message);

	public void close();
}
