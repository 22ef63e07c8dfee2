/*
 * Callback receiving the item ownerships after a consume succeeds.
 */
package com.garbevan.api.manager;

import com.garbevan.ItemOwnership;

import java.util.List;

public interface ItemConsumeItemsListener extends ManagerListener {

    public void onSuccess(List<ItemOwnership> quantityNumbers);
}
