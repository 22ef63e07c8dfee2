/*
 * Match start and finish outcomes; a finish delivers a Match.
 */
package com.garbevan.api.manager;

import com.garbevan.Match;

public interface MatchManagerListener extends ManagerListener {

    public void onMatchStartSuccess();

    public void onMatchFinishSuccess(Match match);
}
