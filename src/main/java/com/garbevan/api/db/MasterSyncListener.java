/*
 * Receives the result of the master data sync. It writes into a one-element array shared with its
 * creator whether user data sync should follow, then counts down a latch so the waiting thread can
 * continue. Guest users stop after master data and success is reported from here. A failure is
 * reported through the failure listener, and the flag is set to false.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.concurrent.CountDownLatch;

/**
 * サーバとマスタデータの同期完了時に行う処理
 */
class MasterSyncListener implements MasterManager.syncServerListener {
    final DataSynchronizer.SynchronizationThread thread;
    /**
     * Shared with the creator; index 0 is read after the latch opens.
     */
    private final boolean[] isSynchronizationRequired;
    private final CountDownLatch mLatchForMaster;

    MasterSyncListener(DataSynchronizer.SynchronizationThread thread, boolean[] isSynchronizationRequired, CountDownLatch latch) {
        this.thread = thread;
        this.isSynchronizationRequired = isSynchronizationRequired;
        this.mLatchForMaster = latch;
    }

    @Override
    public void onSuccess() {
        if (!GarbevanController.getInstance().getCurrentUser().isGuest()) {
            PNLog.i(LogFilter.MASTER, "Master data synchronization has done.");
            // A non-guest user leaves the flag true, and no listener is called here.
            isSynchronizationRequired[0] = true;
        } else {
            PNLog.i(LogFilter.MASTER, "Master data is only synchronized data becase current user is guest.");
            isSynchronizationRequired[0] = false;
            // A guest user ends synchronization here with success, because only master data
            // applies to guests.
            DataSynchronizer.callSuccessListener();
        }
        // The flag is written before countDown, so a thread returning from await on this latch
        // sees the final value.
        mLatchForMaster.countDown();
    }

    @Override
    public void onFailure(GarbevanError error) {
        PNLog.w(LogFilter.MASTER, "Failed to synchronize master data. Error: " +
                (error != null ? error.getErrorMessage() : "unknown"));
        // A failure clears the flag and reports the error, which may be null, before the latch is
        // released.
        isSynchronizationRequired[0] = false;
        DataSynchronizer.callFailureListener(error);
        mLatchForMaster.countDown();
    }
}
