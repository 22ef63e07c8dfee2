/*
 * Tracks pending in-app purchases by request id and relays billing service callbacks to each
 * caller's listener. A purchase first checks for an active non-guest session and billing support,
 * then stores the listener under a new request id and asks StoreManagerService to buy. Later
 * callbacks carrying that id settle the listener at most once: confirmation reports success, and
 * bind, request, registration or confirmation errors report failure. A user cancel drops the
 * listener without calling it.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.content.Context;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class StoreManager implements StoreManagerService.ResponseListener{
    public static boolean DEBUG_TEST_PRODUCT = false; // Test Purchase Product for in-app-billing-test "android.test.purchased"
    public static boolean DEBUG_CLASH = false; // Kill the process after a purchase request
    
    /**
     * Pending listeners by request id; each entry is removed on its first success, failure or
     * cancel, so later callbacks for that id do nothing.
     */
    private HashMap<String, Garbevan.PurchaseProductListener> mListeners = new HashMap<String, Garbevan.PurchaseProductListener>();
    private StoreManagerService mStoreManagerService = new StoreManagerService();
    
    public StoreManager(Context context) {
        mStoreManagerService.setRespomseListener(this);
        mStoreManagerService.setContext(context);
        mStoreManagerService.checkBillingSupported();
    }
    
    @Override
    public void onBindToMarketBillingServiceFailure(String requestId) {
        notifyFailure(requestId, new GarbevanError(null, 0, "in_app_billing_error", "bind_error", "Failed to bind to MarketBillingService"));
    }

    @Override
    public void onRequestPurchaseSuccess(String requestId) {
        // With DEBUG_CLASH set, the process dies right after the purchase request succeeds, before
        // any confirmation arrives, so the stored listener is never called in that run.
        if (DEBUG_CLASH) {
        	PNLog.w(LogFilter.STORE, "##### Kill Process #####");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onRequestPurchaseFailure(String requestId, GarbevanError error) {
        notifyFailure(requestId, error);
    }

    @Override
    public void onUserCanceled(String requestId) {
        // Cancelling calls neither onSuccess nor onFailure; the caller simply hears nothing
        // further.
        mListeners.remove(requestId);
    }

    @Override
    public void onRegisterProductFailure(String requestId, GarbevanError error) {
        notifyFailure(requestId, error);
    }

    @Override
    public void onConfirmNotificationSuccess(String requestId) {
        // A purchase counts as successful only at confirmation, not when the request itself
        // succeeds.
        notifySuccess(requestId);
    }

    @Override
    public void onConfirmNotificationFailed(String requestId) {
        notifyFailure(requestId, new GarbevanError(null, 0, "in_app_billing_error", "confirm_notification_error", "Failed to confirm notifycation"));
    }
    
    /**
     * A null lookup means the id is unknown or already settled, and it is ignored.
     */
    private void notifySuccess(String requestId) {
        Garbevan.PurchaseProductListener listener = mListeners.get(requestId);
        if (listener != null) {
            listener.onSuccess();
            mListeners.remove(requestId);
        }
    }
    
    private void notifyFailure(String requestId, GarbevanError error) {
        Garbevan.PurchaseProductListener listener = mListeners.get(requestId);
        if (listener != null) {
            listener.onFailure(error);
            mListeners.remove(requestId);
        }
    }

    public void purchaseWithProductIdentifier(Activity activity, String productIdentifier, Garbevan.PurchaseProductListener listener) {
        // These checks report failure straight to the listener and store nothing, so no service
        // callback follows.
        if (!GarbevanCore.getInstance().hasActiveSession() || GarbevanController.getInstance().isGuest()) {
            listener.onFailure(new GarbevanError(null, 0, "in_app_billing_error", "login_error", "Application hasn't logged in"));
        } else if (!mStoreManagerService.isBillingSupported()) {
            listener.onFailure(new GarbevanError(null, 0, "in_app_billing_error", "billing_supported_error", "InAppBilling is not be supported"));
        } else {
            // The id is the current time in milliseconds as decimal text, for example
            // 1700000000000 becomes "1700000000000".
            String requestId = String.format("%d", System.currentTimeMillis());
            if (DEBUG_TEST_PRODUCT) {
                productIdentifier = "android.test.purchased";
                // Test purchases use a fixed request id
                requestId = "nothing";
            }
            // The listener is stored before the request is sent, so a callback raised during
            // requestPurchase already finds it.
            mListeners.put(requestId, listener);
            mStoreManagerService.requestPurchase(activity, productIdentifier, requestId);
        }
    }
}
