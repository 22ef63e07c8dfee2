/*
 * Handles purchase requests. history is forwarded to the server, and requestPurchase starts buying
 * the requested merchandise_id. The controller acts as its own purchase listener, so onSuccess and
 * onFailure answer the request that is current at that moment.
 */
package com.garbevan.ui.controller;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;

public class PurchaseController extends NativeController implements Garbevan.PurchaseProductListener {
	
	public void history() {
		asyncRequest("/purchase/history");
	}

	
	/**
	 * Starts the purchase of the merchandise given in the request parameters.
	 * 
	 */
	public void requestPurchase() {
		request.waitForServerResponse();
		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.purchaseProductWithProductIdentifier( (String) request.getParams().get("merchandise_id"), this );
	}
	

	@Override
	public void onSuccess() {
		request.setAsOk();
		request.performCallback();
	}

	@Override
	public void onFailure(GarbevanError error) {
		request.setAsError(error.code);
		request.performCallback();
	}
}
