package com.garbevan.ui;

import android.app.Activity;
import android.os.Bundle;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanListener;
import com.garbevan.User;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Base of the dashboard screens. Holds the SDK controller (null when the SDK is not set up) and
 * receives the GarbevanListener events the controller forwards to the visible dashboard.
 */
public abstract class BaseDashboardActivity extends Activity implements GarbevanListener {

	/**
	 * Null when the SDK is not set up, so subclasses must check before use.
	 */
	protected GarbevanController garbevan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		garbevan = GarbevanController.getInstance();
	}

	/**
	 * While shown, the dashboard is the foreground activity (purchases start from it).
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume so the dashboard becomes the main activity again after another
		// screen was shown.
		GarbevanController.setMainActivity(this);
	}

	@Override
	protected void onPause() {
		// Cleared only if still this activity, so a screen that registered itself meanwhile keeps
		// its place.
		if (GarbevanController.getMainActivity() == this) {
			GarbevanController.setMainActivity(null);
		}
		super.onPause();
	}

	public void dismissDashboard() {
		finish();
	}

	@Override
	public void onException(Exception e) {
		// Errors are only logged here; subclasses override to show them.
		PNLog.e(LogFilter.BASE_DASHBOARD, e);
	}

	@Override
	public void onFailure(GarbevanError error) {
		PNLog.w(LogFilter.BASE_DASHBOARD, "onFailure. " + error);
	}

	/**
	 * Empty defaults let a dashboard override only the events it handles.
	 */
	@Override
	public void onUserUpdate() {
	}

	@Override
	public void onSessionCreated(User user) {
	}

	@Override
	public void onDeviceStateChange(boolean isChanged) {
	}

	@Override
	public void onSessionCreatedWithDataSynced() {
	}

	@Override
	public void onTwitterLinkChange() {
	}

	@Override
	public void onSessionLost() {
	}
}
