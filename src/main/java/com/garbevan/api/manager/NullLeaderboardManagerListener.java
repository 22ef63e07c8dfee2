/*
 * Leaderboard listener that routes each of its three success callbacks to delegateOnComplete, so a
 * subclass overrides only what it uses. Each constructor forwards its argument to
 * NullManagerListener; the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.Rank;

import java.util.List;

public class NullLeaderboardManagerListener extends NullManagerListener implements LeaderboardManagerListener {

	public NullLeaderboardManagerListener() {
		super(false);
	}

	public NullLeaderboardManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullLeaderboardManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onLeaderboardPostSuccess(Rank userRank) {
		delegateOnComplete();
	}

	public void onLeaderboardLatestSuccess(List<Rank> ranks) {
		delegateOnComplete();
	}

	public void onLeaderboardScoresSuccess(List<Rank> ranks) {
		delegateOnComplete();
	}
}
