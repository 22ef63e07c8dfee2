/*
 * Sends and receives UDP datagrams through the native socket calls instead of java.net sockets.
 * openDatagramSocket() must run first: it stores the native socket ID that every other method
 * passes on, and 0 means it failed. DatagramPacket values are copied into a NativePacketStructure
 * for sending, and filled back from one after receiving.
 */
package com.garbevan.api.jni.socket;

import com.garbevan.api.jni.Native;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * [Garbevan SDK Internal]
 */
public class NativeSocket {

    /**
     * Stays 0 until openDatagramSocket() succeeds.
     */
    int socketfd = 0;

    public boolean openDatagramSocket(){
        socketfd = Native.OpenDatagramSocket();
        return socketfd != 0;
    }

    public String getBoundIP(){
        return Native.GetLocalAddress(socketfd);
    }

    public int getBoundPort(){
        return Native.GetLocalPort(socketfd);
    }

    public void bind(String ipv4, int port) throws UnknownHostException{
        InetAddress addr = InetAddress.getByName(ipv4);
        byte[] b = addr.getHostAddress().getBytes();
        Native.Bind(b, port, socketfd);
    }

    public void sendto(DatagramPacket packet, int ttl) throws IOException{
        NativePacketStructure native_packet = new NativePacketStructure();
        native_packet.data = packet.getData();
        native_packet.length = packet.getLength();
        native_packet.address = packet.getAddress().getHostAddress();
        native_packet.port = packet.getPort();
        native_packet.ttl = ttl;
        Native.SendTo(native_packet, socketfd);
    }

    /**
     * Any failure, including a null address from the native side, is logged and thrown as an
     * IOException; the packet then keeps its earlier contents.
     */
    public void recvfrom(DatagramPacket packet) throws IOException{
        try {
            NativePacketStructure native_packet = new NativePacketStructure();
            Native.RecvFrom(native_packet, socketfd);
            InetSocketAddress addr = new InetSocketAddress(native_packet.address, native_packet.port);
            packet.setSocketAddress(addr);
            packet.setAddress(addr.getAddress());
            packet.setPort(addr.getPort());
            // setData replaces the packet's buffer with the native array, so the caller's original
            // buffer is not filled.
            packet.setData(native_packet.data);
            // Must follow setData, which resets the length to the whole new buffer.
            packet.setLength(native_packet.length);
        } catch(Throwable t) {
        	PNLog.e(LogFilter.NATIVE, t);
        	throw new IOException(t);
        }
    }

    public void close(){
        Native.Close(socketfd);
    }
}
