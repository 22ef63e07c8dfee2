/*
 * Runs after the feature data syncs end and reports a single result to the thread's feature data
 * listener. It ORs every flag in the thread's shared failure map, then calls onFailure with a null
 * error if any flag is true, and onSuccess otherwise.
 */
package com.garbevan.api.db;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * ユーザに関するデータの同期完了時に実行されるRunnable
 */
class FeatureSyncCompletionRunnable implements Runnable {
    final DataSynchronizer.FeatureDataSynchronizationThread thread;

    FeatureSyncCompletionRunnable(DataSynchronizer.FeatureDataSynchronizationThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        Boolean isFailed = false;

        // An empty map leaves isFailed false, which reports success; for example flags
        // {Items=false, Achievements=true} give true.
        for (Boolean b : thread.isSynchronizationFailed.values()) {
            isFailed = isFailed | b;
        }

        if (isFailed) {
            PNLog.w(LogFilter.DB, "synchronized timed out.");
            thread.mFeatureDataListener.onFailure(null);
        } else {
            PNLog.i(LogFilter.DB, "All synchronized Finished. ");
            thread.mFeatureDataListener.onSuccess();
        }
    }
}
