package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrania.speedbomber.MainActivity;
import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	/** Login and the two achievements of one unlock show their banners on the game's screen, in turn. */
	@Test
	public void loginAndAchievementUnlocksShowBannersInTurn() throws Exception {
		// The server runs for the whole test, and the finally block below always stops it.
		GameServer server = TestHost.startServer();
		try {
			// the icon downloads but is no image (decoded to null, as on a device): the banner takes the bundled icon
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			// A local file stands in for the icon, so the download needs no network. Its bytes are
			// not an image, so they decode to null.
			File icon = File.createTempFile("icon", ".png");
			icon.deleteOnExit();
			Files.write(icon.toPath(), "not an image".getBytes());
			String iconUrl = icon.toURI().toString();
			// The master-data wait below looks for this URL, so the unlock starts only once the
			// changed list is loaded.
			server.achievements.getJSONObject(0).put("icon_url", iconUrl);
			Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();
			TextView title = game.findViewById(R.id.TextView01);
			TextView message = game.findViewById(R.id.TextView02);

			TestHost.awaitTicking("login banner", () -> "Logged in".contentEquals(title.getText()));
			assertEquals("Welcome, " + GarbevanController.getInstance().getCurrentUser().getDisplayname() + "!", message.getText().toString());

			TestHost.awaitTicking("master data", () -> {
				for (Achievement a : MasterManager.getInstance().getAchievements()) {
					if (iconUrl.equals(a.getIconUrl())) return true;
				}
				return false;
			});
			// The achievement banners use the same title and message views as the login banner.
			// Unlocking before it hides would mix their texts.
			TestHost.awaitTicking("login banner gone", () -> game.findViewById(R.id.FrameLayout02).getVisibility() != View.VISIBLE);
			AchievementManager.showUnlockNotification(GarbevanController.getInstance(), Arrays.asList(1, 2));
			Thread.sleep(500); // each banner is queued from a thread of its own: both are queued before the looper runs on
			// both banners show, one after the other (in either order)
			Map<String, String> shown = new HashMap<String, String>();
			// The condition is polled, and each banner is seen only while it shows. So the map
			// keeps the texts seen under each title.
			TestHost.awaitTicking("both achievement banners", () -> {
				shown.put(title.getText().toString(), message.getText() + " " + ((TextView) game.findViewById(R.id.TextView03)).getText()
						+ " " + (((ImageView) game.findViewById(R.id.ImageView02)).getDrawable() != null));
				return shown.containsKey("First Round") && shown.containsKey("Speedster");
			});
			// The message, the TextView03 text and whether an image is set, joined by spaces. true
			// means a drawable is set despite the broken icon.
			assertEquals("Finish a round. +10 true", shown.get("First Round"));
		} finally {
			server.stop();
		}
	}
}
