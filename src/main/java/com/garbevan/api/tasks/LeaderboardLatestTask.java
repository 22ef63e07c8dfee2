/*
 * Reads the current user's latest score on each board from the "scores" array and hands the
 * listener one Rank per entry, in array order.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's latest score on each board: {"scores":[{"leaderboard_id", "value"}]}.
 */
public class LeaderboardLatestTask extends GarbevanTask<LeaderboardManagerListener> {

	public LeaderboardLatestTask(HTTPService service, LeaderboardManagerListener listener) {
		super(service, "/leaderboard/latest", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		List<Rank> ranks = new ArrayList<Rank>();
		JSONArray scores = result.getJSONArray("scores");
		for (int i = 0; i < scores.length(); i++) {
			JSONObject score = scores.getJSONObject(i);
			// Every Rank gets the same current user from the controller, because each entry
			// carries only a board id and a value. getInt or getLong throws JSONException when
			// either field is missing, and the whole list is then lost.
			ranks.add(new Rank().setLeaderboardId(score.getInt("leaderboard_id")).setScore(score.getLong("value"))
					.setUser(GarbevanController.getInstance().getCurrentUser()));
		}
		mListener.onLeaderboardLatestSuccess(ranks);
	}
}
