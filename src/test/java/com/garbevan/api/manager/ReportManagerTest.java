/*
 * Sends a report and a chain of funnel steps through the SDK to a local game server once the game
 * activity has logged in, and checks what both the server and a listener observe. The listener
 * turns each callback into a string in a shared list. That lets the assertions compare outcomes as
 * sets, whatever order they arrive in. Finally the server's funnel handler is replaced, so that a
 * failure with no message can be checked along with the step it leaves unsent.
 */
package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

	/**
	 * Callback log, read only after an await has seen it reach the expected size.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Each callback is prefixed with its outcome, so the invalid step shows up as "failed …"
	 * beside the two "sent …" entries.
	 */
	private final UserManagerListener listener = new NullUserManagerListener() {
		@Override
		public void onUserTrackFunnelSuccess(String step) {
			heard.add("sent " + step);
		}

		@Override
		public void onFailure(GarbevanError error) {
			heard.add("failed " + error.message);
		}

		@Override
		public void onException(Exception e) {
			heard.add("exception " + e);
		}
	};

	/**
	 * A report and funnel steps reach the server: a step is sent once, an invalid one is dropped
	 * and the chain goes on; an answer without a message stops it, leaving the step unsent.
	 */
	@Test
	public void reportAndFunnelStepsReachTheServer() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// Every request below needs the active session that this wait guarantees.
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());
			GarbevanController garbevan = GarbevanController.getInstance();
			garbevan.sendReport("item sync failed.");
			TestHost.await("report", () -> server.reports.size() == 1);
			assertEquals("item sync failed.", server.reports.get(0).getString("text"));

			ReportManager reports = garbevan.getReportManager();
			// trackFunnel returns true for all three calls, including the invalid "bad step!".
			// That one fails later through onFailure while the other two still go out.
			for (String step : Arrays.asList("tutorial_done", "bad step!", "stage_1")) {
				assertTrue(reports.trackFunnel(step, listener));
			}
			TestHost.awaitTicking("funnel steps", () -> heard.size() == 3);
			// Compared as sets because the three callbacks may arrive in any order.
			assertEquals(new HashSet<String>(Arrays.asList("sent tutorial_done", "failed invalid parameter: step", "sent stage_1")), new HashSet<String>(heard));
			// A step that was already sent is refused at once: the call returns false and nothing
			// more is heard.
			assertFalse(reports.trackFunnel("tutorial_done", listener));
			// The server files steps under the user id, and only the two valid ones reach it.
			assertEquals(new HashSet<String>(Arrays.asList("tutorial_done", "stage_1")), new HashSet<String>(server.funnelSteps.get(garbevan.getCurrentUser().getUserId())));

			// From here on, every funnel request is answered with status ng and no error message.
			server.handle("/api/user/track_funnel", exchange -> {
				byte[] ng = "{\"status\":\"ng\"}".getBytes();
				exchange.sendResponseHeaders(200, ng.length);
				exchange.getResponseBody().write(ng);
				exchange.close();
			});
			reports.trackFunnel("stage_2", listener);
			TestHost.awaitTicking("bare failure", () -> heard.size() == 4);
			// A null error message is recorded as "failed null".
			assertEquals("failed null", heard.get(3));
			// The failed step stays stored as the user's unsent funnel step.
			assertEquals("stage_2", garbevan.getCurrentUser().getUnsentFunnelStep(garbevan.getAppContext()));
		} finally {
			server.stop();
		}
	}
}
