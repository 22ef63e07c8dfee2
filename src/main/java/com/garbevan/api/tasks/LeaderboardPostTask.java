/*
 * Posts one score and reports back a Rank that pairs the given board with the current user.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Posts one score; the answer's "score" is the score the server keeps (the sent one if absent).
 */
public class LeaderboardPostTask extends GarbevanTask<LeaderboardManagerListener> {

	/**
	 * The score is kept so it can serve as the fallback when the answer carries no "score".
	 */
	private final long mScore;
	private final int mLeaderboardId;

	public LeaderboardPostTask(HTTPService service, long score, int leaderboardId, LeaderboardManagerListener listener) {
		super(service, "/leaderboard/post", listener, false);
		mScore = score;
		mLeaderboardId = leaderboardId;
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) {
		// optLong falls back to mScore when "score" is missing or not numeric; for example,
		// posting 500 with no "score" in the answer yields a Rank with 500.
		mListener.onLeaderboardPostSuccess(new Rank().setLeaderboardId(mLeaderboardId)
				.setScore(result.optLong("score", mScore)).setUser(GarbevanController.getInstance().getCurrentUser()));
	}
}
