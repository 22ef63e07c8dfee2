package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * RFCOMM socket with a reader thread (packets to the listener) and a writer thread (queued sends).
 */
public class AsyncBluetoothSocket {

	/** queued by close(): the writer closes the socket after the packets queued before it */
	private static final BluetoothPacket CLOSE = new BluetoothPacket();

	private BluetoothSocket socket;
	private AsyncBluetoothSocketListener listener;
	private LinkedBlockingQueue<BluetoothPacket> queue = new LinkedBlockingQueue<BluetoothPacket>();
	private volatile boolean connected = true;

	public AsyncBluetoothSocket(BluetoothSocket socket, AsyncBluetoothSocketListener listener) {
		this.socket = socket;
		this.listener = listener;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(AsyncBluetoothSocket.this.socket.getInputStream());
					while (true) {
						AsyncBluetoothSocket.this.listener.onReceive(BluetoothPacket.read(in));
					}
				} catch (IOException e) {
					fail(e);
				}
			}
		}, "BluetoothReader");
		Thread writer = new Thread(new Runnable() {
			public void run() {
				try {
					DataOutputStream out = new DataOutputStream(AsyncBluetoothSocket.this.socket.getOutputStream());
					for (BluetoothPacket packet = queue.take(); packet != CLOSE; packet = queue.take()) {
						packet.write(out);
					}
					AsyncBluetoothSocket.this.socket.close();
				} catch (IOException e) {
					fail(e);
				} catch (InterruptedException e) {
					PNLog.w(LogFilter.LOCAL_MATCH, "Bluetooth writer interrupted.");
				}
			}
		}, "BluetoothWriter");
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	private synchronized void fail(Exception e) {
		if (connected) {
			connected = false;
			queue.offer(CLOSE);
			try {
				socket.close();
			} catch (IOException ignore) {
			}
			listener.onFailure(e, this);
		}
	}

	public void send(BluetoothPacket packet) {
		queue.offer(packet);
	}

	public boolean connected() {
		return connected;
	}

	/**
	 * Packets already queued are written before the socket closes; no onFailure follows.
	 */
	public synchronized void close() {
		connected = false;
		queue.offer(CLOSE);
	}

	public AsyncBluetoothSocketListener getAsyncBluetoothSocketListener() {
		return listener;
	}
}
