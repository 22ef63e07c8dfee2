/*
 * Twitter listener whose five success callbacks ignore their data and all call delegateOnComplete,
 * letting a subclass override only the ones it needs. Constructors forward their argument
 * unchanged to NullManagerListener; the no-argument one passes false.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONObject;

public class NullTwitterManagerListener extends NullManagerListener implements TwitterManagerListener {

	public NullTwitterManagerListener() {
		super(false);
	}

	public NullTwitterManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullTwitterManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	public void onTwitterLoginSuccess(String token, String tokenSecret) {
		delegateOnComplete();
	}

	public void onTwitterLinkSuccess(UserModel user) {
		delegateOnComplete();
	}

	public void onTwitterUnlinkSuccess(UserModel user) {
		delegateOnComplete();
	}

	public void onTwitterImportGraphSuccess() {
		delegateOnComplete();
	}

	public void onTwitterVerifySuccess(int id, String twitterAccount, String iconUrl, boolean isLinkTwitter, JSONObject result) {
		delegateOnComplete();
	}
}
