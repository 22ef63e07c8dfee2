package com.garbevan.api.tasks;

import com.garbevan.Match;
import com.garbevan.api.manager.MatchManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Sends the result of a match; the answer carries the "match" with the grade changes.
 */
public class MatchFinishTask extends GarbevanTask<MatchManagerListener> {

	public MatchFinishTask(HTTPService service, MatchManagerListener listener) {
		super(service, "/match/finish", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) {
		// optJSONObject yields null when "match" is missing, and that null is handed to the Match
		// constructor.
		mListener.onMatchFinishSuccess(new Match(result.optJSONObject("match")));
	}
}
