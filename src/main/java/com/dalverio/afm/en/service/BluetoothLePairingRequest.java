/*
 * Receives broadcasts and compares their action with Bluetooth's pairing request action; a match
 * leads to no further step.
 */
package com.dalverio.afm.en.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothLePairingRequest extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				BluetoothDevice.ACTION_PAIRING_REQUEST)) {
		}
	}

}
