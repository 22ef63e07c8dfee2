/*
 * Shows a screen that runs a web UI resource update through the manager obtained from garbevan,
 * tracking it with a progress bar and one visible label out of five stages. onCreate builds the
 * manager listener and starts the update, onStart attaches that listener to the manager, and
 * onPause detaches it when the activity is finishing while still marked as updating. The listener
 * closes the screen through finish() on success, or through dismissDashboard() on failure or
 * exception after marking the update interrupted. finish() only cancels while an update runs;
 * otherwise it returns the stack URI from the launching intent with a result code telling whether
 * the update was interrupted.
 */
package com.garbevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbevan.GarbevanError;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class UpdateDashboardActivity extends BaseDashboardActivity {

	/**
	 * True from just before the update starts until the listener reports success, failure or
	 * exception; finish() reads it to choose between cancelling and closing.
	 */
	private boolean isResourceUpdating;
	/**
	 * Set on failure or exception, and makes finish() report result code 2 instead of RESULT_OK.
	 */
	private boolean isUpdateInterrupted;
	public static final String INTENT_EXTRA_STACK_URI = "com.garbevan.ui.parts.DashboardView.stack_uri";
	public static final String INTENT_EXTRA_EXTRACT_ONLY = "com.garbevan.ui.parts.DashboardView.extract_only";
	public static final String RESULT_INTENT_EXTRA_STACK_URI = "com.garbevan.ui.UpdateDashboardActivity.stack_uri";
	
	/**
	 * Index into progressMessage of the stage label now shown; it starts at 0, the extract label.
	 */
	private int progressState;
	private TextView progressMessage[];
	private ProgressBar progressBar;
	private WebUiResourceUpdateManager webUIResourceUpdateManager;
	private WebUiResourceUpdateManagerListener webUIResourceUpdateManagerListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pn_update);

		progressBar = (ProgressBar)findViewById( R.id.ProgressBar02);
		// Stage numbers from onProgressChanged index this array, so its order fixes the mapping: 0
		// extract, 1 waiting, 2 download, 3 verify, 4 copy.
		progressMessage = new TextView[]{
				(TextView)findViewById( R.id.TextViewExtract),
				(TextView)findViewById( R.id.TextViewWaiting),
				(TextView)findViewById( R.id.TextViewDownload),
				(TextView)findViewById( R.id.TextViewVerify),
				(TextView)findViewById( R.id.TextViewCopy)
		};

		// Defaults to true when the launching intent carries no such extra.
		final boolean extractOnly = getIntent().getBooleanExtra(INTENT_EXTRA_EXTRACT_ONLY, true);

		this.isResourceUpdating = false;
		this.isUpdateInterrupted = false;
		// Without garbevan no update starts, and onStart() also skips setting the listener.
		if (garbevan == null) {
			return;
		}
		webUIResourceUpdateManager = garbevan.getWebUiResourceUpdateManager();
		webUIResourceUpdateManagerListener = new WebUiResourceUpdateManagerListener() {
			@Override
			public void onSuccess() {
				isResourceUpdating = false;
				finish();
			}
			@Override
			public void onFailed(GarbevanError error) {
				PNLog.e(LogFilter.DASHBOARD, "Failed webUIResourceUpdateManager. " + (error == null ? "" : error.toString()) );
				isResourceUpdating = false;
				isUpdateInterrupted = true;
				UpdateDashboardActivity.this.dismissDashboard();
			}
			@Override
			public void onException(Exception exn) {
				exn.printStackTrace();
				isResourceUpdating = false;
				isUpdateInterrupted = true;
				dismissDashboard();
			}
			@Override
			public void onProgressChanged(int state, int progress, int total) {
				// A progress of -1 means the amount is unknown; otherwise, for example, progress
				// 30 of total 120 fills a quarter of the bar.
				if ( progress == -1 ) {
					progressBar.setIndeterminate( true );
				} else {
					progressBar.setIndeterminate( false );
					progressBar.setMax( total );
					progressBar.setProgress( progress );
				}
				// Labels switch only when the stage changes: a state going from 2 to 3 hides the
				// download label and shows the verify label.
				if ( progressState != state ) {
					progressMessage[ progressState ].setVisibility( View.INVISIBLE );
					progressMessage[ state	 ].setVisibility( View.VISIBLE );
					progressState = state;
				}
			}
		};
		// Set before the update starts, so a finish() during the update cancels it instead of
		// closing the screen.
		this.isResourceUpdating = true;
		progressState = 0;
		webUIResourceUpdateManager.automaticUpdateWithManifestUrl(extractOnly);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (garbevan != null) {
			// Attaches the listener built in onCreate each time the activity starts again.
			webUIResourceUpdateManager.setUpdateResourceListener(webUIResourceUpdateManagerListener);
		}
	}
	
	@Override
	public void finish() {
		PNLog.i(LogFilter.DASHBOARD, "UpdateDashboardActivity.finish. (Updating:" + isResourceUpdating + ")");
		// While updating, finish() only cancels. The activity closes later when onSuccess calls
		// finish() again with the flag cleared. This dereferences the manager, which is null when
		// garbevan was null.
		if (isResourceUpdating) {
			webUIResourceUpdateManager.cancel();
		} else {
			Intent transitIntent = getIntent();
			String stackUriString = transitIntent.getStringExtra(INTENT_EXTRA_STACK_URI);
			if (stackUriString != null) {
				Intent result = new Intent();
				result.putExtra(RESULT_INTENT_EXTRA_STACK_URI, stackUriString);
				// A result is set only when a stack URI was passed in; the URI goes back under the
				// result key.
				setResult(isUpdateInterrupted ? 2 : Activity.RESULT_OK, result);
			}
			super.finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A finishing activity whose update is still marked running drops its listener, so later
		// manager callbacks no longer reach it.
		if (isFinishing() && isResourceUpdating) {
			webUIResourceUpdateManager.setUpdateResourceListener(null);
		}
	}
	
	/**
	 * Login, logout, user switch and game update events are all ignored on this screen.
	 */
	@Override
	public void onLogIn() {
		
	}
	
	@Override
	public void onLogOut() {

	}
	@Override
	public void onSwitchUser(User user) {
		
	}
	@Override
	public void onGameUpdateCatched(String path) {
		
	}
}
