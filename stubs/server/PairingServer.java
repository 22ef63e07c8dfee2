/*
 * Stand-in for the game server's UDP side: NAT check (stun.start -> stun.ack, stun.done) and
 * pairing (pair.start -> p2p.punch.start to both, two pair.report -> pair.done or pair.fail,
 * pair.delete -> {"for":"pair.delete"} to the opponent). Replies are compact JSON datagrams.
 * Bind it to an address peers never use (e.g. 127.0.0.2): clients treat every datagram from
 * the server's IP as server traffic. Like GameServer, a session's public id (membership id) is its id.
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PairingServer {

    /** One pair of sessions (private ids) being punched; reports keyed by reporter. */
    private static class Pair {
        String id, a, b;
        Map<String, Boolean> reports = new ConcurrentHashMap<>();
    }

    private final DatagramSocket socket;
    /** private session id -> endpoint seen by the server */
    private final Map<String, InetSocketAddress> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Pair> pairs = new ConcurrentHashMap<>();
    private final AtomicInteger pairCounter = new AtomicInteger();

    public PairingServer(String host, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[9216];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                    handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8),
                            (InetSocketAddress) p.getSocketAddress());
                } catch (IOException | RuntimeException | JSONException e) {
                    // closed, or a malformed message
                }
            }
        }, "PairingServer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        socket.close();
    }

    private static String text(InetSocketAddress a) {
        return a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    private void send(JSONObject json, InetSocketAddress to) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private void handle(String message, InetSocketAddress from) throws IOException, JSONException {
        String[] words = message.split(" ");
        switch (words[0]) {
            case "stun.start": // stun.start <localIp>:<localPort> <privateSession>
                endpoints.put(words[2], from);
                send(new JSONObject().put("status", "ok").put("do", "stun.ack").put("you", text(from)), from);
                send(new JSONObject().put("status", "ok").put("do", "stun.done")
                        .put("verdict", words[1].equals(text(from)) ? "NO_NAT" : "FULL_CONE"), from);
                break;
            case "pair.start": { // pair.start <ownPrivateSession> <opponentPublicSession>
                endpoints.put(words[1], from);
                String opponent = words[2];
                if (!endpoints.containsKey(opponent)) {
                    send(new JSONObject().put("do", "pair.fail").put("with", words[2]), from);
                    break;
                }
                for (Pair p : pairs.values()) {
                    if ((p.a.equals(words[1]) && p.b.equals(opponent)) || (p.b.equals(words[1]) && p.a.equals(opponent))) {
                        return; // the opponent's pair.start already started this pair
                    }
                }
                Pair pair = new Pair();
                pair.id = String.valueOf(pairCounter.incrementAndGet());
                pair.a = words[1];
                pair.b = opponent;
                pairs.put(pair.id, pair);
                punch(pair, pair.a, pair.b);
                punch(pair, pair.b, pair.a);
                break;
            }
            case "pair.report": { // pair.report {"status","with","rtt","count","pair","session"}
                JSONObject report = new JSONObject(message.substring(message.indexOf(' ') + 1));
                Pair pair = pairs.get(report.getString("pair"));
                if (pair == null) {
                    break;
                }
                pair.reports.put(report.getString("session"), "ok".equals(report.optString("status")));
                if (pair.reports.size() == 2) {
                    String result = pair.reports.containsValue(false) ? "pair.fail" : "pair.done";
                    send(new JSONObject().put("do", result).put("with", pair.b), endpoints.get(pair.a));
                    send(new JSONObject().put("do", result).put("with", pair.a), endpoints.get(pair.b));
                }
                break;
            }
            case "pair.delete": // pair.delete <ownPrivateSession> <pairId> ...
                for (int i = 2; i < words.length; i++) {
                    Pair pair = pairs.remove(words[i]);
                    if (pair != null) {
                        String other = pair.a.equals(words[1]) ? pair.b : pair.a;
                        send(new JSONObject().put("for", "pair.delete").put("with", words[1]), endpoints.get(other));
                    }
                }
                break;
            default:
                // "{}" bind probe, stun.ack echo, framed heartbeats: nothing to answer
                break;
        }
    }

    private void punch(Pair pair, String to, String opponent) throws IOException, JSONException {
        send(new JSONObject().put("do", "p2p.punch.start").put("pair", pair.id)
                .put("opponent", new JSONObject().put("endpoint", text(endpoints.get(opponent)))
                        .put("session", opponent)), endpoints.get(to));
    }
}
