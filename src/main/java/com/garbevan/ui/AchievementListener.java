package com.garbevan.ui;

import com.garbevan.Achievement;
import com.garbevan.GarbevanError;

import java.util.List;

/**
 * Result of fetching the achievements a user has unlocked on the server.
 */
public interface AchievementListener {
	/**
	 * gameId names the game whose unlocked achievements the list holds, together with total.
	 */
	public void onDidGetUnlockAchievements(String gameId, List<Achievement> achievements, int total);
	public void onFailure(GarbevanError error);
	public void onException(Exception exn);
}
