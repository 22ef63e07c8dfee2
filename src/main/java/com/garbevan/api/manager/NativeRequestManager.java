package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.tasks.NativeRequestTask;
import com.garbevan.ui.NativeRequest;

public class NativeRequestManager {

    /**
     * Server fallback of a dashboard request; the caller executes the returned task.
     */
    public NativeRequestTask request(NativeRequest request, String apiPath) {
        // Unlike the other managers, this does not execute the task, so the caller must call
        // execute.
        return new NativeRequestTask(GarbevanController.getInstance().getHttpService(), apiPath, request);
    }
}
