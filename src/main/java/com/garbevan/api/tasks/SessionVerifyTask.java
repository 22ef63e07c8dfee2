/*
 * Reuses SessionCreateTask's answer handling for "/session/verify", and never makes a returned
 * session the current one.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

/**
 * Checks that a session is still valid.
 */
public class SessionVerifyTask extends SessionCreateTask {

	public SessionVerifyTask(HTTPService service, SessionManagerListener listener) {
		super(service, "/session/verify", false, listener);
	}
}
