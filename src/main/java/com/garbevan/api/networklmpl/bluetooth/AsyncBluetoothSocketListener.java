package com.garbevan.api.networklmpl.bluetooth;

public interface AsyncBluetoothSocketListener {

	/**
	 * Called once, on the failing reader or writer thread.
	 */
	public void onFailure(Exception e, AsyncBluetoothSocket socket);

	/**
	 * Called on the socket's reader thread for every packet.
	 */
	public void onReceive(BluetoothPacket packet);
}
