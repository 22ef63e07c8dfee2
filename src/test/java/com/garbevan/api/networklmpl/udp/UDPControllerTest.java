/*
 * Runs the UDP side of an internet quick match against a local game server, using raw datagram
 * sockets that stand in for remote peers. One helper thread answers punch requests after 50 ms, so
 * the reliable connector's measured rto lands near 0.05 seconds. A second socket never answers,
 * and a third sends a pair.fail message straight to the player's own UDP port. The pairing
 * listener collects both failures, in the order asserted. A second test feeds 40 datagrams to an
 * AsyncUdpSocket while its listener is blocked, then checks that they arrive in order and that
 * close releases the port.
 */
package com.garbevan.api.networklmpl.udp;

import static org.junit.Assert.assertEquals;

import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.TestHost;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocket;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocketListener;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.ui.controller.InternetMatchTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UDPControllerTest {

    /**
     * A quick match with no room to join opens one; a peer that answers the punch requests in
     * about 50 ms is then paired through the server, and its reliable channel times out in seconds.
     * A peer that answers none is reported as failed, and so is a server reply with spaces in its
     * JSON. A rematch vote while seats are empty is taken without a decision.
     */
    @Test
    public void quickMatchRoomPairsWithAPeerAndKeepsItsRttInSeconds() throws Exception {
        GameServer server = TestHost.startServer();
        // peer answers punches, silent never answers, and other is bound to the back host so its
        // pair.fail comes from that address.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                DatagramSocket other = new DatagramSocket(0, InetAddress.getByName(GameServer.BACK_HOST))) {
            InternetMatchTest.MatchActivity game = Robolectric.buildActivity(InternetMatchTest.MatchActivity.class).setup().get();
            // A non-null self peer means login and the NAT check are both done, so its UDP port is
            // known.
            InternetMatchTest.run("login and NAT check", 60, () -> UDPController.getSelfPeer() != null);
            InternetMatchTest.Page page = new InternetMatchTest.Page(game);
            page.ask("match/internet");
            String name = GarbevanController.getInstance().getCurrentUser().getUsername() + "'s room";
            // With no room to join, quick match opens one named after the username followed by "'s
            // room".
            assertEquals(name, page.askRoom("room/quick_match", "lobby_id", "0").getString("room_name"));
            // Written by the pairing listener and read by the polling check below.
            List<String> failures = new CopyOnWriteArrayList<String>();
            GarbevanController.getInstance().setInternetMatchPairingListener(new PairingListener() {
                public void onStartPairing() {
                }

                public void onDone(Peer peer) {
                }

                public void onResult(Pairing pairing, int rtt) {
                }

                public void onFailure(String message) {
                    failures.add(message);
                }

                public void onTimeout() {
                }
            });

            // Answers every punch request after a fixed 50 ms pause. That pause is the round trip
            // the player should measure.
            new Thread(() -> {
                byte[] buf = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        peer.receive(in);
                        // Datagrams from port 6603 are the server's punch start, which is not in
                        // P2P block framing, so they are skipped.
                        if (in.getPort() == 6603) {
                            continue; // the server's p2p.punch.start
                        }
                        // Only the first unpacked block is read, as UTF-8 JSON.
                        JSONObject json = new JSONObject(new String(P2PPacket.blockUnpack(in.getData(), in.getLength())[0].data, StandardCharsets.UTF_8));
                        if (json.getString("do").equals("p2p.punch.request")) {
                            Thread.sleep(50);
                            // The request is echoed back as a response with this peer's name,
                            // device time and isOwner false.
                            json.put("do", "p2p.punch.response").put("name", "peer").put("deviceTime", System.currentTimeMillis()).put("isOwner", false);
                            byte[] out = UDPControllerUtil.CreatePairingPacket(json.toString(), null, 0).data;
                            peer.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            // Each pair.start names a peer and the current session. silent is asked for too, but
            // it will never answer.
            byte[] start = ("pair.start peer " + GarbevanController.getSessionID()).getBytes(StandardCharsets.UTF_8);
            peer.send(new DatagramPacket(start, start.length, InetAddress.getByName(GameServer.BACK_HOST), 6603));
            start = ("pair.start silent " + GarbevanController.getSessionID()).getBytes(StandardCharsets.UTF_8);
            silent.send(new DatagramPacket(start, start.length, InetAddress.getByName(GameServer.BACK_HOST), 6603));
            // This JSON has spaces after its colons, and it goes directly to the player's own UDP
            // port.
            byte[] fail = "{\"do\": \"pair.fail\", \"with\": \"nobody\"}".getBytes(StandardCharsets.UTF_8);
            other.send(new DatagramPacket(fail, fail.length, InetAddress.getByName("127.0.0.1"), UDPController.getSelfPeer().getUdpPort()));

            // One-slot array, so the lambda can hand the connector back out.
            ReliableConnector[] channel = new ReliableConnector[1];
            InternetMatchTest.run("pair report", 30, () -> {
                Pairing pairing = GarbevanController.getInstance().getCurrentRoom().getFromPairingTable("peer");
                channel[0] = pairing == null ? null : pairing.peer.getReliableConnector();
                // An rto of 0.2 is taken as "not yet measured". The wait ends when the "peer"
                // pairing exists and its rto has moved away from that value.
                return channel[0] != null && channel[0].rto != 0.2;
            });
            // A 50 ms answer is kept in seconds: 0.05 ± 0.04 accepts 0.01 to 0.09.
            assertEquals(0.05, channel[0].rto, 0.04);
            InternetMatchTest.run("failures", 30, () -> failures.size() == 2);
            assertEquals(Arrays.asList("Pairing failed.", "Connection speed is too late."), failures);

            // The vote is cast while seats are empty; the test only requires that neither call
            // throws.
            GarbevanController.getInstance().getGameSession().waitForRematch(10000);
            GarbevanController.getInstance().getGameSession().sendRematchRequest(true);
        } finally {
            server.stop();
        }
    }

    /** Datagrams that arrive while the listener is busy come out as sent; close frees the port. */
    @Test
    public void asyncSocketDeliversQueuedDatagramsAndClosesItsPort() throws Exception {
        List<String> received = new CopyOnWriteArrayList<String>();
        // Holds every onReceive call, so the 40 datagrams pile up before any is handled.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncUdpSocket socket = new AsyncUdpSocket(new AsyncUdpSocketListener() {
            public void onReceive(UDPPacket packet, AsyncUdpSocket socket) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    return;
                }
                received.add(new String(packet.data, 0, packet.length, StandardCharsets.UTF_8));
            }

            public void onFailed(Exception exp, AsyncUdpSocket socket) {
            }
        });
        // A dummy send comes first; the port read after it is where the test datagrams go.
        socket.sendDummy("127.0.0.1", 9);
        int port = socket.getPort();
        List<String> sent = new ArrayList<String>();
        try (DatagramSocket sender = new DatagramSocket()) {
            for (int i = 0; i < 40; i++) {
                sent.add("datagram " + i);
                byte[] data = sent.get(i).getBytes(StandardCharsets.UTF_8);
                sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
            }
        }
        // The 500 ms gives all 40 datagrams time to arrive while the listener is still blocked.
        Thread.sleep(500);
        busy.countDown();
        TestHost.await("40 datagrams", () -> received.size() == 40);
        // List equality checks that every datagram came out and that they kept the order they were
        // sent in.
        assertEquals(sent, received);

        socket.close();
        // Retried until a fresh bind on the same port succeeds. A SocketException means the port
        // is still held.
        TestHost.await("the port", () -> {
            try (DatagramSocket again = new DatagramSocket(port)) {
                return true;
            } catch (SocketException bound) {
                return false;
            }
        });
    }
}
