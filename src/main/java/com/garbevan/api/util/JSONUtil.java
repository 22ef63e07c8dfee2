package com.garbevan.api.util;

import com.garbevan.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class JSONUtil {

    /**
     * True when the answer is {"status":"ok", ...}.
     */
    public static boolean isStatusOK(JSONObject json) {
        // optString gives "" for a missing status, so a null object, a missing status or any other
        // value gives false.
        return json != null && "ok".equals(json.optString("status"));
    }

    /**
     * {"do": command}
     */
    public static JSONObject buildDoJSONObject(String command) throws JSONException {
        return new JSONObject().put("do", command);
    }

    public static JSONObject getUserJson(User user) {
        // A null user throws NullPointerException.
        return user.toJSONObject();
    }

    /**
     * Nested maps and lists become JSON objects and arrays.
     */
    public static JSONObject hashToJson(HashMap<String, Object> hash) {
        // Only the values reachable through the map are converted. The map itself is not kept by
        // the result.
        return new JSONObject(hash);
    }
}
