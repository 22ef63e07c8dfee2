package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

/**
 * Send side of the shared UDP socket (implemented by UDPConnectionService).
 */
public interface UDPConnection {

	public void sendUDPPacket(UDPPacket packet, int ttl);

	/**
	 * Sends with the default TTL of 64.
	 */
	public void sendUDPPacket(UDPPacket packet);

	public void sendMessageToServer(String message);

	public String getLocalIPv4();

	public int getLocalPort();
}
