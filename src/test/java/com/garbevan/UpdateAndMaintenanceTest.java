package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * J19 and the maintenance alert: when the server asks for a newer version the game (update type 0)
 * recommends it and opens its market page; a server under maintenance is told in an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndMaintenanceTest {

    @Test
    public void updateIsRecommendedAndMaintenanceAlerted() throws Exception {
        GameServer server = TestHost.startServer();
        HttpEventObserver.POLL_INTERVAL_MILLIS = 100; // the event poll notices a dropped session soon
        try {
            MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The first login gives an active session.
            TestHost.await("login", () -> GarbevanCore.getInstance().hasActiveSession());

            // The server wants a newer version when the dropped session is replaced.
            server.needUpdate = true;
            synchronized (server) {
                // Dropping every session makes the 100 ms poll notice, and the login that replaces
                // it gets the update answer.
                server.sessions.clear();
            }
            TestHost.await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(game.getString(R.string.PN_UI_New_version_available), shadowOf(update).getTitle().toString());
            // a recommendation only: login goes on
            assertFalse(GarbevanController.getInstance().isShowingUpdateDialog());
            // The positive button opens the market page.
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the click's posted work before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals(server.game.getString("market_url"), market.getDataString());

            // Under maintenance: the next login try, after its back-off (15 s of real time and of
            // the looper's clock), brings the alert.
            server.needUpdate = false;
            server.maintenance = true;
            // Each round moves the looper 1 s and sleeps 100 ms, about 25 s in all against the 15
            // s back-off. The type check skips the update alert, which is still the latest dialog
            // until then.
            for (int i = 0; !(ShadowDialog.getLatestDialog() instanceof GarbevanAlertDialog); i++) {
                assertTrue("timed out waiting for the maintenance alert", i < 250);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(100);
            }
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(game.getString(R.string.PN_UI_SERVERERROR_maintenance_title), shadowOf(alert).getTitle().toString());
        } finally {
            server.stop();
        }
    }
}
