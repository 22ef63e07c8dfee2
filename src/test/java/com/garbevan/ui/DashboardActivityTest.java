package com.garbevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Global;
import com.garbevan.InternalSettings;
import com.garbevan.R;
import com.garbevan.TestHost;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.ui.parts.DashboardView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.GameServer;

/** J8's rules (requests, header buttons, keep-screen, connection and session loss) and J9's failed download. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/**
	 * Set once the dashboard's WebView is found; show() uses it.
	 */
	private WebView web;

	@Test
	public void openPageRequestsHeaderButtonsAndConnectionLoss() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			// a dashboard brought back before the game has set the SDK up (a restarted process) stops
			Robolectric.buildActivity(DashboardActivity.class).setup().stop();
			// the manifest's bundle fails its md5: the update screen closes as interrupted (2), the asked page still opens
			server.webUi.md5 = "0";
			// the game has a background image of its own (48x48), downloaded at login
			File image = new File("src/main/res/drawable/pn_icon.png");
			// A file URL, so the login downloads the bundled 48x48 icon without any network.
			server.game.put("background_image_url", image.toURI().toString());
			HttpEventObserver.POLL_INTERVAL_MILLIS = 100; // the event poll notices a dropped session soon
			Robolectric.buildActivity(MainActivity.class).setup();
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), InternalSettings.GAME_BACK_IMG);
			// A matching length means the download has finished. It is polled because it runs
			// after login.
			TestHost.await("the background image", () -> downloaded.length() == image.length());
			WebUiResourceUpdateManager ui = GarbevanController.getInstance().getWebUiResourceUpdateManager();
			// The room page sits next to index.html in the same bundle.
			String home = ui.getHomeScreenUrl(), room = home.replace("index.html", "inroom.html");

			Intent open = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
					.putExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI, room);
			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, open).setup().get();
			// The dashboard starts the update screen for a result first. The test runs that screen
			// and hands its result back by hand.
			ShadowActivity.IntentForResult update = shadowOf(dashboard).getNextStartedActivityForResult();
			UpdateDashboardActivity updater = Robolectric.buildActivity(UpdateDashboardActivity.class, update.intent).setup().get();
			TestHost.await("the update screen closes", updater::isFinishing);
			assertEquals(2, shadowOf(updater).getResultCode());
			// The failed update leaves an update still needed.
			assertTrue(ui.hasNeededUIUpdate());
			shadowOf(dashboard).receiveResult(update.intent, 2, shadowOf(updater).getResultIntent());
			DashboardView view = dashboard.findViewById(R.id.WebView01);
			// A width of 48 shows the game's downloaded background is in use.
			assertEquals(48, ((BitmapDrawable) view.getBackground()).getBitmap().getWidth());
			web = (WebView) view.getChildAt(0);
			ShadowWebView page = shadowOf(web);
			assertEquals(room, page.getLastLoadedUrl());
			// The dashboard reacts only when a page starts and finishes, not when it is loaded.
			show(room);
			// The room page keeps the screen on; home does not.
			assertTrue(keepsScreenOn(dashboard));

			// a selector without a Java method goes to the server (its refusal reaches the page as ng); an unknown controller gets no answer
			JSONObject latest = TestHost.ask(dashboard, "leaderboard/latest?leaderboards=1");
			assertEquals("ok", latest.getString("status"));
			assertTrue(latest.has("scores"));
			JSONObject refused = TestHost.ask(dashboard, "leaderboard/post?leaderboard=99&score=1");
			assertEquals("ng", refused.getString("status"));
			assertEquals("leaderboard_notfound", refused.getString("error"));
			// The last URL loaded after the two answers. An unknown controller must leave it
			// unchanged.
			String answered = page.getLastLoadedUrl();
			page.getWebViewClient().shouldOverrideUrlLoading(web, "garbevan://achievement/unlocks?guid=x");
			// Runs the queued main-thread work, so any answer would already have been loaded.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(answered, page.getLastLoadedUrl());
			assertTrue(ShadowLog.getLogsForTag("NATIVE_REQUEST").stream().anyMatch(l -> l.msg.contains("No controller")));

			// while the buttons are locked (a room join) home, back and close do nothing and are dimmed
			Global.setButtonsLock(true, "test");
			show(room);
			ImageView homeButton = dashboard.findViewById(R.id.HomeButton), closeButton = dashboard.findViewById(R.id.DismissButton);
			// 50 is the dimmed alpha while locked; 255 once unlocked.
			assertEquals(50, homeButton.getImageAlpha());
			homeButton.performClick();
			closeButton.performClick();
			// Two history entries, so back would have somewhere to go if the lock allowed it.
			page.pushEntryToHistory(home);
			page.pushEntryToHistory(room);
			// Back is still consumed while locked, but no goBack runs and the activity stays open.
			assertTrue(dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(0, page.getGoBackInvocations());
			assertEquals(answered, page.getLastLoadedUrl());
			assertFalse(dashboard.isFinishing());

			// unlocked: back walks the web history, home loads home (screen no longer kept on)
			Global.setButtonsLock(false, "test");
			assertTrue(dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(1, page.getGoBackInvocations());
			homeButton.performClick();
			assertEquals(home, page.getLastLoadedUrl());
			show(home);
			assertEquals(255, homeButton.getImageAlpha());
			assertFalse(keepsScreenOn(dashboard));

			// the server drops the session on a page that is not readable offline: a toast, then home
			assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, room));
			show(room);
			// The server's sessions are changed under the server's own lock.
			synchronized (server) {
				// With the session gone on the server, the next event poll fails.
				server.sessions.remove(GarbevanController.getSessionID());
			}
			String disconnected = dashboard.getString(R.string.PN_UI_NETWORKERROR_disconnected_from_server);
			TestHost.await("the disconnected toast", () -> disconnected.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(home, view.getUrl());
			// The SDK logs in again after the drop. The next step needs a live session.
			TestHost.await("a new session", () -> GarbevanCore.getInstance().hasActiveSession());

			// the session is lost (deleted by the server) on another page: home
			show(room);
			// This time the session is dropped on the client. No poll is involved, so idling the
			// main looper is enough.
			GarbevanCore.getInstance().destroySession();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(home, view.getUrl());

			closeButton.performClick();
			assertTrue(dashboard.isFinishing());

			// recreated (turned) while an activity a request started is open: that activity's result has no request left
			ActivityController<DashboardActivity> turned = Robolectric.buildActivity(DashboardActivity.class, open).setup();
			Intent picker = new Intent(Intent.ACTION_PICK);
			// The request goes with the started activity. After recreate its result must be
			// ignored without closing the dashboard.
			turned.get().startActivityForResult(picker, new NativeRequest("/facebook/profile", null, view));
			turned.recreate();
			shadowOf(turned.get()).receiveResult(picker, Activity.RESULT_OK, null);
			assertFalse(turned.get().isFinishing());
		} finally {
			server.stop();
		}
	}

	/** What the WebView does with a page it loads: starts and finishes it. */
	private void show(String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Both callbacks are called by hand because the shadow WebView does not call them on load.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean keepsScreenOn(DashboardActivity dashboard) {
		// Reads the window flag that room pages set and home clears.
		return (dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
