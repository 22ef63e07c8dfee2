/*
 * Pairs an item id, kept as a string, with an owned quantity; from JSON, a missing item_id reads
 * as an empty string and a missing quantity as 0.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * How many of an item a user owns: {"item_id", "quantity"}.
 */
public class ItemOwnership {
    private String itemId;
    private int quantity;

    public ItemOwnership(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public ItemOwnership(JSONObject json) {
        this(json.optString("item_id"), json.optInt("quantity"));
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }
}
