package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.tasks.TwitterImportTask;
import com.garbevan.api.tasks.TwitterLinkTask;
import com.garbevan.api.tasks.TwitterLoginTask;
import com.garbevan.api.tasks.TwitterUnlinkTask;
import com.garbevan.api.tasks.TwitterVerifyTask;

/**
 * Twitter link, unlink, graph import, login and verify through the server, which holds the Twitter
 * side. The token of the linked account is kept for getTwitterToken (null: not linked).
 */
public class TwitterManager {

    private String mTwitterToken;

    public String getTwitterToken() {
        return mTwitterToken;
    }

    public void setTwitterToken(String token) {
        mTwitterToken = token;
    }

    public final TwitterLinkTask link(String account, String password, TwitterManagerListener listener) {
        TwitterLinkTask task = new TwitterLinkTask(service(), listener);
        return (TwitterLinkTask) task.execute(RequestParams.withSession("account", account, "password", password));
    }

    public final TwitterUnlinkTask unlink(TwitterManagerListener listener) {
        TwitterUnlinkTask task = new TwitterUnlinkTask(service(), listener);
        return (TwitterUnlinkTask) task.execute(RequestParams.withSession());
    }

    public final TwitterImportTask importGraph(TwitterManagerListener listener) {
        TwitterImportTask task = new TwitterImportTask(service(), listener);
        return (TwitterImportTask) task.execute(RequestParams.withSession());
    }

    /**
     * Answers the account's token and secret (onTwitterLoginSuccess) without linking it.
     */
    public final TwitterLoginTask login(String account, String password, TwitterManagerListener listener) {
        TwitterLoginTask task = new TwitterLoginTask(service(), listener);
        return (TwitterLoginTask) task.execute(RequestParams.withSession("account", account, "password", password));
    }

    /**
     * The current user as the server knows it; linked when it carries "twitter".
     */
    public final TwitterVerifyTask verify(TwitterManagerListener listener) {
        TwitterVerifyTask task = new TwitterVerifyTask(service(), listener);
        return (TwitterVerifyTask) task.execute(RequestParams.withSession());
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

    private static HTTPService service() {
        return GarbevanController.getInstance().getHttpService();
    }
}
