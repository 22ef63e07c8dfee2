/*
 * Wraps a splash JSON object without copying its fields. Each getter reads the object on each
 * call, returning -1 for a missing id and null for missing text fields, and toJSONObject hands
 * back the same object.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * A promotional splash: {"id", "start_at", "end_at", "image_url", "link_url", "text"}.
 */
public class Splash implements JSONSerializable {
    private final JSONObject json;

    public Splash(JSONObject json) {
        this.json = json;
    }

    public int getSplashId() {
        return json.optInt("id", -1);
    }

    public String getStartAt() {
        return json.optString("start_at", null);
    }

    public String getEndAt() {
        return json.optString("end_at", null);
    }

    public String getImageUrl() {
        return json.optString("image_url", null);
    }

    public String getLinkUrl() {
        return json.optString("link_url", null);
    }

    public String getText() {
        return json.optString("text", null);
    }

    @Override
    public JSONObject toJSONObject() {
        return json;
    }
}
