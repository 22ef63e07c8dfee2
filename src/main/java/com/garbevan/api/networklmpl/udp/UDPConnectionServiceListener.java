package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

/**
 * Receivers of UDPConnectionService. Only the first packet.length bytes of packet.data are valid,
 * and the packet object is reused by later datagrams.
 */
public interface UDPConnectionServiceListener {

	public void onAvailable(UDPConnection connection);

	public void onReceiveFromServer(UDPPacket packet, UDPConnection connection);

	/**
	 * Copy data out before returning if it must outlive the call, because the packet is reused.
	 */
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection);

	public void onError(Exception e);
}
