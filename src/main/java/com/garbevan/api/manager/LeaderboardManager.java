package com.garbevan.api.manager;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.api.tasks.LeaderboardLatestTask;
import com.garbevan.api.tasks.LeaderboardPostTask;
import com.garbevan.api.util.StringUtil;

import java.util.List;

/**
 * Leaderboard server calls. Posting goes through LocalLeaderboardDB, whose up-sync queue calls post.
 */
public class LeaderboardManager {

    /**
     * Sends one score (a delta to add when isDelta). The answer's "score" is the score the server keeps.
     */
    public final LeaderboardPostTask post(long score, int leaderboardId, boolean isDelta, LeaderboardManagerListener listener) {
        LeaderboardPostTask task = new LeaderboardPostTask(GarbevanController.getInstance().getHttpService(), score, leaderboardId, listener);
        // All values go as strings; isDelta becomes "true" or "false".
        return (LeaderboardPostTask) task.execute(RequestParams.withSession("leaderboard", String.valueOf(leaderboardId),
                "score", String.valueOf(score), "delta", String.valueOf(isDelta)));
    }

    /**
     * The current user's score on each board the server has one for: {"scores":[{"leaderboard_id", "value"}]}.
     */
    public final LeaderboardLatestTask latestScores(List<Integer> leaderboardIds, final Garbevan.FetchLatestLeaderboardsScoreListener listener) {
        // Callbacks not overridden here fall to NullLeaderboardManagerListener, so only these
        // three reach the caller.
        LeaderboardLatestTask task = new LeaderboardLatestTask(GarbevanController.getInstance().getHttpService(), new NullLeaderboardManagerListener() {
            @Override
            public void onLeaderboardLatestSuccess(List<Rank> ranks) {
                // The listener is called on every outcome, so it must not be null.
                listener.onSuccess(ranks);
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                // An exception reaches the caller as an error with code "exception" and the
                // exception text as message.
                listener.onFailure(new GarbevanError("exception", exn));
            }
        });
        // All ids are joined by StringUtil.join into the one "leaderboards" parameter.
        return (LeaderboardLatestTask) task.execute(RequestParams.withSession("leaderboards", StringUtil.join(leaderboardIds)));
    }
}
