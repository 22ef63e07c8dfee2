package com.garbevan;

/**
 * Objects of this class, which are set as a listener by gamers,
 * is used to handle basic callbacks for games.
 */
public interface GarbevanListener {

    /**
     * Callbacks the game implements to receive session, user and update events.
     */
    void onLogIn();

    void onLogOut();

    void onSessionCreated(User user);
    
    void onDeviceStateChange(boolean isChanged);
    
    void onSessionCreatedWithDataSynced();

    void onSwitchUser(User user);

    void onTwitterLinkChange();

    void onUserUpdate();

    /**
     * On a forced update, message carries the market URL, not display text.
     */
    void onGameUpdateCatched(String message);
    void onException(Exception e);
    void onFailure(GarbevanError error);
    void onSessionLost();
};
