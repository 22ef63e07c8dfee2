package com.garbevan.api.manager;

import android.graphics.drawable.Drawable;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;

/**
 * Unlock notice of one achievement, run on a worker thread because the icon may be downloaded.
 */
class AchievementManager$1 implements Runnable {

    private final GarbevanController mController;
    private final Achievement mAchievement;

    AchievementManager$1(GarbevanController controller, Achievement achievement) {
        mController = controller;
        mAchievement = achievement;
    }

    public void run() {
        Drawable icon = AchievementManager.getAchievementIcon(mController, mAchievement);
        mController.getNotificationManager().show(icon, mAchievement.getTitle(), "+" + mAchievement.getValue(),
                "%s", null, mAchievement.getDescription());
    }
}
