/*
 * Keeps unlocked achievements per user in the unlocked_achievements table, running every query and
 * insert through LocalDB.synchronizesUsingDatabase. The read methods feed the write methods:
 * unlockAchievement inserts a row only when isAchievementUnlocked finds none, and
 * changeUnlockOwner copies rows this way before deleting the old owner's rows.
 * startSynchronizationWithServer first moves rows saved under the unregistered user id to the
 * current user. It then fetches the server's unlocked list, inserts any missing ids locally and
 * sends local-only ids to the server. Finally it tells the caller's listener the outcome.
 */
package com.garbevan.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.User;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.AchievementListener;

import java.util.ArrayList;
import java.util.List;

/**
 * アチーブメント情報をローカルに保存するためのクラス
 */
public class LocalAchievementDB {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static LocalAchievementDB mInstance = new LocalAchievementDB();
    private static final String TABLENAME = "unlocked_achievements";

    /**
     * Exactly one of these callbacks is called per startSynchronizationWithServer, from inside the
     * server request's callbacks.
     */
    public interface syncServerListener {
        public abstract void onSuccess();
        public abstract void onFailure(GarbevanError error);
        public abstract void onException(Exception exn);
    }

    /**
     * 自身のインスタンスを取得する
     */
    public static LocalAchievementDB getInstance () {
        return mInstance;
    }

    /**
     * 指定したアチーブメントが開放済みかどうかを確認する
     * @param achievementId 確認するアチーブメントID
     * @param userId 確認するユーザーID
     * @return  true: 開放済み
     */
    public synchronized boolean isAchievementUnlocked(final int achievementId,
                                                      final int userId) {
        // A one-element array lets the anonymous delegate set the result; it stays false when the
        // query throws, because those errors are only printed.
        final boolean[] result = new boolean[1];
        // readOnly true makes LocalDB keep the connection open afterwards for reuse.
        LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
            @Override
            public void delegateOfUsingDatabase(SQLiteDatabase db) {

                Cursor cursor = null;

                try {
                    cursor = db.query(TABLENAME,
                            new String[] { "id" },
                            "id = ? and user_id = ?",
                            new String[] { String.valueOf(achievementId), String.valueOf(userId) },
                            null,
                            null,
                            null);
                    // Any matching row counts as unlocked; the table has no key, so
                    // unlockAchievement's check is what keeps rows from being duplicated.
                    if (cursor.moveToFirst()) {
                        result[0] = true;
                    } else {
                        PNLog.i(LogFilter.DB, "LocalDB not Unlocke, Server Unlocked Id:" + achievementId);
                        result[0] = false;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && ! cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });
        return result[0];
    }

    /**
     * 開放済みのアチーブメントIDリストを返却
     * @param userId 取得するユーザーID
     */
    public synchronized ArrayList<Integer> getUnlockedAchievements(final int userId) {
        // Filled inside the delegate; it stays empty when the user has no rows or the query fails.
        final ArrayList<Integer> unlockAchievementIds = new ArrayList<Integer>();
        LocalDB.getInstance().synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
            @Override
            public void delegateOfUsingDatabase(SQLiteDatabase db) {
                Cursor cursor = null;
                try {
                    // Ordered by id, so callers get ascending ids.
                    cursor = db.query(TABLENAME,
                            new String[] { "id" },
                            "user_id = ?",
                            new String[] { String.valueOf(userId) },
                            null,
                            null,
                            "id");

                    while (cursor.moveToNext()) {
                        unlockAchievementIds.add( cursor.getInt(0) );
                    }
                } catch (SQLException e) {
                    PNLog.e(LogFilter.DB, "SQLException " + e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && ! cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });
        return unlockAchievementIds;
    }

    /**
     * 開放者の名義を変更する(oldUserId -> newUserId)
     * @param oldUserId 変更前のユーザーID
     * @param newUserId 変更後のユーザーID
     */
    public void changeUnlockOwner(int oldUserId, int newUserId) {
        // Without this guard, equal ids would copy nothing (every row already exists) and the
        // delete below would then remove all of that user's rows.
        if (oldUserId == newUserId) return;
        // 変更前ユーザの各IDを取得→変更後ユーザで順次開放
        ArrayList<Integer> achievementIds = getUnlockedAchievements(oldUserId);
        for (int achievementId : achievementIds) {
            if (! isAchievementUnlocked(achievementId, newUserId)) {
                unlockAchievement(achievementId, newUserId);
            }
        }
        LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {
            @Override
            public void delegateOfUsingDatabase(SQLiteDatabase db) {
                // 変更前ユーザの開放記録を削除
                String sql = "delete from unlocked_achievements WHERE user_id = ?";
                // The delete commits only if execute succeeds; on SQLException endTransaction runs
                // without setTransactionSuccessful, so nothing is deleted.
                db.beginTransaction();
                try {
                    SQLiteStatement statement = db.compileStatement(sql);
                    statement.bindLong(1, oldUserId);
                    statement.execute();
                    statement.close();
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    PNLog.e(LogFilter.DB, "sql error. slp = " + sql);
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * アチーブメントIDリストを開放済みにする
     * @param achievementIds 開放するアチーブメントIDリスト
     * @param userId 開放するユーザーID
     * @throws IllegalArgumentException achievementIdsがnullの場合
     */
    public void unlockAchievements(List<Integer> achievementIds, int userId) throws IllegalArgumentException {
        // A null list throws before any insert; an empty list does nothing.
        if (achievementIds == null) {
            throw new IllegalArgumentException("Invalid parameter is found. (achievementIds)");
        }
        // Each id goes through unlockAchievement, so ids that are already unlocked or repeated in
        // the list are inserted once.
        for (int achievementId : achievementIds) {
            unlockAchievement(achievementId, userId);
        }
    }

    /**
     * アチーブメントを開放済みにする
     * @param achievementId アチーブメントID
     * @param userId    開放するユーザーID
     */
    public void unlockAchievement(final int achievementId, final int userId) {
        // Checking first keeps at most one row per (id, user_id) pair.
        boolean alreadyUnlocked = isAchievementUnlocked(achievementId, userId);
        if (alreadyUnlocked == false) {

            LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {
                @Override
                public void delegateOfUsingDatabase(SQLiteDatabase db) {
                    ContentValues row = new ContentValues();
                    row.put("id", achievementId);
                    // New rows start with zero retry fields, and unlocked_at is left unset.
                    row.put("retry_reason_code", 0);
                    row.put("retry_count", 0);
                    row.put("user_id", userId);
                    db.insert(TABLENAME, null, row);
                }
            });
        }
    }

    /**
     * サーバとの同期処理
     * @param _listener 同期終了時の通知先
     */
    public void startSynchronizationWithServer(final syncServerListener _listener) {

        // A current user must exist, since its user id and game id are read without a null check.
        User currentUser = GarbevanController.getInstance().getCurrentUser();

        // Rows stored offline (unregistered user id -1) are moved to the current user before syncing.
        final int userId = currentUser.getUserId();

        // オフラインのユーザ(ID = -1)のアチーブメントをcurrentUser一覧にマージする
        changeUnlockOwner(InternalSettings.UNREGISTERED_USER_ID, userId);

        // サーバから開放済みアチーブメント一覧を取得
        GarbevanController.getInstance().getUnlockedAchievements(currentUser.getGameId(), new AchievementListener() {

            // Failure and exception are passed straight to the caller; the owner merge above has
            // already been written at that point.
            @Override
            public void onFailure(GarbevanError error) {
                PNLog.e(LogFilter.DB, "call onFailure : " + error.message);
                _listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                PNLog.e(LogFilter.DB, "call onExceptoion. ");
                exn.printStackTrace();
                _listener.onException(exn);
            }

            // 開放済みアチーブメント一覧の取得が完了
            @Override
            public void onDidGetUnlockAchievements(String gameId, List<Achievement> achievements, int total) {
                // サーバ側で解除済みのアチーブメント一覧
                ArrayList<Integer> serverUnlockedAchievementIds = new ArrayList<Integer>();

                // 取得したアチーブメント一覧から順次処理
                for (Achievement achievement : achievements) {
                    // Each server id is inserted locally for the captured user (skipped if
                    // present) and collected for the two steps below.
                    PNLog.d(LogFilter.DB, "Unlocked Achievements id : " + achievement.getAchievementId());
                    serverUnlockedAchievementIds.add(achievement.getAchievementId());
                    LocalAchievementDB.getInstance().unlockAchievement(achievement.getAchievementId(), userId);
                }

                // Local rows now hold server ids plus local-only ids, and only the local-only ones
                // are sent. Example: server {1,2} and local {2,5} make local {1,2,5}, so [5] is
                // sent.
                sendUnsentAchievements(serverUnlockedAchievementIds);
                // The loop above already inserted these ids, so this pass normally adds nothing
                // and only logs when the row count changes.
                mergePreviousAchievements(serverUnlockedAchievementIds);
                // ユーザのアチーブメントポイントを設定
                GarbevanController.getInstance().setLatestAchievementPointToUser();
                // サーバとの同期完了
                _listener.onSuccess();
            }
        }, 1);
    }

    /**
     * 前に取得したDBのアチーブメントと最新のアチーブメントをマージする。
     * @param serverUnlockedAchievementIds サーバ側で解除済みのアチーブメントID一覧
     */
    private void mergePreviousAchievements(ArrayList<Integer> serverUnlockedAchievementIds) {
        // Reads the controller's current user again rather than using the user id captured at the
        // start of sync.
        final int currentUserId = GarbevanController.getInstance().getCurrentUser().getUserId();
        int unlockedAchievementsBefore = getUnlockedAchievements(currentUserId).size();
        for (Integer serverAchievementId : serverUnlockedAchievementIds) {
            unlockAchievement(serverAchievementId, currentUserId);
        }

        int unlockedAchievementsAfter = getUnlockedAchievements(currentUserId).size();

        // Only logs; a changed count means this pass inserted rows the earlier loop did not.
        if (unlockedAchievementsAfter != unlockedAchievementsBefore) {
            PNLog.e(LogFilter.DB, "Unlocked achievement merged.");
        }
    }

    private void sendUnsentAchievements(ArrayList<Integer> serverUnlockedAchievementIds) {
        // 未送信のアチーブメント一覧をまとめて送信
        GarbevanController controller = GarbevanController.getInstance();
        int userId = controller.getCurrentUser().getUserId();

        List<Integer> achievementIdsToSend = new ArrayList<Integer>();
        // The local list is ordered by id, so ids are sent in ascending order.
        ArrayList<Integer> unlockedAchievementIdsOnLocal = getUnlockedAchievements(userId);

        // サーバ側で未解除のローカルのアチーブメントを送信対象にする
        for (Integer achievementIdOnLocal : unlockedAchievementIdsOnLocal) {
            if (serverUnlockedAchievementIds.contains(achievementIdOnLocal) == false){
                achievementIdsToSend.add(achievementIdOnLocal);
            }
        }
        // No request is made when every local id is already unlocked on the server.
        if (achievementIdsToSend.size() > 0) {
            controller.unlockAchievements(achievementIdsToSend);
        }
    }
}
