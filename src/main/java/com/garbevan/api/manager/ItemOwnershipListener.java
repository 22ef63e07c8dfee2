package com.garbevan.api.manager;

import com.garbevan.ItemOwnership;

import java.util.HashMap;

public interface ItemOwnershipListener extends ManagerListener {

    /**
     * @param ownerships keyed by the item id as a string
     */
    public void onSuccess(HashMap<String, ItemOwnership> ownerships);
}
