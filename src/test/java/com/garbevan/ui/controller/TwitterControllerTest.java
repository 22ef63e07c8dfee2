/*
 * Runs Twitter account handling through the dashboard page's twitter/ and social/ requests against
 * a local GameServer, checking the page's JSON answers and the server's user records. A wrong
 * password is refused and leaves no token. The right one links alice, after which the import and
 * verify requests succeed, and unlinking clears the token. Switching to bob's Twitter account logs
 * in as bob. bob's server record already holds a token, so the header and token checks then follow
 * him.
 */
package com.garbevan.ui.controller;

import static com.garbevan.TestHost.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.R;
import com.garbevan.TestHost;
import com.garbevan.ui.DashboardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterControllerTest {

	@Test
	public void aUserLinksTwitterImportsVerifiesUnlinksAndSwitchesToAnotherAccount() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			// twitterPasswords holds the account and password pairs the server accepts. alice has
			// no user yet, while bob gets a user carrying his Twitter name and token so that
			// switch_account finds an existing user.
			server.twitterPasswords.put("alice", "pw1");
			server.twitterPasswords.put("bob", "pw2");
			GameServer.User bob = server.newUser();
			bob.twitterName = "bob";
			bob.twitterToken = "tw-token-bob";

			Robolectric.buildActivity(MainActivity.class).setup();
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			// after login the tokens of both services are checked: this user has none
			TestHost.await("token check", () -> logged("Not linked with Twitter"));
			// Read without waiting, so the Facebook message must already be in the log by the time
			// the Twitter one has appeared.
			assertEquals(true, logged("Not linked with Facebook"));
			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			// The server's record of the logged-in user, looked up by id, so later asserts see
			// what link and unlink wrote to it.
			GameServer.User me = server.users.get(GarbevanController.getInstance().getCurrentUser().getUserId());

			JSONObject refused = ask(dashboard, "twitter/link?account=alice&password=wrong");
			assertEquals("ng", refused.getString("status"));
			assertEquals("invalid_credentials", refused.getString("error"));
			assertNull(me.twitterToken);

			assertEquals("ok", ask(dashboard, "twitter/link?account=alice&password=pw1").getString("status"));
			assertEquals("alice", me.twitterName);
			// has_access_token answers with the strings "true" or "false", not JSON booleans, so
			// the checks compare strings.
			assertEquals("true", ask(dashboard, "social/has_access_token?service=twitter").getString("has_access_token"));
			assertEquals("ok", ask(dashboard, "twitter/import_graph").getString("status"));
			assertEquals("alice", ask(dashboard, "twitter/verify").getJSONObject("user").getJSONObject("twitter").getString("screen_name"));

			assertEquals("ok", ask(dashboard, "social/unlink?service=twitter").getString("status"));
			assertNull(me.twitterToken);
			assertEquals("false", ask(dashboard, "social/has_access_token?service=twitter").getString("has_access_token"));

			// the player is linked with Facebook before the switch; bob is not
			assertEquals("ok", ask(dashboard, "facebook/link").getString("status"));
			assertEquals("ok", ask(dashboard, "twitter/switch_account?account=bob&password=pw2").getString("status"));
			// The current user is now the one created for bob above, not the player who linked
			// alice.
			assertEquals(bob.id, GarbevanController.getInstance().getCurrentUser().getUserId());
			TestHost.await("bob's name in the header", () -> bob.username.equals(((TextView) dashboard.findViewById(R.id.TextView01)).getText().toString()));
			// the new login checks the tokens again: bob's Twitter token is known
			TestHost.await("token check", () -> GarbevanController.getInstance().getTwitterManager().getTwitterToken() != null);
			assertEquals("true", ask(dashboard, "social/has_access_token?service=twitter").getString("has_access_token"));
			// Facebook was linked for the earlier player, not for bob, so after the switch there
			// is no Facebook token and the profile request answers "ng".
			assertEquals("false", ask(dashboard, "social/has_access_token?service=facebook").getString("has_access_token"));
			assertEquals("ng", ask(dashboard, "facebook/profile").getString("status"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Returns true as soon as any captured log message ends with the given text, so any prefix
	 * before it still matches. It returns false when no captured message matches.
	 */
	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.endsWith(message)) {
				return true;
			}
		}
		return false;
	}
}
