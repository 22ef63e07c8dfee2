/*
 * Handles the leaderboard sync outcome for the feature synchronization thread. onSuccess only
 * logs. onFailure sets the "Leaderboards" entry in the thread's shared failure map. Both then call
 * the thread listener's onFinished, so the step counts as finished either way.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * サーバとリーダーボード情報を同期完了時に行う処理
 */
class LeaderboardSyncListener implements LocalLeaderboardDB.syncServerListener {
    final DataSynchronizer.FeatureDataSynchronizationThread thread;
    private final DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener;

    LeaderboardSyncListener(DataSynchronizer.FeatureDataSynchronizationThread thread,
                            DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener) {
        this.thread = thread;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        PNLog.i(LogFilter.DB, "Success, synchronized data of leaderboard.");
        listener.onFinished();
    }

    @Override
    public void onFailure(GarbevanError error) {
        PNLog.w(LogFilter.DB, "Failed, synchronized data of leaderboard.");
        // A true "Leaderboards" flag is enough to make the completion runnable call onFailure.
        thread.isSynchronizationFailed.put("Leaderboards", true);
        listener.onFinished();
    }

}
