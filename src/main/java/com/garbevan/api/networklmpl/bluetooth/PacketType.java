package com.garbevan.api.networklmpl.bluetooth;

/**
 * Kind of a BluetoothPacket; the ordinal is its code on the wire.
 */
public enum PacketType {
	TYPE_DATA,
	TYPE_PING,
	TYPE_SYNC,
	TYPE_SYNC_ACK,
	TYPE_PAIR,
	TYPE_JOIN,
	TYPE_LEAVE,
	TYPE_HOST_LEAVE,
	/** host to members: the room's member list, JSON */
	TYPE_MEMBERS
}
