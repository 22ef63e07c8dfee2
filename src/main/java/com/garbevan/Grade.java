/*
 * Holds a grade read once from its JSON object; a missing id or point reads as 0 and a missing
 * name as null.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * A user's grade in a game: {"id", "name", "point"}.
 */
public class Grade {
    private int id;
    private String name;
    private int point;

    public Grade(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name", null);
        point = json.optInt("point");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPoint() {
        return point;
    }
}
