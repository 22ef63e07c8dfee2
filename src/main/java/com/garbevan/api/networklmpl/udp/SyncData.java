/*
 * Holds one sync message, a command, state and counter plus five time values, and converts it to
 * and from a fixed 52-byte little-endian layout of three ints followed by five doubles. pack and
 * unpack use the same field order, so the two must change together.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class SyncData {

	static final int kReliableProtocolCommandSync = 0x101;

	/**
	 * Values carried in the state field.
	 */
	static final int kSyncStart = 1;
	static final int kSyncSend = 2;
	static final int kSyncResponse = 3;
	static final int kSyncAck = 4;
	static final int kSyncEnd = 5;
	static final int kSyncDone = 6;
	static final int kSyncTimeoutCheck = 7;

	static int getSyncDataFlag (){

		int flag = 0;

		// Since 2 | 2 is 2, this always evaluates to 0x30002.
		return flag | 0x10000 | 2 | 0x20000 | 2;

	}

	int command;
	int state;
	int counter;
	double ts;
	double tr;
	double Ts;
	double Tr;
	double startTime;

	byte[] pack() {

		// Three ints and five doubles take 3 * 4 + 5 * 8 = 52 bytes, filling the buffer exactly.
		ByteBuffer buff = ByteBuffer.allocate(52);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(command);
		buff.putInt(state);
    	buff.putInt(counter);
    	buff.putDouble(ts);
    	buff.putDouble(tr);
    	buff.putDouble(Ts);
    	buff.putDouble(Tr);
    	buff.putDouble(startTime);

    	return buff.array();
	}

	/**
	 * Reads the same order pack writes; an array shorter than 52 bytes makes ByteBuffer throw
	 * BufferUnderflowException.
	 */
	void unpack(byte[] data) {

		ByteBuffer buff = ByteBuffer.wrap(data);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		this.command = buff.getInt();
		this.state = buff.getInt();
		this.counter = buff.getInt();
		this.ts = buff.getDouble();
		this.tr = buff.getDouble();
		this.Ts = buff.getDouble();
		this.Tr = buff.getDouble();
		this.startTime = buff.getDouble();

		PNLog.i(LogFilter.MATCHSYNC, "CM:"+command+" ST:"+state+" CO:"+counter);
	}

}
