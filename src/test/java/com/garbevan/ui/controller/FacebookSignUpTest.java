/*
 * Follows a guest through Facebook sign-up on the dashboard: a refused login, a sign-up whose
 * profile name is taken, a sign-up that renames the guest, and a switch to the server user that
 * already holds another account. The Facebook SDK class is steered through its static answer and
 * accessToken fields, set before each request, so the steps must run in the order written. The
 * server's user objects guest, other and third are read directly to check names and tokens, while
 * the dashboard header TextView shows which user is current.
 */
package com.garbevan.ui.controller;

import static com.garbevan.TestHost.ask;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.calrania.speedbomber.MainActivity;
import com.facebook.android.Facebook;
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
public class FacebookSignUpTest {

	@Test
	public void aGuestSignsUpWithFacebookNamedFromItsProfileThenSwitchesToTheUserOfAnotherAccount() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			GameServer.User guest = server.newUser();
			guest.guest = true;
			// Mapping the device to a guest user makes the automatic login start as that guest.
			server.deviceUsers.put("device-1", guest.id);
			GameServer.User other = server.newUser();
			// This second user already owns the account behind other-token; it is reached only
			// later, through switch_by_account.
			other.facebookToken = "other-token";
			server.graph.addProfile("other-token", "100003", "otto", "Otto");

			Robolectric.buildActivity(MainActivity.class).setup();
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			TextView header = dashboard.findViewById(R.id.TextView01);

			// With FACEBOOK_ERROR the sign-up fails and the answer carries the SDK's error text
			// instead of a status.
			Facebook.answer = Facebook.Answer.FACEBOOK_ERROR;
			JSONObject refused = ask(dashboard, "facebook/signup_with_facebook");
			assertEquals("onFacebookError has been called by Facebook SDK.", refused.getString("error"));

			// the profile's name and the default name are both taken: the name update gives up and the guest keeps its name
			GameServer.User third = server.newUser();
			// Takes the fallback name too, "Player" plus the guest's id (for id 7, "Player7"), so
			// both names the rename could use are in use.
			third.username = "Player" + guest.id;
			// This profile's username is other's username, so the name from the profile is already
			// taken.
			server.graph.addProfile("taken-token", "100004", other.username, "Otto");
			Facebook.answer = Facebook.Answer.COMPLETE;
			Facebook.accessToken = "taken-token";
			// Kept to show afterwards that the failed rename left the guest's name unchanged.
			String name = guest.username;
			assertEquals("ok", ask(dashboard, "facebook/signup_with_facebook").getString("status"));
			// The sign-up answers ok before the rename finishes; the NATIVE_REQUEST log showing an
			// already_exists answer marks that the rename has given up.
			TestHost.await("the name update given up", () -> ShadowLog.getLogsForTag("NATIVE_REQUEST").stream().anyMatch(l -> l.msg.contains("already_exists")));
			assertEquals(name, guest.username);

			// no user is linked with this Facebook account: the guest takes it and the profile's name
			Facebook.accessToken = "stand-in-access-token";
			// With a token no server user is linked to, the guest keeps its id but takes the token
			// and the profile's name; the name reaches the server record and the header later,
			// hence the waits.
			assertEquals("ok", ask(dashboard, "facebook/signup_with_facebook").getString("status"));
			assertEquals("stand-in-access-token", guest.facebookToken);
			TestHost.await("the name from the profile", () -> "standin".equals(guest.username));
			TestHost.await("the new name in the header", () -> "standin".equals(header.getText().toString()));

			Facebook.accessToken = "other-token";
			// Switching by account moves the session to the user already holding other-token, so
			// the current user id becomes other's and the header shows its name.
			assertEquals("ok", ask(dashboard, "facebook/switch_by_account").getString("status"));
			assertEquals(other.id, GarbevanController.getInstance().getCurrentUser().getUserId());
			TestHost.await("the other user's name in the header", () -> other.username.equals(header.getText().toString()));
		} finally {
			server.stop();
		}
	}
}
