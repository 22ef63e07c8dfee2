/*
 * Instance methods start billing calls, while the static onReceive takes the billing broadcasts
 * and routes them to one instance. setRespomseListener stores the listener and makes this instance
 * the one onReceive answers through. setContext supplies the context that checkBillingSupported
 * and the later confirmation use. Both must come before those calls, which read the fields
 * directly. Every ResponseListener call carries the purchase's requestId, except a failed bind in
 * checkBillingSupported, which passes null.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.tasks.PurchaseRegisterTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the platform billing service. A purchase: request (answered at once), then the
 * service's broadcast (StoreManagerReceiver -> onReceive) with the signed order, which is
 * registered with the server (/purchase/register) and then confirmed to the billing service.
 * The request id travels as developer payload; an order without one is reported as "nothing".
 */
public class StoreManagerService {

    /**
     * Each callback names the requestId it concerns; one registered batch of orders can produce
     * several calls, one per order.
     */
    public interface ResponseListener {
        public void onBindToMarketBillingServiceFailure(String requestId);

        public void onRequestPurchaseSuccess(String requestId);

        public void onRequestPurchaseFailure(String requestId, GarbevanError error);

        public void onUserCanceled(String requestId);

        public void onRegisterProductFailure(String requestId, GarbevanError error);

        public void onConfirmNotificationSuccess(String requestId);

        public void onConfirmNotificationFailed(String requestId);
    }

    // The broadcast may come after the StoreManager that asked was replaced; the latest one answers.
    private static StoreManagerService sCurrent;

    private ResponseListener mListener;
    private Context mContext;
    /**
     * Stays false until checkBillingSupported gets RESULT_OK; a failed bind leaves it unchanged.
     */
    private boolean mBillingSupported = false;

    /**
     * This also takes over the static broadcast route, so the last instance given a listener
     * receives every later broadcast.
     */
    public void setRespomseListener(ResponseListener listener) {
        mListener = listener;
        sCurrent = this;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void checkBillingSupported() {
        if (!MarketBillingService.bind(mContext)) {
            mListener.onBindToMarketBillingServiceFailure(null);
        } else {
            mBillingSupported = MarketBillingService.checkBillingSupported(mContext) == MarketBillingService.RESULT_OK;
        }
    }

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    /**
     * Binds with the given activity, not the stored context.
     */
    public void requestPurchase(Activity activity, String productId, String requestId) {
        if (!MarketBillingService.bind(activity)) {
            mListener.onBindToMarketBillingServiceFailure(requestId);
            return;
        }
        int code = MarketBillingService.requestPurchase(activity, productId, requestId);
        // RESULT_OK only means the service accepted the request; the order itself arrives later
        // through onReceive.
        if (code == MarketBillingService.RESULT_OK) {
            mListener.onRequestPurchaseSuccess(requestId);
        } else {
            mListener.onRequestPurchaseFailure(requestId, billingError(code));
        }
    }

    /**
     * For example, code 3 gives the detail "response_code_3" and the message "Billing service
     * answered 3".
     */
    private static GarbevanError billingError(int code) {
        return new GarbevanError(null, 0, "in_app_billing_error", "response_code_" + code, "Billing service answered " + code);
    }

    public static void onReceive(Context context, Intent intent) {
        // Read once, so the whole broadcast is handled by one instance even if sCurrent changes
        // meanwhile.
        StoreManagerService service = sCurrent;
        // With no instance yet, the broadcast is only logged and is lost.
        if (service == null) {
            PNLog.w(LogFilter.STORE, "No store manager for " + intent.getAction());
        } else if (MarketBillingService.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
            String requestId = intent.getStringExtra(MarketBillingService.EXTRA_REQUEST_ID);
            // A missing code counts as RESULT_ERROR and is reported as a failure.
            int code = intent.getIntExtra(MarketBillingService.EXTRA_RESPONSE_CODE, MarketBillingService.RESULT_ERROR);
            if (code == MarketBillingService.RESULT_USER_CANCELED) {
                service.mListener.onUserCanceled(requestId);
            } else if (code != MarketBillingService.RESULT_OK) {
                service.mListener.onRequestPurchaseFailure(requestId, billingError(code));
            }
        } else if (MarketBillingService.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
            // Broadcasts with any other action are ignored.
            service.register(intent.getStringExtra(MarketBillingService.EXTRA_SIGNED_DATA), intent.getStringExtra(MarketBillingService.EXTRA_SIGNATURE));
        }
    }

    /**
     * Every order is parsed before anything is sent, so a batch is either registered whole or
     * dropped whole.
     */
    private void register(String signedData, String signature) {
        final List<String> requestIds = new ArrayList<String>();
        final List<String> notificationIds = new ArrayList<String>();
        try {
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // An order without developerPayload is reported under the id "nothing"; the two
                // lists stay index-aligned, one entry per order.
                requestIds.add(order.optString("developerPayload", "nothing"));
                notificationIds.add(order.getString("notificationId"));
            }
        } catch (Exception e) {
            PNLog.e(LogFilter.STORE, "Broken purchase data: " + e);
            return;
        }
        // The signed data and signature go to the server exactly as the broadcast delivered them.
        new PurchaseRegisterTask(GarbevanController.getInstance().getHttpService(), new StoreManagerListener() {
            public void onPurchaseRegisterSuccess() {
                // One confirmation covers every notification id in the batch, so all request ids
                // share its result; an empty orders array still registers and confirms, but calls
                // no listener.
                boolean confirmed = MarketBillingService.confirmNotifications(mContext, notificationIds) == MarketBillingService.RESULT_OK;
                for (String requestId : requestIds) {
                    if (confirmed) {
                        mListener.onConfirmNotificationSuccess(requestId);
                    } else {
                        mListener.onConfirmNotificationFailed(requestId);
                    }
                }
            }

            // After a registration failure the notifications stay unconfirmed, and every request
            // id in the batch gets the same error.
            public void onFailure(GarbevanError error) {
                for (String requestId : requestIds) {
                    mListener.onRegisterProductFailure(requestId, error);
                }
            }

            // An exception is reported like a failure, with the code "exception".
            public void onException(Exception exn) {
                onFailure(new GarbevanError("exception", exn));
            }

            public void onComplete() {
            }
        }).execute(RequestParams.withSession("signed_data", signedData, "signature", signature));
    }
}
