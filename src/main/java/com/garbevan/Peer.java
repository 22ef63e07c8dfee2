package com.garbevan;

import com.garbevan.api.networklmpl.http.models.MembershipModel;
import com.garbevan.api.networklmpl.udp.ReliableConnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A room member as seen from this device, with UDP endpoint, match state and timing data used for
 * round-trip and clock measurements.
 */
public class Peer implements Serializable {
    private static final long serialVersionUID = 1L;
    private User user;
    private String address;
    private boolean isOwner;
    private int udpPort;
    private int joinedNumber;
    private long subDeviceTime;
    private long packetTimeStamp;
    private boolean isConnecting;
    private boolean isTryRematch;
    private boolean hasReceivedRematchMessage;
    /**
     * Created with this peer, so it is replaced only through setReliableConnector.
     */
    private ReliableConnector reliableConnector = new ReliableConnector(this);
    public long previousTimeMillis = 0;
    private HashMap<Integer, Long> received_packets_for_rtt = new HashMap<Integer, Long>();
    private ArrayList<Long> saved_rtts = new ArrayList<Long>();
    private HashMap<Integer, Long> saved_NTPTimeStamps = new HashMap<Integer, Long>();
    private HashMap<String, String> syncPackets = new HashMap<String, String>();
    private int speedLevel;

    public void setMembershipModel(MembershipModel membershipModel) {
        // The address always comes from the membership, even for the current user.
        address = membershipModel.ip;
        // The current user's own fields are not overwritten
        if (user != GarbevanController.getInstance().getCurrentUser()) {
            user.setPublicSessionId(membershipModel.id);
            user.updateFieldsFromUserModel(membershipModel.user);
        }
    }

    /**
     * user
     */
    public Peer setUser(User _user) {
        user = _user;
        return this;
    }

    /**
     * address
     */
    public Peer setAddress(String _add) {
        address = _add;
        return this;
    }

    /**
     * if owner
     */
    public Peer setIsOwner(boolean _is) {
        isOwner = _is;
        return this;
    }


    public Peer setUdpPort(int _port) {
        udpPort = _port;
        return this;
    }


    public Peer setJoinedNumber(int _num) {
        joinedNumber = _num;
        return this;
    }


    public Peer setSubDeviceTime(long _time) {
        subDeviceTime = _time;
        return this;
    }


    public Peer setPacketTimeStamp(long _time) {
        packetTimeStamp = _time;
        return this;
    }

    /**
     * is connecting
     */
    public Peer setIsConnecting(boolean _is) {
        isConnecting = _is;
        return this;
    }

    /**
     * trying rematch
     */
    public Peer setIsTryRematch(boolean _is) {
        isTryRematch = _is;
        return this;
    }

    /**
     * rematch message has been receive.
     */
    public Peer setHasReceivedRematchMessage(boolean _is) {
        hasReceivedRematchMessage = _is;
        return this;
    }

    /**
     * set Reliable Connector
     */
    public Peer setReliableConnector(ReliableConnector _connector) {
        reliableConnector = _connector;
        return this;
    }

    /**
     * for RTT(Round Trip Time)
     * @param _key   packet number
     * @param _value time stamp
     */
    public Peer setReceivedPacketsForRtt(Integer _key, Long _value) {
        // Created lazily because setReliableConnector and deserialization paths may leave the map
        // null; the other lazy maps follow the same rule.
        if (received_packets_for_rtt == null) received_packets_for_rtt = new HashMap<Integer, Long>();
        received_packets_for_rtt.put(_key,_value);
        return this;
    }

    /**
     * for RTT
     * @param _rtts time stamp
     */
    public Peer setSavedRtts(long _rtts) {
        // Despite the name, this appends; every call adds one sample, and none are removed here.
        saved_rtts.add(_rtts);
        return this;
    }

    public Peer setSavedNTPTimeStamps(Integer _key, long _value) {
        if (saved_NTPTimeStamps == null) saved_NTPTimeStamps = new HashMap<Integer, Long>();
        saved_NTPTimeStamps.put(_key, _value);
        return this;
    }

    public Peer setSyncPackets(String _key, String _value) {
        if (syncPackets == null) syncPackets = new HashMap<String, String>();
        syncPackets.put(_key, _value);
        return this;
    }

    /**
     * @param _level speed_level
     */
    public Peer setSpeedLevel(int _level) {
        speedLevel = _level;
        return this;
    }
    
    /**
     * Returns user object
     * @return user
     */
    public User getUser() {
        return user;
    }

    /**
     * Returns address of peer
     * @return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Queries if peer is owner
     * @return true if peer is owner
     */
    public boolean isOwner() {
        return isOwner;
    }

    /**
     * Returns port number of UDP
     * @return port number
     */
    public int getUdpPort() {
        return udpPort;
    }

    /**
     * Returns number assigned by joining order
     * @return joined number
     */
    public int getJoinedNumber() {
        return joinedNumber;
    }

    /**
     * Returns subordinate device time
     * @return subordinate device time
     */
    public long getSubDeviceTime() {
        return subDeviceTime;
    }

    /**
     * Returns time stamp of the latest packet
     */
    public long getPacketTimeStamp() {
        return packetTimeStamp;
    }

    /**
     * Queries if peer is connecting
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Queries if peer is trying rematch
     */
    public boolean isTryRematch() {
        return isTryRematch;
    }

    /**
     * Queries if peer has received rematch message yet
     */
    public boolean hasReceivedRematchMessage() {
        return hasReceivedRematchMessage;
    }

    /**
     * Returns Reliable Connector
     */
    public ReliableConnector getReliableConnector() {
        return reliableConnector;
    }

    /**
     * for RTT
     */
    public HashMap<Integer, Long> getReceivedPacketsForRtt() {
        // Returns the live map, so callers' changes affect this peer.
        return received_packets_for_rtt;
    }

    /**
     * for RTT
     */
    public ArrayList<Long> getSavedRtts() {
        return saved_rtts;
    }

    public HashMap<Integer, Long> getSavedNTPTimeStamps() {
        return saved_NTPTimeStamps;
    }

    public HashMap<String, String> getSyncPackets() {
        return syncPackets;
    }

    public int getSpeedLevel() {
        return speedLevel;
    }
    
    @Override
    public String toString() {
        return String.format("\"Address\":\"%s:%s\",\"Type\":\"%s\",\"User\":\"%s\"", address, udpPort, isOwner ? "Owner" : "Common", user.toString()).toString();
    }
}
