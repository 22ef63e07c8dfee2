/*
 * Adds numbered, acknowledged, in-order delivery on top of UDP for one peer. send() numbers data
 * packets and keeps them in sentPackets, a sender loop on a shared worker thread drains sendQueue
 * every 70 ms into one block-packed datagram, and resend() re-queues unacknowledged packets whose
 * timeout has passed. recv() acknowledges incoming data and buffers out-of-order packets in
 * readPackets, handing them to the listener strictly by sequence; incoming acks remove the
 * matching sentPackets entry and update the round-trip estimate. startLoop must be given a
 * connection before anything goes out, and setListener must be called before data arrives, since
 * recv calls the listener directly.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garbevan.Peer;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReliableConnector {

	/**
	 * Delay in milliseconds between sender runs, as postDelayed expects.
	 */
	static final int SENDLOOPDELAY = 70;

	ConcurrentLinkedQueue<P2PPacket> sendQueue;
	ConcurrentLinkedQueue<P2PPacket> readQueue;
	/**
	 * Data packets sent but not yet acknowledged; resend() scans them and an incoming ack removes
	 * one.
	 */
	ConcurrentLinkedQueue<P2PPacket> sentPackets;
	/**
	 * Received data packets whose sequence is ahead of readSequenceCounter, held until the gap
	 * fills.
	 */
	ConcurrentLinkedQueue<P2PPacket> readPackets;
	Peer peer;
	UDPConnection connection;
	ReliableConnectorListener listener;

	boolean isConnecting;
	boolean mIsAlive;

	/**
	 * Next sequence number given to outgoing data; readSequenceCounter is the next sequence that
	 * may be handed to the listener.
	 */
	int sendSequenceCounter;
	int readSequenceCounter;

	double packetTimeStamp;
	/**
	 * Base retransmission timeout in seconds, matching timestamps taken as currentTimeMillis /
	 * 1000.0.
	 */
	double rto = 0.2;
	double srtt;
	double rttvar;
	double rtt = 0.2;
	double icmpRtt;
	
	public ReliableConnector(Peer peer){
		
		this.peer = peer;
		this.sendQueue = new ConcurrentLinkedQueue<P2PPacket>();
		this.readQueue = new ConcurrentLinkedQueue<P2PPacket>();
		this.sentPackets = new ConcurrentLinkedQueue<P2PPacket>();
		this.readPackets = new ConcurrentLinkedQueue<P2PPacket>();
	}
	
	/**
	 * A single handler thread is created when the class loads and every connector's sender loop
	 * runs on it, so sends from all peers are serialised.
	 */
	static Handler workerThreadHandler;
	
	static {
		HandlerThread handlerThread = new HandlerThread(ReliableConnector.class.getName(), -1);
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		workerThreadHandler = new Handler(looper);
	}
	
	void startLoop(UDPConnection c) {
		
		mIsAlive = true;
		this.connection = c;
		// The first run is posted with no delay; each run then reposts itself while mIsAlive
		// holds.
		workerThreadHandler.postDelayed(sender, 0);

	}
	
	Handler mainHandler = new Handler(Looper.getMainLooper());
	Runnable sender = new Runnable() {
		@Override
		public void run() {

			// The size is read once, so packets queued while this run is polling wait for the next
			// run.
			int size = sendQueue.size();

			if (size != 0 ) {
				P2PPacket[] ps = new P2PPacket[size];

				PNLog.i(LogFilter.UDP, "pueue size:"+size);

				for (int i = 0; i < size; i++) {
					ps[i] = sendQueue.poll();
					PNLog.i(LogFilter.UDP, "ps["+i+"]:"+ps[i]);
				}

				// Every polled packet goes out in one datagram addressed to this connector's peer.
				byte[] packedData = P2PPacket.blockPack(ps);

				UDPPacket udp = new UDPPacket();
				udp.ipv4 = peer.getAddress();
				udp.port = peer.getUdpPort();
				udp.data = packedData;

				PNLog.i(LogFilter.UDP, "Send to "+peer.getAddress()+":"+peer.getUdpPort());
				PNLog.i(LogFilter.UDP, "Connection instance is " + connection);

				// Synchronising on the connection keeps this send from interleaving with other
				// synchronized calls on the same object.
				synchronized (connection) {
							connection.sendUDPPacket(udp);
							PNLog.i(LogFilter.UDP, "to "+peer.getAddress()+":"+peer.getUdpPort());
				}
			}

			// Packets re-queued here are flushed on the next run, about 70 ms later.
			resend();

			// stopLoop only clears the flag, so the current run finishes and the loop ends on its
			// next check.
			if (mIsAlive)
				workerThreadHandler.postDelayed(this, SENDLOOPDELAY);
		}

	};

	@Override
	protected void finalize() {
		stopLoop();
	}

	void stopLoop() {
		mIsAlive = false;
	}

	boolean checkLoop() {
		return mIsAlive;
	}

	void send(P2PPacket pk) {

		int type = P2PPacket.getFlag(pk.theFlag, 0);

		switch (type) {

		// data: numbered and kept until acknowledged
		case P2PPacket.dataData: {

			// For example, with sendSequenceCounter at 5 the packet gets 5 and the counter moves
			// to 6; the timestamp feeds both resend timing and the RTT sample on ack.
			pk.sequence = sendSequenceCounter++;
			pk.timestamp = System.currentTimeMillis() / 1000.0;
			sentPackets.add(pk);
			sendQueue.add(pk);
			break;
		}
		// ack
		case P2PPacket.dataAck: {

			// Acks and heartbeats get no sequence and are not tracked, so each is sent once with
			// no retry.
			sendQueue.add(pk);
			break;
		}
		case P2PPacket.dataHeartbeat: {
			sendQueue.add(pk);
			break;
		}

		// Any other type is dropped without being queued.
		default:
			break;
		}

	}

	void recv(int type, final P2PPacket packet, final Peer peer) {

		PNLog.i(LogFilter.UDP, "ReliableConnector recv");
		
		switch (type) {

		// data
		case P2PPacket.dataData: {

			PNLog.i(LogFilter.UDP, "ReliableConnector recv P2PPacket.kData:");
			
			// An ack carrying the same sequence is sent even for duplicates, so a peer whose
			// earlier ack was lost stops resending.
			P2PPacket newPacket = new P2PPacket();
			newPacket.sequence = packet.sequence;
			newPacket.theFlag = P2PPacket.setFlag(packet.theFlag, P2PPacket.dataAck, 0);
			newPacket.data = new byte[0];
			send(newPacket);

			int sq = 0;
			// A sequence below readSequenceCounter has already been delivered, so it is only
			// acknowledged.
			if (packet.sequence < readSequenceCounter) {
				PNLog.i(LogFilter.UDP, "Already received packet SEQ(" + packet.sequence + ")");
			} else {

				// sq counts buffered packets with a lower sequence and is used only in the log
				// line.
				for (P2PPacket p : readPackets) {

					if (p.sequence == packet.sequence) {
						PNLog.i(LogFilter.UDP, "Already included in readPackets SEQ(" + p.sequence + ")");
						return;
					}
					if (p.sequence < packet.sequence) {
						sq++;
					}
				}
				
				PNLog.i(LogFilter.UDP, "Add packet to readPackets SEQ(" + sq + ")");
				readPackets.add(packet);
				
				ArrayList<P2PPacket> deleteReadPackets = new ArrayList<P2PPacket>();
				// Passes repeat until one delivers nothing: with readSequenceCounter 3 and buffer
				// 5, 4, 3 in that order, pass one delivers 3, pass two 4, pass three 5, pass four
				// none, leaving the counter at 6.
				boolean poped = true;
				while (poped) {
					poped = false;
					for (P2PPacket p : readPackets) {

						if (p.sequence == readSequenceCounter) {

							PNLog.i(LogFilter.UDP, "Notify received packet SEQ(" + p.sequence + ")");
							deleteReadPackets.add(p);
							PNLog.i(LogFilter.UDP, "ReliableConnector::recv(). Packet is Data. listener ="+listener + "  peer = " + peer+"  p = "+p);
							listener.onReceiveData(peer, p);
							readSequenceCounter++;
							poped = true;
						}
					}
				}
				// Removal waits until iteration ends; delivered packets left in the buffer
				// meanwhile can't match again because the counter has moved past them.
				readPackets.removeAll(deleteReadPackets);
			}
			break;
		}
		// ack
		case P2PPacket.dataAck: {

			PNLog.i(LogFilter.UDP, "ReliableConnector recv P2PPacket.kAck:");
			
			P2PPacket deletePacket = null;

			PNLog.i(LogFilter.UDP, "sentPackets size = " + sentPackets.size());
			
			for (P2PPacket p : sentPackets) {

				PNLog.i(LogFilter.UDP, "ReliableConnector p.sequence = " + p.sequence + "  packet.sequence = " + packet.sequence);
				if (p.sequence == packet.sequence) {
					deletePacket = p;
					break;
				}
			}

			if (deletePacket != null) {
				
				PNLog.i(LogFilter.UDP, "Received Ack.(" + deletePacket.sequence + ")");
				
				// Example starting from srtt 0 and rttvar 0 with a 0.1 s sample: delta -0.1, srtt
				// 0.025, rto 0.025 using the old rttvar, then rttvar 0.0125.
				double now = System.currentTimeMillis() / 1000.0;
				double rtt = now - deletePacket.timestamp;
				double delta = srtt - rtt;
				srtt = srtt * 0.75 + rtt * 0.25;
				rto = srtt + 4.0 * rttvar;
				rttvar = rttvar + 0.125
						* (Math.abs(delta) - rttvar);

				sentPackets.remove(deletePacket);

			} else {
				PNLog.i(LogFilter.UDP, "Already received Ack.(" + packet.sequence + ")");
			}
			break;
		}
		default:
			break;
		}
	}

	void resend() {

		for (P2PPacket p : sentPackets) {
			double now = System.currentTimeMillis() / 1000.0;
			double sub = now - p.timestamp;
			// The timestamp stays at the first send, so elapsed time keeps growing; with rto 0.3
			// successive resends set p.rto to 0.3, 0.6 and 1.2, each measured from that first
			// send, and the packet stays in sentPackets until acked.
			if(p.rto < sub){
				
				// exponential backoff, at least 0.2 seconds
				p.rto = Math.max((1<<p.resendCount) * rto, 0.2);
				
				p.resendCount++;
				
				sendQueue.add(p);
				PNLog.i(LogFilter.UDP, "Resend packet.(" + p.sequence + ")");
			}
		}
	}

	void setListener(ReliableConnectorListener listener) {
		this.listener = listener;
	}

	void setConnector(UDPConnection connection) {
		this.connection = connection;
	}
}
