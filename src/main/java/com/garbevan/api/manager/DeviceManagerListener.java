/*
 * Callback for a successful device transfer, added to ManagerListener.
 */
package com.garbevan.api.manager;

public interface DeviceManagerListener extends ManagerListener {

    public void onDeviceTransferSuccess();
}
