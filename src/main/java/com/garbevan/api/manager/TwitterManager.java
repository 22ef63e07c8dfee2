package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.GarbevanTask;
import com.garbevan.api.util.Preferences;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Twitter link, unlink, graph import, login and verify through the server, which holds the Twitter
 * side. The token of the linked account is kept for getTwitterToken (null: not linked).
 */
public class TwitterManager {

    private String mTwitterToken;

    public String getTwitterToken() {
        return mTwitterToken;
    }

    public final GarbevanTask<TwitterManagerListener> link(String account, String password, TwitterManagerListener listener) {
        return start("/twitter/link", RequestParams.withSession("account", account, "password", password), listener);
    }

    public final GarbevanTask<TwitterManagerListener> unlink(TwitterManagerListener listener) {
        return start("/twitter/unlink", RequestParams.withSession(), listener);
    }

    public final GarbevanTask<TwitterManagerListener> importGraph(TwitterManagerListener listener) {
        return start("/twitter/import_graph", RequestParams.withSession(), listener);
    }

    /**
     * Answers the account's token and secret (onTwitterLoginSuccess) without linking it.
     */
    public final GarbevanTask<TwitterManagerListener> login(String account, String password, TwitterManagerListener listener) {
        return start("/twitter/login", RequestParams.withSession("account", account, "password", password), listener);
    }

    /**
     * The current user as the server knows it; linked when it carries "twitter".
     */
    public final GarbevanTask<TwitterManagerListener> verify(TwitterManagerListener listener) {
        return start("/twitter/verify", RequestParams.withSession(), listener);
    }

    public void verifyToken(final TokensModel tokensModel, final TwitterManagerListener listener) throws IllegalArgumentException {
        if (tokensModel == null || listener == null) {
            throw new IllegalArgumentException();
        }
        final TokensModel.Token token = tokensModel.tokens.get("twitter");
        mTwitterToken = token == null ? null : token.token;
        if (token == null) {
            listener.onFailure(new GarbevanError(null, -1, "not_linked", "not_linked", "Not linked with Twitter"));
        } else {
            listener.onTwitterVerifySuccess(Integer.parseInt(token.id), "", null, true, null);
        }
    }

    private GarbevanTask<TwitterManagerListener> start(final String path, List<BasicNameValuePair> params, TwitterManagerListener listener) {
        GarbevanTask<TwitterManagerListener> task = new GarbevanTask<TwitterManagerListener>(GarbevanController.getInstance().getHttpService(), path, listener, false) {
            @Override
            protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws Exception {
                if (path.equals("/twitter/login")) {
                    mListener.onTwitterLoginSuccess(result.getString("token"), result.getString("token_secret"));
                    return;
                }
                if (path.equals("/twitter/import_graph")) {
                    mListener.onTwitterImportGraphSuccess();
                    return;
                }
                JSONObject json = result.getJSONObject("user");
                UserModel model = new UserModel(json);
                JSONObject twitter = json.optJSONObject("twitter");
                if (path.equals("/twitter/verify")) {
                    mListener.onTwitterVerifySuccess(twitter == null ? 0 : twitter.optInt("id"), twitter == null ? null : twitter.optString("screen_name"),
                            model.icon_url, twitter != null, json);
                    return;
                }
                // link / unlink change the current user
                GarbevanController garbevan = GarbevanController.getInstance();
                User user = garbevan.getCurrentUser();
                user.updateFieldsFromUserModel(model);
                if (twitter == null) {
                    user.resetTwitterStatus();
                    mTwitterToken = null;
                } else {
                    mTwitterToken = result.optString("token", null);
                }
                Preferences.saveCurrentUserData(garbevan.getAppContext(), user);
                if (twitter == null) {
                    mListener.onTwitterUnlinkSuccess(model);
                } else {
                    mListener.onTwitterLinkSuccess(model);
                }
            }
        };
        task.execute(params);
        return task;
    }
}
