package com.garbevan.api.networklmpl.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One unit on an RFCOMM stream. Frame: int32 type ordinal, UTF sender address, int32 data length
 * (-1 for no data), data bytes.
 */
public class BluetoothPacket {

	private String address;
	private PacketType packetType;
	private byte[] data;

	public BluetoothPacket() {
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setPacketType(PacketType type) {
		packetType = type;
	}

	public PacketType getPacketType() {
		return packetType;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	void write(DataOutputStream out) throws IOException {
		out.writeInt(packetType.ordinal());
		out.writeUTF(address == null ? "" : address);
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
		out.flush();
	}

	static BluetoothPacket read(DataInputStream in) throws IOException {
		BluetoothPacket packet = new BluetoothPacket();
		packet.packetType = PacketType.values()[in.readInt()];
		packet.address = in.readUTF();
		int length = in.readInt();
		if (length >= 0) {
			packet.data = new byte[length];
			in.readFully(packet.data);
		}
		return packet;
	}
}
