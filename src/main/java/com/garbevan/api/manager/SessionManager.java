package com.garbevan.api.manager;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.api.tasks.SessionCreateTask;
import com.garbevan.api.tasks.SessionSwitchTask;
import com.garbevan.api.tasks.SessionVerifyTask;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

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
    public final SessionCreateTask create(Config config, String imei, HashMap<String, String> options, SessionManagerListener listener) {
        // The verifier is taken over the device id. For example, secret "s" and udid "u" hash
        // "su".
        List<BasicNameValuePair> params = gameParams(config, "udid", imei);
        // Options are appended after the fixed params. A key equal to a fixed name adds a second
        // pair rather than replacing it.
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                params.add(new BasicNameValuePair(option.getKey(), option.getValue()));
            }
        }
        SessionCreateTask task = new SessionCreateTask(GarbevanController.getInstance().getHttpService(), listener);
        return (SessionCreateTask) task.execute(params);
    }

    /**
     * New session for the user the stored user key belongs to.
     */
    public final SessionCreateTask createByUserkey(Config config, String userkey, SessionManagerListener listener) {
        SessionCreateTask task = new SessionCreateTask(GarbevanController.getInstance().getHttpService(), listener);
        // Here the verifier is taken over the user key instead of the device id.
        return (SessionCreateTask) task.execute(gameParams(config, "userkey", userkey));
    }

    public final SessionVerifyTask verify(String sessionId, SessionManagerListener listener) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Only the session is sent, with no game key or verifier.
        params.add(new BasicNameValuePair("session", sessionId));
        SessionVerifyTask task = new SessionVerifyTask(GarbevanController.getInstance().getHttpService(), listener);
        return (SessionVerifyTask) task.execute(params);
    }

    /**
     * Signs in as the user linked with the social account ("not_found" when none is). The new
     * session becomes the current one before the listener hears of it.
     */
    public final SessionSwitchTask switchUserBySocial(SocialServiceType type, String token, String tokenSecret, SessionManagerListener listener) {
        Config config = GarbevanController.getInstance().getConfig();
        // The verifier is computed over the social token here.
        List<BasicNameValuePair> params = gameParams(config, "token", token);
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        // Any type other than SocialServiceTwitter is sent as "facebook".
        params.add(new BasicNameValuePair("network", type == SocialServiceType.SocialServiceTwitter ? "twitter" : "facebook"));
        if (tokenSecret != null) {
            params.add(new BasicNameValuePair("token_secret", tokenSecret));
        }
        SessionSwitchTask task = new SessionSwitchTask(GarbevanController.getInstance().getHttpService(), listener);
        return (SessionSwitchTask) task.execute(params);
    }

    /**
     * Shared head of create, createByUserkey and switchUserBySocial, in the order game_key, id,
     * verifier, platform, api_version.
     */
    private List<BasicNameValuePair> gameParams(Config config, String idName, String id) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("game_key", config.getGameKey()));
        params.add(new BasicNameValuePair(idName, id));
        // The secret and id are joined with no separator before hashing.
        params.add(new BasicNameValuePair("verifier", MiscUtil.getSHA(config.getGameSecret() + id)));
        params.add(new BasicNameValuePair("platform", InternalSettings.PLATFORM_NAME));
        params.add(new BasicNameValuePair("api_version", String.valueOf(InternalSettings.PNAPI_VERSION)));
        return params;
    }
}
