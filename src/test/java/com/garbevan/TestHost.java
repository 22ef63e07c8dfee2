package com.garbevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.api.manager.FacebookManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

/**
 * The host's part for tests and the start class: the stand-in server on loopback, with the SDK's
 * host settings pointed at it, and a wait that runs the main looper while real threads work.
 */
public final class TestHost {

	/**
	 * Bumped by each ask, so every request's guid, and the answer prefix it waits for, is its own.
	 */
	private static int guid;

	public static GameServer startServer() {
		// The device's id: Robolectric's device has none until one is set.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		GameServer server = GameServer.start();
		// Every SDK host setting points at the loopback server.
		InternalSettings.mEndpointBase = server.endpointBase();
		InternalSettings.mPrimaryHost = GameServer.BACK_HOST;
		InternalSettings.mSecondaryHost = GameServer.BACK_HOST;
		// Graph calls go to the same HTTP port, under /graph/.
		FacebookManager.FB_GRAPH_URL = "http://127.0.0.1:" + server.httpPort() + "/graph/";
		return server;
	}

	public static void await(String what, BooleanSupplier condition) {
		// 20 s of real time before failing.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Runs what worker threads posted to the main looper. The sleep gives those real
			// threads time.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * As await, with the main looper's clock running (100 ms a round), for work posted with a delay.
	 */
	public static void awaitTicking(String what, BooleanSupplier condition) {
		await(what, () -> {
			// The looper's clock moves 100 ms before each check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Does what the dashboard's page does: hands "garbevan://<path>" (with a new guid) to the
	 * DashboardView's WebViewClient, and returns the JSON the SDK answers to the page's JavaScript.
	 */
	public static JSONObject ask(Activity dashboard, String path) throws JSONException {
		// The WebView is the first child of the WebView01 container.
		WebView web = (WebView) ((ViewGroup) dashboard.findViewById(R.id.WebView01)).getChildAt(0);
		String prefix = "javascript:GarbevanConnect._postMessage(\"g" + (++guid) + "\",$.parseJSON(\"";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "garbevan://" + path + (path.contains("?") ? "&" : "?") + "guid=g" + guid);
		await(path, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
		String js = shadowOf(web).getLastLoadedUrl();
		// Drops the prefix and the three closing characters, then turns each backslash pair into
		// its second character: {\"a\":1} becomes {"a":1}.
		return new JSONObject(js.substring(prefix.length(), js.length() - 3).replaceAll("\\\\(.)", "$1"));
	}

	/**
	 * Starts the game's MainActivity as setup() does, in steps: the game's listener is set after
	 * onCreate, before the login (run once the main looper idles) can answer.
	 */
	public static MainActivity startGame(GarbevanListener listener) {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).create();
		GarbevanController.getInstance().setGarbevanListener(listener);
		return game.start().postCreate(null).resume().visible().get();
	}

	/**
	 * Starts the game and waits until its listener hears onSessionCreatedWithDataSynced: logged in,
	 * with the data sync that follows done.
	 */
	public static MainActivity startGameSynced() {
		// An array, so the anonymous listener can set it.
		final boolean[] synced = { false };
		MainActivity game = startGame(new NullGarbevanListener() {
			@Override
			public void onSessionCreatedWithDataSynced() {
				synced[0] = true;
			}
		});
		await("login and data sync", () -> synced[0]);
		return game;
	}
}
