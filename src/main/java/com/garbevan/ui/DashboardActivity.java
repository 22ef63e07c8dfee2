package com.garbevan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevan.Global;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanCoreListener;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.NullConnectionStatusManagerListener;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.DashboardView;
import com.garbevan.ui.parts.DashboardViewListener;
import com.garbevan.util.MiscUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The Activity for Garbevan service.
 * 
 */
public class DashboardActivity extends BaseDashboardActivity {
	
	public static final String INTENT_EXTRA_HIDE_HEADER = "com.garbevan.Dashboard.hideHeader";
	public static final String INTENT_EXTRA_OPEN_URI = "com.garbevan.Garbevan.url";
	
	protected static final int REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER = 0;
	protected static final int REQUEST_CODE_OPEN_UPDATE_ACTIVITY = 1;
	
	/**
	 * Page file names for which the screen is kept on. Matching is on the exact file name taken
	 * from the URL.
	 */
	private static final ArrayList<String> KEEP_SCREEN_PAGES = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

		{
			add("inroom_joined.html");
			add("inroom.html");
			add("quickmatch.html");
		}
	};

	private AlertDialog.Builder alertOfUnknownHostException;
	private DashboardView dashboard;
	private TextView nameLabel;
	private Bitmap background;
	
	/**
	 * ImageView.setAlpha uses a 0 to 255 scale, so 255 is fully opaque and 50 is about 20%
	 * visible.
	 */
	private final int SET_ALPHA_OPACITY = 255; 
	private final int SET_ALPHA_TRANSLUCENT = 50; 
	
	NativeRequest callbackRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pn_dashboard);
		
		// Setup views
		nameLabel = (TextView) findViewById(R.id.TextView01);
		nameLabel.setText("");
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.Dashboard_LinearLayout02);
		boolean hideHeader = getIntent().getBooleanExtra(INTENT_EXTRA_HIDE_HEADER, false);
		// Detaches the header layout and makes the outer layout the content view again, so the
		// header disappears.
		if (hideHeader) {
			LinearLayout outerLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
			outerLayout.removeView(headerLayout);
			setContentView(outerLayout);
		}
		
		// Setup Dashboard view
		dashboard = (DashboardView) findViewById(R.id.WebView01);
		// When garbevan is null the dashboard gets no Garbevan instance, no home URL and no connection
		// listener.
		if (garbevan != null) {
			dashboard.setGarbevan(garbevan);
			dashboard.setHomeDashboardUrl(garbevan.getWebUiResourceUpdateManager().getHomeScreenUrl());
			
			garbevan.getConnectionStatusManager().addTCPStatusListener("DashboardActivity", new ConnectionStatusListener());
		}
		
		if (savedInstanceState == null) {
			if ( garbevan != null ) {
				User user = garbevan.getCurrentUser();
				// Shows the username cut to 15 characters, or the label "GARBEVAN" when no user is
				// signed in.
				nameLabel.setText((user == null) ? "GARBEVAN" : StringUtil.truncateString(user.getUsername(), 15));
				dashboard.setTitleText(garbevan.getConfig().mGameTitle);
				String openUri = getIntent().getStringExtra(INTENT_EXTRA_OPEN_URI);
				
				// If there's no need to update HTML UI, load URL immediately. 
				if (garbevan.getWebUiResourceUpdateManager().hasNeededUIUpdate() == false) {
					dashboard.loadUrl(openUri);
					
				// If there's a need to udate HTML UI, show the activity to update UI.
				} else {
					// Loading of openUri is put off until the update activity returns.
					// onActivityResult then loads its stack_uri or the home page.
					startUIUpdateActivity(openUri);
				}
			}
		} else {
			// onCreate() was called again, e.g. after rotation.
			// In such a case, we skip loading home url and restore the WebView, name label
			// and background from the saved bundle.
			nameLabel.setText(savedInstanceState.getCharSequence("nameLavel"));
			dashboard.restoreState(savedInstanceState);
			background = savedInstanceState.getParcelable("background");
			if (background != null) {
				dashboard.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			}
		}
		
		// Sets up binder which will be given to DseahboardView to control native Activity through 
		// NativeReuqest from a WebView.
		this.callbackRequest = null;
		dashboard.setNativeRequestController(new NativeRequestController() {
			@Override
			public void startActivityForResult(Intent intent, NativeRequest callback) {
				DashboardActivity.this.callbackRequest = callback;
				// Starts activity with request code, which shall be used by Dashboard to catch onActivityReuslt.
				DashboardActivity.this.startActivityForResult(intent, REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER);
			}
			
			@Override
			public void dismissDashboard() {
				DashboardActivity.this.dismissDashboard();
			}
		});
		dashboard.registerDashboardViewListener(DashboardActivity.class.getName(), new DashboardActivityDashboardViewListener());
	}
	
	private void updateKeepScreenFlag(final String url) {
		if (url.contains("garbevan://")) {
			return;
		}
		try {
			String filename = MiscUtil.getFileNameFromURL(new URL(url));
			if (KEEP_SCREEN_PAGES.contains(filename)) {
				// Keep the screen on while one of these pages is shown.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				// Switch to a page which doesn't need Locking Screen
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Switch to a page which doesn't need Locking Screen
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Switch to a page which doesn't need Locking Screen
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void setHeaderButtonsAlpha() {
		String viewing = dashboard.getUrl(); 
		if ( GarbevanController.getInstance() != null ) {
			// Button permissions come from the page cache. Until the current URL is cached the
			// check is repeated every 500 ms, with no upper limit on retries.
			if ( Global.getPageCache(viewing) != null ) {
				if ( Global.checkCanUseButtons(Global.Buttons.HOME, viewing) ) {
					setHomeButtonAlpha(SET_ALPHA_OPACITY);
				} else {
					setHomeButtonAlpha(SET_ALPHA_TRANSLUCENT);
				}
				
				if ( Global.checkCanUseButtons(Global.Buttons.CLOSE, viewing) ) {
					setDismissButtonAlpha(SET_ALPHA_OPACITY);
				} else { 
					setDismissButtonAlpha(SET_ALPHA_TRANSLUCENT);
				}
			} else {
				// page not cached yet, retry later
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setHeaderButtonsAlpha();
					}
				}, 500);
			}
		} else {
			PNLog.w(LogFilter.DASHBOARD, "setHeaderButtonsAlpha. GarbevanController is null");
		}
	}
	
	private void setHomeButtonAlpha(int alpha) {
		ImageView home = (ImageView)findViewById(R.id.HomeButton);
		if ( home != null ) {
			home.setAlpha(alpha);
		}
	}
	
	private void setDismissButtonAlpha(int alpha) {
		ImageView dismiss = (ImageView)findViewById(R.id.DismissButton);
		if ( dismiss != null ) {
			dismiss.setAlpha(alpha);
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history is saved so restoreState in onCreate can bring it back after the
		// activity is recreated.
		dashboard.saveState(outState);
		outState.putCharSequence("nameLavel", nameLabel.getText());
		if (background != null) {
			outState.putParcelable("background", background);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( garbevan != null ) {
			Bitmap background = garbevan.getWebUiResourceUpdateManager().getBackgroundBitmap();
			
			// Registered again on every resume because onStop removes it; the shared
			// "DashboardActivity" key keeps it to a single entry.
			garbevan.getConnectionStatusManager().addTCPStatusListener("DashboardActivity", new ConnectionStatusListener());
			GarbevanCore.getInstance().registerGarbevanCoreListener(getClass().getSimpleName(), new LocalGarbevanCoreListener());
			
			if ( background == null ) {
				PNLog.e(LogFilter.DASHBOARD, "Bitmap is null");
			} else {
				dashboard.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			}
			// Makes this activity the base dashboard only when no other one is set; onStop clears
			// it again.
			if (garbevan.getBaseDashboard() == null ) {
				garbevan.setBaseDashboard(this);
			}
		}
	}
	
	/**
	 * Called when the activity becomes invisible to user,
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Remove the connection status listener while the activity is not visible.
		if (garbevan != null) {
			garbevan.getConnectionStatusManager().deleteTCPStatusListener("DashboardActivity");
		}
		
		if ( GarbevanController.getInstance() != null && GarbevanController.getInstance().getBaseDashboard() != null ) {
			GarbevanController.getInstance().setBaseDashboard(null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// callbackRequest is set by startActivityForResult with a NativeRequest; it is null when this
		// activity was recreated while the started activity was open, and the result is then dropped.
		if (requestCode == REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER) {
			if (callbackRequest != null) {
				callbackRequest.onActivityResult(data);
			}
			callbackRequest = null;
			
		} else {
			if (requestCode == REQUEST_CODE_OPEN_UPDATE_ACTIVITY) {
				// The UI files may have changed during the update, so the WebView cache is cleared
				// before the next page is loaded.
				dashboard.clearCache(true);
				
				if (data == null) {
					dashboard.loadHome();
				} else {
					String stackUri = data.getStringExtra("com.garbevan.ui.UpdateDashboardActivity.stack_uri");
					if (stackUri != null) {
						PNLog.i(LogFilter.DASHBOARD, "DashboardActivity starts to load stack URI. " + stackUri);
						dashboard.loadUrl(stackUri);
						
					} else {
						dashboard.loadHome();
					}
				}
			}
			
			// Any other result code, including the update one, is also passed to the Facebook
			// manager and then to the superclass.
			GarbevanController.getInstance().getFacebookManager().onFacebookAuthorize(requestCode, resultCode, data);
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void startActivityForResult(Intent intent, NativeRequest callback) {
		this.callbackRequest = callback;
		startActivityForResult(intent, REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		//1. Check Dashboard ViewStack to back 
		if (keyCode == KeyEvent.KEYCODE_BACK && dashboard.goBack() == true) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	public void onReloadClick(View view) {
		dashboard.reload();
	}

	@Override
	public void onException(Exception exn) {
		PNLog.w(LogFilter.APPLICATION, "Get Exception");
		if (exn != null) {
			if (exn.getCause() != null) {
				String result = exn.getCause().toString();
				PNLog.w(LogFilter.APPLICATION, result);
				
				if (result.contains("UnknownHostException")) {
					result.contains("gameservice.example");
				}
			}
		}
	}
	
	@Override
	public void dismissDashboard() {
		finish();
	}
	
	public void onHomeClick(View view) {
		PNLog.i(LogFilter.DASHBOARD, "onHomeClicked");
		if ( Global.checkCanUseButtons(Global.Buttons.HOME, dashboard.getUrl()) ) {
			dashboard.loadHome();
		}
	}
	
	public void onDismissClick(View view) {
		PNLog.i(LogFilter.DASHBOARD, "onDismissClicked");
		if ( Global.checkCanUseButtons(Global.Buttons.CLOSE, dashboard.getUrl()) ) {
			dismissDashboard();
		}
	}

	@Override
	public void onGameUpdateCatched(String marketURL) {
	}

	@Override
	public void onUserUpdate() {
		// Posts to a Handler made on the calling thread, so the label is changed on the UI thread
		// only if this method runs on a Looper thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				nameLabel.setText((garbevan.getCurrentUser() == null) ? "GARBEVAN" : StringUtil.truncateString(garbevan.getCurrentUser().getDisplayname(), 15));
			}
		});
	}

	@Override
	public void onSwitchUser(User user) {
		onUserUpdate();
	}

	@Override
	public void onLogOut() {
		
	}
	
	@Override
	public void onLogIn() {
		
	}
	
	private void setAlertOfUnknownHostException() {
		alertOfUnknownHostException = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.PN_UI_Connection_Fail))
				.setMessage("UnknownHostException")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DashboardActivity.this.finish();
						alertOfUnknownHostException = null;
					}
				});
	}
	
	private class ConnectionStatusListener extends NullConnectionStatusManagerListener {
		@Override
		public void onConnectionStatusUpdate(boolean isConnecting) {
			// If Garbevan cannot connect the server and the current page cannot be read offline,
			// Garbevan shows toast and go to Home page.
			if (isConnecting == false && (GarbevanController.getInstance() != null)) {
				// Pages that can be read offline stay open when the connection drops; any other
				// page shows a toast and returns to home.
				if ( !Global.canOfflineReadable(dashboard.getUrl()) ) {
					Toast.makeText(DashboardActivity.this, 
							DashboardActivity.this.getResources().getString(R.string.PN_UI_NETWORKERROR_disconnected_from_server), 
							Toast.LENGTH_LONG).show();
					dashboard.loadHome();
				}
			}
		}
	}
	
	/**
	 * Starts UI updating Activity.
	 * 
	 * @param stackUri When update is done, Activity will request to Dashboard to show the given URI when update is done.
	 */
	private void startUIUpdateActivity(String stackUri) {
		// The extras use the DashboardView key prefix, while the result is read back with the
		// UpdateDashboardActivity key.
		Intent intent = new Intent(dashboard.getContext(), dashboard.getUpdateDashboardActivity());
		intent.putExtra("com.garbevan.ui.parts.DashboardView.stack_uri", stackUri);
		intent.putExtra("com.garbevan.ui.parts.DashboardView.extract_only", isExtractionOnly());
		PNLog.i(LogFilter.DASHBOARD, "Dashboard must start UI update activity. " + intent.toString()
				+ ". stack_uri is " + stackUri + ". extract_only  is " + isExtractionOnly());
		
		startActivityForResult(intent, REQUEST_CODE_OPEN_UPDATE_ACTIVITY);
	}
	
	/**
	 * Checks whether library should download UI HTML from server or unzip from cache of assets.
	 * 
	 * @return true If extraction is enough to prepare WebView for rendering HTML content.
	 */
	private boolean isExtractionOnly() {
		boolean isOnline = garbevan.isConnectedToNetwork();
		
		// Without an active session the UI is only extracted locally.
		boolean hasActiveSession = GarbevanCore.getInstance().hasActiveSession();
		
		// Extraction only happens when the device is offline or there is no active session, for
		// example online without a session still gives true.
		return !isOnline || !hasActiveSession;
	}
	
	private class LocalGarbevanCoreListener implements GarbevanCoreListener {
		@Override
		public void onSessionCreated() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionCreated has been called.");
		}
		@Override
		public void onSessionInactivated() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionInactive has been called.");
			// When the session ends, any page other than home is replaced by home; home itself is
			// left alone so it is not reloaded.
			if (!dashboard.isHome()) {
				dashboard.loadHome();
			}
		}
		@Override
		public void onSessionActivated() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionActive has been called.");
		}
		@Override
		public void onSessionDestroyed() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionLost has been called.");
			if (!dashboard.isHome()) {
				dashboard.loadHome();
			}
		}
	}
	
	
	private class DashboardActivityDashboardViewListener implements DashboardViewListener {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (nameLabel != null) {
				String myName = nameLabel.getText().toString();
				
				if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getCurrentUser() != null) {
					String garbevanName = GarbevanController.getInstance().getCurrentUser().getDisplayname();
					// The label is only rewritten when the name has changed. It is not truncated
					// here, unlike in onCreate and onUserUpdate.
					if (!myName.equals(garbevanName) ) {
						nameLabel.setText(garbevanName);
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setHeaderButtonsAlpha();
		}

		@Override
		public void shouldOverrideUrlLoading(WebView view, String url) {
			updateKeepScreenFlag(url);
		}
	}
}
