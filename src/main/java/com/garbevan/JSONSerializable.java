package com.garbevan;

import org.json.JSONObject;

/**
 * An object that can write itself as JSON.
 */
public interface JSONSerializable {
    /**
     * Implementations here return their backing object, not a copy.
     */
    JSONObject toJSONObject();
}
