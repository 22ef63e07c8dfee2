package com.garbevan;

/**
 * A GarbevanListener whose every callback does nothing. Passing it where a listener is needed lets
 * callers invoke callbacks without checking for null.
 */
public class NullGarbevanListener implements GarbevanListener {

	@Override
	public void onSessionCreated(User user) {
	}

	@Override
	public void onSessionCreatedWithDataSynced() {
	}

	@Override
	public void onSessionLost() {
	}

	@Override
	public void onFailure(GarbevanError error) {
	}

	@Override
	public void onException(Exception exn) {
	}

	@Override
	public void onUserUpdate() {
	}

	@Override
	public void onTwitterLinkChange() {
	}

	@Override
	public void onDeviceStateChange(boolean connected) {
	}

	@Override
	public void onGameUpdateCatched(final String marketURL) {
		
	}
	
	@Override
	public void onSwitchUser(User user) {
		
	}

	@Override
	public void onLogOut() {
		
	}

	@Override
	public void onLogIn() {
		
	}

}
