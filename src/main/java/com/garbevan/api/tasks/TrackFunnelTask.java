package com.garbevan.api.tasks;

import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a funnel step; an unknown step is refused with the message "invalid parameter: step".
 */
public class TrackFunnelTask extends GarbevanTask<UserManagerListener> {

	private final String mStep;

	public TrackFunnelTask(HTTPService service, String step, UserManagerListener listener) {
		super(service, "/user/track_funnel", listener, false);
		mStep = step;
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// The listener gets the step that was sent, not one read from the answer. The answer is
		// not inspected.
		mListener.onUserTrackFunnelSuccess(mStep);
	}
}
