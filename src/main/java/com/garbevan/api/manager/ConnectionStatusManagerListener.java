/*
 * Callback told whether the connection is now up or down.
 */
package com.garbevan.api.manager;

public interface ConnectionStatusManagerListener {

    public void onConnectionStatusUpdate(boolean isConnecting);
}
