package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONObject;

public interface TwitterManagerListener extends ManagerListener {

    public void onTwitterLoginSuccess(String token, String tokenSecret);

    public void onTwitterLinkSuccess(UserModel user);

    public void onTwitterUnlinkSuccess(UserModel user);

    public void onTwitterImportGraphSuccess();

    public void onTwitterVerifySuccess(int id, String twitterAccount, String iconUrl, boolean isLinkTwitter, JSONObject result);
}
