/*
 * Logs the game in against the local test server, which holds one splash already running and two
 * that start later. The running splash shows as a dialog at login, while each later one is
 * scheduled as an alarm. Firing the alarms posts status-bar notifications. Each notification's tap
 * intent opens SplashActivity for its own splash, and a touch on the image or on the dismiss
 * button finishes the activity.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.api.util.Aes256;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * A current splash of the session shows at login; its coming splashes are scheduled as status-bar
	 * notices, each opening SplashActivity with its own splash, and a touch (on the splash or its
	 * dismiss button) closes it.
	 */
	@Test
	public void sessionSplashesAreNoticedAndShownUntilTouched() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			// Times are in epoch seconds: splash 6 began 60 s ago and ends in 600 s, so it is
			// current; 7 starts in 3600 s and 8 in 3660 s.
			long now = System.currentTimeMillis() / 1000, start = now + 3600;
			server.splashes.put(GameServer.obj("id", 6, "start_at", String.valueOf(now - 60), "end_at", String.valueOf(now + 600), "text", "Today only"))
					.put(GameServer.obj("id", 7, "start_at", String.valueOf(start), "text", "Bomb sale"))
					.put(GameServer.obj("id", 8, "start_at", String.valueOf(start + 60), "text", "New stage", "link_url", "http://example.invalid/stage"));
			Application app = RuntimeEnvironment.getApplication();
			Robolectric.buildActivity(MainActivity.class).setup();
			ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
			// Only the two future splashes, 7 and 8, get alarms; the current one is shown straight
			// away instead.
			TestHost.await("notices scheduled", () -> alarms.getScheduledAlarms().size() == 2);
			assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.splash_imageButton));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				alarm.operation.send(); // what the alarm does at the splash's start
			}
			// Runs the main looper so the work queued by the fired alarms posts its notifications
			// before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			NotificationManager notices = app.getSystemService(NotificationManager.class);

			// Each notification is posted under its splash's id, so id 8 finds splash 8's tap
			// intent.
			Intent tap = shadowOf(shadowOf(notices).getNotification(8).contentIntent).getSavedIntent();
			assertEquals(8, tap.getIntExtra("splash_id", -1));
			// The game key travels encrypted, and it decrypts with splash 8's start_at string
			// (start + 60) as the key.
			assertEquals(GameServer.GAME_KEY, Aes256.decryptString(String.valueOf(start + 60), tap.getStringExtra("game_key")));
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// Splash 8 has a link_url, so touching the image both finishes the activity and starts
			// a view of that link.
			dialog.findViewById(R.id.splash_imageButton).performClick();
			assertTrue(splash.isFinishing());
			assertEquals("http://example.invalid/stage", shadowOf(splash).getNextStartedActivity().getDataString());

			tap = shadowOf(shadowOf(notices).getNotification(7).contentIntent).getSavedIntent();
			assertEquals(7, tap.getIntExtra("splash_id", -1));
			splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
			// Splash 7 has no link; the dismiss button alone must close it.
			ShadowDialog.getLatestDialog().findViewById(R.id.splash_dissmissButton).performClick();
			assertTrue(splash.isFinishing());
		} finally {
			server.stop();
		}
	}
}
