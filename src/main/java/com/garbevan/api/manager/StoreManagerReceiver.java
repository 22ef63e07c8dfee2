/*
 * Broadcast receiver that hands every intent it receives unchanged to StoreManagerService's static
 * onReceive.
 */
package com.garbevan.api.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StoreManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        StoreManagerService.onReceive(context, intent);
	}
}
