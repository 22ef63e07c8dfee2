/*
 * Fetches the user's item ownerships and gives them to the listener as a map from item id to
 * ItemOwnership. The static getOwnerships is the shared parser: ItemAcquireItemsTask and
 * ItemConsumeItemsTask also use it to turn their answers into lists.
 */
package com.garbevan.api.tasks;

import com.garbevan.ItemOwnership;
import com.garbevan.api.manager.ItemOwnershipListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the user's item ownerships, keyed by item id.
 */
public class ItemOwnershipTask extends GarbevanTask<ItemOwnershipListener> {

	public ItemOwnershipTask(HTTPService service, ItemOwnershipListener listener) {
		super(service, "/item/ownerships", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// If two entries share an item id, put keeps the later one, so the map holds one ownership
		// per id.
		HashMap<String, ItemOwnership> ownerships = new HashMap<String, ItemOwnership>();
		for (ItemOwnership ownership : getOwnerships(result)) {
			ownerships.put(ownership.getItemId(), ownership);
		}
		mListener.onSuccess(ownerships);
	}

	/** The "ownerships" array of an answer. */
	static List<ItemOwnership> getOwnerships(JSONObject result) throws JSONException {
		// getJSONArray throws JSONException when "ownerships" is missing; an empty array gives an
		// empty list, and for the owning task an empty map.
		JSONArray array = result.getJSONArray("ownerships");
		List<ItemOwnership> ownerships = new ArrayList<ItemOwnership>();
		for (int i = 0; i < array.length(); i++) {
			ownerships.add(new ItemOwnership(array.getJSONObject(i)));
		}
		return ownerships;
	}
}
