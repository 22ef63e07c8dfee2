/*
 * Handles the dashboard's Twitter requests: link, unlink, import the friend graph, switch account
 * and verify. Each marks the request as waiting for the server and calls GarbevanController. The
 * result usually reaches the page through the request's default manager listener wrapped in a
 * NullTwitterManagerListener. switch_account and verify override parts of that path to chain or
 * reshape the answer.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.NullManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.api.manager.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterController extends NativeController {

    public void link() {
        request.waitForServerResponse();
        
        Map<String, String> params = request.getParams();
        // Account and password are read directly from the request parameters and passed on as they
        // are, including null when a key is missing.
        String account = params.get("account");
        String password = params.get("password");

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.linkWithTwitter(account, password, new NullTwitterManagerListener(
                request.defaultManagerListener));
    }

    public void unlink() {
        request.waitForServerResponse();

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.unlinkWithTwitter(new NullTwitterManagerListener(
                request.defaultManagerListener));
    }

    public void import_graph() {
        request.waitForServerResponse();

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.importGraphOfTwitter(new NullTwitterManagerListener(
                request.defaultManagerListener));
    }
    
    public void switch_account() {
        request.waitForServerResponse();

        Map<String, String> params = request.getParams();
        String account = params.get("account");
        String password = params.get("password");
        
        final GarbevanController garbevan = GarbevanController.getInstance();
        // Switching is two steps. A Twitter login whose failures are answered by the inner
        // listener, then on success switchUserBySocial with the token and secret, whose result
        // goes through the default listener.
        garbevan.loginWithTwitter(account, password, new NullTwitterManagerListener(
                new NullManagerListener(false) {
            @Override
            public void onFailure(GarbevanError error) {
                // A null error or exception still produces an error string, so the page always
                // gets a response.
                request.setAsError(error == null ? "happend error" : error.message);
                request.performCallback();
            }
            @Override
            public void onException(Exception exn) {
                request.setAsError(exn == null ? "happend exception" : exn.getMessage());
                request.performCallback();
            }
        }) {
            @Override
            public void onTwitterLoginSuccess(String token, String tokensecret) {
                // The user switch answers the page.
                garbevan.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceTwitter, 
                        token, 
                        tokensecret, 
                        new NullSessionManagerListener(request.defaultManagerListener));
            }
            
        });
    }
    

    public void verify() {
        request.waitForServerResponse();

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.verifyTwitter(new NullTwitterManagerListener(request.defaultManagerListener) {
                        
            @Override
            public void onTwitterVerifySuccess(int id,
                                               String twitterAccount, String iconUrl,
                                               boolean isLinkTwitter,
                                               JSONObject result) {
                // The page receives {"status":"ok","user":result}. The id, account, icon and link
                // flag arguments are not used.
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "ok");
                    json.put("user", result);
                    request.response = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response is sent before delegateOnComplete runs.
                request.performCallback();
                delegateOnComplete();
            }
        });
    }
}
