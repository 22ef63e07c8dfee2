/*
 * Plain mutable holder for one leaderboard score row, with public fields filled by its caller and
 * a toString that lists every field on one line for logging.
 */
package com.garbevan.api.db;

/**
 * One row of leaderboard_scores or leaderboard_dailyhighscores.
 */
public class LeaderboardRecord {

	public long recordId;
	public int userId;
	public int leaderboardId;
	public long score;
	public long commitScore;
	public String scoreAt;
	public String dateKey;
	public String upSyncHash;
	public boolean isDelta;
	public boolean isUpSynced;

	@Override
	public String toString() {
		return "LeaderboardRecord[id=" + recordId + ", user=" + userId + ", leaderboard=" + leaderboardId + ", score=" + score
				+ ", commit=" + commitScore + ", at=" + scoreAt + ", date=" + dateKey + ", hash=" + upSyncHash
				+ ", delta=" + isDelta + ", upSynced=" + isUpSynced + "]";
	}
}
