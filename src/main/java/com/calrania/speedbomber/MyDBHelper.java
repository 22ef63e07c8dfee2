package com.calrania.speedbomber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// ハイスコアを保存するDB
public class MyDBHelper extends SQLiteOpenHelper {

	public MyDBHelper(Context context) {
		// Version 1; raising it calls onUpgrade, which leaves the table as it is.
		super(context, "speedbomber.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The score column is text, so the record is read and written as a string.
		db.execSQL("create table highscore (score text)");
		// The one row holds the record; the seed, 9999.9 sec, is beaten by any real round.
		db.execSQL("insert into highscore (score) values ('99999')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
