/*
 * Carries one datagram through AsyncUdpSocket's queues. The four-argument constructor copies an
 * outgoing payload, and pack turns it back into a DatagramPacket for sending. The no-argument
 * constructor allocates a receive-sized buffer that unpack then fills from a received datagram.
 */
package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds one datagram's address, port, TTL and payload, as used both for the send queue and for
 * received datagrams.
 */
public class UDPPacket {
	
	public String ipv4;
	public int port;
	public int ttl = 64;
	public byte[] data = null;
	public int length = 0;

	public UDPPacket() {
		// Same size as AsyncUdpSocket.PACKET_SIZE
		data = new byte[9216];
	}
	
	public UDPPacket(String ipv4, int port, byte[] data, int ttl) {
		this.ipv4 = ipv4;
		this.port = port;
		this.ttl = ttl;
		length = data.length;
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}
	
	public DatagramPacket pack() {
		DatagramPacket packet = null;
		try {
			packet = new DatagramPacket(this.data, data.length, 
					InetAddress.getByName(ipv4), port);
		} catch (UnknownHostException e) {
			// On an unresolvable address the error is only logged, and pack returns null.
			PNLog.e(LogFilter.UDP, e);
		}
		return packet;
	}
	public void unpack(DatagramPacket packet) {
		// Copies getLength bytes starting at the packet's offset; data keeps its full allocated
		// size, so length, not data.length, marks where the received payload ends.
		System.arraycopy(packet.getData(), packet.getOffset(),
			data, 0, packet.getLength());
		this.ipv4 = packet.getAddress().getHostAddress();
		this.port = packet.getPort();
		this.length = packet.getLength();
		
	}
}
