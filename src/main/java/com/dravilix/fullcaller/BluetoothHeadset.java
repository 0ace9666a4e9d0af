package com.dravilix.fullcaller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Tells whether a Bluetooth headset is connected, from the adapter's headset profile.
 */
public class BluetoothHeadset {
	private final BluetoothAdapter adapter;
	private BluetoothProfile proxy;

	/**
	 * Binds the headset profile; the listener, when given, hears when it connects.
	 */
	public BluetoothHeadset(Context context, final BluetoothProfile.ServiceListener listener) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile, BluetoothProfile headset) {
					proxy = headset;
					if (listener != null)
						listener.onServiceConnected(profile, headset);
				}

				@Override
				public void onServiceDisconnected(int profile) {
					proxy = null;
					if (listener != null)
						listener.onServiceDisconnected(profile);
				}
			}, BluetoothProfile.HEADSET);
		}
	}

	/**
	 * Returns BluetoothProfile.STATE_CONNECTED while a headset is connected.
	 */
	public int getState() {
		if (adapter == null)
			return BluetoothProfile.STATE_DISCONNECTED;
		return adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
	}

	public void close() {
		if (adapter != null && proxy != null) {
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
			proxy = null;
		}
	}
}
