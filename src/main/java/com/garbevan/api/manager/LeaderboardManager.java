package com.garbevan.api.manager;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.api.tasks.GarbevanTask;
import com.garbevan.api.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaderboard server calls. Posting goes through LocalLeaderboardDB, whose up-sync queue calls post.
 */
public class LeaderboardManager {

    /**
     * Sends one score (a delta to add when isDelta). The answer's "score" is the score the server keeps.
     */
    public final GarbevanTask<LeaderboardManagerListener> post(final long score, final int leaderboardId, boolean isDelta, LeaderboardManagerListener listener) {
        GarbevanTask<LeaderboardManagerListener> task = new GarbevanTask<LeaderboardManagerListener>(GarbevanController.getInstance().getHttpService(), "/leaderboard/post", listener, false) {
            @Override
            protected void onPostGarbevanExecute(JSONObject result, String originalJson) {
                mListener.onLeaderboardPostSuccess(new Rank().setLeaderboardId(leaderboardId)
                        .setScore(result.optLong("score", score)).setUser(GarbevanController.getInstance().getCurrentUser()));
            }
        };
        task.execute(RequestParams.withSession("leaderboard", String.valueOf(leaderboardId),
                "score", String.valueOf(score), "delta", String.valueOf(isDelta)));
        return task;
    }

    /**
     * The current user's score on each board the server has one for: {"scores":[{"leaderboard_id", "value"}]}.
     */
    public final GarbevanTask<ManagerListener> latestScores(List<Integer> leaderboardIds, final Garbevan.FetchLatestLeaderboardsScoreListener listener) {
        GarbevanTask<ManagerListener> task = new GarbevanTask<ManagerListener>(GarbevanController.getInstance().getHttpService(), "/leaderboard/latest", new NullManagerListener(false) {
            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                listener.onFailure(new GarbevanError("exception", exn));
            }
        }, false) {
            @Override
            protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws Exception {
                List<Rank> ranks = new ArrayList<Rank>();
                JSONArray scores = result.getJSONArray("scores");
                for (int i = 0; i < scores.length(); i++) {
                    JSONObject score = scores.getJSONObject(i);
                    ranks.add(new Rank().setLeaderboardId(score.getInt("leaderboard_id")).setScore(score.getLong("value"))
                            .setUser(GarbevanController.getInstance().getCurrentUser()));
                }
                listener.onSuccess(ranks);
            }
        };
        task.execute(RequestParams.withSession("leaderboards", StringUtil.join(leaderboardIds)));
        return task;
    }
}
