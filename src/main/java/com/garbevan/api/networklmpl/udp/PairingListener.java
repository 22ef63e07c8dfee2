package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;

/**
 * Progress of UDPController's server-brokered pairing.
 */
public interface PairingListener {

	public void onStartPairing();

	public void onDone(Peer peer);

	/**
	 * @param rtt average round trip in milliseconds, -1 when nothing was measured
	 */
	public void onResult(Pairing pairing, int rtt);

	public void onFailure(String message);

	public void onTimeout();
}
