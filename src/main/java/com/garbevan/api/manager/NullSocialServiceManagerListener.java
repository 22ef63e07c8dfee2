/*
 * Social tokens listener that ignores the TokensModel and calls delegateOnComplete; constructors
 * forward to NullManagerListener, and the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.TokensModel;

public class NullSocialServiceManagerListener extends NullManagerListener implements SocialServiceManagerListener {

	public NullSocialServiceManagerListener() {
		super(false);
	}

	public NullSocialServiceManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullSocialServiceManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onTokensSuccess(TokensModel tokensModel) {
		delegateOnComplete();
	}
}
