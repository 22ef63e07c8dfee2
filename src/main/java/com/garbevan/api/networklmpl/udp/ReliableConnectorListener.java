/*
 * Receives a peer's in-order data from ReliableConnector, plus connection-failure and disconnect
 * events.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;

interface ReliableConnectorListener {

	void onConnectionFailed(Peer peer);
	void onDisconnect(Peer peer);
	void onReceiveData(Peer peer, P2PPacket packet);
	
}
