/*
 * Keeps static per-URL page settings for the UI: whether a page can be read offline and which
 * header buttons it disables. It also holds a global lock that blocks every button. setPageCache
 * writes an entry and the check methods read it. init replaces the cache with an empty map and
 * unlocks the buttons.
 */
package com.garbevan;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class Global {

	private final static String OFFLINE_READABLE = "offline_readable";
	private final static String DISABLED_HEADER_BUTTONS = "disabled_header_buttons";

	/**
	 * Keyed by URL; each value maps the two key constants above to strings. Putting the same url
	 * again replaces the earlier entry.
	 */
	private static HashMap<String, HashMap<String, String>> mPageCache = new HashMap<String, HashMap<String, String>>();

	public enum Buttons {
		HOME, CLOSE, BACK
	}
	
	
	private static boolean buttonsLock = false;

	public static void init() {

		// reset cache
		mPageCache = new HashMap<String, HashMap<String, String>>();
        Global.buttonsLock = false;
	}

	public static void setPageCache(String url, boolean offline_readable,
			String disabled_header_buttons) {

		HashMap<String, String> value = new HashMap<String, String>();
		// The boolean is stored as the text "true" or "false".
		value.put(OFFLINE_READABLE, String.valueOf(offline_readable));
		value.put(DISABLED_HEADER_BUTTONS, disabled_header_buttons);

		mPageCache.put(url, value);
	}

	public static HashMap<String, String> getPageCache(String url) {

		return mPageCache.get(url);
	}

	public static boolean canOfflineReadable(String url) {

		// A URL that was never cached counts as readable offline. A cached "false", or a missing
		// value, returns false.
		boolean result = true;
		HashMap<String, String> value = mPageCache.get(url);

		if (value != null) {

			String offlineReadable = value.get(OFFLINE_READABLE);

			if (offlineReadable == null || offlineReadable.equals("false")) {

				result = false;
			}
		}

		return result;
	}

	public static String getDisabledButtons(String url) {

		HashMap<String, String> value = mPageCache.get(url);
		String disabled_buttons = null;

		// An uncached URL returns "none"; a cached one returns the stored string, which may be
		// null.
		if (value == null) {

			return "none";

		} else {

			disabled_buttons = value.get(DISABLED_HEADER_BUTTONS);
		}

		return disabled_buttons;
	}

	public static boolean checkCanUseButtons(Buttons name, String url) {

		if (url == null) {

			PNLog.w(LogFilter.UI, "URL is null");
			throw new IllegalArgumentException("URL is null");
		}

		// The lock is checked before any per-page setting, so a locked state disables every
		// button.
		if (Global.getButtonsLock()) {

			return false;
		}

		String check = Global.getDisabledButtons(url);
		boolean result = true;

		// Example: "home" disables only HOME; "back" disables only BACK; "all" disables all three;
		// "none" leaves all three enabled.
		switch (name) {

			case HOME:
				result = check.equals("all") || check.equals("home") ? false : true;
				break;

			case CLOSE:
				result = check.equals("all") ? false : true;
				break;

			case BACK:
				result = check.equals("back") || check.equals("all") ? false: true;
				break;

			default:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * Synchronized with getButtonsLock, so readers see the latest lock value.
	 */
	public static synchronized void setButtonsLock(boolean lock, String caller) {

		PNLog.d(LogFilter.UI," call Button Lock. to " + (lock ? "lock" : "unlock"));
		Global.buttonsLock = lock;
	}

	public static synchronized boolean getButtonsLock() {

		return Global.buttonsLock;
	}
}
