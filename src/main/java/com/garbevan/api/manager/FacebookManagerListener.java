/*
 * Callbacks for Facebook login (success, failure with a message, or cancel), for linking and
 * unlinking with the updated user, for graph import, and for token verification, which reports
 * whether the account is linked.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

public interface FacebookManagerListener extends ManagerListener {

    public void onFacebookLoginSuccess();

    public void onFacebookLoginFailure(String message);

    public void onFacebookLoginCancel();

    public void onFacebookLinkSuccess(UserModel user);

    public void onFacebookUnlinkSuccess(UserModel user);

    public void onFacebookImportGraphSuccess();

    public void onFacebookVerifySuccess(String facebookId, String facebookAccount, String accessToken, boolean isLinked);
}
