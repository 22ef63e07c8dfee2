/*
 * Carries one datagram's bytes, valid length, peer address, port and TTL across the native calls.
 */
package com.garbevan.api.jni.socket;

/**
 * [Garbevan SDK Internal]
 */
public class NativePacketStructure {
    
    public byte[] data;
    public String address;
    public int length;
    public int port;
    public int ttl;
    
}
