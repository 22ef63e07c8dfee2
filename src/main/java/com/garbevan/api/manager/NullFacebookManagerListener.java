/*
 * Facebook listener whose success and cancel callbacks all go to delegateOnComplete, so a subclass
 * overrides only what it needs. Constructors pass their argument straight to NullManagerListener;
 * the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;
import com.garbevan.api.networklmpl.http.models.UserModel;

public class NullFacebookManagerListener extends NullManagerListener implements FacebookManagerListener {

	public NullFacebookManagerListener() {
		super(false);
	}

	public NullFacebookManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullFacebookManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onFacebookLoginSuccess() {
		delegateOnComplete();
	}

	/**
	 * The message becomes a GarbevanError with null first, 0 second and the message in each of the
	 * last three arguments, then goes through onFailure; a cancel, by contrast, is not a failure.
	 */
	public void onFacebookLoginFailure(String message) {
		onFailure(new GarbevanError(null, 0, message, message, message));
	}

	public void onFacebookLoginCancel() {
		delegateOnComplete();
	}

	public void onFacebookLinkSuccess(UserModel user) {
		delegateOnComplete();
	}

	public void onFacebookUnlinkSuccess(UserModel user) {
		delegateOnComplete();
	}

	public void onFacebookImportGraphSuccess() {
		delegateOnComplete();
	}

	public void onFacebookVerifySuccess(String facebookId, String facebookAccount, String accessToken, boolean isLinked) {
		delegateOnComplete();
	}
}
