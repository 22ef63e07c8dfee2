package com.calrania.speedbomber;

import android.view.View;
import android.view.ViewGroup;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * The start: runs the game under Robolectric, its host here. It starts the stand-in server, points
 * the SDK at it, launches MainActivity, waits for the login and prints what the screen holds.
 * Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		GameServer server = TestHost.startServer();
		try {
			MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The user and session printed below are read only after the login has completed.
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			System.out.println("Speed Bomber is up, logged in as "
					+ GarbevanController.getInstance().getCurrentUser().getUsername()
					+ " (session " + GarbevanController.getSessionID() + ")");
			// Prints the whole window, starting from its decor view.
			print(game.getWindow().getDecorView(), "");
		} finally {
			// Stopped in finally so a failed start leaves no server running for the next test.
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		// One line per view, its class and size, indented two spaces per level, e.g. "
		// FrameLayout WxH".
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
