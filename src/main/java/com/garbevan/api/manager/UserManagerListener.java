package com.garbevan.api.manager;

import com.garbevan.User;

public interface UserManagerListener extends ManagerListener {

    public void onUserTrackFunnelSuccess(String trackedStep);

    public void onUserUpdateSuccess(User user);
}
