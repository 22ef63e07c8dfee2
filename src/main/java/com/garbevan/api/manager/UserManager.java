package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.tasks.UserUpdateTask;

import java.util.List;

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
    public final UserUpdateTask updateUserName(String name, UserManagerListener listener) {
        UserUpdateTask task = new UserUpdateTask(GarbevanController.getInstance().getHttpService(), listener);
        return (UserUpdateTask) task.execute(RequestParams.withSession("username", name));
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
