/*
 * Posts to "/purchase/register" and calls the listener's success callback with no data; the
 * answer's contents are not read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.StoreManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Registers the signed orders of a purchase with the server.
 */
public class PurchaseRegisterTask extends GarbevanTask<StoreManagerListener> {

	public PurchaseRegisterTask(HTTPService service, StoreManagerListener listener) {
		super(service, "/purchase/register", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) {
		mListener.onPurchaseRegisterSuccess();
	}
}
