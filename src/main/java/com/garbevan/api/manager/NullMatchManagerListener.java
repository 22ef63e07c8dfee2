/*
 * Match listener that sends both success callbacks to delegateOnComplete; constructors forward to
 * NullManagerListener, and the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.Match;

public class NullMatchManagerListener extends NullManagerListener implements MatchManagerListener {

	public NullMatchManagerListener() {
		super(false);
	}

	public NullMatchManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullMatchManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onMatchStartSuccess() {
		delegateOnComplete();
	}

	public void onMatchFinishSuccess(Match match) {
		delegateOnComplete();
	}
}
