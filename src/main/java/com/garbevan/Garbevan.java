/*
 * Groups the callback interfaces of the SDK's public calls. Each pairs one success callback with
 * one failure callback, and the failure is typed either as an SDK error or as an HTTP failure.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.util.List;

/**
 * Listener types of the SDK's public calls.
 */
public class Garbevan {

    public interface FetchLatestLeaderboardsScoreListener {
        void onSuccess(List<Rank> ranks);

        void onFailure(GarbevanError error);
    }

    public interface PurchaseProductListener {
        void onSuccess();

        void onFailure(GarbevanError error);
    }

    /**
     * onSuccess receives the raw JSON text of the response, not a parsed object.
     */
    public interface RequestToFacebookListener {
        void onSuccess(String json);

        void onFailure(HttpFailureException e);
    }

    public interface PostToFacebookWallListener {
        void onSuccess(String message);

        void onFailure(HttpFailureException e);
    }
}
