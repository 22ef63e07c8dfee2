/*
 * Stand-in for the game server's TCP back channel: clients send "observe <privateSessionId>";
 * every event GameServer publishes to that session goes out as one JSON line,
 * {"status":"ok","events":[{"topic":...,"data":...}]}. Start: server.eventSink = new BackChannelServer(host, port).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackChannelServer implements GameServer.EventSink {

    private final ServerSocket server;
    /** private session id -> its observing connection */
    private final Map<String, Writer> observers = new ConcurrentHashMap<>();

    public BackChannelServer(String host, int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException closed) {
                // stop()
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "BackChannelServer");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        String session = null;
        try (Socket s = socket) {
            Writer writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split(" ");
                if (words.length == 2 && words[0].equals("observe")) {
                    session = words[1];
                    observers.put(session, writer);
                }
            }
        } catch (IOException e) {
            // connection dropped
        }
        if (session != null) {
            observers.remove(session);
        }
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Writes {"status":"ok","events":[event]} to the session's observer, if connected. */
    @Override
    public void push(String sessionId, JSONObject event) {
        Writer writer = observers.get(sessionId);
        if (writer == null) {
            return;
        }
        try {
            String line = new JSONObject().put("status", "ok").put("events", new JSONArray().put(event)) + "\n";
            synchronized (writer) {
                writer.write(line);
                writer.flush();
            }
        } catch (JSONException | IOException e) {
            observers.remove(sessionId, writer);
        }
    }
}
