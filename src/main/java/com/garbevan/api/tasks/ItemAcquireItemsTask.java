package com.garbevan.api.tasks;

import com.garbevan.api.manager.ItemAcquireItemsListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds quantities of items; the answer lists the totals after the change: "ownerships" [{item_id, quantity}].
 */
public class ItemAcquireItemsTask extends GarbevanTask<ItemAcquireItemsListener> {

	public ItemAcquireItemsTask(HTTPService service, ItemAcquireItemsListener listener) {
		super(service, "/item/acquire", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// Unlike ItemOwnershipTask, the listener gets the totals as a list in answer order, not as
		// a map keyed by item id.
		mListener.onSuccess(ItemOwnershipTask.getOwnerships(result));
	}
}
