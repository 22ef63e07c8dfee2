package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

/**
 * Base of every manager listener: a request ends with onFailure or onException, then onComplete.
 */
public interface ManagerListener {

    public void onFailure(GarbevanError error);

    /**
     * MasterManager and StoreManagerService turn this into onFailure with an "exception" error.
     */
    public void onException(Exception exn);

    public void onComplete();
}
