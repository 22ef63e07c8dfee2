package com.garbevan.devel;

/**
 * Receives every message PNLog writes.
 */
public interface PNLogListener {
    /**
     * Called once for each message PNLog writes; log is that message's text.
     */
    void onWriteLog(String log);
}
