package com.garbevan;

import org.json.JSONObject;

/**
 * A match as the server reports it on start/finish: {"id", ...}.
 */
public class Match {
    private final JSONObject json;

    public Match(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns the object it was built with, so changes to it show through.
     */
    public JSONObject toJSONObject() {
        return json;
    }
}
