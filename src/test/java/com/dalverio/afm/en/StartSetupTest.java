package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalverio.afm.en.activity.InitialSettingActivity;
import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.MeterStandIn;
import start.Host;

/** Start and first-run setup. */
@RunWith(RobolectricTestRunner.class)
public class StartSetupTest {

	@Test
	public void firstRunSetsUpThenNextLaunchGoesStraightToMain() {
		Host host = new Host(true).withMeter();
		// A bond to the meter left by an older version.
		BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MeterStandIn.ADDRESS);
		// Bonded before the first launch, the device is found unbonded once setup shows.
		bond(meter);

		host.launch(SplashActivity.class, null);
		// 2500 ms lets the splash delay pass; the screen then on top is cast to the setting
		// screen.
		InitialSettingActivity setting = (InitialSettingActivity) host.idle(2500);
		assertEquals(BluetoothDevice.BOND_NONE, meter.getBondState());

		setting.findViewById(R.id.btn_initial_setting_language).performClick();
		// Item 1 is stored as language 2, and item 2 as unit 3 below: stored values run one above
		// the item index.
		choose(1);
		assertEquals("Deutsch", text(setting, R.id.btn_initial_setting_language));
		setting.findViewById(R.id.btn_initial_setting_ok).performClick();
		host.settle();
		assertTrue("OK is inert while the unit is missing", host.top() == setting && !setting.isFinishing());
		// showTutorial stays false until setup completes, then turns true.
		assertFalse(PreferenceManager.getInstance(host.app).getSetting().showTutorial);

		setting.findViewById(R.id.btn_initial_setting_unit).performClick();
		choose(2);
		assertEquals("µg/l", text(setting, R.id.btn_initial_setting_unit));
		setting.findViewById(R.id.btn_initial_setting_ok).performClick();
		host.settle();
		assertTrue(host.top() instanceof MainActivity);
		Preference pref = PreferenceManager.getInstance(host.app).getSetting();
		assertTrue(pref.showTutorial);
		assertEquals(2, pref.language);
		assertEquals(3, pref.unit);

		// Close the app (Back twice on the main screen), then launch it again: no setting, and the
		// bonds are left alone now that this version has run once.
		host.back();
		host.back();
		assertNull(host.top());
		bond(meter);
		host.launch(SplashActivity.class, null);
		assertTrue(host.idle(2500) instanceof MainActivity);
		assertEquals(BluetoothDevice.BOND_BONDED, meter.getBondState());

		// Back during the splash closes the app: no screen opens after the delay.
		host.back();
		host.back();
		host.launch(SplashActivity.class, null);
		host.back();
		assertNull(host.idle(2500));
	}

	@Test
	public void withoutBluetoothLeOnlyTheAlertShowsAndItsButtonClosesTheApp() {
		Host host = new Host(false);
		host.launch(SplashActivity.class, null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(host.app.getString(R.string.msg_ble_not_supported), text(alert.findViewById(R.id.text_alert_message)));
		// After the splash delay the splash stays: the alert holds the app there.
		assertTrue(host.idle(2500) instanceof SplashActivity);

		alert.findViewById(R.id.btn_alert_ok).performClick();
		host.settle();
		assertNull(host.top());
	}

	private static void bond(BluetoothDevice device) {
		// Marks the device bonded and makes it the adapter's only bonded device, replacing any
		// earlier set.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setCreatedBond(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	/**
	 * Clicks the index'th item of the latest dialog, from zero; unlike SettingsTest's choose it
	 * opens nothing and lets no time pass.
	 */
	private static void choose(int index) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item)).getChildAt(index).performClick();
	}

	private static String text(android.app.Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(android.view.View v) {
		return ((TextView) v).getText().toString();
	}
}
