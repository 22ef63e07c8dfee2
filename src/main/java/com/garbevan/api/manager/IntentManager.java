/*
 * Sends Bluetooth enable and discoverable requests through a small relay activity, so their
 * results come back here rather than to the host activity. createActivityIntent packs the real
 * intent and its request code into extras. IntentManagerActivity unpacks them in onCreate and
 * starts the request for a result. When the user does not cancel, it then starts the room search
 * or creates a room, and it finishes after the result.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * @hide
 *
 */
public class IntentManager {

	/**
	 * These keys must match on the sending and the receiving side; both sides read them from these
	 * constants.
	 */
	static final String EXTRA_INTENT = "com.garbevan.api.manager.IntentManager.intent";
	static final String EXTRA_REQUEST_CODE = "com.garbevan.api.manager.IntentManager.requestCode";

	/**
	 * These codes select the follow-up in onActivityResult. A missing code reads as 0 and falls
	 * into the logging branch.
	 */
	static final int REQUEST_ENSURE_BT_ENABLED = 1;
	static final int REQUEST_ENSURE_BT_DISCOVERABLE = 2;

	private Intent createActivityIntent(Intent intent, int requestCode) {
		return new Intent(GarbevanController.getInstance().getAppContext(), IntentManagerActivity.class)
			.putExtra(IntentManager.EXTRA_INTENT, intent)
			.putExtra(IntentManager.EXTRA_REQUEST_CODE, requestCode);
	}

	private void startActivity(Intent intent) {
		// With no main activity the request is dropped silently.
		if (GarbevanController.getMainActivity() != null) {
			GarbevanController.getMainActivity().startActivity(intent);
		}
	}
	/**
	 * Only the relay activity is started here, with plain startActivity; that activity makes the
	 * real for-result call.
	 */
	private void startActivityForResult(Intent intent, int requestCode) {
		startActivity(
			createActivityIntent(intent, requestCode)
		);
	}

	/**
	 * Call intent to start enable Bluetooth.
	 * Handle result at IntentManagerActivity.onActivityResult.
	 */
	public void ensureBluetoothEnabled() {
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENSURE_BT_ENABLED);
	}

	/**
	 * Call intent to start discovery mode on Bluetooth.
	 * Handle result at IntentManagerActivity.onActivityResult.
	 */
	public void ensureBluetoothDiscoverable(int duration) {
		// duration is passed as the discoverable time in seconds.
		startActivityForResult(
			new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
				.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration), 
			REQUEST_ENSURE_BT_DISCOVERABLE
		);
	}

	/**
	 * @hide
	 *
	 */
	public static class IntentManagerActivity extends Activity {

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			// A missing extra, or one that is not an Intent, makes the activity finish at once,
			// with no follow-up and no log.
			Parcelable parcelableIntent = intent.getParcelableExtra(IntentManager.EXTRA_INTENT);
			if (parcelableIntent instanceof Intent) {
				startActivityForResult((Intent)parcelableIntent, intent.getIntExtra(IntentManager.EXTRA_REQUEST_CODE, 0));
			} else {
				finish();
			}
		}

		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The follow-up action runs only when the user accepted, so declining does not ask again.
			switch (requestCode) {
			case REQUEST_ENSURE_BT_ENABLED:
				if (resultCode != RESULT_CANCELED) GarbevanController.getInstance().getNearbyMatchFindRoomManager().startFindRoom();
				break;
			case REQUEST_ENSURE_BT_DISCOVERABLE:
				if (resultCode != RESULT_CANCELED) GarbevanController.getInstance().getNearbyManager().createRoom();
				break;
			default:
				PNLog.e(LogFilter.ACTIVITY, "Caught unknown request code.\nrequestCode:" + requestCode + " resultCode:" + resultCode + "\ndata:" + data);
				break;
			}
			// The activity finishes after every result, including unknown codes, so it never stays
			// on screen.
			finish();
		}
	}

}
