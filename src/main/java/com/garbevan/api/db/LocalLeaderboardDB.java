/*
 * Keeps a local SQLite record of leaderboard scores, shared through one static instance. postScore
 * reads the user's current score and works out the new best. It then writes a row to
 * leaderboard_scores and, when needed, a row to leaderboard_dailyhighscores, and starts the
 * up-sync queue only for a signed-in user who is not a guest. Rows whose up_sync_at is null are
 * the ones still to send. setSyncScore and setSyncDateOnDailyHighScore mark rows as sent and add
 * rows with down_sync_at set. startSynchronizationWithServer moves rows owned by the unregistered
 * id to the current user, fetches server scores for leaderboards with no pending daily rows, and
 * restarts the queue.
 */
package com.garbevan.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateFormat;

import com.garbevan.Leaderboard;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.Rank;
import com.garbevan.User;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class LocalLeaderboardDB {

	Random rand = new Random(System.currentTimeMillis());

	/*================================================================================================
	 * LocalLeaderboardDB
	 ================================================================================================*/

	private static LocalLeaderboardDB mInstance = new LocalLeaderboardDB();

	/**
	 * Returns the instance built when the class loads; the synchronized methods lock on that
	 * instance, so callers share the lock only while they all use it.
	 */
	public static LocalLeaderboardDB getInstance() {
		return mInstance;
	}

	/*================================================================================================
	 * LocalLeaderboardDB
	 ================================================================================================*/
	public synchronized int sumOfUnsentCommitDeltasOnLeaderboard(final Leaderboard leaderboard, final int userId, final  int recordId) {
		// A one-element array, because the anonymous delegate can only assign into effectively
		// final locals; the total is read back from it after the database call returns.
		final int[] sum = {0};

		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					// Only delta rows that are unsent and have an id up to recordId match. The
					// value returned is the sum of their scores, or 0 when none match.
					cursor = database.query("leaderboard_scores",
							new String[] { "score" },
							"user_id = ? and leaderboard_id = ? and up_sync_at is null and delta = 1 and id <= ?",/*up_sync_atがnullならそれは送信されていない*/
							new String[] { String.valueOf(userId), String.valueOf(leaderboard.getLeaderboardId()), String.valueOf(recordId) },
							null,
							null,
							null);
					// Example: three matching rows with scores 5, -2 and 10 give 13. A delta row
					// with an id above recordId is left out even when it is unsent.
					while (cursor.moveToNext()) {
						sum[0] += cursor.getInt(0);
					}

				} catch (SQLiteException e) {
					// Errors are only printed, and the method returns whatever it had summed so
					// far, which is 0 when the query itself failed.
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					// Closes the cursor on every path, including the error paths, since it is
					// opened inside the try.
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}
		});
		return sum[0];
	}

	/**
	 * True as soon as one row for this user and leaderboard is an absolute post (delta 0) that has
	 * not been sent. No row, or a failed query, leaves the default false.
	 */
	public boolean hasUnsentAbsoluteScoreCommitOnLeaderboard(final Leaderboard leaderboard, final int userId) {
		final boolean[] result = new boolean[1];
		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query("leaderboard_scores",
							new String[] { "id" },
							"user_id = ? and leaderboard_id = ? and up_sync_at is null and delta = 0",/*up_sync_atがnullならそれは送信されていない*/
							new String[] { String.valueOf(userId), String.valueOf(leaderboard.getLeaderboardId()) },
							null,
							null,
							null);
					if (cursor.moveToNext()) {
						result[0] = true;
					}

				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}
		});
		return result[0];
	}

	/**
	 * Uses the id of the controller's current user, then answers as the two-argument overload
	 * does.
	 */
	public boolean hasUnsentAbsoluteScoreCommitOnLeaderboard(final Leaderboard leaderboard) {
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();

		return hasUnsentAbsoluteScoreCommitOnLeaderboard(leaderboard, userId);
	}

	/**
	 * Stores the server's result as revised_score on the user's newest row for this leaderboard
	 * that was not downloaded, and stamps up_sync_at so that row counts as sent.
	 */
	public synchronized void setSyncScore(final long result, final int leaderboardId, final int userId) {
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				// The select and the update run in one transaction, so the row picked as latest is
				// the one updated. Downloaded rows (the server's answer, stored just before) are skipped.
				database.beginTransaction();
				try {
					cursor = database.rawQuery(
							"select id from leaderboard_scores where leaderboard_id = ? and user_id = ? and down_sync_at is null order by id desc limit 1",
							new String[] { String.valueOf(leaderboardId), String.valueOf(userId)});
					if (cursor.moveToNext()) {
						final long recordId = cursor.getLong(0);
						// Closes the cursor before the update and clears the reference, so the
						// finally block does not close it a second time.
						cursor.close(); cursor = null;
						SQLiteStatement statement = database.compileStatement("UPDATE leaderboard_scores SET revised_score = ? , up_sync_at = current_timestamp WHERE user_id = ? and leaderboard_id = ? and id = ?");
						statement.bindLong(1, result);
						statement.bindLong(2, userId);
						statement.bindLong(3, leaderboardId);
						statement.bindLong(4, recordId);			
						statement.execute();	
						// Marked successful only when a row was found and updated. If no row
						// exists, or SQLiteException is thrown, endTransaction rolls back and
						// nothing changes.
						database.setTransactionSuccessful();
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * Lists each leaderboard id that has at least one unsent daily row for the user, once per id.
	 * The list is empty when none are pending or the query fails. startSynchronizationWithServer
	 * uses it to leave those leaderboards out of the fetch.
	 */
	public synchronized ArrayList<Integer> getUnsentDailyHighScoresIds(final int userId) {
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query( "leaderboard_dailyhighscores",
							new String[] {"distinct leaderboard_id"},
							"up_sync_at is null and user_id = ?",
							new String[] { String.valueOf(userId)},
							null,
							null,
							null);
					while (cursor.moveToNext()) {
						ids.add(cursor.getInt(0));
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}
		});
		return ids;
	}

	/**
	 * Returns revised_score and id from the user's newest leaderboard_scores row, whether that row
	 * was posted or downloaded. When there is no row, recordId is 0 and score keeps the sentinel
	 * set below.
	 */
	public synchronized LeaderboardRecord getCurrentScoreOnLeaderboard(Leaderboard leaderboard, int userId) {
		final LeaderboardRecord result = new LeaderboardRecord();
		// Sentinels for "no score yet": -1 on a "max" board, which postScore turns into 0, and
		// Integer.MAX_VALUE - 1 on a "min" board. Other sort orders keep LeaderboardRecord's own
		// starting score.
		if (leaderboard.getSortBy().equals("max")) {
			result.score = -1;	
		} else if (leaderboard.getSortBy().equals("min")) {
			result.score = Integer.MAX_VALUE - 1;
		}
		result.recordId = 0;
		result.leaderboardId = leaderboard.getLeaderboardId();
		result.userId = userId;
		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query( "leaderboard_scores",
							new String[] { "revised_score", "id" },
							"user_id = ? and leaderboard_id = ?",
							new String[] { String.valueOf(userId), String.valueOf(leaderboard.getLeaderboardId())},
							null,
							null,
							"id desc limit 1");
					// The order clause "id desc limit 1" keeps only the most recently inserted
					// row, so a value downloaded after a post replaces it as current.
					if (cursor.moveToFirst()) {
						result.score = cursor.getLong(0);
						result.recordId = cursor.getLong(1);
						result.leaderboardId = leaderboard.getLeaderboardId();
						result.userId = userId;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}
		});
		PNLog.d(LogFilter.DB, ""+ result.toString());
		return result;
	}

	/**
	 * Returns the oldest unsent daily row for the user (id asc), so daily rows are handed out in
	 * the order they were written. Returns null when nothing is pending or the query fails.
	 */
	public synchronized LeaderboardRecord getUnsentDailyHighscore(int userId) {

		PNLog.d(LogFilter.DB,"Start");
		final LeaderboardRecord[] record = new LeaderboardRecord[1];
		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query("leaderboard_dailyhighscores",
							new String[] { "score", "id", "scored_at", "date_key", "delta", "up_sync_hash", "commit_score", "leaderboard_id" },
							"user_id = ? and up_sync_at is null",/*up_sync_atがnullならそれは送信されていない*/
							new String[] { String.valueOf(userId) },
							null,
							null,
							"id asc limit 1");
					if (cursor.moveToNext()) {
						record[0] = new LeaderboardRecord();
						record[0].score = cursor.getLong(0);
						record[0].recordId = cursor.getLong(1);
						record[0].scoreAt = cursor.getString(2);
						record[0].dateKey = cursor.getString(3);
						// Stored as an integer column; 1 marks an incremental post and any other
						// value an absolute one.
						record[0].isDelta = (cursor.getInt(4) == 1) ? true : false;
						record[0].upSyncHash = cursor.getString(5);
						record[0].commitScore = cursor.getLong(6);
						record[0].leaderboardId = cursor.getInt(7);
						record[0].userId = userId;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}
		});
		return record[0];
	}


	/**
	 * Stamps the daily row named by recordId as sent and stores the server's result in it as
	 * revised_score. It then appends a downloaded row carrying that result to leaderboard_scores.
	 */
	public void setSyncDateOnDailyHighScore(final LeaderboardRecord synchronizedScore, final long result) {

		PNLog.d(LogFilter.DB,"Start. ID: "+ synchronizedScore.leaderboardId + " synchScore: "+ synchronizedScore.score + " Result:" +result);

		LocalDB.getInstance().synchronizesUsingDatabase(false, 
				new LocalDB.DelegateOfUsingDatabase() {
					public void delegateOfUsingDatabase(SQLiteDatabase database) {
						String sql = "UPDATE leaderboard_dailyhighscores SET up_sync_at = current_timestamp, revised_score=? WHERE id = ?";
						database.beginTransaction();
						try {
							SQLiteStatement statement = database.compileStatement(sql);
							statement.bindLong(1, result);
							statement.bindLong(2, synchronizedScore.recordId);
							statement.execute();
							database.setTransactionSuccessful();
						} catch (SQLiteException e) {
							e.printStackTrace();
						} finally {
							database.endTransaction();
						}
					}
				});
		// Runs after the daily-row transaction has ended, in a separate write, so the downloaded
		// row is added even if the update above failed. Example: result 300 adds a row with score
		// and revised_score 300, which then becomes the current score for
		// getCurrentScoreOnLeaderboard.
		insertDownloadedScoreToLeaderboard(synchronizedScore.leaderboardId, synchronizedScore.userId, result);
	}



	/**
	 * Removes every daily row of this leaderboard for all users, whether sent or not, in one
	 * transaction.
	 */
	public void deleteLeaderboardRecordsOnDailyHighScore(final int leaderboardId) {
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement("DELETE FROM leaderboard_dailyhighscores WHERE leaderboard_id = ?");
					statement.bindLong(1, leaderboardId);
					statement.execute();		
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/*
	 スコアをローカルのleaderboard_scoresに記録し、必要に応じてその日のDailyHighScoreを挿入してから、
	 セッションがありゲストでなければ送信キューを開始する。
	 */
	public long postScore (
			long tmpScore, final int leaderboardId, int userId, boolean delta, LeaderboardManagerListener leaderboardManagerListener) {

		// -1 is returned only when the early check below fails; a post with a score of 0 is turned
		// away there too, before any row is written.
		long result = -1;
		Leaderboard leaderboard = GarbevanController.getInstance().getLeaderboard(leaderboardId);
		if (leaderboard == null || tmpScore == 0) {
			leaderboardManagerListener.onFailure(new GarbevanError(null, -1,
					"invalid_parameter", "leaderboard_notfound", "Leaderboard is not found"));
			return result;
		}
		// Holds this instance's lock from reading the current score until the rows are written, so
		// two posts cannot both build on the same current value. The nested synchronized calls
		// re-enter the same lock.
		synchronized (this) {
			LeaderboardRecord currentScore = getCurrentScoreOnLeaderboard(leaderboard, userId);
			PNLog.d(LogFilter.DB, "CurrentScore:" + currentScore.score);


			// スコアがない場合の初期値-1は0として扱う
			if (currentScore.score < 0) currentScore.score = 0;

			// Early rejections below return this current score, which is 0 when the user has none.
			result = currentScore.score;

			//上下降の順番でない場合は、何もしない
			if (delta 
					&& (leaderboard.getSortBy().equals("max") && tmpScore < 0 || 
							leaderboard.getSortBy().equals("min") && tmpScore > 0)) {

				String msg = "";
				if (tmpScore < 0 ) msg = "Tried to decrease score on acsending ordered leaderboard.";
				if (tmpScore > 0) msg = "Tried to increase score on descending oredered leaderboard.";

				PNLog.w(LogFilter.DB, "Illegal Score:" + tmpScore + ". " + msg);

				leaderboardManagerListener.onFailure(new GarbevanError(null, -1,
						"invalid_parameter", "invalid_incremental", msg));
				return result;
			}

			// Example: current 120 with a delta of +30 gives 150. An absolute post takes tmpScore
			// as it is.
			long actualNewScore = tmpScore;
			if (delta) {
				actualNewScore = currentScore.score + tmpScore;
			}

			// Keeps the better of the new and the current value. On "max", current 120 and an
			// absolute 90 keep 120. On "min", current 40 and a post of 55 keep 40, while a current
			// of 0 is treated as no score and lets any value through. On "latest" the new value
			// always wins.
			long tmpHighScore = actualNewScore;
			if (leaderboard.getSortBy().equals("max") && actualNewScore < currentScore.score || 
					leaderboard.getSortBy().equals("min") && currentScore.score != 0 && actualNewScore > currentScore.score) {
				tmpHighScore = currentScore.score;
			}
			PNLog.d(LogFilter.DB, "Score: " + tmpScore + ". tmpScore:" + actualNewScore + ". tmpHighScore:" + tmpHighScore + ". ");

			// From here on, the value returned and reported is the kept best, not the raw posted
			// value.
			result = tmpHighScore;

			// currentHighScoreがLeaderboardRecordに既にある場合は、それが変更されていなくとも挿入する
			insertNewScore(leaderboardId, userId, tmpScore, tmpHighScore, delta);

			Date today = new Date();
			String keyForToday = getDateKey(today);
			// Today's date key is the GMT day, so the daily boundary follows GMT rather than the
			// device's local time.
			LeaderboardRecord dailyHighestLeaderBoard = getHighestLeaderboardAtDate(keyForToday, leaderboardId, userId);


			boolean isInsertDailyHighScore = false;

			// A daily row is added in every case except one: an absolute post that does not beat
			// today's absolute daily row on a "max" or "min" board.
			if (dailyHighestLeaderBoard == null) {
				PNLog.d(LogFilter.DB, "Garbevan hasn't saved high score since today.");
				isInsertDailyHighScore = true;
			} else {

				PNLog.d(LogFilter.DB, "Garbevan has saved high score. Score:" + dailyHighestLeaderBoard.score + " Delta:" + dailyHighestLeaderBoard.isDelta);
				if (delta && dailyHighestLeaderBoard.isDelta) {
					isInsertDailyHighScore = true;
				} else if (!delta) {
					//Latest送信値は差分ではない
					if (dailyHighestLeaderBoard.isDelta) {
						isInsertDailyHighScore = true;
					} else {
						if (leaderboard.getSortBy().equals("max") && actualNewScore > dailyHighestLeaderBoard.score
								|| leaderboard.getSortBy().equals("min") && actualNewScore < dailyHighestLeaderBoard.score 
								|| leaderboard.getSortBy().equals("latest")) {
							isInsertDailyHighScore = true;
						} else {
							// Example: on a "max" board with today's absolute row at 200, an
							// absolute post of 150 writes no daily row. Success is reported with
							// the kept best, and the up-sync queue is not started.
							leaderboardManagerListener.onLeaderboardPostSuccess(new Rank().setScore(tmpHighScore));
							return result;
						}
					}

				} else {
					isInsertDailyHighScore = true;
				}
			}

			if (isInsertDailyHighScore) {
				// The daily row stores the raw posted value (a delta or an absolute score) with
				// commit_score 0, not the kept best written to leaderboard_scores.
				insertDailyHighscore(tmpScore, 0, delta, keyForToday, leaderboardId, userId);
			}

			// With no active session, or for a guest, the post ends locally with success. Its
			// daily row stays unsent until a later synchronization moves or sends it.
			if (!GarbevanCore.getInstance().hasActiveSession()) {
					leaderboardManagerListener.onLeaderboardPostSuccess(new Rank().setScore(tmpHighScore));
				return result;
			} else if (GarbevanController.getInstance().getCurrentUser().isGuest()) {
				leaderboardManagerListener.onLeaderboardPostSuccess(new Rank().setScore(tmpHighScore));
				return result;
			}
		}
		PNLog.d(LogFilter.DB, "Call LocalLeaderobardUpSyncQueue::start. Leaderboard ID:" + leaderboardId);
		// Started outside the synchronized block. The listener is handed to the queue, so for a
		// signed-in user the outcome is reported from there and not by this method.
		LocalLeaderboardUpSyncQueue.getInstance().start(leaderboardId, leaderboardManagerListener);
		return result;
	}

	/**
	 * Callback for startSynchronizationWithServer: onSuccess after fetched server scores are
	 * applied, and onFailure with the fetch's error.
	 */
	public interface syncServerListener{
		public void onSuccess();
		public void onFailure(GarbevanError error);
	}
	
	public void startSynchronizationWithServer(final syncServerListener _listener) {

		/*user_idが-1で保存されている全てのスコアを現在のユーザーに移す*/
		final GarbevanController controller = GarbevanController.getInstance();
		User currentUser = controller.getCurrentUser();
		final int userId = currentUser.getUserId();
		// Runs before the unsent-id query, so daily rows just moved from the unregistered id count
		// as pending for this user.
		changeRecordOwnerFrom(InternalSettings.UNREGISTERED_USER_ID, userId);

		List<Integer> leaderboardIdsWithUnsentRecords = getUnsentDailyHighScoresIds(userId);
		// Only leaderboards with nothing waiting to send are fetched, so a server score is never
		// appended on top of a local value that is still unsent.
		final ArrayList<Integer> leaderboardIdsWithNoUnsentRecords = new ArrayList<Integer>();
		for (Leaderboard leaderboard : controller.getAllLeaderboards()) {
			if (!leaderboardIdsWithUnsentRecords.contains(leaderboard.getLeaderboardId())) {
				leaderboardIdsWithNoUnsentRecords.add(leaderboard.getLeaderboardId());
			}
		}
		controller.fetchLatestLeaderboardsScore(leaderboardIdsWithNoUnsentRecords, new Garbevan.FetchLatestLeaderboardsScoreListener() {
				@Override
				public void onSuccess(List<Rank> ranks) {
					for (Rank rank : ranks) {
						int id = rank.getLeaderboardId();
						long score = rank.getScore();
						// Returns 0 when no downloaded row exists, so a server score of 0 is not
						// stored then. Any other mismatch appends a new downloaded row.
						long actualLatestRecord = getLatestDownloadedScore(id, userId);

						//最後にDLしたスコアと違えば、リーダーボードを更新
						if (actualLatestRecord != score) {
							insertDownloadedScoreToLeaderboard(id, userId, score);
						} 
					}
					_listener.onSuccess();
				}

				@Override
				public void onFailure(GarbevanError error) {
					_listener.onFailure(error);
				}
			});

		// Started right after the fetch call, not from its callbacks, so sending pending rows does
		// not wait for the fetch to finish.
		LocalLeaderboardUpSyncQueue.getInstance().start();
	}

	/**
	 * Formats the given instant as yyyy/MM/dd in GMT; this string is the date_key of the daily
	 * rows.
	 */
	private String getDateKey(Date date) {
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(gmt);
		cal.setTime(date);
		return (String) DateFormat.format("yyyy/MM/dd", cal);
	}

	/**
	 * 指定日付の最新のDailyHighScoreを取得する
	 * @param dateKey
	 * @param leaderboardId
	 * @param userId
	 */
	private synchronized LeaderboardRecord getHighestLeaderboardAtDate(final String dateKey, final int leaderboardId, final int userId) {
		final LeaderboardRecord[] record = new LeaderboardRecord[1];
		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					// The order and limit are placed in the selection string because the orderBy
					// argument is null. The row returned is the most recently inserted one for
					// that day, not the one with the highest score.
					cursor = database.query(
							"leaderboard_dailyhighscores",
							new String[] { "score", "delta", "up_sync_hash", "up_sync_at", "commit_score", "id" },
							"user_id = ? and leaderboard_id = ? and date_key = ? order by id desc limit 1",
							new String[] { String.valueOf(userId), String.valueOf(leaderboardId), dateKey },
							null,
							null,
							null);

					if (cursor.moveToFirst()) {
						record[0] = new LeaderboardRecord();
						record[0].score = cursor.getLong(0);
						record[0].isDelta = (cursor.getInt(1) == 1) ? true : false;
						record[0].leaderboardId = leaderboardId;
						record[0].userId = userId;
						record[0].upSyncHash = cursor.getString(2);
						// up_sync_at is set only once the row has been sent, so a non-null value
						// means sent.
						record[0].isUpSynced = !cursor.isNull(3);
						record[0].commitScore = cursor.getLong(4);//差分は加味せず、commitScoreを見ること
						record[0].recordId = cursor.getLong(5);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}
		});
		return record[0];
	}

	/**
	 * Returns revised_score of the newest downloaded row, ordered by scored_at and then by id when
	 * scored_at ties. Returns 0 when there is none or the query fails.
	 */
	private synchronized long getLatestDownloadedScore(final int leaderboardId, final int userId) {
		final long[] score = new long[1];
		LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					// Only rows with down_sync_at set are read, which are the rows
					// insertDownloadedScoreToLeaderboard writes; posted rows are ignored.
					cursor = database.query(
							"leaderboard_scores",
							new String[] { "revised_score" },
							"user_id = ? and leaderboard_id = ? and down_sync_at is not null",
							new String[] { String.valueOf(userId), 
									String.valueOf(leaderboardId)},
									null,
									null,
									"scored_at desc, id desc limit 1");

							if (cursor.moveToFirst()) {
								score[0] = cursor.getLong(0);
							}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}


		});
		return score[0];
	}

	/**
	 * Both leaderboard_scores and the daily rows are reassigned, since the up-sync queue sends only
	 * the current user's daily rows.
	 */
	private void changeRecordOwnerFrom(final int oldUserId, final int newUserId) {
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String sql = 
						"UPDATE leaderboard_scores " +
								"SET user_id = ? " +
								"WHERE user_id = ?";
				// Both updates share one transaction: if the second throws,
				// setTransactionSuccessful is skipped and the first is rolled back as well.
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(sql);
					statement.bindLong(1, newUserId);
					statement.bindLong(2, oldUserId);
					statement.execute();		
					database.execSQL("UPDATE leaderboard_dailyhighscores SET user_id = ? WHERE user_id = ?", new Object[] { newUserId, oldUserId });
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * Appends a row whose score and revised_score both hold the server value and whose
	 * down_sync_at is set. getLatestDownloadedScore therefore finds it, and setSyncScore's
	 * selection skips it.
	 */
	private void insertDownloadedScoreToLeaderboard(final int leaderboardId, final int userId, final long score) {
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String sql = "insert into leaderboard_scores (leaderboard_id, user_id, score, revised_score, down_sync_at) values (?, ?, ?, ?, current_timestamp)";

				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(sql);			
					statement.bindLong(1, leaderboardId);
					statement.bindLong(2, userId);
					statement.bindLong(3, score);
					statement.bindLong(4, score);			
					statement.execute();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * Writes a posted row with the raw value as score and the kept best as both commit_score and
	 * revised_score. up_sync_at and down_sync_at are left unset, so the row counts as unsent and
	 * can be picked by setSyncScore.
	 */
	private void insertNewScore(final int leaderboardId, final int userId, final long score, final long tmpHighScore, final boolean delta) {
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String sql = "insert into leaderboard_scores (scored_at, leaderboard_id, user_id, score, commit_score, revised_score, delta) values (current_timestamp, ?, ?, ?, ?, ?, ?)";
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(sql);			
					statement.bindLong(1, leaderboardId);
					statement.bindLong(2, userId);
					statement.bindLong(3, score);
					statement.bindLong(4, tmpHighScore);
					statement.bindLong(5, tmpHighScore);
					statement.bindLong(6, (delta) ? 1 : 0);
					statement.execute();		
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * Returns the new row id, or -1 if insertOrThrow fails. Unlike the other writes, this insert
	 * runs without an explicit transaction.
	 */
	private long insertDailyHighscore(final long score, final long commitScore, final boolean delta, final String dateKey, final int leaderboardId, final int userId) {
		PNLog.d(LogFilter.DB, "Start Score:" + score + " commitScore:" + commitScore);
		final long[] result = {-1};
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					ContentValues values = new ContentValues();
					values.put("leaderboard_id", leaderboardId);
					values.put("user_id", userId);
					values.put("score", score);
					// Formatted with SimpleDateFormat's default time zone, while date_key is
					// always the GMT day.
					values.put("scored_at", sdf.format(new Date()));
					values.put("date_key", dateKey);
					values.put("delta", (delta) ? 1: 0);
					// The hash comes from newHashKey, so every daily row written on the same GMT
					// day gets the same value.
					values.put("up_sync_hash", newHashKey());
					values.put("commit_score", commitScore);

					result[0] = database.insertOrThrow("leaderboard_dailyhighscores", null ,values);

				} catch (SQLiteException e) {				
					e.printStackTrace();
				}
			}


		});
		return result[0];
	}


	/**
	 * Builds the current instant's GMT day as yyyy/MM/dd, the same format getDateKey produces.
	 */
	private String newHashKey() {
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(gmt);
		Date now = new Date(System.currentTimeMillis());
		cal.setTime(now);
		return (String) DateFormat.format("yyyy/MM/dd", cal);
	}


	/**
	 * Rewrites one daily row in place and clears up_sync_at so the row counts as unsent again. All
	 * four keys must match; a recordId belonging to another user, leaderboard or day updates
	 * nothing.
	 */
	private void updateDailyHighscore(final long score, final long commitScore, final boolean delta, final String dateKey, final int leaderboardId, final int userId, final long recordId) {
		PNLog.d(LogFilter.DB, "Start Score:" + score + " commitScore:" + commitScore + " Datekey:" + dateKey);
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {

			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String sql = 
						"UPDATE leaderboard_dailyhighscores " +
								"SET score = ?, " +
								"commit_score = ?, " +
								"up_sync_at = null, " +
								"scored_at = current_timestamp, " +
								"delta = ?, " +
								"up_sync_hash = ? " +
								"WHERE user_id = ? and leaderboard_id = ? and date_key = ? and id = ?";
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(sql);
					statement.bindLong(1, score);
					statement.bindLong(2, commitScore);
					statement.bindLong(3, (delta) ? 1: 0);
					statement.bindString(4, newHashKey());
					statement.bindLong(5, userId);
					statement.bindLong(6, leaderboardId);	
					statement.bindString(7, dateKey);	
					statement.bindLong(8, recordId);	
					statement.execute();		
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}


}
