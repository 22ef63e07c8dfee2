/*
 * Opens the result screen SubActivity2 with elapsed times in tenths of a second, after a login
 * against a local GameServer. It checks the shown text and the best time in the highscore table,
 * then presses each button and checks the activity it starts, or that both screens finish.
 */
package com.calrania.speedbomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.garbevan.GarbevanCore;
import com.garbevan.InternalSettings;
import com.garbevan.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SubActivity2Test {

	@Test
	public void theResultKeepsANewRecordPostsItAndItsButtonsLeadOn() {
		GameServer server = TestHost.startServer();
		try {
			MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
			TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());

			// "123" tenths is 12.3 sec, the first result, so it becomes the record.
			SubActivity2 first = result("123");
			assertEquals("NEW RECORD!  12.3sec", text(first));
			assertEquals("123", storedRecord());

			// 200 (20.0 sec) is slower than 123, so the stored record stays 123 and both times are
			// shown.
			SubActivity2 second = result("200");
			assertEquals("TIME: 20.0sec \nYOUR RECORD: 12.3sec", text(second));
			assertEquals("123", storedRecord());

			second.findViewById(R.id.cont).performClick();
			Intent again = shadowOf(second).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

			second.findViewById(R.id.rank).performClick();
			// The ranking tap starts the dashboard from the game activity, not from the result
			// screen.
			assertEquals(InternalSettings.mDashboardActivity.getName(),
					shadowOf(game).getNextStartedActivity().getComponent().getClassName());

			second.findViewById(R.id.sh).performClick();
			Intent chooser = shadowOf(second).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.calrania.speedbomber"));

			second.findViewById(R.id.ex).performClick();
			assertTrue(second.isFinishing() && game.isFinishing());
		} finally {
			server.stop();
		}
	}

	private static SubActivity2 result(String elapsedTime) {
		Intent intent = new Intent().putExtra("elapsedTime", elapsedTime);
		// setup() runs the create, start and resume steps, so the screen reads its extra before
		// the test looks at it.
		ActivityController<SubActivity2> controller = Robolectric.buildActivity(SubActivity2.class, intent);
		return controller.setup().get();
	}

	private static String text(SubActivity2 screen) {
		return ((TextView) screen.findViewById(R.id.result)).getText().toString();
	}

	private static String storedRecord() {
		Cursor c = new MyDBHelper(Global.mainActivity).getReadableDatabase()
				.query("highscore", new String[] { "score" }, null, null, null, null, null);
		// Reads the first row only; on an empty table moveToFirst returns false and getString
		// would throw.
		c.moveToFirst();
		String record = c.getString(0);
		c.close();
		return record;
	}
}
