package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	/** Login, an achievement unlock and a grade change show their banners on the game's screen. */
	@Test
	public void loginAchievementAndGradeChangeShowBanners() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			// the icon downloads but is no image (decoded to null, as on a device): the banner takes the bundled icon
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			File icon = File.createTempFile("icon", ".png");
			icon.deleteOnExit();
			Files.write(icon.toPath(), "not an image".getBytes());
			String iconUrl = icon.toURI().toString();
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
			AchievementManager.showUnlockNotification(GarbevanController.getInstance(), Arrays.asList(1));
			TestHost.awaitTicking("achievement banner", () -> "First Round".contentEquals(title.getText()));
			assertEquals("Finish a round.", message.getText().toString());
			assertEquals("+10", ((TextView) game.findViewById(R.id.TextView03)).getText().toString());
			assertNotNull(((ImageView) game.findViewById(R.id.ImageView02)).getDrawable());

			MatchManager.showGradeNotif(-5, 95);
			TestHost.awaitTicking("grade banner", () -> "Grade down".contentEquals(title.getText()));
			assertEquals("-5 points: now 95", message.getText().toString());
		} finally {
			server.stop();
		}
	}
}
