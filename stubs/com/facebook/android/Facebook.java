/*
 * Stand-in for the Facebook SDK's Facebook session: there is no real sign-in. authorize answers
 * through the listener on the main thread with what tests set here (default: success with
 * accessToken, which the stand-in Graph API, server.FacebookGraph, knows).
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {

    public interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    public enum Answer { COMPLETE, CANCEL, ERROR, FACEBOOK_ERROR }

    /** What the next authorize answers; tests set these. */
    public static Answer answer = Answer.COMPLETE;
    public static String accessToken = "stand-in-access-token";
    public static String expiresIn = "0";

    private final String mAppId;

    public Facebook(String appId) {
        mAppId = appId;
    }

    /**
     * Shows no dialog and ignores activity and permissions, unlike the SDK.
     */
    public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                switch (answer) {
                case CANCEL:
                    listener.onCancel();
                    break;
                case ERROR:
                    listener.onError(new DialogError("login dialog failed"));
                    break;
                case FACEBOOK_ERROR:
                    listener.onFacebookError(new FacebookError("login refused for app " + mAppId));
                    break;
                default:
                    Bundle values = new Bundle();
                    values.putString("access_token", accessToken);
                    values.putString("expires_in", expiresIn);
                    listener.onComplete(values);
                }
            }
        });
    }

    /**
     * The stand-in answers in authorize, so there is no login activity result to take.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns "true" without the request the SDK makes to end the session.
     */
    public String logout(Context context) throws java.net.MalformedURLException, java.io.IOException {
        return "true";
    }
}
