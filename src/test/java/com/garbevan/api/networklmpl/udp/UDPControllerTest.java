package com.garbevan.api.networklmpl.udp;

import static org.junit.Assert.assertEquals;

import com.garbevan.GarbevanController;
import com.garbevan.TestHost;
import com.garbevan.ui.controller.InternetMatchTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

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
     */
    @Test
    public void quickMatchRoomPairsWithAPeerAndKeepsItsRttInSeconds() throws Exception {
        GameServer server = TestHost.startServer();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            InternetMatchTest.MatchActivity game = Robolectric.buildActivity(InternetMatchTest.MatchActivity.class).setup().get();
            InternetMatchTest.run("login and NAT check", 60, () -> UDPController.getSelfPeer() != null);
            InternetMatchTest.Page page = new InternetMatchTest.Page(game);
            page.ask("match/internet");
            String name = GarbevanController.getInstance().getCurrentUser().getUsername() + "'s room";
            assertEquals(name, page.askRoom("room/quick_match", "lobby_id", "0").getString("room_name"));

            new Thread(() -> {
                byte[] buf = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        peer.receive(in);
                        if (in.getPort() == 6603) {
                            continue; // the server's p2p.punch.start
                        }
                        JSONObject json = new JSONObject(new String(P2PPacket.blockUnpack(in.getData(), in.getLength())[0].data, StandardCharsets.UTF_8));
                        if (json.getString("do").equals("p2p.punch.request")) {
                            Thread.sleep(50);
                            json.put("do", "p2p.punch.response").put("name", "peer").put("deviceTime", System.currentTimeMillis()).put("isOwner", false);
                            byte[] out = UDPControllerUtil.CreatePairingPacket(json.toString(), null, 0).data;
                            peer.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            byte[] start = ("pair.start peer " + GarbevanController.getSessionID()).getBytes(StandardCharsets.UTF_8);
            peer.send(new DatagramPacket(start, start.length, InetAddress.getByName(GameServer.BACK_HOST), 6603));

            ReliableConnector[] channel = new ReliableConnector[1];
            InternetMatchTest.run("pair report", 30, () -> {
                Pairing pairing = GarbevanController.getInstance().getCurrentRoom().getFromPairingTable("peer");
                channel[0] = pairing == null ? null : pairing.peer.getReliableConnector();
                return channel[0] != null && channel[0].rto != 0.2;
            });
            assertEquals(0.05, channel[0].rto, 0.04);
        } finally {
            server.stop();
        }
    }
}
