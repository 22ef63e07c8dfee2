/*
 * Callbacks from the splash dialog: its display, a tap on the image, and dismissal.
 */
package com.garbevan.api.manager;

public interface SplashManagerListener {

    public void onTouchSplash();

    public void onShowDialog();

    public void onTouchDismissSplash();
}
