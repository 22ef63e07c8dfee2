package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.GarbevanTask;
import com.garbevan.api.util.Preferences;

import java.util.List;

import org.json.JSONObject;

public class UserManager {

    public interface getImageURLUserListener {
        public void onComplete(User result);
    }

    public interface getImageURLListUserListener {
        public void onComplete(List<User> users);
    }

    /**
     * Sets the icon URL the user shows: the Facebook picture when the user chose it, otherwise the
     * URL the user already carries. Answers at once.
     */
    public void getImageURLForUser(User user, getImageURLUserListener listener) {
        if (user != null) {
            user.setFacebookIconUrl();
        }
        listener.onComplete(user);
    }

    /**
     * As getImageURLForUser, on each user in place; answers once, also for an empty list.
     */
    public void getImageURLForListUser(List<User> users, getImageURLListUserListener listener) {
        for (User user : users) {
            user.setFacebookIconUrl();
        }
        listener.onComplete(users);
    }

    /**
     * Renames the current user; "already_exists" when the name is taken.
     */
    public final GarbevanTask<UserManagerListener> updateUserName(String name, UserManagerListener listener) {
        GarbevanTask<UserManagerListener> task = new GarbevanTask<UserManagerListener>(GarbevanController.getInstance().getHttpService(), "/user/update", listener, false) {
            @Override
            protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws Exception {
                GarbevanController garbevan = GarbevanController.getInstance();
                User user = garbevan.getCurrentUser();
                user.updateFieldsFromUserModel(new UserModel(result.getJSONObject("user")));
                Preferences.saveCurrentUserData(garbevan.getAppContext(), user);
                mListener.onUserUpdateSuccess(user);
            }
        };
        task.execute(RequestParams.withSession("username", name));
        return task;
    }

    /**
     * Welcome banner with the current user's name.
     */
    public void showLoginNotification() {
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getNotificationManager().show(garbevan.getAppContext().getResources(), R.drawable.pn_default_user_icon,
                R.string.PN_LOGIN_Succeed, R.string.PN_LOGIN_Welcome_user, garbevan.getCurrentUser().getDisplayname());
    }
}
