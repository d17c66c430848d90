// Stand-in for SmartGattLib (com.movisens.smartgattlib.Descriptor), which no reachable registry serves.
package com.movisens.smartgattlib;

import java.util.UUID;

public class Descriptor {
	// Client Characteristic Configuration (0x2902) on the Bluetooth base UUID.
	public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
