/*
 * Stand-in for the platform in-app billing service (the store app's MarketBillingService): it accepts
 * purchase requests and answers them unpaid, by the broadcast the store app would send. Only a test's
 * own call (setPaid) pays a request.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService {

    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
    public static final String EXTRA_SIGNATURE = "inapp_signature";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    /** Tests may make the service unreachable or billing unsupported. */
    public static boolean bindable = true;
    public static boolean billingSupported = true;

    private static final HashMap<String, String> pending = new HashMap<String, String>();
    private static final List<String> confirmed = new ArrayList<String>();
    private static int orderCount = 0;

    public static boolean bind(Context context) {
        return bindable;
    }

    public static int checkBillingSupported(Context context) {
        return billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Accepts the request and answers it unpaid (RESULT_ERROR); it stays pending for setPaid.
     */
    public static synchronized int requestPurchase(Context context, String productId, String developerPayload) {
        if (!billingSupported) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        pending.put(developerPayload, productId);
        // Answers at once with RESULT_ERROR and shows no purchase screen, unlike the store app,
        // which shows one first.
        respond(context, developerPayload, RESULT_ERROR);
        return RESULT_OK;
    }

    /**
     * Test hook: the user paid. Sends PURCHASE_STATE_CHANGED with the order as signed data.
     */
    public static void setPaid(Context context, String developerPayload) throws JSONException {
        String productId;
        int order;
        synchronized (MarketBillingService.class) {
            productId = pending.remove(developerPayload);
            order = ++orderCount;
        }
        if (productId == null) {
            throw new IllegalStateException("no pending purchase " + developerPayload);
        }
        JSONObject json = new JSONObject().put("orderId", "order-" + order).put("notificationId", "notification-" + order)
                .put("productId", productId).put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", developerPayload);
        String signedData = new JSONObject().put("orders", new JSONArray().put(json)).toString();
        // The signature is a fixed string, not a signature of signedData as the store app gives.
        context.sendBroadcast(new Intent(ACTION_PURCHASE_STATE_CHANGED).setPackage(context.getPackageName())
                .putExtra(EXTRA_SIGNED_DATA, signedData).putExtra(EXTRA_SIGNATURE, "stand-in"));
    }

    /**
     * Test hook: the user backed out of the purchase screen.
     */
    public static void cancel(Context context, String developerPayload) {
        synchronized (MarketBillingService.class) {
            pending.remove(developerPayload);
        }
        respond(context, developerPayload, RESULT_USER_CANCELED);
    }

    private static void respond(Context context, String developerPayload, int code) {
        context.sendBroadcast(new Intent(ACTION_RESPONSE_CODE).setPackage(context.getPackageName())
                .putExtra(EXTRA_REQUEST_ID, developerPayload).putExtra(EXTRA_RESPONSE_CODE, code));
    }

    public static synchronized int confirmNotifications(Context context, List<String> notificationIds) {
        confirmed.addAll(notificationIds);
        return RESULT_OK;
    }

    public static synchronized boolean isConfirmed(String notificationId) {
        return confirmed.contains(notificationId);
    }
}
