package com.garbevan.api.manager;

import com.garbevan.Rank;

import java.util.List;

/**
 * Success callbacks of leaderboard requests. Failures arrive through the inherited ManagerListener
 * methods.
 */
public interface LeaderboardManagerListener extends ManagerListener {

    /**
     * The rank carries the score the server kept and the posting user.
     */
    public void onLeaderboardPostSuccess(Rank userRank);

    public void onLeaderboardLatestSuccess(List<Rank> ranks);

    public void onLeaderboardScoresSuccess(List<Rank> ranks);
}
