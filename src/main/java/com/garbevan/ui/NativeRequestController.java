package com.garbevan.ui;

import android.content.Intent;

/**
 * Binder from the Activity hosting the dashboard to the requests and controllers run in it.
 */
public interface NativeRequestController {
	/**
	 * callback is the request to answer when the started activity returns.
	 */
	public void startActivityForResult(Intent intent, NativeRequest callback);
	public void dismissDashboard();
}
