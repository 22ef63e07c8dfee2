/*
 * Holds one achievement read from JSON and can duplicate one field by field; once built it has no
 * setters, so its values never change.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * A master-data achievement: {"id", "title", "description", "value", "icon_url"}.
 */
public class Achievement {
    private int achievementId;
    private String title;
    private String description;
    private int value;
    private String iconUrl;

    public Achievement(JSONObject json) {
        // A missing key never throws: optInt gives 0, and optString with a null fallback gives
        // null when the key is absent.
        achievementId = json.optInt("id");
        title = json.optString("title", null);
        description = json.optString("description", null);
        value = json.optInt("value");
        iconUrl = json.optString("icon_url", null);
    }

    /**
     * Strings are immutable, so sharing them leaves the copy independent of its source.
     */
    public Achievement(Achievement other) {
        achievementId = other.achievementId;
        title = other.title;
        description = other.description;
        value = other.value;
        iconUrl = other.iconUrl;
    }

    public int getAchievementId() {
        return achievementId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
