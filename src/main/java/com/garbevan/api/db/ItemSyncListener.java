/*
 * Reports the result of the item sync back to the feature synchronization thread. Success only
 * logs. A failure or an exception sets the "Items" entry in the thread's shared failure map. Each
 * path then calls the thread listener's onFinished, so the thread can move on whatever the
 * outcome.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * サーバとアイテム情報の同期完了時に行う処理
 */
class ItemSyncListener implements ItemHistory.syncServerListener{
    final DataSynchronizer.FeatureDataSynchronizationThread thread;
    private final DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener;

    ItemSyncListener(DataSynchronizer.FeatureDataSynchronizationThread thread,
                     DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener) {
        this.thread = thread;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        PNLog.i(LogFilter.DB, "Success, synchronized data of item.");
        listener.onFinished();
    }

    @Override
    public void onFailure(GarbevanError error) {
        PNLog.w(LogFilter.DB, "Failed, synchronized data of item");
        // The completion runnable reads this "Items" flag and reports failure if it or any other
        // entry is true.
        thread.isSynchronizationFailed.put("Items", true);
        listener.onFinished();
    }

    @Override
    public void onException(Exception exn) {
        PNLog.w(LogFilter.DB, "Exception, synchronized data of item. " +
                (exn == null ? "Exception is null" : exn.getMessage()));
        thread.isSynchronizationFailed.put("Items", true);
        listener.onFinished();
    }
}
