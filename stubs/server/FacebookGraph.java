/*
 * Stand-in for the Facebook Graph API side of the stand-in server: answers GET /graph/me,
 * GET /graph/<id> and POST /graph/<id>/feed from the profiles and posts it keeps. Tests point
 * FacebookManager.FB_GRAPH_URL at "<http base>/graph/". The stand-in Facebook SDK's default token
 * is known from the start.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraph implements HttpHandler {

    /** access token -> profile {id, name, first_name, username} */
    public final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
    /** profile id -> posts on that wall */
    public final Map<String, JSONArray> feeds = new HashMap<String, JSONArray>();

    public FacebookGraph() {
        addProfile("stand-in-access-token", "100001", "standin", "Stand");
    }

    public synchronized JSONObject addProfile(String token, String id, String username, String firstName) {
        try {
            JSONObject profile = new JSONObject().put("id", id).put("username", username).put("first_name", firstName)
                    .put("name", firstName + " " + username);
            profiles.put(token, profile);
            return profile;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("error", new JSONObject().put("type", "OAuthException").put("message", e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> p = GameServer.params(exchange);
        JSONObject me = profiles.get(p.get("access_token"));
        if (me == null) {
            throw new IllegalArgumentException("Invalid OAuth access token.");
        }
        // /graph/<id>[/feed]
        String[] path = exchange.getRequestURI().getPath().substring("/graph/".length()).split("/");
        JSONObject who = me;
        if (!path[0].equals("me")) {
            who = null;
            for (JSONObject profile : profiles.values()) {
                if (profile.getString("id").equals(path[0])) who = profile;
            }
            if (who == null) {
                throw new IllegalArgumentException("Unknown object: " + path[0]);
            }
        }
        if (path.length == 1) {
            return who;
        }
        if (!path[1].equals("feed")) {
            throw new IllegalArgumentException("Unknown edge: " + path[1]);
        }
        JSONArray feed = feeds.get(who.getString("id"));
        if (feed == null) {
            feed = new JSONArray();
            feeds.put(who.getString("id"), feed);
        }
        String id = who.getString("id") + "_" + (feed.length() + 1);
        feed.put(new JSONObject().put("id", id).put("message", p.get("message"))
                .put("from", new JSONObject().put("id", me.getString("id")).put("name", me.getString("name"))));
        return new JSONObject().put("id", id);
    }
}
