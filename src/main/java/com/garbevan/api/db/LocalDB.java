/*
 * Wraps one SQLiteOpenHelper for the file pn_local.sqlite as a singleton; initLocalDB must run
 * before getInstance returns a usable object. Callers pass work to synchronizesUsingDatabase,
 * which holds this object's lock and hands the delegate the cached connection from
 * getWritableDatabase. After a write it closes that connection, and the next call reopens it.
 * onCreate builds every table in one transaction, and the migration helpers keep a version per key
 * in migration_info. For a key, currentMigrationNumber is read first so that updateMigrationNumber
 * can choose between UPDATE and INSERT.
 */
package com.garbevan.api.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LocalDBへの操作を簡略化するためのクラス
 */
public class LocalDB extends SQLiteOpenHelper {

	/**
	 * Called with the open database while the LocalDB lock is held, so delegates run one at a
	 * time.
	 */
	public static interface DelegateOfUsingDatabase {
		public abstract void delegateOfUsingDatabase(SQLiteDatabase db);
	}
	
	/**
	 * Null until initLocalDB runs; calling initLocalDB again replaces it with a new helper.
	 */
	private static LocalDB mInstance;
	private Context mContext;
	private SQLiteDatabase database;
	
	/**
	 * シングルトンメソッド
	 * @return LocalDBのインスタンス
	 */
	public static LocalDB getInstance() {
		return mInstance;
	}

	/**
	 *シングルトンメソッド。LocalDBを初期化する。 
	 * 
	 * @param context コンテキスト
	 * @param version DBのバージョン
	 */
	public static void initLocalDB(Context context, int version) {
		mInstance = new LocalDB(context, "pn_local.sqlite", null, version);
	}
	
	private LocalDB(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	public synchronized void synchronizesUsingDatabase(boolean readOnly,
			DelegateOfUsingDatabase delegate) {
		// LocalDB処理を委譲しつつLocalDBのOpen、Closeを行う
		StackTraceElement el = new Exception().getStackTrace()[1];
		PNLog.d(LogFilter.DB, "Start " + el.getClassName() + " " + el.getMethodName());
		SQLiteDatabase database = getWritableDatabase();
		delegate.delegateOfUsingDatabase(database);
		// Write delegates close the connection afterwards, while read delegates leave it open so
		// later calls can reuse it; getWritableDatabase reopens it when it is closed.
		if (readOnly == false) {
			database.close();
		}
		PNLog.d(LogFilter.DB, "End   " + el.getClassName() + " " + el.getMethodName());
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = this.database;
		// Opens a connection only when none is cached or the cached one is closed, so all callers
		// share one connection.
		if (database == null || database.isOpen() == false) {
			PNLog.d(LogFilter.DB, "Open WritableDatabase");
			this.database = super.getWritableDatabase();
		}
		return this.database;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All five tables are created in one transaction; if any statement throws, endTransaction
		// rolls back every table and the exception propagates.
		db.beginTransaction();
		
		try {
			StringBuilder migration_info = new StringBuilder();
			migration_info.append("create table migration_info (");
			migration_info.append("key string,version integer);");
			db.execSQL(migration_info.toString());

			StringBuilder unlocked_achievements = new StringBuilder();
			unlocked_achievements.append("create table unlocked_achievements (");
			// This table has no primary key; LocalAchievementDB keeps one row per id and user by
			// checking before each insert.
			unlocked_achievements.append("id integer,user_id integer,unlocked_at datetime ,retry_count integer,retry_reason_code integer);");	
			db.execSQL(unlocked_achievements.toString());

			StringBuilder leaderboard_scores = new StringBuilder();
			leaderboard_scores.append("create table leaderboard_scores (");
			leaderboard_scores.append("id integer primary key,scored_at DATETIME,user_id INTEGER,leaderboard_id INTEGER,score INTEGER,delta INTEGER,up_sync_at DATETIME,up_sync_fail_at DATETIME,down_sync_at DATETIME,commit_score INTEGER,revised_score INTEGER);");
			db.execSQL(leaderboard_scores.toString());

			StringBuffer leaderboard_dailyhighscores = new StringBuffer();
			leaderboard_dailyhighscores.append("create table leaderboard_dailyhighscores (");
			leaderboard_dailyhighscores.append("id integer primary key,scored_at DATETIME,user_id INTEGER,leaderboard_id INTEGER,score INTEGER,date_key TEXT,delta INTEGER,up_sync_at DATETIME,up_sync_fail_at DATETIME,up_sync_hash TEXT,down_sync_at DATETIME,commit_score INTEGER,revised_score INTEGER);");
			db.execSQL(leaderboard_dailyhighscores.toString());

			StringBuffer item_acquirements = new StringBuffer();
			item_acquirements.append("create table item_acquirements (");
			item_acquirements.append("id integer primary key,created_at DATETIME,user_id INTEGER,item_id TEXT,quantity INTEGER,revised_quantity INTEGER,revised_at DATETIME);");
			db.execSQL(item_acquirements.toString());

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}	
	}

	/**
	 * Empty, so a version change leaves the existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	public static String getFilePath() {
		// Returns the file path of the database the singleton opens, so initLocalDB must have run.
		return LocalDB.getInstance().getReadableDatabase().getPath();
	}
	
	//任意のSQLを実行する。エラーが発生時はfalseを返す。
	public synchronized boolean doPlainSQL(String sql) {
		// Runs on the cached connection directly, without going through synchronizesUsingDatabase
		// and without closing it.
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL(sql);
		} catch (SQLException e) {
			PNLog.e(LogFilter.DB, "sql = " + sql );
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	//ローカルストレージ上のテキストファイルに記述されたSQLを実行する。
	//ファイルが存在しなかったりエラーが発生時はfalseを返す。
	public boolean processSQLFile(String filename) {
		boolean result = false;
        try {
            FileInputStream fileInputStream = mContext.openFileInput(filename);
            byte buf[] = new byte[fileInputStream.available()];
            fileInputStream.read(buf);
            fileInputStream.close();
            // Each semicolon-separated statement runs in its own execSQL call, up to the first
            // that fails.
            result = true;
            // Example: "a; ;b" runs a and then b, and skips the blank piece; if a fails, result
            // becomes false and b is skipped. A missing file also returns false.
            for (String sql : new String(buf).split(";")) {
                if (result && sql.trim().length() > 0) result = doPlainSQL(sql);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return result;
	}
	
	//migration_info.versionを取得。テーブルにデータが無ければ-1を返す。
	public int currentMigrationNumber(final String tableName) {

		// -1 means the key has no row; updateMigrationNumber relies on this to pick INSERT.
		final int[] result = { -1 };
		this.synchronizesUsingDatabase(true, new DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db
							.query("migration_info", new String[] { "version" },
									"key = ?", new String[] { tableName }, null,
									null, null);

					// Only the first matching row is read if the key appears more than once.
					if (cursor.moveToNext()) {
						result[0] = cursor.getInt(0);
					}

					if (result[0] == -1) {
						PNLog.i(LogFilter.DB, String.format("prepare error. %s", tableName));
					}
				} finally {
					// This close runs even when the query fails, and the exception is then
					// rethrown.
					cursor.close();
				}
			}
		});
		return result[0];
	}

	//migration_info.versionを更新。エラーが発生時はfalseを返す。
	public boolean updateMigrationNumber(final int migrationNumber, final String tableName) {
		final String sql;
		final boolean[] result = { false };
		// Example: a key with no row gives -1, so INSERT creates (version, key); an existing
		// version 0 or higher leads to UPDATE.
		if (currentMigrationNumber(tableName) >= 0) {
			sql = "UPDATE migration_info SET version = ? WHERE key = ?";
		} else {
			sql = "INSERT into migration_info (version,key) values (?, ?)";
		}

		synchronizesUsingDatabase(false, new DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase db) {
				db.beginTransaction();
				try {
					SQLiteStatement statement = db.compileStatement(sql);
					statement.bindLong(1, migrationNumber);
					statement.bindString(2, tableName);
					statement.execute();
					// result becomes true only when execute succeeds and the transaction is marked
					// to commit.
					db.setTransactionSuccessful();
					result[0] = true;
				} catch (SQLException e) {
					PNLog.e(LogFilter.DB, "sql = " + sql);
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});	
		return result[0];
	}

}
