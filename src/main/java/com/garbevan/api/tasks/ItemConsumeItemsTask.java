package com.garbevan.api.tasks;

import com.garbevan.api.manager.ItemConsumeItemsListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes quantities of items; the answer lists the totals after the change: "ownerships" [{item_id, quantity}].
 */
public class ItemConsumeItemsTask extends GarbevanTask<ItemConsumeItemsListener> {

	public ItemConsumeItemsTask(HTTPService service, ItemConsumeItemsListener listener) {
		super(service, "/item/consume", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// The totals after the change come back as a list in answer order. No map keyed by item id
		// is built.
		mListener.onSuccess(ItemOwnershipTask.getOwnerships(result));
	}
}
