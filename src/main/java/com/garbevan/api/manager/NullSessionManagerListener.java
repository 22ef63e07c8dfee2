/*
 * Session listener that sends all four callbacks to delegateOnComplete, including maintenance and
 * need-update, so those two states do not reach onFailure unless a subclass overrides them.
 * Constructors forward to NullManagerListener; the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;

import java.util.List;

public class NullSessionManagerListener extends NullManagerListener implements SessionManagerListener {

	public NullSessionManagerListener() {
		super(false);
	}

	public NullSessionManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullSessionManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onSessionCreated(String sessionId, User user, Game game, List<Splash> splashes) {
		delegateOnComplete();
	}

	public void onSessionVerifySuccess() {
		delegateOnComplete();
	}

	public void onServerMaintenance() {
		delegateOnComplete();
	}

	public void onSessionNeedUpdate() {
		delegateOnComplete();
	}
}
