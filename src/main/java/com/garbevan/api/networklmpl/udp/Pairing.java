/*
 * Holds a peer and its pairing ID; toString prints both with the peer's address, port and user
 * identifiers.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;

public class Pairing {
	public Peer peer;
	public String pairingID;

	public String toString() {
		return String.format("ID: %s Peer:%s:%d User:%s:%d", pairingID, peer.getAddress(),
				peer.getUdpPort(), peer.getUser().publicSessionId, peer.getUser().getUserId());
	}
}
