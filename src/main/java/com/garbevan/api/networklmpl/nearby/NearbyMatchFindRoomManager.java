/*
 * Registers a receiver for device-found and discovery-finished broadcasts and starts adapter
 * discovery; each found device whose name starts with the prefix is stored under the rest of its
 * name, and the listener gets the whole list of names each time. The receiver is registered only
 * between startFindRoom and stopFindRoom, tracked by mRegistered so it is never unregistered
 * twice. getDevice maps a chosen room name back to its device.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Finds hosting devices by Bluetooth discovery. A host's device name is
 * NearbyManager.getGarbevanDeviceName() followed by the room name.
 */
public class NearbyMatchFindRoomManager {

	private Context mContext;
	private NearbyMatchFindRoomManagerListener mListener;
	/**
	 * Insertion-ordered and keyed by room name, so names come back in discovery order and a later
	 * device with the same room name replaces the earlier device.
	 */
	private LinkedHashMap<String, BluetoothDevice> mRooms = new LinkedHashMap<String, BluetoothDevice>();
	private boolean mRegistered = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String prefix = NearbyManager.getGarbevanDeviceName();
				String name = device.getName();
				if (prefix != null && name != null && name.startsWith(prefix)) {
					// E.g. with prefix "P" and device name "Proom1" the key is "room1"; finding
					// the same device again only overwrites its entry.
					mRooms.put(name.substring(prefix.length()), device);
					if (mListener != null) {
						mListener.onUpdateFindRooms(new ArrayList<String>(mRooms.keySet()));
					}
				}
			} else if (mListener != null) {
				mListener.onEndFindRoom();
			}
		}
	};

	public NearbyMatchFindRoomManager(Context context) {
		mContext = context;
	}

	public void setNearbyMatchFindRoomManagerListener(NearbyMatchFindRoomManagerListener listener) {
		mListener = listener;
	}

	/**
	 * With Bluetooth off, enabling is requested instead; IntentManager calls this again once it is on.
	 */
	public void startFindRoom() {
		BluetoothAdapter adapter = BluetoothController.getBluetoothAdapter();
		if (!adapter.isEnabled()) {
			GarbevanController.getInstance().getIntentManager().ensureBluetoothEnabled();
			return;
		}
		// Stops a running search first so the receiver is not registered twice, then clears the
		// old results.
		stopFindRoom();
		mRooms.clear();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);
		mRegistered = true;
		PNLog.i(LogFilter.LOCAL_MATCH, "Start discovery: " + adapter.startDiscovery());
	}

	public void stopFindRoom() {
		BluetoothController.getBluetoothAdapter().cancelDiscovery();
		if (mRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}

	public BluetoothDevice getDevice(String roomName) {
		return mRooms.get(roomName);
	}
}
