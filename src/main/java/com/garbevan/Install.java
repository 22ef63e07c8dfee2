/*
 * Wraps one enrollment answer. The nested game, grade and coin ownership are parsed into objects
 * at construction, while the achievement and grade status stay raw JSON that the point getters
 * read on each call.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * A user's enrollment in a game, as the server sends it:
 * {"game":{...}, "achievement_status":{"achievement_point","achievement_total"},
 *  "grade_status":{"grade":{"id","name","point"},"grade_point"}, "coin_ownership":{"item_id","quantity"}}.
 */
public class Install implements JSONSerializable {
    /**
     * Kept so the copy constructor can parse it again and toJSONObject can hand back the same
     * object.
     */
    private final JSONObject json;
    private Game game;
    private JSONObject achievementStatus;
    private JSONObject gradeStatus;
    private Grade grade;
    private ItemOwnership coinOwnership;

    public Install(JSONObject json) {
        this.json = json;
        JSONObject o = json.optJSONObject("game");
        if (o != null) {
            game = new Game(o);
        }
        achievementStatus = json.optJSONObject("achievement_status");
        gradeStatus = json.optJSONObject("grade_status");
        // o is reused here for the grade object, so grade stays null unless grade_status holds
        // one.
        if (gradeStatus != null && (o = gradeStatus.optJSONObject("grade")) != null) {
            grade = new Grade(o);
        }
        if ((o = json.optJSONObject("coin_ownership")) != null) {
            coinOwnership = new ItemOwnership(o);
        }
    }

    public Install(Install install) {
        this(install.json);
    }

    public Game getGame() {
        return game;
    }

    public boolean hasAchievementStatus() {
        return achievementStatus != null;
    }

    /**
     * Call only when hasAchievementStatus is true; otherwise achievementStatus is null.
     */
    public int getAchievementPoint() {
        return achievementStatus.optInt("achievement_point");
    }

    public int getAchievementTotal() {
        return achievementStatus.optInt("achievement_total");
    }

    public boolean hasGradeStatus() {
        return gradeStatus != null;
    }

    public Grade getGrade() {
        return grade;
    }

    /**
     * Call only when hasGradeStatus is true, for the same reason.
     */
    public int getGradePoint() {
        return gradeStatus.optInt("grade_point");
    }

    public ItemOwnership getCoinOwnership() {
        return coinOwnership;
    }

    @Override
    public JSONObject toJSONObject() {
        return json;
    }
}
