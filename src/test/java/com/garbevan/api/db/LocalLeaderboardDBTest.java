package com.garbevan.api.db;

import static org.junit.Assert.assertEquals;

import com.calrania.speedbomber.GarbevanUtil;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Leaderboard;
import com.garbevan.Rank;
import com.garbevan.TestHost;
import com.garbevan.api.manager.NullLeaderboardManagerListener;
import com.garbevan.ui.LeaderboardHighScoreListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * J5 online: the game's time goes through the local DB and the up-sync queue to the server's board
 * (sorted "min": a lower time is better), is marked sent, and comes back in the ranks.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLeaderboardDBTest {
	/**
	 * Holds ranks, error details or codes, or "synced", depending on the step.
	 */
	private final List<Object> told = new ArrayList<Object>();

	@Test
	public void theGamesTimeReachesTheServerBoard() {
		GameServer server = TestHost.startServer();
		try {
			TestHost.startGameSynced();
			GarbevanController garbevan = GarbevanController.getInstance();
			int user = garbevan.getCurrentUser().getUserId();
			Leaderboard times = garbevan.getLeaderboard(GarbevanUtil.LEADERBOARD_ID);
			LocalLeaderboardDB db = LocalLeaderboardDB.getInstance();

			GarbevanUtil.postScore(500);
			awaitServerScore(server, user, 500);
			// the sent row is marked sent (setSyncScore)
			TestHost.await("marked sent", () -> !db.hasUnsentAbsoluteScoreCommitOnLeaderboard(times));
			// a slower time keeps the best (and is not sent); a faster one replaces it
			GarbevanUtil.postScore(700);
			// On a "min" board 700 is worse than 500, so 500 stays the best.
			assertEquals(500, db.getCurrentScoreOnLeaderboard(times, user).score);
			GarbevanUtil.postScore(400);
			awaitServerScore(server, user, 400);

			// the ranks the dashboard shows
			garbevan.getScores(1, null, null, 0, 0, null, new LeaderboardHighScoreListener() {
				public void didGetScores(List<Rank> ranks) {
					told.addAll(ranks);
				}

				public void didGetUserRank(Rank rank) {
				}

				public void onFailure(GarbevanError error) {
				}

				public void onException(Exception exn) {
				}
			});
			TestHost.await("ranks", () -> !told.isEmpty());
			Rank first = (Rank) told.get(0);
			// The best time, 400, ranks first.
			assertEquals(400, first.getScore());
			assertEquals(user, first.getUser().getUserId());

			// refused locally: an unknown board, a zero score
			told.clear();
			db.postScore(300, 99, user, false, listener());
			db.postScore(0, 1, user, false, listener());
			// A zero score is reported with the same detail as an unknown board.
			assertEquals("[leaderboard_notfound, leaderboard_notfound]", told.toString());

			// a post the server refuses stops the queue; the next post sends both
			told.clear();
			JSONArray boards = server.leaderboards;
			synchronized (server) {
				// With no boards the server refuses the post.
				server.leaderboards = new JSONArray();
			}
			db.postScore(300, 1, user, false, listener());
			TestHost.await("refused post", () -> !told.isEmpty());
			assertEquals("[leaderboard_notfound]", told.toString());
			synchronized (server) {
				// The boards are back, so the next post can send the queued 300 along with its
				// own.
				server.leaderboards = boards;
			}
			GarbevanUtil.postScore(200);
			awaitServerScore(server, user, 200);

			// a better time the server keeps (from another device) comes down with the next sync
			told.clear();
			synchronized (server) {
				// 100 is lower, so it is better than the local best on this "min" board.
				server.scores.get(1).put(user, 100L);
			}
			DataSynchronizer.startSynchronization(false, new DataSynchronizer.SynchronizationListener() {
				public void onSuccess() {
					told.add("synced");
				}

				public void onFailure(GarbevanError error) {
				}
			});
			TestHost.await("sync", () -> !told.isEmpty());
			assertEquals(100, db.getCurrentScoreOnLeaderboard(times, user).score);
		} finally {
			server.stop();
		}
	}

	private NullLeaderboardManagerListener listener() {
		return new NullLeaderboardManagerListener() {
			@Override
			public void onFailure(GarbevanError error) {
				// The detail is preferred when there is one, the code otherwise.
				told.add(error.detail != null ? error.detail : error.code);
			}
		};
	}

	/**
	 * Waits until board 1 on the server holds this score for the user.
	 */
	private static void awaitServerScore(GameServer server, int user, long score) {
		TestHost.await("score " + score + " on the server", () -> {
			synchronized (server) {
				return Long.valueOf(score).equals(server.scores.get(1).get(user));
			}
		});
	}
}
