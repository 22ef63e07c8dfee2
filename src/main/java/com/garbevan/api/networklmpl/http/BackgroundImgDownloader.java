package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the game's background image into the app's files directory (InternalSettings.GAME_BACK_IMG).
 */
public class BackgroundImgDownloader {

	public static void getBackgroundImg(final String url) {
		if (url == null || url.length() == 0) return;
		final File dir = GarbevanController.getInstance().getAppContext().getFilesDir();
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					byte[] data = HTTPService.readAll(in);
					FileOutputStream out = new FileOutputStream(new File(dir, InternalSettings.GAME_BACK_IMG));
					out.write(data);
					out.close();
				} catch (Exception e) {
					PNLog.w(LogFilter.HTTP_REQUEST, "background image download failed: " + e);
				}
			}
		}.start();
	}
}
