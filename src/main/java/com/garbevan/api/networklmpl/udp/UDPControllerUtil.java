/*
 * Builds outgoing packets by OR-ing a reliability, command, method and data-type flag. Reliable
 * kinds come back as unpacked P2PPacket objects meant for ReliableConnector.send to number and
 * track, while unreliable kinds are packed at once into UDPPacket objects ready for a connection.
 * Also looks up a room's peer by address and port and builds a one-key JSON message.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

class UDPControllerUtil {

    /**
     * Linear scan of the room's pairings; both address and UDP port must match, and null is
     * returned for a null room or no match.
     */
    static Peer getPeer(Room room, String ipv4, int port) {
        if (room != null) {
            for (Pairing pair : room.valuesPairingTable()) {
                if (pair.peer.getAddress().equals(ipv4) && pair.peer.getUdpPort() == port) {
                    return pair.peer;
                }
            }
        }
        return null;
    }


    static P2PPacket CreateSyncPacket(SyncData syncData, String address,
            int port) {

        int theFlag = 0;
        // dataData makes ReliableConnector.send number this packet and resend it until
        // acknowledged.
        theFlag = theFlag | P2PPacket.reliable | P2PPacket.commandSystem | P2PPacket.methodSync | P2PPacket.dataData;

        P2PPacket packet = new P2PPacket();
        packet.address = address;
        packet.port = port;
        packet.data = syncData.pack();
        packet.theFlag = theFlag;

        return packet;		
    }

    static UDPPacket CreateHeartbeatPacket(String message, String address, int port) {

        int flag = 0;
        flag = flag | P2PPacket.unreliable | P2PPacket.commandSystem | P2PPacket.methodHeartbeat | P2PPacket.dataHeartbeat;

        // The message is converted with the platform default charset via getBytes.
        UDPPacket udpPacket = CreatePacket(message.getBytes(), address, port, flag);

        return udpPacket;		
    }

    static UDPPacket CreatePairingPacket(String message, String address, int port) {

        int theFlag = 0;
        theFlag = theFlag | P2PPacket.unreliable | P2PPacket.commandSystem | P2PPacket.methodPairing | P2PPacket.dataData;

        return CreatePacket(message.getBytes(), address, port, theFlag);
    }


    static P2PPacket CreateRematchPacket(byte[] data, String address, int port) {

        int theFlag = 0;
        theFlag = theFlag | P2PPacket.reliable | P2PPacket.commandSystem | P2PPacket.methodRematch | P2PPacket.dataData;

        P2PPacket packet = new P2PPacket();
        packet.address = address;
        packet.port = port;
        packet.data = data;
        packet.theFlag = theFlag;

        return packet;		
    }

    static P2PPacket CreateReliableDataPacket(byte[] data, String address, int port) {

        int theFlag = 0;
        theFlag = theFlag | P2PPacket.reliable | P2PPacket.commandUser | P2PPacket.methodUser | P2PPacket.dataData;

        P2PPacket packet = new P2PPacket();
        packet.address = address;
        packet.port = port;
        packet.data = data;
        packet.theFlag = theFlag;		

        return packet;		
    }

    static UDPPacket CreateUnreliableDataPacket(byte[] data, String address, int port) {

        int theFlag = 0;
        theFlag = theFlag | P2PPacket.unreliable | P2PPacket.commandUser | P2PPacket.methodUser | P2PPacket.dataData;

        return CreatePacket(data, address, port, theFlag);		
    }

    /**
     * Packs immediately, so the returned datagram carries the encoded P2PPacket; address and port
     * are copied to the UDPPacket for sending.
     */
    static UDPPacket CreatePacket(byte[] data, String address, int port, int flag) {

        P2PPacket packet = new P2PPacket();
        packet.address = address;
        packet.port = port;
        packet.data = data;
        packet.theFlag = flag;
        byte[] packedData = packet.pack();

        UDPPacket udpPacket = new UDPPacket();
        udpPacket.ipv4 = address;
        udpPacket.port = port;
        udpPacket.data = packedData;

        return udpPacket;		
    }

    static JSONObject BuildDoMessage(String doCommand) {
        JSONObject j = new JSONObject();
        try {
            j.put("do", doCommand);
        } catch (JSONException e) {
            PNLog.e(LogFilter.PAIRING, e);
        }
        return j;
    }
}
