/*
 * Callbacks DashboardView forwards from its WebViewClient; shouldOverrideUrlLoading returns void
 * here, so listeners observe navigations but cannot block them.
 */
package com.garbevan.ui.parts;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Observer of the pages DashboardView loads.
 */
public interface DashboardViewListener {
	public void onPageStarted(WebView view, String url, Bitmap favicon);
	public void onPageFinished(WebView view, String url);
	public void shouldOverrideUrlLoading(WebView view, String url);
}
