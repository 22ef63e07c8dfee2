package com.garbevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.garbevan.api.manager.FacebookManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/**
 * The host's part for tests and the start class: the stand-in server on loopback, with the SDK's
 * host settings pointed at it, and a wait that runs the main looper while real threads work.
 */
public final class TestHost {

	public static GameServer startServer() {
		// The device's id: Robolectric's device has none until one is set.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		GameServer server = GameServer.start();
		InternalSettings.mEndpointBase = server.endpointBase();
		InternalSettings.mPrimaryHost = GameServer.BACK_HOST;
		InternalSettings.mSecondaryHost = GameServer.BACK_HOST;
		FacebookManager.FB_GRAPH_URL = "http://127.0.0.1:" + server.httpPort() + "/graph/";
		return server;
	}

	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
