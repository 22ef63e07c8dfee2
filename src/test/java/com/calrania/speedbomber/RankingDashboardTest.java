/*
 * Drives the game's ranking button through the first-time web UI install under Robolectric,
 * against a local GameServer. The dashboard's update activity is run for a result, and that result
 * is fed back so the dashboard loads the installed home page. The test then sends the home page's
 * own Scores and Ranks requests through TestHost.ask and checks that a second launch goes straight
 * to home. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package com.calrania.speedbomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.R;
import com.garbevan.TestHost;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.ui.DashboardActivity;
import com.garbevan.ui.UpdateDashboardActivity;
import com.garbevan.ui.parts.DashboardView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.GameServer;

/** J8/J9 from the game's ranking button: the dashboard installs the web UI, then shows home. */
@RunWith(RobolectricTestRunner.class)
public class RankingDashboardTest {

	@Test
	public void rankingButtonInstallsTheWebUiAndShowsHome() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			WebUiResourceUpdateManager ui = GarbevanController.getInstance().getWebUiResourceUpdateManager();
			// Precondition: without a pending update, the dashboard would start no updater and the
			// next line would have no intent for result.
			assertTrue(ui.hasNeededUIUpdate());

			game.launchDashboard();
			Intent open = shadowOf(game).getNextStartedActivity();
			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, open).setup().get();
			ShadowActivity.IntentForResult update = shadowOf(dashboard).getNextStartedActivityForResult();
			UpdateDashboardActivity updater = Robolectric.buildActivity(UpdateDashboardActivity.class, update.intent).setup().get();
			TestHost.await("the web UI installed", updater::isFinishing);
			// online with a session: the bundle named by the game's manifest was downloaded and copied (state 4)
			assertEquals(View.VISIBLE, updater.findViewById(R.id.TextViewCopy).getVisibility());
			assertFalse(ui.hasNeededUIUpdate());

			// receiveResult passes the updater's result code and intent to the dashboard's
			// onActivityResult, which starts the home page load.
			shadowOf(dashboard).receiveResult(update.intent, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
			// Child 0 is the WebView because DashboardView's constructor adds it before the title
			// view.
			WebView web = (WebView) ((DashboardView) dashboard.findViewById(R.id.WebView01)).getChildAt(0);
			assertEquals(ui.getHomeScreenUrl(), shadowOf(web).getLastLoadedUrl());
			assertTrue(new File(new URL(ui.getHomeScreenUrl()).getPath()).exists());
			// the home page's Scores and Ranks buttons, asked as its garbevan.js does: path?key=value
			String page = new String(Files.readAllBytes(new File(new URL(ui.getHomeScreenUrl()).getPath()).toPath()), "UTF-8");
			// For "ask('leaderboard/ranks', {k: v})", group 1 is "leaderboard/ranks", group 2 is
			// "ranks", and groups 3 and 4 are "k" and "v"; these last two are null without the
			// object. find() resumes after each match, so scores must appear before ranks.
			Matcher button = Pattern.compile("ask\\('(leaderboard/(\\w+))'(?:, \\{(\\w+): (\\w+)\\})?\\)").matcher(page);
			for (String board : new String[] { "scores", "ranks" }) {
				assertTrue(button.find());
				assertEquals(board, button.group(2));
				// Builds "leaderboard/ranks?k=v", or just the path when the button sends no
				// parameter.
				String ask = button.group(1) + (button.group(3) == null ? "" : "?" + button.group(3) + "=" + button.group(4));
				assertTrue(TestHost.ask(dashboard, ask).has(board));
			}

			// installed: the next ranking tap loads home at once
			game.launchDashboard();
			DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
			// getUrl is set synchronously by loadUrl through setPage, so no wait is needed here.
			assertEquals(ui.getHomeScreenUrl(), ((DashboardView) again.findViewById(R.id.WebView01)).getUrl());
		} finally {
			server.stop();
		}
	}
}
