/*
 * Purchase registration callback, added to the ManagerListener outcomes.
 */
package com.garbevan.api.manager;

public interface StoreManagerListener extends ManagerListener {

    public void onPurchaseRegisterSuccess();
}
