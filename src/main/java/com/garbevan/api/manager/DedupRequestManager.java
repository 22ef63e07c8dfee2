package com.garbevan.api.manager;

/**
 * Counter that makes each signed request unique (see MiscUtil.getVerifier), so the server can
 * drop a replayed one.
 */
public class DedupRequestManager {

    private int mCounter = 0;

    public synchronized int nextCounter() {
        // The first value is 1; after Integer.MAX_VALUE calls it wraps to negative numbers.
        return ++mCounter;
    }
}
