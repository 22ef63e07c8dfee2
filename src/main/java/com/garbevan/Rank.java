/*
 * Mutable score record. Each setter returns this, so a Rank can be filled in one chain, as in new
 * Rank().setLeaderboardId(3).setScore(120).
 */
package com.garbevan;

/**
 * A user's score on a leaderboard.
 */
public class Rank {
    private int leaderboardId;
    private User user;
    private long score;

    public int getLeaderboardId() {
        return leaderboardId;
    }

    public Rank setLeaderboardId(int leaderboardId) {
        this.leaderboardId = leaderboardId;
        return this;
    }

    public User getUser() {
        return user;
    }

    public Rank setUser(User user) {
        this.user = user;
        return this;
    }

    public long getScore() {
        return score;
    }

    public Rank setScore(long score) {
        this.score = score;
        return this;
    }
}
