package com.garbevan;

import org.json.JSONObject;

/**
 * A master-data leaderboard: {"id", "name", "sort_by"} with sort_by "max", "min" or "latest".
 */
public class Leaderboard {
    private int leaderboardId;
    private String name;
    private String sortBy;

    public Leaderboard(JSONObject json) {
        leaderboardId = json.optInt("id");
        name = json.optString("name", null);
        // A missing sort_by is taken as "max"; any other value is kept as it is.
        sortBy = json.optString("sort_by", "max");
    }

    public int getLeaderboardId() {
        return leaderboardId;
    }

    public String getName() {
        return name;
    }

    public String getSortBy() {
        return sortBy;
    }
}
