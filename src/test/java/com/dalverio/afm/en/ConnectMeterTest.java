package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.AfmPinDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.MeterStandIn;
import start.Host;

/** Connect to the meter and read its data on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectMeterTest {

	/**
	 * With "" no meter is remembered, so the app scans and asks for a PIN; MeterStandIn.ADDRESS
	 * lets it link without one.
	 */
	private Host start(String recentAddress) {
		// Time passes only as the test lets it: drawing frames does not move the clock.
		ShadowChoreographer.setPaused(true);
		Host host = new Host(true).withMeter();
		PreferenceManager pm = PreferenceManager.getInstance(host.app);
		Preference pref = pm.getSetting();
		pref.showTutorial = true;
		pref.recentAddress = recentAddress;
		pm.saveSetting(pref);
		return host;
	}

	/**
	 * Returns the latest dialog only while it is showing; a closed dialog counts as none.
	 */
	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static String text(Object from, int id) {
		View v = from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((android.app.Activity) from).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * Collects the values of all type-1 records in the order the database returns them. Each one
	 * must be flagged single_test.
	 */
	private static List<Integer> singleTests() {
		List<Integer> values = new ArrayList<Integer>();
		for (AFMObject o : App.getInstance().getDBManager().getDataListByType(1)) {
			assertTrue(o.single_test);
			values.add(Integer.parseInt(o.value));
		}
		return values;
	}

	/**
	 * Calendar months start at 0, hence the -1; the time of day stays the current one.
	 */
	private static Calendar calendar(LocalDate d) {
		Calendar c = Calendar.getInstance();
		c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		return c;
	}

	/** D-day as the app counts it: days from a year after calibration to today, plus one. */
	private static long dDay(LocalDate calibrated) {
		// Calibration exactly a year ago gives 0 + 1 = 1. Calibration a year before tomorrow gives
		// -1 + 1 = 0.
		return ChronoUnit.DAYS.between(calibrated.plusYears(1), LocalDate.now()) + 1;
	}

	@Test
	public void scanPinConnectShowsMeterDataAndDownloadsReadings() {
		Host host = start("");
		host.meter.battery = 3;
		host.meter.usedCount = 42;
		LocalDate calibrated = LocalDate.now().minusDays(100);
		// Calibration 100 days ago, so the reminder expects a negative D-day, about D-264 outside
		// leap years.
		host.meter.calibrated = calendar(calibrated);
		host.meter.storedReadings.addAll(Arrays.asList(420, 7, 1300));
		MainActivity main = host.launch(MainActivity.class, null);
		host.idle(1500);
		// An unknown meter brings the PIN dialog, and nothing links before it is answered.
		assertTrue(dialog() instanceof AfmPinDialog);
		assertFalse(host.meter.isConnected());

		((TextView) dialog().findViewById(R.id.edittext_alert_pin)).setText("000000");
		dialog().findViewById(R.id.btn_alert_pair_ok).performClick();
		// Allows 8 s for pairing, reading the meter's status and downloading its three stored
		// readings.
		host.idle(8000);

		assertTrue(host.meter.isConnected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_start_test).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_main_battery_02).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.image_main_battery_03).getVisibility());
		assertEquals("Tests used: 42", text(main, R.id.text_main_test_number));
		// The expected text is built with the same dDay rule, so the assertion holds on any run
		// date.
		assertEquals("Calibration D" + dDay(calibrated), text(main, R.id.text_main_calibration_reminder));
		assertEquals(MeterStandIn.ADDRESS, PreferenceManager.getInstance(host.app).getSetting().recentAddress);
		// The downloaded readings must be stored once each, in the meter's order.
		assertEquals(Arrays.asList(420, 7, 1300), singleTests());
	}

	@Test
	public void wrongPinShowsErrorAndClearsFieldCancelScansAgain() {
		Host host = start("");
		host.launch(MainActivity.class, null);
		host.idle(1500);
		Dialog pin = dialog();
		((TextView) pin.findViewById(R.id.edittext_alert_pin)).setText("123456");
		// A wrong PIN keeps the dialog open, shows the error line, empties the field and links
		// nothing.
		pin.findViewById(R.id.btn_alert_pair_ok).performClick();
		host.idle(1000);
		assertTrue(pin.isShowing());
		assertEquals(View.VISIBLE, pin.findViewById(R.id.text_alert_pin_error).getVisibility());
		assertEquals("", text(pin, R.id.edittext_alert_pin));
		assertFalse(host.meter.isConnected());

		// Cancel closes this dialog, and a new scan brings a new PIN dialog within 1.5 s.
		pin.findViewById(R.id.btn_alert_pair_cancel).performClick();
		assertFalse(pin.isShowing());
		host.idle(1500);
		assertTrue(dialog() instanceof AfmPinDialog);
		assertTrue(dialog() != pin);
	}

	@Test
	public void knownMeterConnectsWithoutPinAndOffersReconnectAfter20s() {
		Host host = start(MeterStandIn.ADDRESS);
		MainActivity main = host.launch(MainActivity.class, null);
		host.idle(3000);
		assertTrue(host.meter.isConnected());
		// No PIN dialog may have been shown at any time while linking to a remembered meter.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AfmPinDialog);

		host.meter.disconnect();
		host.idle(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_scanning).getVisibility());
		// The reconnect prompt must not be up 19.5 s after the disconnect but must be by 20.5 s.
		host.idle(18500);
		assertFalse(dialog() instanceof AfmAlertDialog);
		host.idle(1000);
		Dialog reconnect = dialog();
		assertEquals(main.getString(R.string.msg_not_find_pre_divice), text(reconnect, R.id.text_alert_message));

		// Retry with the meter still off links nothing: the dialog comes back 20 s later.
		reconnect.findViewById(R.id.btn_alert_cancel).performClick();
		assertFalse(reconnect.isShowing());
		host.idle(20500);
		assertTrue(reconnect.isShowing());
		// With the meter back on and a new count, Cancel retries and links, and "Tests used: 7"
		// shows that fresh data was read.
		host.meter.usedCount = 7;
		host.meter.switchOn();
		reconnect.findViewById(R.id.btn_alert_cancel).performClick();
		host.idle(3000);
		assertTrue(host.meter.isConnected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_start_test).getVisibility());
		assertEquals("Tests used: 7", text(main, R.id.text_main_test_number));

		// Giving up on the known meter scans, and finds it again without a PIN.
		host.meter.disconnect();
		host.idle(20500);
		reconnect.findViewById(R.id.btn_alert_ok).performClick();
		assertFalse(reconnect.isShowing());
		host.meter.switchOn();
		host.idle(3000);
		assertTrue(host.meter.isConnected());
		// This covers every dialog shown during the whole test, including the new scan.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AfmPinDialog);
	}

	@Test
	public void mustCalibrateDialogAt500UsesOrCalibrationDay() {
		Host host = start(MeterStandIn.ADDRESS);
		host.meter.usedCount = 499;
		// 499 uses and a calibration a year less two days ago, so D-day is -1: neither limit is
		// reached, so there is no warning.
		host.meter.calibrated = calendar(LocalDate.now().minusYears(1).plusDays(2));
		MainActivity main = host.launch(MainActivity.class, null);
		host.idle(3000);
		assertTrue(host.meter.isConnected());
		assertFalse(dialog() instanceof AfmAlertDialog);

		host.meter.usedCount = 500;
		// Pausing and resuming MainActivity at the bottom of the stack makes it read the meter
		// again.
		host.stack.get(0).pause().resume();
		host.idle(2000);
		Dialog must = dialog();
		assertEquals(main.getString(R.string.msg_must_calibration), text(must, R.id.text_alert_message));
		must.findViewById(R.id.btn_alert_ok).performClick();
		assertFalse(must.isShowing());

		host.meter.usedCount = 0;
		// 0 uses but D-day 0, so the same dialog must show again.
		host.meter.calibrated = calendar(LocalDate.now().plusDays(1).minusYears(1));
		host.stack.get(0).pause().resume();
		host.idle(2000);
		assertTrue(must.isShowing());
	}

	@Test
	public void chunkedDownloadAsksEachOffsetAndRetriesAMissedChunk() {
		Host host = start(MeterStandIn.ADDRESS);
		List<Integer> readings = new ArrayList<Integer>();
		// 20 readings, from 100 to 803 in steps of 37.
		for (int i = 0; i < 20; i++) readings.add(100 + i * 37);
		host.meter.storedReadings.addAll(readings);
		host.meter.missChunkRequest = true;
		host.launch(MainActivity.class, null);
		// Within 16 s all 20 readings must arrive, once each and in order, despite the dropped
		// request.
		host.idle(16000);
		assertFalse(host.meter.missChunkRequest);
		assertEquals(readings, singleTests());
		// Each return to the main screen asks for the meter's data again; its store is already read.
		for (int i = 0; i < 3; i++) {
			host.top().findViewById(R.id.btn_bottom_menu_setting).performClick();
			host.idle(1500);
			host.top().findViewById(R.id.btn_bottom_menu_home).performClick();
			host.idle(8000);
		}
		assertEquals(readings, singleTests());
	}

	@Test
	public void checkDataResultDecodesFrames() {
		// A 15-byte frame gives null.
		assertNull(AFMUtil.checkDataResult(0, new byte[15]));
		// Two-byte fields are read unsigned, high byte first: 0x01 0xF4 gives 500 and 0xFF 0xFE
		// gives 65534, not a negative number.
		AFMUtil.BluetoothData d = AFMUtil.checkDataResult(0, new byte[] {0x01, 0x04, 0x01, (byte) 0xF4, 0, 0, 0, 0, 0, 0,
				0, 0, 0, (byte) 0xFF, (byte) 0xFE, (byte) 0x81});
		assertEquals(2, d.status);
		assertEquals(3, d.battery);
		assertEquals(500, d.usedCount);
		assertEquals(65534, d.density);
		assertEquals(129, d.error);
		int[][] cases = { // state, battery code, warm-up low byte, camera byte -> status, battery level
				{0x05, 1, 0x2C, 0, 6, 0}, {0x05, 2, 0, 0, 7, 1}, {0x06, 3, 0, 0, 8, 2}, {0x07, 5, 0, 1, 0x0A, 0},
				{0x07, 4, 0, 2, 9, 3}, {0x08, 4, 0, 0, 0x0B, 3}, {0x09, 4, 0, 0, 0x0C, 3}, {0x0A, 4, 0, 0, 0x0D, 3},
				{0x81, 4, 0, 0, 0x0E, 3}, {0x02, 4, 0, 0, 0, 3}};
		// Each row sets bytes 0, 1, 11 and 12 of an otherwise zero frame and checks only status
		// and battery.
		for (int[] c : cases) {
			byte[] f = new byte[16];
			f[0] = (byte) c[0];
			f[1] = (byte) c[1];
			f[11] = (byte) c[2];
			f[12] = (byte) c[3];
			d = AFMUtil.checkDataResult(0, f);
			assertEquals(c[4], d.status);
			assertEquals(c[5], d.battery);
		}
		// Bytes 10 and 11 form the warm-up time, high byte first, so 1 and 0x2C give 300.
		assertEquals(256 + 0x2C, AFMUtil.checkDataResult(0, new byte[] {5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x2C, 0, 0, 0, 0}).waitingTime);
		// In mode 4, byte pairs from index 2 become readings. 0x80 0x07 stays 0x8007 rather than
		// turning negative, and the odd last byte is not read.
		d = AFMUtil.checkDataResult(4, new byte[] {3, 0, 0x01, (byte) 0xF4, (byte) 0x80, 0x07, 0x05});
		assertEquals(4, d.status);
		assertTrue(Arrays.equals(new int[] {500, 0x8007}, d.arrSingleData));
	}

	@Test
	public void checkDataResultCountsDDayToAYearAfterCalibration() {
		LocalDate today = LocalDate.now();
		for (LocalDate cal : new LocalDate[] {today, today.minusYears(1).plusDays(20), today.plusDays(1).minusYears(1),
				today.minusYears(1), today.minusYears(2)}) {
			// The year goes in bytes 4 and 5, high byte first, with the month in byte 6 and the
			// day in byte 7. Each date must decode to the D-day computed by dDay.
			byte[] f = {1, 4, 0, 0, (byte) (cal.getYear() >> 8), (byte) cal.getYear(), (byte) cal.getMonthValue(),
					(byte) cal.getDayOfMonth(), 0, 0, 0, 0, 0, 0, 0, 0};
			assertEquals(dDay(cal), AFMUtil.checkDataResult(0, f).dDay);
		}
		// An all-zero frame is expected to count as calibrated today.
		assertEquals(dDay(today), AFMUtil.checkDataResult(0, new byte[16]).dDay);
		// A frame whose month byte is 0 is expected to give D-day 0.
		assertEquals(0, AFMUtil.checkDataResult(0, new byte[] {1, 4, 0, 0, 0x07, (byte) 0xE8, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0}).dDay);
	}
}
