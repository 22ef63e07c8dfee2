/*
 * Shows the result screen after a run. It reads the stored best time from the highscore table and
 * parses the run's elapsed time from the launching intent, then posts that time through
 * GarbevanUtil. If the run beat the record it stores the new time as the best; otherwise it shows
 * both times. It also sets up a banner ad, a clickable review link and four buttons that restart,
 * exit, open the dashboard through Global.mainActivity, or share a link. The database is opened
 * and closed inside onCreate, before any listener is attached.
 */
package com.calrania.speedbomber;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

//結果画面のアクティビティクラス
public class SubActivity2 extends Activity {
	/**
	 * Used only inside onCreate and closed before the button listeners are set, so the listeners
	 * cannot use it.
	 */
	private SQLiteDatabase db;
	// スコア用
	private long new_score;

	// Admob
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.result);
		// admob
		LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
		// The ad view is added to the admob container before loading, so the banner has a parent
		// to appear in.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		Intent intent = getIntent();

		// DB作成
		MyDBHelper helper = new MyDBHelper(this);
		// 高スコアを取り出す
		db = helper.getReadableDatabase();
		// A query with no selection returns every row, but only the first row's score column is
		// read, so the table is expected to hold a single row.
		Cursor highScoreCursor = db.query("highscore", new String[] { "score" }, null, null,
				null, null, null);
		highScoreCursor.moveToFirst();

		// The score is stored as text, so it is trimmed and parsed; text that is not a number
		// throws NumberFormatException.
		long high_score = Long.parseLong(highScoreCursor.getString(0).trim());
		highScoreCursor.close();
		// 渡されたIntentからスコアを取得
		new_score = Long.parseLong(intent.getStringExtra("elapsedTime").trim());

		// Garbevan score
		GarbevanUtil.postScore(new_score);

		TextView result = (TextView) findViewById(R.id.result);

		TextView url = (TextView) findViewById(R.id.url);
		url.setTextColor(Color.WHITE);
		url.setText(Html
				.fromHtml("If you like this game, please review this game <a href=\"https://play.google.com/store/apps/details?id=com.calrania.speedbomber\">HERE</a>"));
		// Html.fromHtml only turns the anchor into a link span; without LinkMovementMethod, taps
		// on it would not open the link.
		MovementMethod movementMethod = LinkMovementMethod.getInstance(); // ここで、リンクをクリックできるようにするためのインスタンスを作っている
		url.setMovementMethod(movementMethod);

		// Lower times win. Example: new 123 < best 150 is a record, shown as "NEW RECORD!
		// 12.3sec".
		if (new_score < high_score) {
			// 新記録の場合
			ContentValues value = new ContentValues();
			// Stores the trimmed extra text, the same form read back at startup. A null where
			// clause updates every row of highscore.
			value.put("score", intent.getStringExtra("elapsedTime").trim());
			db.update("highscore", value, null, null);
			// Scores count tenths of a second, so 123 / 10 as a float gives 12.3.
			result.setText("NEW RECORD!  "
					+ Float.toString((float) new_score / 10) + "sec");
			result.setTextColor(Color.RED);
		} else {
			// 記録更新出来なかった時
			result.setText("TIME: " + Float.toString((float) new_score / 10)
					+ "sec \n" + "YOUR RECORD: "
					+ Float.toString((float) high_score / 10) + "sec");
			// Example: new 180 and best 150 show "TIME: 18.0sec" and, on the next line, "YOUR
			// RECORD: 15.0sec".
			result.setTextColor(Color.WHITE);
		}

		ImageButton continueButton = (ImageButton) findViewById(R.id.cont); // 続けるボタン
		ImageButton exitButton = (ImageButton) findViewById(R.id.ex);
		ImageButton rankingButton = (ImageButton) findViewById(R.id.rank);
		ImageButton shareButton = (ImageButton) findViewById(R.id.sh);
		db.close();

		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The main activity's onPause is called directly before it is restarted.
				Global.mainActivity.onPause();
				// 続けるボタンを押した時にリスタートを行う。
				Intent intent = new Intent(SubActivity2.this,
						MainActivity.class);
				// With CLEAR_TOP, a running MainActivity instance receives the intent and the
				// activities above it, including this one, are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SubActivity2.this.startActivity(intent);
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the main activity held in Global and this activity are finished, so neither
				// stays on the back stack.
				Global.mainActivity.finish();
				SubActivity2.this.finish();
			}
		});
		rankingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Global.mainActivity.launchDashboard();
			}
		});

		// 共有ボタン起動
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// ACTION_SEND with text/plain and the store link as EXTRA_TEXT; createChooser
				// makes the user pick an app each time.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				String content = "https://play.google.com/store/apps/details?id=com.calrania.speedbomber"
						+ " \n";
				intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(intent, "Select application"));
			}
		});
	}
}
