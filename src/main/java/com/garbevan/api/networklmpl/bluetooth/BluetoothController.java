package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * Adapter helpers for the nearby match. A hosting device is renamed "Garbevan:LID ...", so the
 * adapter's own name is kept on first use to be restored later.
 */
public class BluetoothController {

	private static final String PREFIX = "Garbevan:";
	private static String originalName;

	public static BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (originalName == null && adapter != null) {
			String name = adapter.getName();
			if (name != null && !name.startsWith(PREFIX)) {
				originalName = name;
			}
		}
		return adapter;
	}

	public static String getDeviceAddress() {
		return getBluetoothAdapter().getAddress();
	}

	public static boolean hasBondedGarbevanDevice() {
		Set<BluetoothDevice> bonded = getBluetoothAdapter().getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				if (device.getName() != null && device.getName().startsWith(PREFIX)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void recoverBluetoothName() {
		if (originalName != null) {
			getBluetoothAdapter().setName(originalName);
		}
	}
}
