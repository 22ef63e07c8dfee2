package com.garbevan.api.manager;

import android.content.res.Resources;

import com.garbevan.GameSet;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.tasks.MatchFinishTask;
import com.garbevan.api.tasks.MatchStartTask;

/**
 * Reports the start and the result of an internet match to the server.
 */
public class MatchManager {

    public final MatchStartTask start(String roomId, MatchManagerListener listener) {
        MatchStartTask task = new MatchStartTask(GarbevanController.getInstance().getHttpService(), listener);
        // A null roomId drops the room pair, so only the session is sent.
        return (MatchStartTask) task.execute(RequestParams.withSession("room", roomId));
    }

    /**
     * @param gameSet grade points by username, sent as JSON text in "result"
     */
    public final MatchFinishTask finish(String roomId, GameSet gameSet, MatchManagerListener listener) {
        MatchFinishTask task = new MatchFinishTask(GarbevanController.getInstance().getHttpService(), listener);
        // String.valueOf turns a null gameSet into the text "null", which is sent rather than left
        // out.
        return (MatchFinishTask) task.execute(RequestParams.withSession("room", roomId, "result", String.valueOf(gameSet)));
    }

    /**
     * Banner for a grade change; the description is formatted with the change (absolute) and the new total.
     */
    public static void showGradeNotif(int changeGradePoint, int newGradePoint) {
        GarbevanController garbevan = GarbevanController.getInstance();
        Resources resources = garbevan.getAppContext().getResources();
        // For example, change -15 with total 1200 gives the down title and down description,
        // formatted with 15 and 1200. Zero has its own title but uses the up description.
        int title = changeGradePoint > 0 ? R.string.PN_FINISH_UP_TITLE : changeGradePoint < 0 ? R.string.PN_FINISH_DOWN_TITLE : R.string.PN_FINISH_SAME_TITLE;
        int description = changeGradePoint < 0 ? R.string.PN_FINISH_DOWN_DESCRIPTION : R.string.PN_FINISH_UP_DESCRIPTION;
        garbevan.getNotificationManager().show(resources, R.drawable.pn_notification_grade_icon, title, description, Math.abs(changeGradePoint), newGradePoint);
    }
}
