/*
 * Callbacks for achievement unlocks: success of a single unlock, and a batch result with the game
 * id, achievements and total.
 */
package com.garbevan.api.manager;

import com.garbevan.Achievement;

import java.util.List;

public interface AchievementManagerListener extends ManagerListener {

    public void onAchievementUnlockSuccess();

    public void onAchievementUnlocksSuccess(String gameId, List<Achievement> achievements, int total);
}
