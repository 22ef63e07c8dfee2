/*
 * Handles the answers to session creation, and to the subclasses that reuse this handling with
 * another endpoint. A success without "session" is reported only as a verify success. Otherwise
 * the task builds the session model, user, game and splash list and reports them, first making
 * them the current session when the activate flag is set. Error codes "maintenance" and
 * "need_update" get their own callbacks; any other error goes to the parent's handling.
 */
package com.garbevan.api.tasks;

import com.garbevan.Game;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCoreSessionManagerListener;
import com.garbevan.GarbevanError;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New session: {"session":{...}, "game":{...}, "splashes":[...]}; an answer without "session" is a
 * verify success. Error codes "maintenance" and "need_update" go to their own callbacks.
 */
public class SessionCreateTask extends GarbevanTask<SessionManagerListener> {

	/**
	 * Set only through the protected constructor: the public constructor passes false,
	 * SessionVerifyTask passes false and SessionSwitchTask passes true.
	 */
	private final boolean mActivate;

	public SessionCreateTask(HTTPService service, SessionManagerListener listener) {
		this(service, "/session/create", false, listener);
	}

	/**
	 * @param activate the new session becomes the current one before the listener hears of it
	 */
	protected SessionCreateTask(HTTPService service, String api, boolean activate, SessionManagerListener listener) {
		super(service, api, listener, false);
		mActivate = activate;
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws Exception {
		JSONObject session = result.optJSONObject("session");
		// An answer without a "session" object ends here with only the verify callback; no user,
		// game or splash list is built.
		if (session == null) {
			mListener.onSessionVerifySuccess();
			return;
		}
		SessionModel model = new SessionModel(session);
		List<Splash> splashes = new ArrayList<Splash>();
		JSONArray array = result.optJSONArray("splashes");
		// The array != null test makes "splashes" optional, so a missing array gives an empty
		// list. An entry that is not an object still throws JSONException.
		for (int i = 0; array != null && i < array.length(); i++) {
			splashes.add(new Splash(array.getJSONObject(i)));
		}
		User user = new User(model);
		// Unlike "splashes", "game" is required: getJSONObject throws JSONException before any
		// listener is called.
		Game game = new Game(result.getJSONObject("game"));
		// The global session listener and the dashboard are updated before mListener is told, so
		// both already hold the new user when the caller's callback runs.
		if (mActivate) {
			GarbevanCoreSessionManagerListener.createSessionListener.onSessionCreated(model.public_id, user, game, splashes);
			if (GarbevanController.getInstance().getBaseDashboard() != null) {
				GarbevanController.getInstance().getBaseDashboard().onSwitchUser(user);
			}
		}
		mListener.onSessionCreated(model.public_id, user, game, splashes);
	}

	@Override
	protected void onPostGarbevanError(JSONObject response, String originalJson) throws Exception {
		// Only the code is taken from the GarbevanError built on the response.
		String code = new GarbevanError(null, 0, response).code;
		if ("maintenance".equals(code)) {
			mListener.onServerMaintenance();
		} else if ("need_update".equals(code)) {
			mListener.onSessionNeedUpdate();
		} else {
			// Any other code, including a missing one, falls back to the parent's error handling.
			super.onPostGarbevanError(response, originalJson);
		}
	}
}
