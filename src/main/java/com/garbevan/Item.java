/*
 * Reads an item once from its JSON object; missing numbers read as 0, is_coin as false and name as
 * null.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * A master-data item: {"id", "name", "is_coin", "max_quantity"}.
 */
public class Item {
    private int itemId;
    private String name;
    private boolean isCoin;
    private long maxQuantity;

    public Item(JSONObject json) {
        itemId = json.optInt("id");
        name = json.optString("name", null);
        isCoin = json.optBoolean("is_coin");
        maxQuantity = json.optLong("max_quantity");
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * The numeric id as text; for example, 12 becomes "12".
     */
    public String getStringItemId() {
        return String.valueOf(itemId);
    }

    public String getName() {
        return name;
    }

    public boolean isCoin() {
        return isCoin;
    }

    public long getMaxQuantity() {
        return maxQuantity;
    }
}
