/*
 * Reports the result of the achievement sync back to the feature synchronization thread. Success
 * only logs. A failure or an exception marks the "Achievements" entry in the thread's shared
 * failure map. Every path then calls the thread's listener onFinished, so the thread counts this
 * step as done whatever the outcome.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * サーバとアチーブメント情報の同期完了時に行う処理
 */
class AchievementSyncListener implements LocalAchievementDB.syncServerListener {
    final DataSynchronizer.FeatureDataSynchronizationThread thread;
    private final DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener;

    AchievementSyncListener(DataSynchronizer.FeatureDataSynchronizationThread thread,
                            DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener) {
        this.thread = thread;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        PNLog.i(LogFilter.DB, "Success, synchronized data of achievement.");
        listener.onFinished();
    }

    @Override
    public void onFailure(GarbevanError error) {
        PNLog.w(LogFilter.DB, "Failed, synchronized data of achievement.");
        // The "Achievements" flag is later ORed with the other entries by the completion runnable,
        // and one true entry turns the overall result into onFailure.
        thread.isSynchronizationFailed.put("Achievements", true);
        listener.onFinished();
    }

    @Override
    public void onException(Exception exn) {
        // The null check keeps the log call from throwing when no exception object is passed.
        PNLog.w(LogFilter.DB, "Exception, synchronized data of achievement. " +
                (exn == null ? "Exception is null" : exn.getMessage()));
        thread.isSynchronizationFailed.put("Achievements", true);
        listener.onFinished();
    }
}
