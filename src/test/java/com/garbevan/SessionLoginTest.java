package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.tcp.event.TCPEventParser;
import com.garbevan.api.util.Preferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/**
 * J3: the game's start logs in, a second start signs in with the stored user key, and a session
 * the server drops, a lost back channel and a session delete event each end with an active session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLoginTest {
    /**
     * Every callback the core and game listeners hear, in order. start() clears it before each
     * start.
     */
    private final List<String> told = new ArrayList<String>();

    @Test
    public void startLogsInAndKeepsASession() throws Exception {
        GameServer server = TestHost.startServer();
        HttpEventObserver.POLL_INTERVAL_MILLIS = 100; // the event poll notices a dropped session soon
        try {
            Context app = RuntimeEnvironment.getApplication();
            start();
            // Two entries: "core created", then "game created" with the user's name.
            TestHost.await("login", () -> told.size() == 2);
            // First start: the device id makes the user; its key, the user and the game are kept.
            String first = GarbevanController.getSessionID();
            int userId = server.session(first).userId;
            String name = "player" + userId;
            assertEquals("[core created, game created " + name + "]", told.toString());
            // "device-1" is the ANDROID_ID that TestHost.startServer sets.
            assertEquals(Integer.valueOf(userId), server.deviceUsers.get("device-1"));
            assertEquals(server.users.get(userId).userkey, Preferences.getUserKey(app, String.valueOf(userId)));
            assertEquals(name, Preferences.getCurrentUserData(app).getUsername());
            assertEquals(server.game.getString("market_url"), Preferences.getGameInformation(app).getMarketURL());
            // the game has no background image nor UI manifest: a JSON null is no URL
            assertNull(GarbevanController.getInstance().getCurrentGame().getBackgroundImageUrl());

            // Second start (the first one's login and session state gone): the stored user key
            // signs the same user in (a create by device id would now make a new user).
            GarbevanCore.getInstance().finalizeLoginSystem();
            GarbevanCore.getInstance().initializeSession();
            // The server's maps are only changed under its lock, because its threads read them
            // while the test runs.
            synchronized (server) {
                server.deviceUsers.clear();
            }
            start();
            TestHost.await("second login", () -> told.size() == 2);
            String second = GarbevanController.getSessionID();
            assertNotEquals(first, second);
            assertEquals(userId, server.session(second).userId);
            // The second login never registered the device again, so the same user id shows the
            // stored key was used.
            assertTrue(server.deviceUsers.isEmpty());

            // The server drops the session: the event poll fails, verify fails, a new one is made.
            told.clear();
            synchronized (server) {
                server.sessions.remove(second);
            }
            // This waits for the game's entry, not for a count, because "game lost" may or may not
            // come before it.
            TestHost.await("replaced session", () -> told.contains("game created " + name));
            // (the game hears onSessionLost first, unless a request in flight met the dropped
            // session before the poll did and marked it inactive without telling)
            assertEquals("[core created, game created " + name + "]", told.subList(told.size() - 2, told.size()).toString());
            String third = GarbevanController.getSessionID();
            assertEquals(userId, server.session(third).userId);

            // The back channel drops: the session is verified and the same one activated again.
            told.clear();
            // A parser on the session listener: onDisconnect and onReceive drive it as the back
            // channel would.
            TCPEventParser backChannel = new TCPEventParser(GarbevanCoreSessionManagerListener.createSessionListener);
            backChannel.onDisconnect("connection reset");
            TestHost.await("verified session", () -> told.size() == 4);
            assertEquals("[game lost, core inactivated, core activated, game created " + name + "]", told.toString());
            // Verifying keeps the same session id.
            assertEquals(third, GarbevanController.getSessionID());

            // The server deletes the session: it is destroyed and login makes a new one.
            told.clear();
            // A delete event on this session's topic.
            backChannel.onReceive("{\"status\":\"ok\",\"events\":[{\"topic\":\"/session/" + third + "/delete\"}]}", null);
            // Login waits out the back-off since its last try (15 s of real time, and the
            // looper's clock for the reposted runnable).
            for (int i = 0; told.size() < 4; i++) {
                assertTrue("timed out waiting for a session after delete", i < 250);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(100);
            }
            assertEquals("[game lost, core destroyed, core created, game created " + name + "]", told.toString());
            assertEquals(userId, server.session(GarbevanController.getSessionID()).userId);

            // A verify that succeeds, then one that cannot reach the server: once the first one's
            // thread wakes from its 15 s sleep, only the second one's thread polls.
            told.clear();
            backChannel.onDisconnect("connection reset");
            TestHost.await("verified again", () -> told.size() == 4);
            // Nothing listens on port 1 of loopback, so the next verify cannot reach the server.
            InternalSettings.mEndpointBase = "http://127.0.0.1:1/api";
            backChannel.onDisconnect("connection reset");
            // 16 s outlasts the first verify thread's 15 s sleep.
            Thread.sleep(16000);
            // Threads are counted by the simple name of their class.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName().equals("VerifyThread")).count());
        } finally {
            // Stopped in finally, so a failed assert does not leave the server's ports open for
            // the next test.
            server.stop();
        }
    }

    /**
     * The core listener is registered under the key "test", and the game is started with its own
     * listener. Both write to told.
     */
    private void start() {
        told.clear();
        GarbevanCore.getInstance().registerGarbevanCoreListener("test", new GarbevanCoreListener() {
            public void onSessionCreated() {
                told.add("core created");
            }

            public void onSessionActivated() {
                told.add("core activated");
            }

            public void onSessionInactivated() {
                told.add("core inactivated");
            }

            public void onSessionDestroyed() {
                told.add("core destroyed");
            }
        });
        TestHost.startGame(new NullGarbevanListener() {
            @Override
            public void onSessionCreated(User user) {
                told.add("game created " + user.getUsername());
            }

            @Override
            public void onSessionLost() {
                told.add("game lost");
            }
        });
    }
}
