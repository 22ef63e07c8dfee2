package com.calrania.speedbomber;

import com.garbevan.GarbevanController;
import com.garbevan.api.db.LocalLeaderboardDB;
import com.garbevan.api.manager.NullLeaderboardManagerListener;

// Garbevan SDKへの橋渡し
public class GarbevanUtil {
	// The game's leaderboard of round times; it sorts "min", so a shorter time ranks higher.
	public static final int LEADERBOARD_ID = 1;

	// Kept locally first; the SDK sends it to the server once a session allows.
	public static void postScore(long score) {
		// Needs the controller that GarbevanActivity.onCreate builds; its constructor falls back
		// to an unregistered user, so a user exists even before login.
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		// The score goes in as given, so with this board's "min" order a smaller number ranks
		// higher.
		LocalLeaderboardDB.getInstance().postScore(score, LEADERBOARD_ID, userId, false, new NullLeaderboardManagerListener());
	}
}
