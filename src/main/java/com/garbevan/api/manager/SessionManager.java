package com.garbevan.api.manager;

import com.garbevan.Config;
import com.garbevan.Game;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCoreSessionManagerListener;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.SessionModel;
import com.garbevan.api.tasks.GarbevanTask;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session API: create (device id or stored user key), verify, and switch to the user linked with a
 * social account. Every create answer is {"session":{...}, "game":{...}, "splashes":[...]}.
 */
public class SessionManager {

    public enum SocialServiceType {
        SocialServiceTwitter, SocialServiceFacebook
    }

    /**
     * New session for this device. The verifier is SHA-1 hex of game secret + udid.
     */
    public final GarbevanTask<SessionManagerListener> create(Config config, String imei, HashMap<String, String> options, SessionManagerListener listener) {
        List<BasicNameValuePair> params = gameParams(config, "udid", imei);
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                params.add(new BasicNameValuePair(option.getKey(), option.getValue()));
            }
        }
        return start("/session/create", params, listener, false);
    }

    /**
     * New session for the user the stored user key belongs to.
     */
    public final GarbevanTask<SessionManagerListener> createByUserkey(Config config, String userkey, SessionManagerListener listener) {
        return start("/session/create", gameParams(config, "userkey", userkey), listener, false);
    }

    public final GarbevanTask<SessionManagerListener> verify(String sessionId, SessionManagerListener listener) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", sessionId));
        return start("/session/verify", params, listener, false);
    }

    /**
     * Signs in as the user linked with the social account ("not_found" when none is). The new
     * session becomes the current one before the listener hears of it.
     */
    public final GarbevanTask<SessionManagerListener> switchUserBySocial(SocialServiceType type, String token, String tokenSecret, SessionManagerListener listener) {
        Config config = GarbevanController.getInstance().getConfig();
        List<BasicNameValuePair> params = gameParams(config, "token", token);
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("network", type == SocialServiceType.SocialServiceTwitter ? "twitter" : "facebook"));
        if (tokenSecret != null) {
            params.add(new BasicNameValuePair("token_secret", tokenSecret));
        }
        return start("/session/switch", params, listener, true);
    }

    private List<BasicNameValuePair> gameParams(Config config, String idName, String id) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("game_key", config.getGameKey()));
        params.add(new BasicNameValuePair(idName, id));
        params.add(new BasicNameValuePair("verifier", MiscUtil.getSHA(config.getGameSecret() + id)));
        params.add(new BasicNameValuePair("platform", InternalSettings.PLATFORM_NAME));
        params.add(new BasicNameValuePair("api_version", String.valueOf(InternalSettings.PNAPI_VERISON)));
        return params;
    }

    /**
     * Error codes "maintenance" and "need_update" go to their own callbacks; others to onFailure.
     */
    private GarbevanTask<SessionManagerListener> start(String path, List<BasicNameValuePair> params, SessionManagerListener listener, final boolean activate) {
        GarbevanTask<SessionManagerListener> task = new GarbevanTask<SessionManagerListener>(GarbevanController.getInstance().getHttpService(), path, listener, false) {
            @Override
            protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws Exception {
                JSONObject session = result.optJSONObject("session");
                if (session == null) {
                    mListener.onSessionVerifySuccess();
                    return;
                }
                SessionModel model = new SessionModel(session);
                List<Splash> splashes = new ArrayList<Splash>();
                JSONArray array = result.optJSONArray("splashes");
                for (int i = 0; array != null && i < array.length(); i++) {
                    splashes.add(new Splash(array.getJSONObject(i)));
                }
                User user = new User(model);
                Game game = new Game(result.getJSONObject("game"));
                if (activate) {
                    GarbevanCoreSessionManagerListener.createSessionListener.onSessionCreated(model.public_id, user, game, splashes);
                }
                mListener.onSessionCreated(model.public_id, user, game, splashes);
            }

            @Override
            protected void onPostGarbevanError(JSONObject response, String originalJson) throws Exception {
                String code = new GarbevanError(null, 0, response).code;
                if ("maintenance".equals(code)) {
                    mListener.onServerMaintenance();
                } else if ("need_update".equals(code)) {
                    mListener.onSessionNeedUpdate();
                } else {
                    super.onPostGarbevanError(response, originalJson);
                }
            }
        };
        task.execute(params);
        return task;
    }
}
