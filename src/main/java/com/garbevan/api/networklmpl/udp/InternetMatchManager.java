/*
 * Runs an internet match over UDP: it passes packets from room peers to game-session listeners,
 * sends game data reliably or unreliably, synchronizes the match start with the room host, and
 * counts rematch votes. Datagrams arrive in onReceiveFromPeer. Reliable packets go through each
 * peer's reliable connector and come back into the inner listener, which splits them into user
 * data, start-sync packets and rematch packets. The peer map and every send depend on currentRoom
 * and on the connection given to onAvailable, so both are needed before startGameSession. Start
 * sync, rematch voting and listener dispatch share state in this object's fields. The handler
 * created during start sync later schedules the onStart or onRestart callback.
 */
package com.garbevan.api.networklmpl.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the GameSession handed to listeners and as the UDP connection listener, so socket
 * events, reliable-connector callbacks and the public session calls all work on the same fields.
 */
public class InternetMatchManager extends GameSession implements UDPConnectionServiceListener {

    /**
     * Snapshot of the room's peer map, taken in waitForRematch only when every seat is connected;
     * checkResult waits until every entry in it has voted.
     */
    private HashMap <String, Peer> mCachedPeersForRematch;

    /**
     * False until the first delayed start callback runs; after that, later starts fire onRestart
     * instead of onStart until closeGameSession resets it.
     */
    private boolean mIsRestart;
    /**
     * Always this object; inner classes and posted runnables use it to pass the session to
     * listeners.
     */
    private GameSession mGameSession;

    /**
     * Listeners keyed by the caller's key, so registering again under the same key replaces the
     * earlier listener; each event goes to every value.
     */
    private HashMap<String, GameSessionListener> mGameSessionListeners;

    /**
     * Socket given by onAvailable; unreliable sends and the reliable connector loops started in
     * startGameSession use it.
     */
    private UDPConnection mUDPConnection;

    /**
     * Room whose peer map backs getPeersMap; while it is null every peer lookup sees an empty map.
     */
    public Room currentRoom;
    public RematchListener mRematchListener;
    /**
     * Peers that sent a rematch sync, keyed by address followed by port; rebuilt at the end of
     * startSynchronousProcess, so a repeat sync from the same peer overwrites its entry rather
     * than adding one.
     */
    public HashMap <String, Peer> mRematchTable ;

    /**
     * SyncEnd packets the host has received in the current start sync, compared against the number
     * of clients.
     */
    private int mReceivedSyncEndCount;
    /**
     * Copy of the done counter taken when sync starts, which is always zero here; the timeout
     * compares against it to tell whether any SyncDone arrived.
     */
    private int mReceivedSyncDoneInitialValue;
    private int mReceivedSyncDoneCount;
    /**
     * Read from the room when sync starts; the host expects this many peers minus one SyncEnd
     * packets.
     */
    private int mRoomPeersNum;  // 部屋に所属しているPeer数
    /**
     * Created in startSynchronousProcess on the calling thread's looper; the timeout, the delayed
     * SyncEnd send and the delayed start callback all run on it.
     */
    private Handler mHandler;
    /**
     * Delays in milliseconds: a start-sync failure is reported after 13 s, the start callback
     * follows SyncDone by 1 s, and a client waits 4 s before sending SyncEnd.
     */
    private final int SYNC_TIME_OUT = 13000;
    private final int CALL_ONSTART_DELAY = 1000;
    private final int SEND_SYNC_END_DELAY = 4000;
    /**
     * Set only after startSynchronousProcess returns; the receive path spins until it is true, so
     * sync packets are never handled before the handler and counters exist.
     */
    private boolean mSyncProcStarted;
    /**
     * Wall-clock time in ms when the last start or restart callback fired; zero until then.
     */
    private long mMatchStartTime;

    /**
     * Passed to checkResult and compared there; a call made with a different value does nothing.
     */
    private int mRematchCheckTransactionCounter;

    /**
     * Arms checkResult: true from waitForRematch until all votes are counted, false when voting
     * never starts or the round is already decided.
     */
    private boolean mIsVotingTimeoutCheckNecessary;

    /**
     * After construction the listeners, flags and reliable-connector listener exist; the UDP
     * connection, room and handler are set later.
     */
    public InternetMatchManager() {
        super();
        mSyncProcStarted = false;
        mMatchStartTime = 0;
        mGameSession = this;
        mIsRestart = false;
        mGameSessionListeners = new HashMap<String, GameSessionListener>();
        mRCListener = new ReliableConnectorListenerImpl();
    }

    /**
     * Gets MatchMember
     * InternetMatchのフィールドメンバーに変更された場合はこのメソッドの変更を検討
     * @return MatchMembers
     */
    private LinkedHashMap<String, Peer>  getPeersMap() {
        // A new empty map is returned when there is no room, so anything written through it is not
        // kept.
        return (currentRoom != null) ? currentRoom.getPeers() : new LinkedHashMap<String, Peer>();
    }

    /**
     * Returns remote peers that are still connecting, with the self peer excluded by reference;
     * the host sends SyncDone only to these.
     */
    private Collection<Peer> getAvailablePeers() {
        ArrayList<Peer> newList = new ArrayList<Peer>();
        Peer self = UDPController.getSelfPeer();
        for(Peer p : getPeersMap().values()) {
            if (p != self && p.isConnecting()) {
                newList.add(p);
            }
        }

        return newList;
    }

    /**
     * Receives data and failures from each peer's reliable connector and runs the start-sync
     * handshake between the host and its clients.
     */
    private class ReliableConnectorListenerImpl implements ReliableConnectorListener {

        /**
         * Resets the sync counters, creates the handler and arms the timeout. As host it then
         * waits for SyncEnd packets; as client it schedules one SyncEnd to the host. Any throwable
         * is logged and swallowed, and the rematch table is created in every case.
         */
        private void startSynchronousProcess() {
            PNLog.i(LogFilter.UDP,"Start");

            try {
                GarbevanController controller = GarbevanController.getInstance();
                Room room = controller.getCurrentRoom();

                // Listeners learn the session is usable before the handshake begins.
                callGameSessionListenerOnAvailable(mGameSession);

                mReceivedSyncDoneCount = 0;
                mReceivedSyncEndCount = 0;
                mReceivedSyncDoneInitialValue = mReceivedSyncDoneCount; // 初期値を保存
                mRoomPeersNum = room.getPeers().size();
                // The handler must exist before any delayed post below or in
                // callGameSessionListenerStartDelayed.
                mHandler = new Handler(Looper.myLooper());

                // Example: if no SyncDone is counted within 13000 ms, the done counter still
                // equals its initial zero and every listener gets onFailure.
                startSyncTimeOutCounter(mHandler, SYNC_TIME_OUT);

                if (room.isOwner()) {
                    PNLog.i(LogFilter.MATCHSYNC,"Self is host. Wait for opponents packet. Peer Size is " + room.getPeers().values().size());
                    for(Peer p : room.getPeers().values() ) {
                        PNLog.i(LogFilter.MATCHSYNC,"in startSync : " + p.toString());
                    }

                    // 自分だけの時は何もせずにDone する
                    if (mRoomPeersNum == 1) {
                        // A lone host counts its own done at once, which also keeps the timeout
                        // from firing, and starts after 1000 ms.
                        mReceivedSyncDoneCount++;
                        callGameSessionListenerStartDelayed(mGameSession, CALL_ONSTART_DELAY);
                    }
                }
                else {
                    PNLog.i(LogFilter.MATCHSYNC,"Self is Client. Sends SyncEnd packet to host.");
                    SyncData syncData = new SyncData();
                    syncData.command = SyncData.kReliableProtocolCommandSync;
                    syncData.state = SyncData.kSyncEnd;

                    // The host is the first peer in the room's list whose owner flag is set.
                    final Peer host = InternetMatchManager.this.getHostPeer(InternetMatchManager.this.getPeers());

                    final P2PPacket packet =
                        UDPControllerUtil.CreateSyncPacket(syncData, host.getAddress(),host.getUdpPort());
                    PNLog.i(LogFilter.MATCHSYNC,"Host address is " + host.getAddress() + ":" + host.getUdpPort());

                    // Sent 4000 ms after this call through the host's reliable connector; the
                    // packet and the host are captured now.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            host.getReliableConnector().send(packet);
                        }
                    }, SEND_SYNC_END_DELAY);
                }
            }
            catch(Throwable exn) {

                PNLog.e(LogFilter.MATCHSYNC, exn);
            }

            // Rebuilt here so each match starts with no recorded rematch syncs.
            mRematchTable   = new HashMap<String,Peer>();
        }


        /**
         * Only commandUser/methodUser packets reach listeners as game data. System packets are
         * split into start-sync and rematch handling, and any other combination is dropped.
         */
        public void onReceiveData(Peer peer, P2PPacket packet) {
            PNLog.i(LogFilter.UDP,"onReceiveData()");
            PNLog.i(LogFilter.MATCHSYNC,"ReliableListener::onReceiveData");

            // Flag positions 2 and 1 hold the command kind and the method; position 3 was already
            // read as reliable by onReceiveFromPeer.
            int applicationType = P2PPacket.getFlag(packet.theFlag, 2);
            int gameDataType    = P2PPacket.getFlag(packet.theFlag, 1);

            // ゲームデータ用のパケットだったらSessionListenerに通知する
            if (applicationType == P2PPacket.commandUser && gameDataType == P2PPacket.methodUser ) {
                for (GameSessionListener listener : mGameSessionListeners.values()) {
                    PNLog.i(LogFilter.UDP,"Calls Session.onReceive. " + listener);
                    listener.onReceive(mGameSession, packet.data, peer);
                }
            }
            // ゲームデータパケット以外だったらそれぞれの処理モジュールに渡す
            else if (applicationType == P2PPacket.commandSystem ) {
                    // 同期用パケット
                    if ( gameDataType == P2PPacket.methodSync )  {
                        // 同期を開始するより前に同期パケットを受け取ってしまうとhandlerが初期化されていないケースもあるので最初に同期プロセスが開始されるまで待つ
                        while (!mSyncProcStarted) {
                            // Holds this thread until startGameSession sets the flag.
                            Thread.yield();
                        }
                        SyncData syncData = new SyncData();
                        syncData.unpack(packet.data);
                        GarbevanController controller = GarbevanController.getInstance();
                        Room room = controller.getCurrentRoom();
                        onReceivedSyncPacket(syncData, peer, room  );
                    }

                    // Rematch用パケット
                    else if ( gameDataType == P2PPacket.methodRematch ) {
                        onReceivedRematchPacket(peer, packet);
                    }
                }
        }

        /**
         * A heartbeat timeout on a peer becomes onFailure, with that peer, for every listener.
         */
        public void onConnectionFailed(Peer peer) {
            PNLog.i(LogFilter.UDP,"onConnectionFailured()");

            for (GameSessionListener listener : mGameSessionListeners.values()) {
                listener.onFailure(mGameSession, peer, "Detected heartbeat timeout.");
            }
        }

        public void onDisconnect(Peer peer) {
            PNLog.i(LogFilter.UDP,"onDisconnect()");
            for (GameSessionListener listener : mGameSessionListeners.values()) {
                listener.onDisconnect(mGameSession, peer);
            }
        }

        // プライベートメンバ関数(InternetMatchManagerのメンバ関数# 同期関係)

        private void onReceivedSyncPacket(SyncData syncData, Peer peer, Room room ) {
            // The host counts SyncEnd packets. When every client has reported, it switches the
            // state to SyncDone with a start time, sends it to all available peers and handles it
            // locally by recursing once. Host and clients then count the done and schedule the
            // start callback.
            PNLog.i(LogFilter.MATCHSYNC,
                    "Start. Received SyncData is " + syncData.command + "." + syncData.state +  ". " + peer.toString() );

            if (syncData.command == SyncData.kReliableProtocolCommandSync) {
                PNLog.i(LogFilter.MATCHSYNC,"Received command ReliableProtocolCommandSync");
                if (syncData.state == SyncData.kSyncEnd) {
                    mReceivedSyncEndCount++; // カウンター加算

                    PNLog.i(LogFilter.MATCHSYNC,
                        "Received state SyncEnd. Check. Room max member:" + room.getMaxMemberNum() +
                        "-1 == count:" + mReceivedSyncEndCount );

                    // Example: in a room of 3 peers the host waits for 2 SyncEnd packets, and the
                    // second one triggers SyncDone.
                    if ( mRoomPeersNum - 1 == mReceivedSyncEndCount ) {         // Clientの数(mRoomPeersNum - 1)と受信したSyncEnd回数が一致

                        PNLog.i(LogFilter.MATCHSYNC,"OK. Synchronized!!");

                        // The same SyncData object is reused, so the recursive call below sees
                        // kSyncDone and takes the done branch instead of counting another SyncEnd.
                        syncData.state = SyncData.kSyncDone;  // 全員にDoneを送る
                        // Seconds since the epoch as a double, so 1500 ms becomes 1.5.
                        syncData.startTime =
                            System.currentTimeMillis() / (double) 1000; /* double, second */

                        // Only connecting remote peers get SyncDone; self is handled by the
                        // recursive call.
                        for(Peer p : getAvailablePeers()) {
                            P2PPacket packet = UDPControllerUtil.CreateSyncPacket(syncData, p.getAddress(),
                                        p.getUdpPort());
                            p.getReliableConnector().send(packet);
                        }

                        // 続けて自分が自分宛にレスポンス
                        onReceivedSyncPacket(syncData, peer, room); /* Done */
                    }
                } // 自分がHostのときの処理の終わり
                else if (syncData.state == SyncData.kSyncDone) {

                    // Any nonzero value stops the timeout from reporting a failure.
                    mReceivedSyncDoneCount++;

                    PNLog.i(LogFilter.MATCHSYNC, "Received state SyncDone. Sync counter:" + mReceivedSyncDoneCount);

                    Peer host = InternetMatchManager.this.getHostPeer(InternetMatchManager.this.getPeers());

                    long now = System.currentTimeMillis();

                    PNLog.i(LogFilter.MATCHSYNC, "ServerTime:" + (long) syncData.startTime * 1000 +
                            "ms " +
                            "DiffTime:" + host.getSubDeviceTime() + "ms " +
                            "DeviceTime:" + now + "ms" );

                    // Host and clients each fire their start callback 1000 ms after handling
                    // SyncDone.
                    callGameSessionListenerStartDelayed(mGameSession, CALL_ONSTART_DELAY);
                }
            } // command == ReliableProtocolCommandSync

            return;
        }
    }

    /**
     * Single listener set on a peer's reliable connector whenever a reliable packet from that peer
     * arrives.
     */
    private ReliableConnectorListenerImpl mRCListener;

    /**
     * Get GameSessionListener
     */
    public Collection<GameSessionListener> getGameSessionListeners() {
        return mGameSessionListeners.values();
    }

    /**
     * Called at the start of sync, before the counters are reset.
     */
    private void callGameSessionListenerOnAvailable(GameSession session) {
        for (GameSessionListener listener : getGameSessionListeners()){
            listener.onAvailable(session);
        }
    }

    private void callGameSessionListenerOnStart(GameSession session) {
        for (GameSessionListener listener : getGameSessionListeners()){
            listener.onStart(session);
        }
    }

    private void callGameSessionListenerOnRestart(GameSession session) {
        for (GameSessionListener listener : getGameSessionListeners()){
            listener.onRestart(session);
        }
    }

    /**
     * Registering under an existing key replaces the previous listener.
     */
    @Override
    public void registerGameSessionListener(String key, GameSessionListener listener) {
        mGameSessionListeners.put(key, listener);
    }

    @Override
    public void removeListener(String key) {
        // A key that is not registered is ignored.
        mGameSessionListeners.remove(key);
    }

    @Override
    public void removeAllListener() {
        mGameSessionListeners.clear();
    }


    /**
     * Get Peers List
     */
    public List<Peer> getPeers() {
        // Copies the room's peers in map order into a new list, so callers can change it without
        // touching the room.
        List<Peer> peers = new java.util.ArrayList<Peer>(getPeersMap().size());
        Collection<Peer> peersList = getPeersMap().values();
        for (Peer p : peersList) {
            peers.add(p);
        }

        return peers;
    }

    /**
     * Gets Peers
     * @return The peer list.
     */
    public List<Peer> peerList() {

        // Sorted by join number, ascending; Collections.sort is stable, so equal numbers keep map
        // order.
        Collection<Peer> collection = getPeersMap().values();
        List<Peer> peerList = new ArrayList<Peer>(collection);

        Collections.sort(peerList, new Comparator<Peer>() {
            public int compare(Peer object1, Peer object2) {

                int result = 0;

                if (object1.getJoinedNumber() < object2.getJoinedNumber()) {
                    result = -1;
                }
                else if (object1.getJoinedNumber() > object2.getJoinedNumber()) {
                    result = 1;
                }

                return result;
            }
        });

        return peerList;

    }

    /**
     * Sets peers.
     * @param peers The peers to set.
     */
    @Override
    public void setPeers(Map<String, Peer> peers) {
        // Replaces the room's peers with the given ones; with no current room the change lands in
        // a throwaway map.
        getPeersMap().clear();
        getPeersMap().putAll(peers);
    }


    @Override
    public void startGameSession() {
        PNLog.i(LogFilter.GAME_SESSION,"Call startGameSession.");

        // Starts every peer's reliable connector on the shared UDP connection and marks the peer
        // connecting before the handshake, because the host sends SyncDone only to connecting
        // peers.
        for(Peer peer : getPeers()) {

            if (peer == null) {
                PNLog.i(LogFilter.GAME_SESSION,"Peer is Null");
            }
            else {
                if (peer.getReliableConnector() == null ) {
                    PNLog.i(LogFilter.GAME_SESSION,"reliableConnector Null");
                }
            }

            if (this.mUDPConnection == null) {
                PNLog.i(LogFilter.GAME_SESSION,"connection Null");
            }
            peer.getReliableConnector().startLoop(mUDPConnection);
            peer.setIsConnecting(true);
            PNLog.d(LogFilter.GAME_SESSION,"set to IsConnecting true. " + peer.toString());
        }

        // The flag is set only after this returns, which releases any receive thread spinning in
        // onReceiveData.
        mRCListener.startSynchronousProcess();
        mSyncProcStarted = true; //初期化が終わったら同期プロセスを開始した事を記録しておく
    }

    @Override
    public void waitForRematch(int time) {
        // Clears self's vote so checkResult waits for a fresh one.
        Peer selfPeer = UDPController.getSelfPeer();
        selfPeer.setIsTryRematch(false);
        selfPeer.setHasReceivedRematchMessage(false);

        mIsVotingTimeoutCheckNecessary = true;

        GarbevanController pn = GarbevanController.getInstance();
        Room room = pn.getCurrentRoom();

        /*
         * Analyzes members that are connecting.
         */
        int activeMember = 0;
        // Counts the peers still connecting; for example, 3 of 4 seats connected means no rematch
        // sync is sent.
        Collection<Peer> ps = getPeersMap().values();
        for(Peer p : ps) {
            if (p.isConnecting()) {
                activeMember++;
            }
        }

        // Rematch sync is sent only when every seat in the room is still connected; otherwise no
        // cache is taken and voting does not start, so checkResult is disarmed again.
        if( room.getMaxMemberNum() == activeMember) {
            // Stores currently joined people as cache.
            mCachedPeersForRematch = new HashMap<String, Peer>(getPeersMap());
            PNLog.i(LogFilter.GAME_SESSION,"waitForRematch");
            JSONObject rematchJson=null;
            try {
                rematchJson = JSONUtil.buildDoJSONObject("p2p.rematch.sync");
            } catch (JSONException e) {
                e.printStackTrace();
                // If the JSON cannot be built, nothing is sent and voting stays armed.
                return;
            }

            byte[] rematchSyncData = null;
            rematchSyncData = rematchJson.toString().getBytes();

            PNLog.i(LogFilter.GAME_SESSION,"send rematch data = " + rematchJson.toString());

            // Sends the sync to each other connecting peer; a receiver shows the rematch dialog
            // once it has a sync from every other seat.
            for(Peer p: getPeersMap().values()) {
                // Skips self by user ID.
                if (  p.getUser().getUserId() != selfPeer.getUser().getUserId()  && p.isConnecting()) {
                    P2PPacket packet = UDPControllerUtil.CreateRematchPacket(rematchSyncData, p.getAddress(), p.getUdpPort());
                    p.getReliableConnector().send(packet);
                }
            }
        }
        else {
            mIsVotingTimeoutCheckNecessary = false;
        }
    }

    @Override
    public void sendRematchRequest(boolean isContinue) {
        // Broadcasts this player's vote as is_continue YES or NO to every other connecting peer,
        // then records it on the self peer.
        JSONObject json = null;
        try {
            json = JSONUtil.buildDoJSONObject("p2p.rematch.request");
            if (isContinue) {
                json.put("is_continue", "YES");
            }
            else {
                json.put("is_continue", "NO");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Peer selfPeer = UDPController.getSelfPeer();
        byte[] data = json.toString().getBytes();
        for(Peer p: getPeersMap().values()) {
            // Skips self by user ID.
            if (  p.getUser().getUserId() != selfPeer.getUser().getUserId()  && p.isConnecting()) {
                P2PPacket packet = UDPControllerUtil.CreateRematchPacket(data, p.getAddress(), p.getUdpPort());
                p.getReliableConnector().send(packet);
            }
        }
        // The vote is recorded after sending, so checkResult below counts self as having voted.
        selfPeer.setIsTryRematch(isContinue);
        selfPeer.setHasReceivedRematchMessage(true);
        if (isContinue) {
            // Do necessary processes because self has voted for continue.
            checkResult(mRematchCheckTransactionCounter);
        }
        else {
            // Declining ends this player's match: its pairings go, so it may leave the room.
            currentRoom.clearPairingTable();
        }
    }

    @Override
    public int getLobbyId() {

        // -1 means there is no controller or no current lobby.
        int lobbyID = -1;

        if(GarbevanController.getInstance() != null &&
           GarbevanController.getInstance().getCurrentLobby() != null) {
            lobbyID = GarbevanController.getInstance().getCurrentLobby().getId();
        }

        return lobbyID;

    }


    @Override
    public void setRematchListener(RematchListener listener) {
        mRematchListener = listener;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void disconnectPeer(Peer peer) {
        PNLog.i(LogFilter.GAME_SESSION,"Disconnect ["+peer.toString()+"]");
        // The connector is stopped before listeners hear of the disconnect.
        stopReliableConnector(peer);
        callOnDisconnectListener(peer);
    }

    @Override
    public int getRematchTableSize() {
        // Counts distinct peers that sent a rematch sync since the last start sync.
        return mRematchTable.size();
    }

    @Override
    public boolean isInternetMatch() {
        return true;
    }

    /**
     * Exchanges the data.
     * @param data The data to send.
     * @param targets A Peer who is an object. The Peer who sends data.
     * @param connectionType The type of connection.
     */
    @Override
    public boolean send(byte[] data, Collection<Peer> targets, Session.ConnectionType connectionType) {

        // True if at least one non-self target was sent with a supported type; null data, null
        // targets or only self targets give false.
        boolean result = false;
        if(data == null) {
            PNLog.e(LogFilter.NETWORK_MATCH,"Data is invalid.");
        }
        else if(targets == null) {
            PNLog.e(LogFilter.NETWORK_MATCH,"Data is invalid.");
        }
        else {
            Peer self = UDPController.getSelfPeer();
            for(Peer peer : targets) {

                // 自分に対する通信は本体内通信。ブロックする。
                if ((self.getUdpPort() == peer.getUdpPort()) &&
                    (self.getAddress().equals(peer.getAddress()))) {
                    // Self is recognised by matching port and address, not by reference.
                    continue;
                }

                result |= sendWithType(data, peer, connectionType);
            }
        }

        return result;
    }

    @Override
    public boolean send(byte[] data, Session.ConnectionType connectionType) {

        boolean result = false;
        if(data == null) {
            PNLog.e(LogFilter.NETWORK_MATCH,"Data is invalid.");
            result = false;
        }
        else {
            Peer self = UDPController.getSelfPeer();
            // Broadcasts to every peer in the room except self; an empty room gives false.
            for(Peer peer : getPeers()) {

                // 自分に対する通信は本体内通信。ブロックする。
                if ((self.getUdpPort() == peer.getUdpPort()) &&
                    (self.getAddress().equals(peer.getAddress()))) {
                    continue;
                }

                result |= sendWithType(data, peer, connectionType);
            }
        }


        return result;
    }

    /**
     * Any type other than Reliable and Unreliable sends nothing and returns false.
     */
    public boolean sendWithType(byte[] data, Peer target, Session.ConnectionType type) {
        PNLog.i(LogFilter.GAME_SESSION,"send(byte[] data, Peer target, int type)");

        // True only means the type was supported; it says nothing about delivery.
        boolean result = true;
        switch(type) {
            case Reliable:
            {
                sendReliable(data, target);
            }
            break;

            case Unreliable:
            {
                sendUnreliable(data, target);
            }
            break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private void sendReliable(byte[] data, Peer target) {
        // Reliable data goes through the target's own reliable connector.
        P2PPacket p2p = UDPControllerUtil.CreateReliableDataPacket(data, target.getAddress(),
                    target.getUdpPort());
        target.getReliableConnector().send(p2p);
    }

    private void sendUnreliable(byte[] data, Peer target) {
        // Sent once, straight on the shared socket, with no connector involved.
        UDPPacket p = UDPControllerUtil.CreateUnreliableDataPacket(data, target.getAddress(),
                    target.getUdpPort());
        mUDPConnection.sendUDPPacket(p);
    }

    @Override
    public void finishMatch(GameSet gameSet) throws IllegalArgumentException {
        // A null gameSet throws before any listener is called.
        if (gameSet == null) {
            throw new IllegalArgumentException("Invalid argument. gameSet is null.");
        }

        PNLog.i(LogFilter.GAME_SESSION,"finishMatchWithResult. " + gameSet.toString());

        callMatchFinishListener(gameSet);

    }


    @Override
    public void closeGameSession() {
        PNLog.i(LogFilter.GAME_SESSION,"endMatch.");

        // Heartbeats and connectors stop before listeners hear onGameSessionClosed; that call also
        // resets the restart flag, so the next start fires onStart.
        stopAllHeartbeat();
        stopAllReliableConnectors();
        callCloseGameSessionListener();
    }

    @Override
    public boolean dissconnectGameSession() {
        PNLog.d(LogFilter.GAME_SESSION,"Start");

        GarbevanController pnController = GarbevanController.getInstance();
        // After heartbeats stop, every peer whose user ID differs from the current user is removed
        // from the UDP controller; the result is always true.
        int myId = pnController.getCurrentUser().getUserId();
        stopAllHeartbeat();
        UDPController udpController = pnController.getUDPController();
        for(Peer peer : getPeers()) {
            if (peer.getUser().getUserId() != myId){
                PNLog.i(LogFilter.GAME_SESSION,"Dissconnect Game Session. Address is " + peer.getAddress());
                udpController.removePeer(peer);
            }
        }
        return true;
    }

    /**
     * ゲーム開始からの経過時間(ミリ秒)を取得します。
     * 本メソッドは InternetMatch が開始した時点 (onStart または onRestart が呼ばれた時点) を開始時刻として経過時間を算出します。
     * @return 経過時間(ミリ秒)
     */
    @Override
    public long getElapsedTimeMillis() {
        // Before any start callback mMatchStartTime is zero, so the result is then the current
        // epoch time.
        return System.currentTimeMillis() - mMatchStartTime;
    }

    /**
     * Called when the UDP socket has been established.
     *
     * @param connection
     */
    public void onAvailable(UDPConnection connection) {

        // Needed before startGameSession or any send, since both use this connection.
        mUDPConnection = connection;
    }

    public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {

        try {
            // The lookup key is the sender's address followed by its port, the same form used as
            // the peer map key elsewhere.
            Peer from = getPeersMap().get(packet.ipv4 + packet.port);
            if(from == null) {
                PNLog.w(LogFilter.UDP,"Invalid packet from unregistered peer. key is " + packet.ipv4 + packet.port);
            } else if(!from.isConnecting()) {
                PNLog.w(LogFilter.UDP,"Invalid packet from already disconnected peer. " + from.toString());
            } else {
    
                // One datagram may carry several packets, and each is dispatched on its own flags.
                P2PPacket[] packets = P2PPacket.blockUnpack(packet.data, packet.length);
    
                for( P2PPacket pk : packets) {
                    int applicationType = P2PPacket.getFlag(pk.theFlag, 3);
                    int applicationTypeInfo = P2PPacket.getFlag(pk.theFlag, 2);
                    int gameDataType =  P2PPacket.getFlag(pk.theFlag, 1);
                    int blockingType =  P2PPacket.getFlag(pk.theFlag, 0);
    
                    if (applicationType == P2PPacket.reliable) {
                        PNLog.d(LogFilter.GAME_SESSION,"Get Reliable Data.");
                        // The listener is set on every reliable packet so the connector passes
                        // delivered data to onReceiveData.
                        from.getReliableConnector().setListener(mRCListener);
                        from.getReliableConnector().recv(blockingType, pk, from);
                    }
                    else if(applicationType == P2PPacket.unreliable &&
                            applicationTypeInfo == P2PPacket.commandUser &&
                            blockingType == P2PPacket.dataData) {
                        // Unreliable user data reaches listeners at once, without going through a
                        // connector.
                        PNLog.d(LogFilter.GAME_SESSION,"Get Unreliable Data.");
                        for (GameSessionListener listener : mGameSessionListeners.values()) {
                            listener.onReceive(mGameSession, pk.data, from);
                        }
                    }
                }
            }
        }
        catch(Throwable exn) {
            // Any error while unpacking or dispatching is logged, and the rest of this datagram's
            // packets are skipped.
            PNLog.e(LogFilter.GAME_SESSION, exn);
        }
    }

    @Override
    public void onReceiveFromServer(UDPPacket udpPacket, UDPConnection connection) {
        PNLog.i(LogFilter.GAME_SESSION,"onReceiveFromServer(UDPPacket packet, UDPConnection connection)");
    }

    @Override
    public void onError(Exception e) {
        PNLog.e(LogFilter.GAME_SESSION, e);
    }

    // ==========================================================================
    //
    // Privates
    //
    // ==========================================================================

    private void callGameSessionListenerStartDelayed(final GameSession session, long delayTime) {
        // Uses the handler from startSynchronousProcess. Example: the first start after
        // construction or closeGameSession fires onStart, and each later one fires onRestart.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mMatchStartTime = System.currentTimeMillis();
                if(mIsRestart) {
                    callGameSessionListenerOnRestart(session);
                }
                else {
                    callGameSessionListenerOnStart(session);
                }
                mIsRestart = true;
        }
        }, delayTime);
    }


    /**
     * Does nothing without a current room; otherwise each peer's heartbeat is stopped by address
     * and port.
     */
    public void stopAllHeartbeat() {
        if (currentRoom != null) {
            Iterator<Peer> ps = currentRoom.getPeers().values().iterator();
            HeartbeatManager h=GarbevanController.getInstance().getHeartBeatManager();
            while(ps.hasNext()) {
                Peer p = ps.next();
                h.stopHeartBeatWithHost(p.getAddress(), p.getUdpPort());
            }
        }
    }


    /**
     * Null listener entries are skipped.
     */
    private void callCloseGameSessionListener() {
        for (GameSessionListener listener : mGameSessionListeners.values()) {
            if (listener != null) {
                listener.onGameSessionClosed();
            }
        }
        mIsRestart = false;
    }

    /**
     * GameSessionListener - onMatchFinished(GameSet) を呼びます。<br>
     * マッチ終了時にこのイベントが呼ばれます。
     * @param gameSet
     */
    private void callMatchFinishListener(GameSet gameSet) {
        for (GameSessionListener listener : mGameSessionListeners.values()) {
            if (listener != null) {
                listener.onMatchFinished(gameSet);
            }
        }
    }

    /**
     * GameSessionListener - onDisconnect() を呼ぶ。
     * @param peer
     */
    private void callOnDisconnectListener(Peer peer) {
        for (GameSessionListener listener : mGameSessionListeners.values()) {
            if (listener != null) {
                listener.onDisconnect(mGameSession, peer);
            }
        }
    }

    /**
     * Terminates all ReliableConnectors.<br>
     *
     */
    private void stopAllReliableConnectors() {
        // Only peers still connecting have their loops stopped.
        for(Peer p : getPeers()) {
            if ( p.isConnecting() )  {
                p.getReliableConnector().stopLoop();
            }
        }
    }

    /**
     * Terminates the ReliableConnector connected to the Peer.<br>
     *
     */
    private void stopReliableConnector(Peer myPeer) {
        // Matches on address alone and stops only the first connecting peer with that address.
        for(Peer p : getPeers()) {
            if ( myPeer.getAddress().equals(p.getAddress() ) ) {
                if (p.isConnecting()) {
                    PNLog.d(LogFilter.GAME_SESSION,"stopReliableConnector. " + myPeer.toString());
                    p.getReliableConnector().stopLoop();
                    break;
                }
            }
        }
    }

    /**
     * Gets host Peer.<br>
     *
     * @param members The members to search from.
     * @return The owner Peer.<br>
     * null when couldn't discover.<br>
     */
    private Peer getHostPeer(Collection<Peer> members) {

        // Scans getPeers() in map order and returns the first peer with the owner flag, or null
        // when none has it.
        Peer result = null;
        for(Peer peer : getPeers()) {
            if (peer.isOwner()) {
                result = peer;
                break;
            }
        }

        return result;
    }

    /**
     * When the Sync process times out, notifies the listeners of the failure.
     */
    private void startSyncTimeOutCounter(Handler handler, long delayTime) {
        // Checks once after the delay. A null listener entry makes it show a sync-failure alert
        // instead, when the app context is available.
        handler.postDelayed(new Runnable() {
                public void run() {

                    PNLog.i(LogFilter.MATCHSYNC,
                        "Checks MatchSync Timeout. " +
                        mReceivedSyncDoneInitialValue + " : " + mReceivedSyncDoneCount);

                    // Equal means no SyncDone was counted since the sync started.
                    if (mReceivedSyncDoneInitialValue == mReceivedSyncDoneCount) {
                        PNLog.w(LogFilter.GAME_SESSION,"MatchSync Timeout.");

                        for (GameSessionListener listener : mGameSessionListeners.values()) {
                            if (listener != null) {
                                listener.onFailure(mGameSession, null, "Synchronous processing timeout.");
                            }
                            else {
                                PNLog.e(LogFilter.GAME_SESSION,"Unsets GameSessionListener.");

                                GarbevanController garbevan = GarbevanController.getInstance();

                                if(garbevan != null && garbevan.getAppContext() != null) {
                                    Context con = garbevan.getAppContext();
                                    garbevan.showAlertDialog(con.getString(R.string.PN_UI_Internet_Match),
                                                con.getString(R.string.PN_MATCH_Synchronous_fail));
                                }
                            }
                        }
                    }
                }
            }, delayTime );
    }

    // ==========================================================================
    //
    // For Rematch
    //
    // ==========================================================================

    private void onReceivedRematchPacket(Peer peer,P2PPacket packet) {
        // The payload is a JSON object whose do field picks the message, either a rematch sync or
        // a vote request.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject( new String(packet.data));
        }
        catch (JSONException e) {
            // No need to process
            e.printStackTrace();
        }
        String doType = jsonObj.optString("do","");

        if ( doType.equals("p2p.rematch.sync") ) {
            // Keyed by address plus port, so repeated syncs from one peer count once.
            mRematchTable.put(peer.getAddress() +  peer.getUdpPort(), peer);
            GarbevanController garbevan = GarbevanController.getInstance();
            Room room = garbevan.getCurrentRoom();
            // Example: in a 4-seat room the dialog is shown after syncs from 3 distinct peers.
            if(mRematchTable.size() == (room.getMaxMemberNum() - 1) && mRematchListener != null) {
                mRematchListener.onShowRematchDialog();
            }
        }
        else if ( doType.equals("p2p.rematch.request")) {
            boolean bIsContinue = false;
            {
                // Only the exact string YES counts as continuing; a missing field or any other
                // value is a decline.
                String rematchFlag = jsonObj.optString("is_continue", "NO");
                if(rematchFlag.equals("YES")) {
                    bIsContinue = true;
                }
            }

            Peer disconnectPeer = null;

            String disconnectPeerKey =peer.getAddress() + peer.getUdpPort();
            disconnectPeer = getPeersMap().get(disconnectPeerKey);
            // Marks the sender as having voted, whichever way it voted.
            disconnectPeer.setIsTryRematch(bIsContinue);
            disconnectPeer.setHasReceivedRematchMessage(true);

            // Rematch in the case of false
            if(bIsContinue == false) {
                if (disconnectPeerKey != null) {
                    // A decliner is dropped from the room map and reported as leaving right away,
                    // so checkResult later skips it.
                    getPeersMap().remove(disconnectPeerKey);
                }

                /*
                 * Deletes the object of the member used in the match because the member extracts.<br>
                 */
                if(mRematchListener != null) {
                    mRematchListener.onLeaveUser(disconnectPeer.getUser());
                }
                for (GameSessionListener listener : mGameSessionListeners.values()) {
                    if (listener != null) {
                        listener.onDisconnect(mGameSession, disconnectPeer);
                    }
                }
                disconnectPeer.setIsConnecting(false);
            }
            // A remote vote may be the last one when self voted first.
            if (UDPController.getSelfPeer().isTryRematch()) {
                // If self has not voted yet, its own sendRematchRequest runs the check instead.
                checkResult(mRematchCheckTransactionCounter);
            }
        }
    }

    private void checkResult(int aTransaction) {

        /*
         * Checks participation at the rematch.<br>
         * Notifies join of the person who remains.<br>
         * Sets self to the owner when became a host.<br>
         */
        if (aTransaction != mRematchCheckTransactionCounter || mIsVotingTimeoutCheckNecessary == false) {
            return;
        }

        // Runs only once every cached peer has voted and voting is still armed. It then disarms,
        // counts continuers, reports leavers, picks the new host and tells the rematch listener
        // either to start or to wait for more members.
        int memberValidationCounter = 0;
        for (Peer p : mCachedPeersForRematch.values()) {
            if (p.hasReceivedRematchMessage() == true) {
                memberValidationCounter++;
            }
        }

        // Any cached peer without a vote so far stops the check here; a later vote runs it again.
        if(memberValidationCounter != mCachedPeersForRematch.size()) {
            return;
        }
        // Disarmed before the callbacks so later votes cannot decide the same round again.
        mIsVotingTimeoutCheckNecessary = false;

        // Continuing votes among cached peers; all seats continuing starts the rematch.
        int count = 0;
        for(Peer p : mCachedPeersForRematch.values() ) {

            if(p.isTryRematch() == true) {
                count++;
            }
            else {
                Peer disconnectPeer = getPeersMap().get(p.getAddress() + p.getUdpPort());
                // Only members no longer in the room map and still connecting are reported as
                // leaving here; those who declined via a request packet were reported on receipt.
                if (disconnectPeer == null && p.isConnecting()) {
                    if(p.getAddress() == null) {
                        getPeersMap().remove(p.getAddress() + p.getUdpPort());
                    }
                    if(mRematchListener != null) {
                        mRematchListener.onLeaveUser(p.getUser());
                    }
                    for (GameSessionListener listener : mGameSessionListeners.values()) {
                        if (listener != null) {
                            listener.onDisconnect(mGameSession, p);
                        }
                    }
                    p.setIsConnecting(false);
            PNLog.i(LogFilter.GAME_SESSION, "-------------------remove------------------");
            PNLog.i(LogFilter.GAME_SESSION, p.getUser().getUsername() + " was deleted.");
                }
            }
        }

        // Remaining room members, sorted by join number in the same way as peerList.
        Collection<Peer> collection = getPeersMap().values();
        List<Peer> peerList = new ArrayList<Peer>(collection);

        Collections.sort(peerList, new Comparator<Peer>() {
            public int compare(Peer object1, Peer object2) {

                int result = 0;

                if (object1.getJoinedNumber() < object2.getJoinedNumber()) {
                    result = -1;
                }
                else if (object1.getJoinedNumber() > object2.getJoinedNumber()) {
                    result = 1;
                }

                return result;
            }
        });

        GarbevanController garbevan = GarbevanController.getInstance();
        Room room = garbevan.getCurrentRoom();
        Peer self = UDPController.getSelfPeer();
        // Example: if members joined as 1, 2 and 3 and member 1 declined, member 2 becomes host;
        // self sets the owner flag only when it is that member.
        for(Peer member : peerList) {
            // The first continuing member by join number hosts the rematch.
            if (member.isTryRematch()) {
                if (self.getAddress().equals(member.getAddress()) && (self.getUdpPort() == member.getUdpPort())) {
                    room.setOwner(true);
                }
                break;
            }

        }
        if(mRematchListener != null) {
            mRematchListener.onDecidedRematchResult(peerList);
        }
        // Example: 4 seats with 3 continuing gives the updated member list and, for the owner,
        // onUnlock; 4 continuing lets the owner start the rematch.
        if(room.getMaxMemberNum() != count)
        {
            List<User> userArray = new ArrayList<User>();
            for(Peer peer : peerList) {
                userArray.add(peer.getUser());
            }
            if(mRematchListener != null) {
                mRematchListener.onUpdateJoinedUsers(userArray);
            }
            if(room.isOwner()==true && mRematchListener != null ){
                mRematchListener.onUnlock();
            }
        }
        else
        {
            if(room.isOwner()==true && mRematchListener != null) {
                mRematchListener.onRematchStart();
            }

        }
        // Votes are cleared for everyone left so the next round starts fresh.
        for(Peer p : getPeersMap().values())
        {
            p.setIsTryRematch(false);
            p.setHasReceivedRematchMessage(false);
        }
    }

}
