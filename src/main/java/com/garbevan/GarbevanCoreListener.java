package com.garbevan;

/**
 * Observer of the login session state, registered with GarbevanCore.registerGarbevanCoreListener.
 */
public interface GarbevanCoreListener {
    void onSessionCreated();

    void onSessionActivated();

    void onSessionInactivated();

    void onSessionDestroyed();
}
