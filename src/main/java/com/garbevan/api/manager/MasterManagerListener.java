/*
 * Listener for the master sync; the success callback may throw JSONException while reading.
 */
package com.garbevan.api.manager;

import org.json.JSONException;
import org.json.JSONObject;

public interface MasterManagerListener extends ManagerListener {

    public void onMasterSyncSuccess(JSONObject master) throws JSONException;
}
