/*
 * Handles the token result from the social service manager by passing the received tokens to the
 * Twitter and Facebook managers for verification. A null model is only logged.
 */
package com.garbevan;

import com.garbevan.api.manager.NullFacebookManagerListener;
import com.garbevan.api.manager.NullSocialServiceManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

class SocialTokensListener extends NullSocialServiceManagerListener {
    
    /**
     * The abort flag goes to the base listener, and the controller is kept so the callback can
     * reach the social managers.
     */
    SocialTokensListener(boolean abort, final GarbevanController pnController) {
        super(abort);
        this.pnController = pnController;
    }

    @Override
    public void onTokensSuccess(TokensModel model) {
        // Verify the received tokens with each social service
        if( model != null) {
            // Both verifications run with empty listeners built with false, so their results are
            // not handled here.
            pnController.getTwitterManager().verifyToken(model, new NullTwitterManagerListener(false) {
            });
            pnController.getFacebookManager().verifyToken(model, new NullFacebookManagerListener(false) {
            });
        } else {
            PNLog.e(LogFilter.SOCIAL, "TokensModel is null.");
        }
    }

    private final GarbevanController pnController;
}
