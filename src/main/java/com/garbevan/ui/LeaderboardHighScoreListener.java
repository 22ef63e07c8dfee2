/*
 * Callbacks for a score fetch: the ranks list, the user's own rank, a server failure, or an
 * exception.
 */
package com.garbevan.ui;

import com.garbevan.GarbevanError;
import com.garbevan.Rank;

import java.util.List;

/**
 * Result of GarbevanController.getScores.
 */
public interface LeaderboardHighScoreListener {
	public void didGetScores(List<Rank> ranks);
	public void didGetUserRank(Rank rank);
	public void onFailure(GarbevanError error);
	public void onException(Exception exn);
}
