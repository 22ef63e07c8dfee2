package com.garbevan;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A match result: grade point per username. toString gives the JSON object {"username": point, ...}.
 */
public class GameSet {
    private final HashMap<String, Integer> gradePoints = new HashMap<String, Integer>();

    public void setGradePoint(String username, int gradePoint) {
        // A second point for the same username replaces the first.
        gradePoints.put(username, gradePoint);
    }

    @Override
    public String toString() {
        // With no points set this gives {}.
        return new JSONObject(gradePoints).toString();
    }
}
