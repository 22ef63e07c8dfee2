/*
 * User listener that ignores the tracked step and the updated User and calls delegateOnComplete;
 * constructors forward to NullManagerListener, and the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.User;

public class NullUserManagerListener extends NullManagerListener implements UserManagerListener {

	public NullUserManagerListener() {
		super(false);
	}

	public NullUserManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullUserManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onUserTrackFunnelSuccess(String trackedStep) {
		delegateOnComplete();
	}

	public void onUserUpdateSuccess(User user) {
		delegateOnComplete();
	}
}
