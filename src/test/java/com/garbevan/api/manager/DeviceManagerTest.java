/*
 * Logs the game in against the local test server, then asks the device manager to move the
 * session's account to the id "device-2". It checks the order of the listener's callbacks and that
 * the server now maps that device to the logged-in user.
 */
package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

	/** A device transfer moves the logged-in account to the given device. */
	@Test
	public void transferMovesTheAccountToTheDevice() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// The transfer is sent with the current session id, so it can only start once login
			// has made an active session.
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			List<String> heard = new ArrayList<String>();
			GarbevanController.getInstance().getManagerPool().getDeviceManager().transfer(GarbevanController.getSessionID(), "device-2", new DeviceManagerListener() {
				public void onDeviceTransferSuccess() {
					heard.add("moved");
				}

				public void onFailure(GarbevanError error) {
					heard.add("failed " + error);
				}

				public void onException(Exception exn) {
					heard.add("exception " + exn);
				}

				public void onComplete() {
					heard.add("complete");
				}
			});
			// Waits only for the first callback, then expects exactly success followed by
			// completion, with no failure or exception.
			TestHost.await("transfer", () -> !heard.isEmpty());
			assertEquals("[moved, complete]", heard.toString());
			// The server's deviceUsers map is keyed by device id; after the move, "device-2" must
			// point to the current user.
			assertEquals(GarbevanController.getInstance().getCurrentUser().getUserId(), (int) server.deviceUsers.get("device-2"));
		} finally {
			server.stop();
		}
	}
}
