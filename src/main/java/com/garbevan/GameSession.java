/*
 * Abstract contract for a multiplayer game session, built on Session. It covers sending byte
 * buffers to all peers or chosen peers over a ConnectionType, reading and replacing the peer set,
 * the rematch flow, ending a match and timing it, disconnecting, and session listeners stored
 * under string keys.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.udp.RematchListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class GameSession implements Session {
	
	abstract public boolean send(byte[] buffer, ConnectionType type);
	/**
	 * This overload limits delivery to the given peers; the two-argument form takes no peer set.
	 */
	abstract public boolean send(byte[] buffer, Collection<Peer> peers, ConnectionType type);
	abstract public List<Peer> getPeers();
	abstract public void setPeers(Map<String,Peer> peersMap);
	abstract public List<Peer> peerList();
	abstract public boolean isInternetMatch();
	abstract public int getLobbyId();

    abstract public void waitForRematch(int restMilliSec);
    abstract public void sendRematchRequest(boolean isRematch);
    abstract public int getRematchTableSize();
    abstract public void finishMatch(GameSet set);
    abstract public long getElapsedTimeMillis();
    abstract public void disconnect();
    abstract public void disconnectPeer(Peer peer);
    abstract public boolean dissconnectGameSession();
    abstract public void closeGameSession();
    abstract public Collection<GameSessionListener> getGameSessionListeners();
    abstract public void startGameSession();
    /**
     * The key given here is the one removeListener takes to drop this listener alone;
     * removeAllListener clears all of them.
     */
    abstract public void registerGameSessionListener(String key, GameSessionListener listener);
    abstract public void setRematchListener(RematchListener listener);
    abstract public void removeListener(String key);
    abstract public void removeAllListener();

}
