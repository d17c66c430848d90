package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalverio.afm.en.activity.SettingsActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.AfmChoiceItemDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import start.Host;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Host host;

	/**
	 * Clicks this id on the top screen, lets 1500 ms pass and gives the Activity host.idle
	 * returns, used by callers as the screen now showing.
	 */
	private Activity tap(int id) {
		host.top().findViewById(id).performClick();
		return host.idle(1500);
	}

	/** A person's drag: touch, move to the step, release. */
	private void drag(int id, int progress) {
		SeekBar bar = host.top().findViewById(id);
		// setProgress alone fires no touch events, so the shadow's listener gets its start and
		// stop calls by hand around it.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
	}

	private void choose(int button, int item) {
		// Opens the dialog, then clicks the item'th child of its item layout, counting from zero,
		// and idles 500 ms.
		tap(button);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item)).getChildAt(item).performClick();
		host.idle(500);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void eachKindOfSettingIsSavedAndReadBack() {
		host = Home.connected();
		Activity s = tap(R.id.btn_bottom_menu_setting);
		assertEquals(View.VISIBLE, s.findViewById(R.id.text_setting_test_number).getVisibility());

		// Seek-bar steps are stored one higher: progress 4 becomes alarmLimit 5, 2 becomes
		// warningLimit 3 and 19 becomes warningLimitNumber 20.
		drag(R.id.seekbar_setting_alarm_limit, 4);
		// Each off-named button leaves its preference true, as asserted below.
		tap(R.id.btn_setting_warning_message_off);
		drag(R.id.seekbar_setting_warning_Limit, 2);
		drag(R.id.seekbar_setting_warning_Limit_number, 19);
		tap(R.id.btn_setting_sound_off);
		tap(R.id.btn_setting_camera_off);
		// Choice items are stored one higher too (item 1 gives 2); the new unit rewrites the
		// alarm-limit label, limit 5 reading 0.5.
		choose(R.id.btn_setting_unit, 1);
		assertEquals("0.5", text(R.id.text_setting_alarm_limit_value));
		choose(R.id.btn_setting_language, 1);
		assertEquals("Deutsch", text(R.id.btn_setting_language));

		PreferenceManager pm = PreferenceManager.getInstance(host.app);
		Preference p = pm.getSetting();
		assertEquals(5, p.alarmLimit);
		assertTrue(p.warningMessage);
		assertFalse(p.warningMessageOnDate.isEmpty());
		assertEquals(3, p.warningLimit);
		assertEquals(20, p.warningLimitNumber);
		assertTrue(p.soundOn);
		assertTrue(p.autoCapture);
		assertEquals(2, p.unit);
		assertEquals(2, p.language);

		tap(R.id.btn_bottom_menu_home);
		assertEquals(5, host.meter.alarmLimit);
		assertEquals("de", host.top().getResources().getConfiguration().locale.getLanguage());
		tap(R.id.btn_bottom_menu_setting);
		// Reopened, the bar shows 4 again (stored 5 less one) and the labels read 0.3 for limit 3
		// and 20 for the count.
		assertEquals(4, ((SeekBar) host.top().findViewById(R.id.seekbar_setting_alarm_limit)).getProgress());
		assertEquals("0.3", text(R.id.text_setting_warning_Limit_value));
		assertEquals("20", text(R.id.text_setting_warning_Limit_number_value));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_setting_sound_on).getVisibility());

		// A limit set while the meter is off goes with the first command after it reconnects.
		host.meter.disconnect();
		drag(R.id.seekbar_setting_alarm_limit, 6);
		tap(R.id.btn_bottom_menu_home);
		host.meter.switchOn();
		host.idle(3000);
		assertEquals(1, (int) host.meter.commands.get(host.meter.commands.size() - 1));
		// Progress 6 is stored as 7 and reaches the meter once it is back on.
		assertEquals(7, host.meter.alarmLimit);
	}

	@Test
	public void deleteAllEmptiesTheDatabaseOnlyWhenConfirmed() throws Exception {
		host = new Host(true);
		// The folder and a file named as the record's picture let the confirmed delete be seen
		// removing pictures, not only rows.
		File pictures = new File(Environment.getExternalStorageDirectory() + "/AFM/");
		pictures.mkdirs();
		new File(pictures, "1.afm").createNewFile();
		AFMObject o = new AFMObject();
		o.type = 1;
		o.value = "500";
		o.picture = "1.afm";
		App.getInstance().getDBManager().insertData(o);
		host.launch(SettingsActivity.class, null);
		assertEquals(View.GONE, host.top().findViewById(R.id.text_setting_test_number).getVisibility());

		tap(R.id.btn_setting_delete_all_data);
		// Cancel keeps the one row; a second press confirmed with OK empties the table.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_cancel).performClick();
		assertEquals(1, App.getInstance().getDBManager().getDataList().size());
		tap(R.id.btn_setting_delete_all_data);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
		assertEquals(0, App.getInstance().getDBManager().getDataList().size());
		assertFalse(pictures.exists());
	}

	@Test
	public void dialogsGivenOnlyAContextShowAndClose() {
		host = new Host(true);
		Activity s = host.launch(SettingsActivity.class, null);
		AfmChoiceItemDialog choice = new AfmChoiceItemDialog(s);
		choice.show();
		assertTrue(choice.isShowing());
		AfmAlertDialog alert = new AfmAlertDialog(s);
		alert.show();
		// No listener is set here, so OK closes the alert by itself.
		alert.findViewById(R.id.btn_alert_ok).performClick();
		assertFalse(alert.isShowing());
	}
}
