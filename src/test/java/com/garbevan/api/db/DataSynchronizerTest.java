package com.garbevan.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.calrania.speedbomber.GarbevanUtil;
import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.NullGarbevanListener;
import com.garbevan.TestHost;
import com.garbevan.User;
import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.api.manager.NullManagerListener;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * J4, with the offline sides of J5 and J6: a time posted and an achievement unlocked before any
 * session are kept under the unregistered user, and the data sync after login (master data, then
 * achievements, leaderboards and items) sends them and tells the game.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSynchronizerTest {
	/**
	 * Counts onSessionCreatedWithDataSynced, and later the direct sync's onSuccess.
	 */
	private int synced;
	/**
	 * The last error heard, from the offline unlock or the direct sync.
	 */
	private GarbevanError failure;

	@Test
	public void offlineTimeAndUnlockReachTheServerWithTheSyncAfterLogin() {
		GameServer server = TestHost.startServer();
		try {
			server.maintenance = true; // no session until the server is back
			// Board 2 exists only on the server, so it shows whether the server's master data
			// arrived.
			server.leaderboards.put(GameServer.obj("id", 2, "name", "Bombs", "sort_by", "max"));
			TestHost.startGame(new NullGarbevanListener() {
				@Override
				public void onSessionCreatedWithDataSynced() {
					synced++;
				}
			});
			GarbevanController garbevan = GarbevanController.getInstance();
			User offline = garbevan.getCurrentUser();
			assertEquals(InternalSettings.UNREGISTERED_USER_ID, offline.getUserId());
			// before a session the master data is the offline copy in assets: board 1 only
			assertNull(garbevan.getLeaderboard(2));
			// Posted to board 1 with no session. It is sent only with the sync after login.
			GarbevanUtil.postScore(123);
			garbevan.getAchievementManager().unlock(offline, garbevan.getHttpService(), Arrays.asList(1), new Unlock());
			// The unlock fails with no session, yet it is still kept locally.
			assertEquals("not_logged_in", failure.code);
			assertEquals(Arrays.asList(1), LocalAchievementDB.getInstance().getUnlockedAchievements(offline.getUserId()));

			server.maintenance = false;
			GarbevanCore.getInstance().finalizeLoginSystem(); // the network is back: login again
			// Login runs again on the main looper.
			GarbevanCore.getInstance().startLoginSystem(Looper.getMainLooper());
			TestHost.await("data sync", () -> synced == 1);
			int user = garbevan.getCurrentUser().getUserId();
			assertNotNull(garbevan.getLeaderboard(2)); // the server's master data
			TestHost.await("the offline time on the server", () -> {
				synchronized (server) {
					// The offline time now sits on board 1 under the logged-in user's id.
					return server.scores.containsKey(1) && Long.valueOf(123).equals(server.scores.get(1).get(user));
				}
			});
			TestHost.await("the offline unlock on the server", () -> {
				synchronized (server) {
					return Arrays.asList(1).equals(server.unlocks.get(user));
				}
			});
			assertEquals(Arrays.asList(1), LocalAchievementDB.getInstance().getUnlockedAchievements(user));
			// The points for achievement 1 on this server.
			assertEquals(10, garbevan.getCurrentUser().getAchievementPoint());

			// master data refused (the server lost the session): one failure, the game is not told
			synchronized (server) {
				server.sessions.clear();
			}
			failure = null;
			DataSynchronizer.startSynchronization(true, new DataSynchronizer.SynchronizationListener() {
				public void onSuccess() {
					synced++;
				}

				public void onFailure(GarbevanError error) {
					failure = error;
				}
			});
			TestHost.await("sync failure", () -> failure != null);
			assertEquals("invalid_session", failure.code);
			// onSuccess was not called, so the count stays at 1 from the login.
			assertEquals(1, synced);
		} finally {
			server.stop();
		}
	}

	/**
	 * Only the failure is recorded. The success callbacks do nothing.
	 */
	private class Unlock extends NullManagerListener implements AchievementManagerListener {
		Unlock() {
			super(false);
		}

		public void onAchievementUnlockSuccess() {
		}

		public void onAchievementUnlocksSuccess(String gameId, List<Achievement> achievements, int total) {
		}

		@Override
		public void onFailure(GarbevanError error) {
			failure = error;
		}
	}
}
