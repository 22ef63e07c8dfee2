package com.garbevan;

import com.garbevan.api.networklmpl.http.models.MembershipModel;

/**
 * A room member: the user (with its public session id) and its IP address.
 */
public class Membership {
    private final User user;
    private final String ip;

    public Membership(MembershipModel model) {
        user = new User();
        // The membership id, not the user id, is stored as the user's public session id.
        user.setPublicSessionId(model.id);
        user.updateFieldsFromUserModel(model.user);
        ip = model.ip;
    }

    public User getUser() {
        return user;
    }

    public String getIp() {
        return ip;
    }
}
