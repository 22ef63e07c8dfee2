package com.garbevan.api.tasks;

import com.garbevan.api.manager.MatchManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Tells the server that the match of a room has started.
 */
public class MatchStartTask extends GarbevanTask<MatchManagerListener> {

	public MatchStartTask(HTTPService service, MatchManagerListener listener) {
		super(service, "/match/start", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) {
		// The answer's content is ignored. Getting here is itself the success signal.
		mListener.onMatchStartSuccess();
	}
}
