package com.garbevan.api.jni;

import com.garbevan.api.jni.socket.NativePacketStructure;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * [Garbevan SDK Internal]
 */
public class Native {
    
    /**
     * Base name only; System.loadLibrary maps it to the platform file name, libplugins.so on
     * Android.
     */
    private static final String NATIVELIBRARY = "plugins";
    public static boolean isAvailable = false;
    
    /**
     * Synchronized and guarded so the library is loaded at most once; after a failed load, another
     * call tries again.
     */
    public static synchronized void initialize() {
        if (isAvailable) return;
        
        final String CPU = System.getProperty("os.arch");
        PNLog.i(LogFilter.NATIVE, "CPU Architecture is " + CPU);
        
        try {
            System.loadLibrary(NATIVELIBRARY); // ex. libplugins.so
            isAvailable = true;
        } catch(Throwable ex) {
            PNLog.e(LogFilter.NATIVE, ex.toString());
            PNLog.e(LogFilter.NATIVE, "Could not load library. Invalid CPU architecture.");
        }
        
        // Logged whether or not the load succeeded; isAvailable is the real result.
        PNLog.i(LogFilter.NATIVE, "Load native library : " + NATIVELIBRARY);
    }
    
    static {
        // Runs on first use of the class, so callers need not call initialize() before the native
        // methods.
        initialize();
    }
    
    /**
     * UDP Network Test
     * @return remote messages
     */
    public native static String UDPSendAndRecvTest();
    
    /**
     * Get a target mac address from network adapter belonging to native layer.
     * @return MAC Address
     */
    public native static String GetMacAddress();
    
    /**
     * Create Datagram Packet Socket.
     * @return socket ID (0 is error)
     */
    public native static int OpenDatagramSocket();
    
    /**
     * Bind socket to specify IP address and Port Number.
     * @param ipv4
     * @param port
     * @param sid Socket-ID
     * @return Binding Port Number (0 is error)
     */
    public native static int Bind(byte[] ipv4, int port, int sid);
    
    /**
     * Close Socket.
     * @param sid Socket-ID
     */
    public native static int Close(int sid);
    
    /**
     * recvfrom network packet.
     * @param packet DatagramPacket
     * @param sid Socket-ID
     */
    public native static int RecvFrom(NativePacketStructure packet, int sid);
    
    /**
     * sendto network packet.
     * @param packet DatagramPacket
     * @param sid Socket-ID
     */
    public native static int SendTo(NativePacketStructure packet, int sid);
    
    /**
     * get local address
     */
    public native static String GetLocalAddress(int sid);
    
    /**
     * get binding port number
     * @param sid
     * @return binding port number (0 is error)
     */
    public native static int GetLocalPort(int sid);
    
}
