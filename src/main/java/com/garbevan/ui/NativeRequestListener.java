package com.garbevan.ui;

/**
 * Told when a NativeRequest is cancelled, so its controller can stop the work behind it.
 */
public interface NativeRequestListener {
	/**
	 * Implementations stop the work started for the request here.
	 */
	public void onCancel();
}
