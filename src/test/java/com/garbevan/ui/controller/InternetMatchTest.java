/*
 * Runs an internet match between two client processes against a locally started game server: this
 * process owns the room and launches the Guest test in a second JVM through JUnitCore, passing the
 * server endpoint as a system property. Page takes the place of the dashboard's web page: ask
 * builds a native-request URL, hands it to the WebView client and scans the JavaScript sent back
 * for the answer carrying the same guid. Client bundles a logged-in activity, a Game listener that
 * records events as strings, and a Page in internet mode; both sides call play, awaitFinish and
 * vote in that order. run pumps the main looper in real time until a condition holds, so callbacks
 * posted to it execute while the test waits. The two processes coordinate through the server's
 * rooms and the match traffic, so each side waits on conditions instead of fixed delays.
 */
package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.garbevan.Config;
import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.GarbevanActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.InternalSettings;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Session;
import com.garbevan.TestHost;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.TCPEventObserver;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.NativeRequestController;
import com.garbevan.ui.parts.DashboardView;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * J10, internet match: two clients, each in its own JVM, drive the room pages through the stand-in
 * server. This JVM is the room's owner; {@link Guest} runs in a second JVM and joins.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetMatchTest {

    /** A game whose Config has matches (internet and nearby); the match tests all start it. */
    public static class MatchActivity extends GarbevanActivity {
        @Override
        protected Config getGameConfig() {
            // Uses the server's game key and secret, so the local server accepts this game's
            // login.
            return new Config(this, GameServer.GAME_KEY, GameServer.GAME_SECRET, "Speed Bomber", null, 2, 4, 500);
        }
    }

    /** The room page: sends garbevan:// calls as the page does and keeps the JavaScript it is answered with. */
    public static class Page extends DashboardView {
        /**
         * Records only loads made on the main looper thread, including the javascript: answers ask
         * scans; the copy-on-write list lets ask iterate while loads are added.
         */
        final List<String> js = new CopyOnWriteArrayList<String>();
        /**
         * Set by dismissDashboard; play checks it to see that the match start closed the page.
         */
        volatile boolean dismissed;
        /**
         * Counter behind each request's guid, so answers to successive asks are told apart.
         */
        private int guid;

        public Page(Context context) {
            super(context);
            // Intents are dropped and a dismiss only sets the flag, so the room flow starts or
            // finishes no activity.
            setNativeRequestController(new NativeRequestController() {
                @Override
                public void startActivityForResult(Intent intent, NativeRequest callback) {
                }

                @Override
                public void dismissDashboard() {
                    dismissed = true;
                }
            });
        }

        @Override
        public void loadUrl(String url) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                js.add(url);
            }
            super.loadUrl(url);
        }

        /** Calls garbevan://path?guid=..&k=v.. and waits for the answer. */
        public JSONObject ask(String path, String... params) throws Exception {
            // Pre-increment, so the first request is g1, the next g2.
            String id = "g" + ++guid;
            StringBuilder url = new StringBuilder("garbevan://" + path + "?guid=" + id);
            // params must hold key/value pairs, since an odd count throws on params[i + 1]; values
            // are URI-encoded, keys are not.
            for (int i = 0; i < params.length; i += 2) {
                url.append('&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
            }
            // The WebView is the view's first child; the URL goes straight to its WebViewClient as
            // if the page had navigated there.
            WebView web = (WebView) getChildAt(0);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.toString());
            // An answer comes back as a javascript: call posting this guid and the answer as a
            // quoted JSON string; only loads with this guid match the prefix.
            String head = "javascript:GarbevanConnect._postMessage(\"" + id + "\",$.parseJSON(\"";
            String[] answer = new String[1];
            // Waits up to 60 s, pumping the main looper so an answer posted to it gets delivered.
            run(path, 60, () -> {
                for (String s : js) {
                    if (s.startsWith(head)) {
                        // Cuts the prefix and the three closing characters `"))`, then unescapes:
                        // `{\"status\":\"ok\"}"))` becomes {"status":"ok"}; if several loads
                        // match, the last one wins.
                        answer[0] = s.substring(head.length(), s.length() - 3).replace("\\\"", "\"").replace("\\\\", "\\");
                    }
                }
                return answer[0] != null;
            });
            return new JSONObject(answer[0]);
        }

        /** The page's room calls pass these callbacks (garbevan.js roomCallbacks). */
        public JSONObject askRoom(String path, String... params) throws Exception {
            // Appends the two callback pairs after the caller's params:
            // on_room_update=onRoomUpdate and on_match_start_failed=onMatchStartFailed.
            String[] all = new String[params.length + 4];
            System.arraycopy(params, 0, all, 0, params.length);
            all[params.length] = "on_room_update";
            all[params.length + 1] = "onRoomUpdate";
            all[params.length + 2] = "on_match_start_failed";
            all[params.length + 3] = "onMatchStartFailed";
            return ask(path, all);
        }
    }

    /** The game's session listener. */
    static class Game implements GameSessionListener {
        /**
         * Events such as "start", "receive <name> reliable" or "disconnect <name>"; the test
         * thread reads them while callbacks add them, hence copy-on-write.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Taken from onStart; play sends game data through it.
         */
        volatile Session session;

        public void onAvailable(Session s) {
        }

        public void onStart(Session s) {
            session = s;
            events.add("start");
        }

        public void onRestart(Session s) {
            events.add("restart");
        }

        public void onReceive(Session s, byte[] data, Peer from) {
            events.add("receive " + new String(data));
        }

        public void onFailure(Session s, Peer peer, String message) {
        }

        public void onDisconnect(Session s, Peer peer) {
            events.add("disconnect " + peer.getUser().getUsername());
        }

        public void onGameSessionClosed() {
        }

        public void onMatchFinished(GameSet gameSet) {
            events.add("finished");
        }
    }

    /** One client: the game logged in, its listener set, and the room page in internet mode. */
    static class Client {
        /**
         * Field initializers run in order: the activity setup starts the login, then the page is
         * built on that activity.
         */
        final MatchActivity activity = Robolectric.buildActivity(MatchActivity.class).setup().get();
        final Game game = new Game();
        final Page page = new Page(activity);

        Client() throws Exception {
            // Needs both the session and UDPController's self peer, since other() compares peers
            // against it.
            run("login and NAT check", 60, () -> GarbevanCore.getInstance().hasActiveSession() && UDPController.getSelfPeer() != null);
            // Set before the page enters internet mode, so match events reach game.
            GarbevanController.getInstance().setGameSessionListener(game);
            assertEquals("Internet", page.ask("match/internet").getString("state"));
        }

        String username() {
            return GarbevanController.getInstance().getCurrentUser().getUsername();
        }

        /** Plays the started match: game data both ways, reliable and unreliable; returns the other's name. */
        String play() throws Exception {
            // The start event and the page's dismissal both mark that the room filled and the
            // match began.
            run("match start", 60, () -> game.events.contains("start"));
            assertTrue(page.dismissed);
            String me = username();
            String other = other(GarbevanController.getInstance().getGameSession()).getUser().getUsername();
            // Each side sends its own name on both channels and waits for the other's pair, e.g. a
            // peer named Ann waits for "receive Bob reliable" and "receive Bob unreliable".
            game.session.send((me + " reliable").getBytes(), Session.ConnectionType.Reliable);
            game.session.send((me + " unreliable").getBytes(), Session.ConnectionType.Unreliable);
            run("game data", 30, () -> game.events.contains("receive " + other + " reliable")
                    && game.events.contains("receive " + other + " unreliable"));
            return other;
        }

        /** The game hears the match finish and the grade notice shows this title. */
        void awaitFinish(int title) {
            // Compares against the title resource's text in the notification view's TextView01,
            // not against the resource id.
            String text = activity.getString(title);
            run("finish and grade notice", 30, () -> {
                TextView view = GarbevanController.getInstance().getNotificationManager().mNotificationView.findViewById(R.id.TextView01);
                return game.events.contains("finished") && text.equals(view.getText().toString());
            });
        }

        /** A rematch round: waits for the other's sync and votes, first or after the other's vote. */
        void vote(boolean first, boolean yes) {
            GameSession session = GarbevanController.getInstance().getGameSession();
            // Starts the rematch round; it is synced once the rematch table holds one entry, for
            // the single other peer.
            session.waitForRematch(10000);
            run("rematch sync", 30, () -> session.getRematchTableSize() == 1);
            // The second voter first waits until the other's vote has arrived, which fixes the
            // order of votes.
            if (!first) {
                run("other's vote", 30, () -> other(session).hasReceivedRematchMessage());
            }
            session.sendRematchRequest(yes);
        }

        /**
         * Returns the first peer that is not this client's own, or null if the session holds only
         * itself.
         */
        private Peer other(GameSession session) {
            for (Peer p : session.getPeers()) {
                if (p != UDPController.getSelfPeer()) {
                    return p;
                }
            }
            return null;
        }
    }

    /** Runs the main looper, its clock kept to real time, until done. */
    public static void run(String what, int seconds, BooleanSupplier done) {
        // last tracks the previous pass, so each idleFor advances the looper clock by the real
        // time elapsed, e.g. 12 ms, and timers on it fire as in real time.
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            assertTrue("timed out waiting for " + what, now - start < seconds * 1000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            try {
                // Polls every 10 ms; an interrupt fails the test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the id of the first room with this name, or null if none is listed.
     */
    static String roomId(JSONArray rooms, String name) throws Exception {
        for (int i = 0; i < rooms.length(); i++) {
            if (rooms.getJSONObject(i).getString("name").equals(name)) {
                return rooms.getJSONObject(i).getString("id");
            }
        }
        return null;
    }

    @Test
    public void ownerAndGuestPlayAMatchThroughTheServer() throws Exception {
        GameServer server = TestHost.startServer();
        // Stays null until the guest launches, so the finally destroys a process only if one
        // started.
        Process guest = null;
        // Collects the guest JVM's output; it becomes the failure message if the guest exits
        // non-zero.
        File log = new File("target/internet-match-guest.log");
        try {
            Client host = new Client();
            // a sync timeout heard while no room page listens (none is open yet) is only logged
            new RoomControllerGameSessionListener().onFailure(null, null, "Synchronous processing timeout.");
            // a room whose last member left is deleted: a join is refused
            assertEquals("ok", host.page.askRoom("room/create", "name", "gone", "max_members", "2", "is_public", "true", "lobby_id", "0").getString("status"));
            // create is checked only for its status; the new room's id is read back from
            // current_room.
            String gone = host.page.ask("room/current_room").getJSONObject("current_room").getString("id");
            assertEquals("ok", host.page.ask("room/leave").getString("status"));
            // After the last member left, show answers ng and a join answers room_notfound.
            assertEquals("ng", host.page.ask("room/show", "room", gone).getString("status"));
            assertEquals("room_notfound", host.page.askRoom("room/join", "room_id", gone).getString("error"));

            List<String> command = new ArrayList<String>();
            // Relaunches this JVM's java with its -D properties and classpath plus the server
            // endpoint, so the guest runs the same setup against this server.
            command.add(System.getProperty("java.home") + "/bin/java");
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("-D")) {
                    command.add(arg);
                }
            }
            command.add("-Dguest.endpoint=" + server.endpointBase());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add("org.junit.runner.JUnitCore");
            // JUnitCore runs only the Guest class; its exit code becomes the process result.
            command.add(Guest.class.getName());
            guest = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();

            // the guest's room of one is full: the join is refused after pairing with it
            String[] solo = new String[1];
            // Reads the server's room map under its lock until the guest's solo room appears,
            // allowing 120 s for the second JVM to start.
            run("the guest's room", 120, () -> {
                synchronized (server) {
                    for (GameServer.Room room : server.rooms.values()) {
                        if (room.name.equals("solo")) {
                            solo[0] = room.id;
                        }
                    }
                }
                return solo[0] != null;
            });
            // The page shows a room before joining it, as the guest also does.
            host.page.ask("room/show", "room", solo[0]);
            assertEquals("room_full", host.page.askRoom("room/join", "room_id", solo[0]).getString("error"));
            // a join within 15 s of that pairing gets only its own answer
            assertEquals("room_full", host.page.askRoom("room/join", "room_id", solo[0]).getString("error"));

            // The owner's two-member match room; the guest finds it by name and joins, which fills
            // it and starts the match.
            assertEquals("match", host.page.askRoom("room/create", "name", "match", "max_members", "2", "is_public", "true", "lobby_id", "0").getString("room_name"));
            String other = host.play();
            // Owner +5, other -3, so the owner's notice shows the up title and the guest's the
            // down title.
            GameSet set = new GameSet();
            set.setGradePoint(host.username(), 5);
            set.setGradePoint(other, -3);
            host.game.session.finishMatch(set);
            host.awaitFinish(R.string.PN_FINISH_UP_TITLE);
            // rematch: the owner's own vote comes first; both play again
            host.vote(true, true);
            run("rematch", 60, () -> host.game.events.contains("restart"));
            // the next round the guest leaves (heard once): the owner reopens the room
            host.vote(true, true);
            String room = GarbevanController.getInstance().getCurrentRoom().getRoomId();
            run("room reopened", 30, () -> {
                synchronized (server) {
                    return !server.rooms.get(room).locked;
                }
            });
            // The guest's leave is heard exactly once.
            assertEquals(1, host.game.events.stream().filter(("disconnect " + other)::equals).count());
            Process g = guest;
            run("the guest", 120, () -> !g.isAlive());
            // A non-zero guest exit fails with the guest's log as the message.
            assertEquals(new String(Files.readAllBytes(log.toPath())), 0, guest.exitValue());
            // one line may carry several events: the leave of a user not paired, then a finish
            String topic = "{\"topic\":\"/room/" + room + "/";
            // Feeds the TCP observer one line by hand: a leave for membership id gone, matching no
            // paired user, then a match_finish giving this user grade point 9; a total of 9 shows
            // the finish was still handled after the unknown leave.
            TCPBackChannel.getObserver(TCPEventObserver.class.getName()).onReceive("{\"status\":\"ok\",\"events\":[" + topic + "leave\",\"data\":{\"membership\":{\"id\":\"gone\",\"user\":{}}}},"
                    + topic + "match_finish\",\"data\":{\"match\":{\"users\":[{\"username\":\"" + host.username() + "\",\"enrollment\":{\"grade_status\":{\"grade_point\":9,\"grade\":{}}}}]}}}]}", null);
            assertEquals(9, GarbevanController.getInstance().getCurrentUser().getGradeTotal());
        } finally {
            if (guest != null) {
                // Ends the guest JVM even when the owner's side failed.
                guest.destroy();
            }
            server.stop();
        }
    }

    /** The second client, run in its own JVM by the test above (JUnitCore). */
    @RunWith(RobolectricTestRunner.class)
    public static class Guest {
        @Test
        public void joinsAndPlays() throws Exception {
            // Gives this JVM's device its own id, so its automatic login is separate from the
            // owner's.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
            // Points the client at the owner's server; these must be set before Client logs in.
            InternalSettings.mEndpointBase = System.getProperty("guest.endpoint");
            InternalSettings.mPrimaryHost = GameServer.BACK_HOST;
            InternalSettings.mSecondaryHost = GameServer.BACK_HOST;
            Client guest = new Client();
            // A one-member room named solo, which the owner finds and is refused with room_full.
            guest.page.askRoom("room/create", "name", "solo", "max_members", "1", "is_public", "true", "lobby_id", "0");
            String[] match = new String[1];
            // Polls room/find about every 500 ms until the owner's match room is listed, up to 120
            // s.
            run("the owner's room", 120, () -> {
                try {
                    match[0] = roomId(guest.page.ask("room/find", "on_rooms_update", "showRooms").getJSONArray("rooms"), "match");
                    Thread.sleep(match[0] == null ? 500 : 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return match[0] != null;
            });
            guest.page.ask("room/show", "room", match[0]);
            // Joining fills the two-member room and starts the match.
            assertEquals("match", guest.page.askRoom("room/join", "room_id", match[0]).getString("room_name"));
            guest.play();
            // The guest got -3, so its notice shows the down title.
            guest.awaitFinish(R.string.PN_FINISH_DOWN_TITLE);
            // false: the guest waits for the owner's vote, then votes yes.
            guest.vote(false, true);
            run("rematch", 60, () -> guest.game.events.contains("restart"));
            // Taken before the round in which the guest leaves, to find the same room afterwards.
            String room = GarbevanController.getInstance().getCurrentRoom().getRoomId();
            guest.vote(false, false);
            // once the owner has the vote (acknowledged), the guest leaves: the reopened room is listed again
            Collection<?> unacknowledged = ReflectionHelpers.getField(guest.other(GarbevanController.getInstance().getGameSession()).getReliableConnector(), "sentPackets");
            // The reliable connector's sentPackets holds packets not yet acknowledged; once empty,
            // the owner has the no vote, so leaving cannot lose it.
            run("the vote acknowledged", 30, unacknowledged::isEmpty);
            assertEquals("ok", guest.page.ask("room/leave").getString("status"));
            // Polls show until the room reports is_locked false.
            run("room reopened", 30, () -> {
                try {
                    return !guest.page.ask("room/show", "room", room).getJSONObject("room").getBoolean("is_locked");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // The reopened room is listed again by find under the same id.
            assertEquals(room, roomId(guest.page.ask("room/find", "on_rooms_update", "showRooms").getJSONArray("rooms"), "match"));
        }
    }
}
