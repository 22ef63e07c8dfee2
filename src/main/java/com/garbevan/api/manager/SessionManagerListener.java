/*
 * Callbacks for session requests, adding four outcomes to the failure and completion calls
 * inherited from ManagerListener.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;

import java.util.List;

public interface SessionManagerListener extends ManagerListener {

    public void onSessionCreated(String sessionId, User user, Game game, List<Splash> splashes);

    public void onSessionVerifySuccess();

    public void onServerMaintenance();

    public void onSessionNeedUpdate();
}
