package com.garbevan.api.networklmpl.udp.lib;

public interface AsyncUdpSocketListener {

	/**
	 * Called on the socket's callback thread for every received datagram.
	 */
	public void onReceive(UDPPacket packet, AsyncUdpSocket socket);

	public void onFailed(Exception exp, AsyncUdpSocket socket);
}
