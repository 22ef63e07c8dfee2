package com.calrania.speedbomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garbevan.TestHost;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Vertex count of the last glDrawArrays call, written by the GL proxy.
	 */
	private int drawnVertices;

	@Test
	public void aRoundBurstsOnEachBombAndEndsOnTheResultScreenWithItsTime() {
		GameServer server = TestHost.startServer();
		try {
			long before = SystemClock.elapsedRealtime();
			MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Robolectric gives GL no surface: the renderer is driven as the GL thread would.
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> {
						if (method.getName().equals("glDrawArrays")) {
							drawnVertices = (Integer) args[2];
						}
						// Every GL call does nothing; only draw counts are observed.
						return null;
					});
			// A 320x480 surface; the taps at 160,240 hit its centre.
			game.mRenderer.onSurfaceChanged(gl, 320, 480);

			for (int bomb = 1; bomb <= MainActivity.BOMBS_PER_ROUND; bomb++) {
				// Advancing the main looper a second per bomb makes the round last at least 5 s of
				// SystemClock time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 240, 0));
				game.mRenderer.onDrawFrame(gl);
				if (bomb == 1) {
					// a burst of 20 particles, two triangles each
					assertEquals(20 * 6, drawnVertices);
				}
			}

			// getNextStartedActivity consumes the intent, so the check after the extra tap sees
			// only new starts.
			Intent result = shadowOf(game).getNextStartedActivity();
			assertEquals(SubActivity2.class.getName(), result.getComponent().getClassName());
			// five bombs a second apart: at least 5.0 sec, in tenths, and no more than the clock ran
			long tenths = Long.parseLong(result.getStringExtra("elapsedTime"));
			// Elapsed milliseconds / 100 gives tenths, e.g. 5000 ms -> 50.
			assertTrue(tenths >= 50 && tenths <= (SystemClock.elapsedRealtime() - before) / 100);

			// a round has its fixed number of bombs: a further tap starts nothing
			game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 240, 0));
			assertEquals(null, shadowOf(game).getNextStartedActivity());

			// particles go out after their life span of 30 frames
			for (int frame = 0; frame < 30; frame++) {
				game.mRenderer.onDrawFrame(gl);
			}
			assertEquals(0, drawnVertices);
		} finally {
			server.stop();
		}
	}
}
