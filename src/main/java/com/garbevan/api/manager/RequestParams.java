package com.garbevan.api.manager;

import com.garbevan.GarbevanController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters of the managers that build their own requests.
 */
final class RequestParams {

    private RequestParams() {
    }

    /**
     * The current session first, then the given name/value pairs; pairs with a null value are left out.
     */
    static List<BasicNameValuePair> withSession(String... nameValues) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The session is added without a null check, unlike the pairs below.
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        // The condition i + 1 < length drops a trailing name that has no value. For example,
        // ("a","1","b") sends only session and a.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
            }
        }
        return params;
    }
}
