package com.garbevan.api.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tells registered listeners when the TCP back channel comes or goes, on the main thread.
 */
public class ConnectionStatusManager {

    /**
     * Keyed so a caller can replace or remove only its own listener.
     */
    private final HashMap<String, ConnectionStatusManagerListener> mListeners = new HashMap<String, ConnectionStatusManagerListener>();

    /**
     * A listener registered again under the same key replaces the earlier one.
     */
    public synchronized void addTCPStatusListener(String key, ConnectionStatusManagerListener listener) {
        mListeners.put(key, listener);
    }

    public synchronized void deleteTCPStatusListener(String key) {
        mListeners.remove(key);
    }

    /**
     * On the main thread the listeners are told at once, from another thread in a post to it.
     */
    public void callTCPStatusListeners(final boolean connected) {
        final ArrayList<ConnectionStatusManagerListener> listeners;
        synchronized (this) {
            // Snapshot under the lock, so a listener may add or remove listeners during its call;
            // the change takes effect on the next call.
            listeners = new ArrayList<ConnectionStatusManagerListener>(mListeners.values());
        }
        Runnable call = new Runnable() {
            public void run() {
                // Order follows the HashMap, not the order of registration.
                for (ConnectionStatusManagerListener listener : listeners) {
                    listener.onConnectionStatusUpdate(connected);
                }
            }
        };
        // On the main thread the calls finish before this returns; otherwise this returns before
        // any listener runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
