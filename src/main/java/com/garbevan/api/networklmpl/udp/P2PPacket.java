/*
 * Models one peer-to-peer packet: a sequence number, a 32-bit flag word and a byte body, plus
 * address, port, retry and timing fields kept only in memory. Packets serialize as little-endian
 * records of sequence, flag, body length and body. Several can be concatenated into one buffer and
 * split back out in order.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

class P2PPacket {
	// system packet
	static final int raw = 0x03 << 24;
	/**
	 * Each group sits in its own byte of theFlag: packet kind in byte 3, command in byte 2, method
	 * in byte 1 and data type in byte 0, so one of each can be ORed together.
	 */
	static final int reliable = 0x01 << 24;
	static final int unreliable = 0x02 << 24;

	// user packet
	static final int commandSystem = 1 << 16;
	static final int commandUser = 2 << 16;

	// system packet
	static final int methodUser = 1 << 8;
	static final int methodSync = 2 << 8;
	static final int methodRematch = 3 << 8;
	static final int methodHeartbeat = 4 << 8;
	static final int methodPairing = 5 << 8;
	static final int methodFin = 6 << 8;
	
	// general
	static final int dataData = 1;
	static final int dataAck = 2;
	static final int dataSync = 3;
	static final int dataFin = 4;
	static final int dataHeartbeat = 5;
	
	
	// propaties
	String address;
	int port;
	public int  resendCount;

	// packet data
	double rto = 0.2;				// リトライタイムアウト時間
	int    sequence = -1;
	double timestamp;
	int	   theFlag	= 0;
	byte[] data;					// 本文
	
	P2PPacket() {
        // Creation time in seconds with a millisecond fraction, e.g. 1500 ms after the epoch
        // becomes 1.5.
        timestamp = System.currentTimeMillis() / 1000.0;
	}	
	
	static int getFlag(int flag, int c){
		// Returns byte c left in place, not shifted down: for reliable | methodSync, c = 3 gives
		// 0x01000000 and c = 1 gives 0x200.
		int ff = flag & (0xff << (c*8));
	    return ff;
    }

	static int setFlag(int srcflag, int flag, int c){
	    // Clears byte c and ORs in flag, which must already be shifted into that byte, as the
	    // constants are.
	    int ff = srcflag & (~(0xff << (c*8)));
	    return (ff | flag);
    }
	
	int packLength() {
		// Twelve header bytes plus the body, so a 5-byte body packs to 17 bytes.
		return   4 // Int length of sequence
	           + 4 // Int length of theFlag
		       + 4 // Int length of data.length
		       + data.length;
	}

	void pack(ByteBuffer b){
		b.putInt(sequence);
		b.putInt(theFlag);
		b.putInt(data.length);
		b.put(data);
	}
	
	byte[] pack() {
		ByteBuffer b = ByteBuffer.allocate(packLength());
		b.order(ByteOrder.LITTLE_ENDIAN);
		pack(b);
		return b.array();
	}
	
	static byte[] blockPack(P2PPacket[] lst) {
		try {
			int length = 0;
			for (P2PPacket p : lst) {
				length += p.packLength();
			}
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			for (P2PPacket p : lst) {
				p.pack(buff);
			}
			
			return buff.array();
		} catch (Exception e) {
			PNLog.e(LogFilter.UDP, e);
			return null;
		}
	}
	
	static P2PPacket[] blockUnpack(byte[] recvdata, int datalength) {
		ByteBuffer buff = ByteBuffer.wrap(recvdata);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		ArrayList<P2PPacket> list = new ArrayList<P2PPacket>();
		
		for (int i = 0; i < datalength;) {
			P2PPacket p = new P2PPacket();
			
			p.sequence = buff.getInt();
			p.theFlag = buff.getInt();
			int len = buff.getInt();
			// A negative or oversized length is rejected before allocating; a truncated header
			// throws the same exception from getInt.
			if (len < 0 || len > buff.remaining()) {
				throw new BufferUnderflowException();
			}
			p.data = new byte[len];
			buff.get(p.data);
			// Advances by the 12-byte header plus the body; the loop ends once datalength bytes
			// are consumed, so any buffer bytes past datalength are ignored.
			i += (4 + 4 + 4) + len;
			
			list.add(p);
		}

		P2PPacket[] l = new P2PPacket[list.size()];
		int i = 0;
		for(P2PPacket p : list) {
			l[i++] = p;
		}
		return l;
	}
	
}
