package com.garbevan;

/**
 * The game's callbacks for a match session (internet or nearby).
 */
public interface GameSessionListener {
    void onAvailable(Session session);

    void onStart(Session session);

    void onRestart(Session session);

    /**
     * Gets the raw bytes another peer sent in the session; from names that peer.
     */
    void onReceive(Session session, byte[] data, Peer from);

    void onFailure(Session session, Peer peer, String message);

    void onDisconnect(Session session, Peer peer);

    void onGameSessionClosed();

    void onMatchFinished(GameSet gameSet);
}
