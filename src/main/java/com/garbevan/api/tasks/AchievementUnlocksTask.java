/*
 * Posts to /achievement/unlocks and builds one Achievement per element of the answer's
 * achievements array, in order, passing them with game_id and total to
 * onAchievementUnlocksSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Achievement;
import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a user's unlocked achievements of a game: {"game_id", "achievements": [...], "total"}.
 */
public class AchievementUnlocksTask extends GarbevanTask<AchievementManagerListener> {

	public AchievementUnlocksTask(HTTPService service, AchievementManagerListener listener) {
		super(service, "/achievement/unlocks", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// A missing achievements array throws JSONException, while a missing game_id gives null
		// and a missing total gives 0.
		JSONArray array = result.getJSONArray("achievements");
		List<Achievement> achievements = new ArrayList<Achievement>();
		for (int i = 0; i < array.length(); i++) {
			achievements.add(new Achievement(array.getJSONObject(i)));
		}
		mListener.onAchievementUnlocksSuccess(result.optString("game_id", null), achievements, result.optInt("total"));
	}
}
