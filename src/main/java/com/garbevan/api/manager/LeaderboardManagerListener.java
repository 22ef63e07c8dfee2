package com.garbevan.api.manager;

import com.garbevan.Rank;

public interface LeaderboardManagerListener extends ManagerListener {

    /**
     * The rank carries the score the server kept and the posting user.
     */
    public void onLeaderboardPostSuccess(Rank userRank);
}
