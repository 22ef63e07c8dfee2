package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One consumer thread over a FIFO of packets; run() ends when the thread is interrupted.
 */
public abstract class PacketHandler implements Runnable {

	protected PacketEventListener listener;
	private LinkedBlockingQueue<UDPPacket> queue = new LinkedBlockingQueue<UDPPacket>();

	public PacketHandler(PacketEventListener listener) {
		this.listener = listener;
	}

	public abstract void handlePacket(UDPPacket packet);

	public void addToQueue(UDPPacket packet) {
		// The queue is unbounded, so offer never blocks the producer and never drops a packet.
		queue.offer(packet);
	}

	public void run() {
		try {
			while (true) {
				UDPPacket packet = queue.take();
				// one bad packet must not end the only thread of this handler
				try {
					handlePacket(packet);
				} catch (RuntimeException e) {
					PNLog.e(LogFilter.UDP, e);
				}
			}
		} catch (InterruptedException e) {
			PNLog.i(LogFilter.UDP, "PacketHandler stopped.");
		}
	}
}
