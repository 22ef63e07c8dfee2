package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.TestHost;
import com.garbevan.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * J6: an unlock is kept locally first, then sent to the server; the unlocked list and points; the
 * points the unlock notice counts; an achievement the server does not know is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementManagerTest {
	/**
	 * Each unlock's result: "unlocked", an error code, or an exception.
	 */
	private final List<String> told = new ArrayList<String>();

	@Test
	public void unlockReachesTheLocalStoreAndTheServer() {
		GameServer server = TestHost.startServer();
		try {
			TestHost.startGameSynced();
			GarbevanController garbevan = GarbevanController.getInstance();
			AchievementManager achievements = garbevan.getAchievementManager();
			User user = garbevan.getCurrentUser();

			// the game shows the notice of what this unlock newly opens, then unlocks
			assertEquals(20, AchievementManager.showUnlockNotification(garbevan, Arrays.asList(2)));
			achievements.unlock(user, garbevan.getHttpService(), Arrays.asList(2), listener());
			// This is true before the server has answered.
			assertTrue(achievements.isUnlockedAchievement(2)); // local first
			TestHost.await("unlock", () -> !told.isEmpty());
			assertEquals("[unlocked]", told.toString());
			synchronized (server) {
				assertEquals(Arrays.asList(2), server.unlocks.get(user.getUserId()));
			}
			assertEquals("Speedster", AchievementManager.getUnlockedAchievements(user).get(0).getTitle());
			assertEquals(20, AchievementManager.getPointOfUnlockedAchievements(user));
			assertEquals(0, AchievementManager.showUnlockNotification(garbevan, Arrays.asList(2)));

			// an achievement the server does not know
			told.clear();
			achievements.unlock(user, garbevan.getHttpService(), Arrays.asList(99), listener());
			TestHost.await("refusal", () -> !told.isEmpty());
			assertEquals("[achievement_notfound]", told.toString());
			// The refusal leaves the points at 20.
			assertEquals(20, AchievementManager.getPointOfUnlockedAchievements(user));
		} finally {
			server.stop();
		}
	}

	private AchievementManagerListener listener() {
		return new AchievementManagerListener() {
			public void onAchievementUnlockSuccess() {
				told.add("unlocked");
			}

			public void onAchievementUnlocksSuccess(String gameId, List<Achievement> achievements, int total) {
			}

			public void onComplete() {
			}

			public void onFailure(GarbevanError error) {
				told.add(error.code);
			}

			public void onException(Exception exn) {
				told.add(exn.toString());
			}
		};
	}
}
