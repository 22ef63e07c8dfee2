/*
 * Posts to /device/transfer through GarbevanTask and, when onPostGarbevanExecute runs, only
 * reports success to the listener; nothing from the answer is read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.DeviceManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the session's account to this device.
 */
public class DeviceTransferTask extends GarbevanTask<DeviceManagerListener> {

	public DeviceTransferTask(HTTPService service, DeviceManagerListener listener) {
		super(service, "/device/transfer", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onDeviceTransferSuccess();
	}
}
