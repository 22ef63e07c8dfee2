package com.garbevan.api.manager;

/**
 * Ignores status changes; subclasses override what they need.
 */
public class NullConnectionStatusManagerListener implements ConnectionStatusManagerListener {

    /**
     * This class has no delegate, unlike the NullManagerListener subclasses, so nothing is
     * forwarded.
     */
    public void onConnectionStatusUpdate(boolean isConnecting) {
    }
}
