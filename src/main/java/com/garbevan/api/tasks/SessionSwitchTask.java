package com.garbevan.api.tasks;

import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

/**
 * Signs in as the user linked with a social account ("not_found" when none is); the new session
 * becomes the current one.
 */
public class SessionSwitchTask extends SessionCreateTask {

	public SessionSwitchTask(HTTPService service, SessionManagerListener listener) {
		// true makes the new session current and hands its user to the dashboard, if one is set.
		super(service, "/session/switch", true, listener);
	}
}
