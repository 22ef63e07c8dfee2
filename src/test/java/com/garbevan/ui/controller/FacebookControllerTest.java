/*
 * Drives the dashboard's Facebook requests end to end against a local game server: a player
 * already linked on the server logs in on this device, then links a new account, reads a friend's
 * profile, posts to that friend's wall, imports the graph and unlinks. Each step sends a request
 * through TestHost.ask and checks both the JSON answer and `me`, the server's own user record,
 * which the client's calls change in place. The login and the token check must both finish before
 * the first request, so the assertions depend on the order written.
 */
package com.garbevan.ui.controller;

import static com.garbevan.TestHost.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.TestHost;
import com.garbevan.ui.DashboardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookControllerTest {

	@Test
	public void aUserLinksFacebookReadsAFriendPostsToTheWallImportsAndUnlinks() throws Exception {
		// Started before the try, so the finally stops it even when an assertion fails.
		GameServer server = TestHost.startServer();
		try {
			// the server lists this device's player as linked with Facebook before the game starts
			GameServer.User linked = server.newUser();
			linked.facebookId = "100003";
			linked.facebookToken = "linked-token";
			// Makes the profile reachable with the linked user's token; its id 100003 is what the
			// profile request answers until the account is relinked.
			server.graph.addProfile("linked-token", "100003", "linked", "Lin");
			// Mapping the device id to this user makes the automatic login on MainActivity setup
			// sign in as the linked player.
			server.deviceUsers.put("device-1", linked.id);
			Robolectric.buildActivity(MainActivity.class).setup();
			// Waits for an active session, so the dashboard built next talks to a logged-in
			// controller.
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			// Reads the server's record of the logged-in user, so later checks see the token the
			// server stored rather than the client's copy.
			GameServer.User me = server.users.get(GarbevanController.getInstance().getCurrentUser().getUserId());
			// the token check after login keeps the server's Facebook token
			TestHost.await("token check", () -> GarbevanController.getInstance().getInternalSettings().getFacebookKey() != null);
			// has_access_token is answered as the string "true", not a boolean, hence the string
			// compare.
			assertEquals("true", ask(dashboard, "social/has_access_token?service=facebook").getString("has_access_token"));
			assertEquals("100003", ask(dashboard, "facebook/profile").getJSONObject("profile").getString("id"));

			// Linking replaces the account: the server record now holds the token the link flow
			// returned, and the profile request answers 100001 instead of 100003.
			assertEquals("ok", ask(dashboard, "facebook/link").getString("status"));
			assertEquals("stand-in-access-token", me.facebookToken);
			assertEquals("100001", ask(dashboard, "facebook/profile").getJSONObject("profile").getString("id"));

			// The friend's profile is registered only now, under its own token; the name in the
			// answer joins the last two arguments, first name then username, as "Fran fran".
			server.graph.addProfile("friend-token", "100002", "fran", "Fran");
			assertEquals("Fran fran", ask(dashboard, "facebook/friend_profile?user_id=100002").getJSONObject("profile").getString("name"));
			assertEquals("ok", ask(dashboard, "facebook/post_to_wall?user_id=100002&message=hello").getString("status"));
			// The post is the first entry in the friend's feed on the server, and its from.id is
			// the linked account 100001, not the friend.
			JSONObject post = server.graph.feeds.get("100002").getJSONObject(0);
			assertEquals("hello", post.getString("message"));
			assertEquals("100001", post.getJSONObject("from").getString("id"));

			// The import answers ok and leaves the link in place, as the next check shows.
			assertEquals("ok", ask(dashboard, "facebook/import_graph").getString("status"));

			assertEquals("true", ask(dashboard, "social/has_access_token?service=facebook").getString("has_access_token"));
			assertEquals("ok", ask(dashboard, "social/unlink?service=facebook").getString("status"));
			// Unlinking clears the token on the server record itself, and has_access_token then
			// answers "false".
			assertNull(me.facebookToken);
			assertEquals("false", ask(dashboard, "social/has_access_token?service=facebook").getString("has_access_token"));
		} finally {
			server.stop();
		}
	}
}
