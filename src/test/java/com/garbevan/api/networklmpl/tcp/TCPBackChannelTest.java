package com.garbevan.api.networklmpl.tcp;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.TestHost;
import com.garbevan.ui.controller.InternetMatchTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TCPBackChannelTest {

    /**
     * The server deletes the session over the back channel; the next login disconnects the old
     * channel and opens a new one. The old channel's worker is held up until the new channel is
     * open: its late stop must still close only the old socket, and its worker thread then ends.
     * An open() with no disconnect before it ends the current connection and worker too.
     */
    @Test
    public void reopenedChannelOutlivesTheOldOnesStop() {
        GameServer server = TestHost.startServer();
        try {
            Robolectric.buildActivity(InternetMatchTest.MatchActivity.class).setup();
            InternetMatchTest.run("login", 30, () -> GarbevanCore.getInstance().hasActiveSession());
            Looper old = worker();
            String session = GarbevanController.getSessionID();
            // A one-element array, so the polling lambda can move the next publish time.
            long[] next = {0};
            InternetMatchTest.run("deletion of the session", 30, () -> {
                if (System.currentTimeMillis() > next[0]) { // until the channel observes the session
                    server.publish(session, "/session/" + session + "/delete", new JSONObject());
                    // The deletion is published again at most every 500 ms until the session id
                    // changes.
                    next[0] = System.currentTimeMillis() + 500;
                }
                return !session.equals(GarbevanController.getSessionID());
            });
            // Pausing the old worker's looper holds back its stop until the new channel is open.
            ShadowLooper.pauseLooper(old);
            InternetMatchTest.run("the next login", 30, () -> GarbevanCore.getInstance().hasActiveSession());
            // The status callbacks may come from another thread, so the list is a thread-safe one.
            List<Boolean> heard = new CopyOnWriteArrayList<Boolean>();
            // Registered after the next login, so only a status change from the old channel's late
            // stop would be heard.
            GarbevanController.getInstance().getConnectionStatusManager().addTCPStatusListener("test", heard::add);
            long opened = System.currentTimeMillis();
            // The test waits one second for the new channel before it lets the old stop run.
            InternetMatchTest.run("the new channel", 5, () -> System.currentTimeMillis() > opened + 1000);
            ShadowLooper.unPauseLooper(old);
            long stopped = System.currentTimeMillis();
            InternetMatchTest.run("the old channel's stop", 5, () -> System.currentTimeMillis() > stopped + 2000);
            // Empty: the old stop changed no status, so it did not close the new socket.
            assertEquals("[]", heard.toString());
            InternetMatchTest.run("the old worker's end", 5, () -> !old.getThread().isAlive());
            Looper current = worker();
            // The channel is opened again with no disconnect first. The worker looked up just
            // before this must end.
            TCPBackChannel.open(GameServer.BACK_HOST, 6603);
            InternetMatchTest.run("the replaced worker's end", 5, () -> !current.getThread().isAlive());
        } finally {
            server.stop();
        }
    }

    /** The back channel's live worker looper. */
    private static Looper worker() {
        // An old backchannel thread may still be winding down. Only a live one is returned, or
        // null if there is none.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("backchannel") && looper.getThread().isAlive()) {
                return looper;
            }
        }
        return null;
    }
}
