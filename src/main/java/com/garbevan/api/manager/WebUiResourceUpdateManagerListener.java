package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

/**
 * Callbacks of WebUiResourceUpdateManager, on the main thread. Progress states: 0 extract,
 * 1 waiting, 2 download, 3 verify, 4 copy; progress -1 means indeterminate.
 */
public class WebUiResourceUpdateManagerListener {

    public void onSuccess() {
    }

    public void onFailed(GarbevanError error) {
    }

    public void onException(Exception exn) {
    }

    public void onProgressChanged(int state, int progress, int total) {
    }
}
