/*
 * Receives the linked social tokens in a TokensModel, or a ManagerListener failure.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.TokensModel;

public interface SocialServiceManagerListener extends ManagerListener {

    public void onTokensSuccess(TokensModel tokensModel);
}
