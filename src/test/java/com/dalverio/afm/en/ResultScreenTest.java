/*
 * Tests the screen that shows one stored reading, and the unit conversion and warning-count
 * helpers behind it. store() writes records straight to the database and returns the row id, which
 * open() passes to the result screen. daysAgo() dates records relative to now, so they fall inside
 * or outside a window. The screen tests cover the value shown, the picture, SMS sharing, the memo,
 * the warning dialog and the lock before a friend can test again; the other tests call AFMUtil and
 * DBManager directly.
 */
package com.dalverio.afm.en;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverio.afm.en.activity.TestResultActivity;
import com.dalverio.afm.en.activity.TestingActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.data.DBManager;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import start.Host;

/** The result screen for a stored record. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
	private static int store(int type, String date, int value, boolean single, String picture) {
		AFMObject o = new AFMObject();
		o.type = type;
		o.date = date;
		o.value = String.valueOf(value);
		o.single_test = single;
		o.picture = picture;
		// insertData's long row id is narrowed to int, which open() and getData take back.
		return (int) App.getInstance().getDBManager().insertData(o);
	}

	private static String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		// The time of day is kept, so daysAgo(4) is four days before this moment, not that day's
		// midnight.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(c.getTime());
	}

	private static TestResultActivity open(Host host, int id) {
		// The id is put as a double extra; without the cast it would be stored under the same key
		// as an int instead.
		return host.launch(TestResultActivity.class, new Intent().putExtra(TestResultActivity.INTENT_DATA_INDEX, (double) id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void showsStoredRecordAndSharesItBySms() throws Exception {
		Host host = new Host(true);
		// The picture is written as 1.afm in the AFM folder before the record that names it is
		// stored, so it is there when the screen opens.
		File dir = new File(Environment.getExternalStorageDirectory(), "AFM");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "1.afm"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		int id = store(1, "2024/03/05 10:00:00", 420, false, "1.afm");
		int high = store(1, "2024/03/06 10:00:00", 1500, false, "");
		TestResultActivity a = open(host, id);
		assertEquals("Mar 05, 2024", text(a, R.id.text_test_result_date));
		assertEquals("0.042", text(a, R.id.text_test_result_value));
		assertEquals("(BAC)", text(a, R.id.text_test_result_unit));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_test_result_picture).getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.image_test_result_picture)).getDrawable());
		// The first bar of the result graph is expected in light blue for this 0.042 reading.
		ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.layout_testing_graph_data)).getChildAt(0);
		assertEquals(a.getResources().getColor(R.color.main_color_light_blue), ((ColorDrawable) bar.getChildAt(0).getBackground()).getColor());

		host.idle(100);
		a.findViewById(R.id.btn_test_result_share_sms).performClick();
		host.settle();
		// The first intent in host.external is expected to be the SMS share: ACTION_SEND with the
		// share message as sms_body and a non-empty file as the stream.
		Intent sms = host.external.get(0);
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals(a.getString(R.string.test_result_share_message), sms.getStringExtra("sms_body"));
		assertTrue(new File(((Uri) sms.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		a = open(host, high);
		// Value 1500 shows as the max_test_result string instead of a number, and an empty picture
		// name hides the picture area.
		assertEquals(a.getString(R.string.max_test_result), text(a, R.id.text_test_result_value));
		assertEquals(View.GONE, a.findViewById(R.id.layout_test_result_picture).getVisibility());
	}

	@Test
	public void unitConversionTruncates() {
		// Expected strings for value 499 in each unit, indexed by unit - 1, so the unit constants
		// must run consecutively from 1 in this order. Each value is cut, not rounded: 499 in BAC
		// shows as 0.049, not 0.050.
		String[] shown = {"0.049", "0.49", "249", "0.23", "49"};
		for (int unit = Consts.SETTING_UNIT_TYPE_BAC; unit <= Consts.SETTING_UNIT_TYPE_MG_100ML; unit++) {
			assertEquals(shown[unit - 1], AFMUtil.convertValueToUnitString(unit, 499));
		}
		assertEquals(500, AFMUtil.convertUnitToValue(Consts.SETTING_UNIT_TYPE_BAC, 0.05f));
		assertEquals(500, AFMUtil.convertUnitToValue(Consts.SETTING_UNIT_TYPE_PROMILLE, 0.5f));
		assertEquals(500, AFMUtil.convertUnitToValue(Consts.SETTING_UNIT_TYPE_UG_L, 250f));
		// 0.238 mg/L gives 499, not 500, so this direction truncates as well.
		assertEquals(499, AFMUtil.convertUnitToValue(Consts.SETTING_UNIT_TYPE_MG_L, 0.238f));
		assertEquals(500, AFMUtil.convertUnitToValue(Consts.SETTING_UNIT_TYPE_MG_100ML, 50f));
	}

	@Test
	public void unitConversionKeepsShortDecimals() {
		// 0.009 must come back as 90 even though 0.009f isn't exact as a float, and 210 in mg/L
		// keeps its trailing zero as "0.10".
		assertEquals(90, AFMUtil.convertUnitToValue(Consts.SETTING_UNIT_TYPE_BAC, 0.009f));
		assertEquals("0.10", AFMUtil.convertValueToUnitString(Consts.SETTING_UNIT_TYPE_MG_L, 210));
	}

	@Test
	public void warningCountsOwnTestsSinceSwitchOnWithin30Days() {
		Host host = new Host(true);
		// Five readings of type 1 and one of type 2, spread over 40 days.
		store(1, daysAgo(40), 900, false, "");
		store(1, daysAgo(10), 400, false, "");
		store(1, daysAgo(5), 500, false, "");
		store(1, daysAgo(3), 900, true, "");
		store(2, daysAgo(2), 900, false, "");
		int last = store(1, daysAgo(1), 700, false, "");
		DBManager db = App.getInstance().getDBManager();
		assertEquals(2, db.getWarningValueCount(1, daysAgo(60), 500));
		// From four days back, only the 700 reading from one day ago is expected; the single test
		// from three days ago and the type 2 reading from two days ago are left out.
		assertEquals(1, db.getWarningValueCount(1, daysAgo(4), 500));

		Preference p = PreferenceManager.getInstance(host.app).getSetting();
		p.warningMessage = true;
		// Warnings are switched on 60 days back, so every stored reading falls after that date.
		p.warningMessageOnDate = daysAgo(60);
		p.warningLimit = 5;
		p.warningLimitNumber = 2;
		PreferenceManager.getInstance(host.app).saveSetting(p);
		TestResultActivity a = open(host, last);
		// Opening the latest reading is expected to raise the warning dialog.
		assertEquals(a.getString(R.string.msg_warning_message), text(ShadowDialog.getLatestDialog(), R.id.text_alert_message));
	}

	@Test
	public void deletedRecordIsNotFound() {
		// The host is created only to set up the app whose database is used.
		new Host(true);
		int id = store(1, daysAgo(0), 300, false, "");
		App.getInstance().getDBManager().deleteData(id);
		assertNull(App.getInstance().getDBManager().getData(id));
	}

	@Test
	public void memoIsSaved() {
		Host host = new Host(true);
		int id = store(1, daysAgo(0), 300, false, "");
		open(host, id).findViewById(R.id.btn_test_result_share_memo).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_alert_message)).setText("after dinner");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_edit_ok).performClick();
		assertEquals("after dinner", App.getInstance().getDBManager().getData(id).memo);
	}

	@Test
	public void retestOnlyAfterLock() {
		ShadowChoreographer.setPaused(true);
		Host host = Home.connected();
		TestResultActivity a = open(host, store(Consts.DATA_TYPE_FRIEND, daysAgo(0), 300, false, ""));
		// A friend's record opens with the lock shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_test_result_lock).getVisibility());
		host.meter.pressStart();
		host.idle(200);
		// While the lock shows, neither the meter's start key nor Back leaves the screen.
		host.back();
		assertSame(a, host.top());
		// After PAGE_LOCK_TIME the lock is gone, and start opens a new test that carries the
		// friend's user type.
		host.idle(TestResultActivity.PAGE_LOCK_TIME);
		assertEquals(View.GONE, a.findViewById(R.id.layout_test_result_lock).getVisibility());
		host.meter.pressStart();
		host.idle(200);
		assertTrue(host.top() instanceof TestingActivity);
		assertEquals(Consts.DATA_TYPE_FRIEND, host.top().getIntent().getIntExtra(TestingActivity.INTENT_USER_TYPE, 0));
	}
}
