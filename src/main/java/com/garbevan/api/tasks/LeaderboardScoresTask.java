/*
 * Turns one page of a board's scores into Rank objects and passes them to the listener in array
 * order. Each Rank gets its own User, built from that entry's "user" object.
 */
package com.garbevan.api.tasks;

import com.garbevan.Rank;
import com.garbevan.User;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a board's scores: {"ranks":[{"rank","leaderboard_id","score","user":{...}}],"total"}.
 */
public class LeaderboardScoresTask extends GarbevanTask<LeaderboardManagerListener> {

	/**
	 * This board id is set on every Rank; the entries' own "leaderboard_id" is not read.
	 */
	private final int mLeaderboardId;

	public LeaderboardScoresTask(HTTPService service, int leaderboardId, LeaderboardManagerListener listener) {
		super(service, "/leaderboard/scores", listener, false);
		mLeaderboardId = leaderboardId;
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		List<Rank> ranks = new ArrayList<Rank>();
		JSONArray array = result.getJSONArray("ranks");
		for (int i = 0; i < array.length(); i++) {
			JSONObject score = array.getJSONObject(i);
			// Only "score" and "user" are read from each entry, and "total" is ignored. A missing
			// "score" or "user" throws JSONException, and then no list is delivered.
			ranks.add(new Rank().setLeaderboardId(mLeaderboardId).setScore(score.getLong("score"))
					.setUser(new User(new UserModel(score.getJSONObject("user")))));
		}
		mListener.onLeaderboardScoresSuccess(ranks);
	}
}
