/*
 * Handles the dashboard's social requests for Twitter or Facebook, choosing the service from the
 * "service" parameter. Unlinking waits for the server and finishes through the request's default
 * manager listener. The access-token check answers at once with the strings "true" or "false"
 * under "has_access_token". A service value other than the two known ones leaves the request
 * untouched.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.NullFacebookManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.MalformedURLException;

public class SocialController extends NativeController {
    
    public void unlink() {
        String service = request.getParams().get("service");
        // The service parameter must be present, because equals is called on it.
        if (service.equals("twitter")) {
            PNLog.i(LogFilter.SOCIAL, "Call Twitter unlink in SocialController");
            twitterUnlink();
        } else if (service.equals("facebook")) {
            PNLog.i(LogFilter.SOCIAL, "Call Facebook unlink in SocialController");
            facebookUnlink();
        }
    }
    
    public void has_access_token() {
        String service = request.getParams().get("service");
        if (service.equals("twitter")) {
            PNLog.i(LogFilter.SOCIAL, "Call twitter has access token");
            twitterHasAccessToken();
        } else if (service.equals("facebook")) {
            PNLog.i(LogFilter.SOCIAL, "Call facebook has access token");
            facebookHasAccessToken();
        }
    }

    private void twitterUnlink() {
        request.waitForServerResponse();

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.unlinkWithTwitter(new NullTwitterManagerListener(
                request.defaultManagerListener));
    }
    
    private void twitterHasAccessToken() {
        GarbevanController garbevan = GarbevanController.getInstance();
        // A Twitter token counts as present when the TwitterManager holds a non-null one. The
        // answer is a string, not a boolean.
        if( garbevan.getTwitterManager().getTwitterToken() == null) {
            request.setAsOkWithObject("false", "has_access_token");
        } else {
            request.setAsOkWithObject("true", "has_access_token");
        }
    }

    private void facebookUnlink() {
        request.waitForServerResponse();

        try {
            // The local Facebook logout runs first. If it throws, the server unlink is never
            // called and the error is answered immediately.
            FacebookManager.logout( GarbevanController.getInstance().getAppContext() );
            GarbevanController garbevan = GarbevanController.getInstance();
            garbevan.unlinkFacebook(new NullFacebookManagerListener(
                    request.defaultManagerListener));
        } catch (MalformedURLException e) {
            // Falls back to fixed text when the exception has no message, so the page always gets
            // an error string.
            request.setAsError(e.getMessage()==null ? "URL format is invalid." : e.getMessage());
            request.performCallback();
            e.printStackTrace();
        } catch (IOException e) {
            request.setAsError(e.getMessage()==null ? "Network problem occurs in Facebook SDK." : e.getMessage());
            request.performCallback();
            e.printStackTrace();
        }    
    }

    private void facebookHasAccessToken() {
        GarbevanController garbevan = GarbevanController.getInstance();
        // Facebook access is judged by the stored Facebook key in internal settings, not by the
        // SDK session.
        if( garbevan.getInternalSettings().getFacebookKey() == null ) {
            request.setAsOkWithObject("false", "has_access_token");
        } else {
            request.setAsOkWithObject("true", "has_access_token");
        }
    }
}
