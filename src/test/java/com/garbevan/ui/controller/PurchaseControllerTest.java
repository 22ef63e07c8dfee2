/*
 * Checks one purchase end to end: a request from the dashboard page, the billing broadcasts
 * answering it, and the purchase history that follows. The test logs in through the game activity
 * and opens the dashboard over it. It asks the page to buy an item and takes the request id from
 * the app's last broadcast. It then pays that request through MarketBillingService.setPaid and
 * waits until the payment's notification is confirmed back to the billing service. Finally it
 * reads the history through the page and finds the product in the order's signed data.
 */
package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.calrania.speedbomber.MainActivity;
import com.garbevan.GarbevanController;
import com.garbevan.TestHost;
import com.garbevan.ui.DashboardActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

	/** The page's purchase reaches the billing service and is told it was not paid; once paid, the history lists it. */
	@Test
	public void purchaseFromThePageIsUnpaidUntilPaidThenListed() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
			// The store manager is set only after login, so waiting for it keeps the purchase
			// request from running before login has finished.
			TestHost.await("login", () -> GarbevanController.getInstance().getStoreManager() != null);
			game.pause(); // the dashboard opens over the game
			Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

			// The billing service answers each request unpaid at first and keeps it pending, so
			// the page gets "ng" here, not "ok".
			assertEquals("ng", TestHost.ask(dashboard, "purchase/requestPurchase?merchandise_id=bomb_pack").getString("status"));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// The last broadcast is the response to this request, and its request id is the key
			// that setPaid looks up among the pending purchases.
			String requestId = sent.get(sent.size() - 1).getStringExtra(MarketBillingService.EXTRA_REQUEST_ID);

			MarketBillingService.setPaid(app, requestId);
			// The first order paid gets order number 1, so its notification id is
			// "notification-1". It counts as confirmed only once confirmNotifications has been
			// called with that id.
			TestHost.await("confirmed", () -> MarketBillingService.isConfirmed("notification-1"));
			JSONObject purchase = TestHost.ask(dashboard, "purchase/history").getJSONArray("purchases").getJSONObject(0);
			// The history returns signed_data as the raw JSON string that setPaid built, so it is
			// parsed again to reach orders[0].productId.
			assertEquals("bomb_pack", new JSONObject(purchase.getString("signed_data")).getJSONArray("orders").getJSONObject(0).getString("productId"));
		} finally {
			server.stop();
		}
	}
}
