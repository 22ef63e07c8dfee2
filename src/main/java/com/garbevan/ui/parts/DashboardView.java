package com.garbevan.ui.parts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.Global;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeConnection;
import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.NativeRequestController;
import com.garbevan.ui.UpdateDashboardActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The dashboard's web UI: a WebView (with the title shown on top while a page loads) whose "garbevan://<controller>/<selector>?guid=..&k=v" navigations are run as
 * NativeRequests and answered back to the page's JavaScript.
 */
public class DashboardView extends FrameLayout {

	/**
	 * One slash only: the cut path keeps its leading "/", as the example in
	 * shouldOverrideUrlLoading shows.
	 */
	private static final String NATIVE_SCHEME = "garbevan:/";

	private final WebView webView;
	private final TextView titleView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, DashboardViewListener> listeners = new HashMap<String, DashboardViewListener>();
	private GarbevanController garbevan;
	private NativeRequestController nativeRequestController;
	private String homeUrl;
	/** The page shown; "javascript:" calls are not pages. */
	private String currentUrl;

	public DashboardView(Context context) {
		this(context, null);
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webView = new WebView(context);
		// Transparent, so the activity's background shows where the page draws none.
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = webView.getSettings();
		// Pages reach the SDK through JavaScript navigations; without it no native request
		// arrives.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The web UI is loaded from files installed on disk.
		settings.setAllowFileAccess(true);
		webView.setWebViewClient(new DashboardWebViewClient());
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		titleView = new TextView(context);
		// Added after the WebView, so the FrameLayout draws the title above the page.
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setGarbevan(GarbevanController garbevan) {
		this.garbevan = garbevan;
	}

	public void setHomeDashboardUrl(String url) {
		homeUrl = url;
	}

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	public void setNativeRequestController(NativeRequestController controller) {
		nativeRequestController = controller;
	}

	public void registerDashboardViewListener(String key, DashboardViewListener listener) {
		// One listener per key: registering a key again replaces the earlier one. Listener call
		// order is unspecified.
		listeners.put(key, listener);
	}

	public Class<?> getUpdateDashboardActivity() {
		return UpdateDashboardActivity.class;
	}

	/**
	 * May be called from any thread (network callbacks run JavaScript); a null URL loads home.
	 */
	public void loadUrl(final String url) {
		// A WebView must be used on its UI thread; off it, the call is reposted and rechecked
		// there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
			return;
		}
		String target = (url == null) ? homeUrl : url;
		// javascript: calls run inside the current page, so they leave currentUrl and the page
		// cache alone.
		if (target != null && !target.startsWith("javascript:")) {
			setPage(target);
		}
		webView.loadUrl(target);
	}

	public void loadHome() {
		loadUrl(homeUrl);
	}

	public boolean isHome() {
		// false before any page is recorded.
		return homeUrl != null && homeUrl.equals(currentUrl);
	}

	public String getUrl() {
		return currentUrl;
	}

	/**
	 * @return true when handled: a page that disables back swallows it, else the web history is used.
	 */
	public boolean goBack() {
		if (currentUrl != null && !Global.checkCanUseButtons(Global.Buttons.BACK, currentUrl)) {
			// true keeps the caller from closing the dashboard on back.
			return true;
		}
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// Nothing to go back to: the caller handles back itself.
		return false;
	}

	public void reload() {
		webView.reload();
	}

	public void clearCache(boolean includeDiskFiles) {
		webView.clearCache(includeDiskFiles);
	}

	public void saveState(Bundle outState) {
		webView.saveState(outState);
	}

	public void restoreState(Bundle inState) {
		webView.restoreState(inState);
		// setPage is not called on restore, so the page is read back from the WebView.
		currentUrl = webView.getUrl();
	}

	/**
	 * Records the page and gives it a page-cache entry (header buttons enabled; only home is
	 * readable offline), which DashboardActivity waits for before dimming the header buttons.
	 */
	private void setPage(String url) {
		currentUrl = url;
		// An existing entry is never replaced here, so its header-button flags survive later
		// visits.
		if (Global.getPageCache(url) == null) {
			Global.setPageCache(url, url.equals(homeUrl), "none");
		}
	}

	private class DashboardWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// requests of the page being left are dropped (stops searches kept open for it)
			NativeConnection.cancelAll();
			// Recorded at start so currentUrl is right while loading; finish records again, as the
			// finished URL may differ.
			setPage(url);
			titleView.setVisibility(View.VISIBLE);
			for (DashboardViewListener listener : listeners.values()) {
				listener.onPageStarted(view, url, favicon);
				// pages loaded by Java or history never pass shouldOverrideUrlLoading (keep-screen flag)
				listener.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setPage(url);
			titleView.setVisibility(View.GONE);
			for (DashboardViewListener listener : listeners.values()) {
				listener.onPageFinished(view, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Listeners see every URL, native ones included.
			for (DashboardViewListener listener : listeners.values()) {
				listener.shouldOverrideUrlLoading(view, url);
			}
			if (url.startsWith(NATIVE_SCHEME)) {
				// "garbevan://room/find?guid=1" -> path "/room/find?guid=1"
				PNLog.i(LogFilter.DASHBOARD, "native request " + url);
				new NativeRequest(url.substring(NATIVE_SCHEME.length()), nativeRequestController, DashboardView.this).run();
				// true keeps the WebView from navigating to the native URL itself.
				return true;
			}
			return false;
		}
	}
}
