package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalverio.afm.en.activity.DataActivity;
import com.dalverio.afm.en.activity.GameMainActivity;
import com.dalverio.afm.en.activity.HowToUseActivity;
import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.activity.SettingsActivity;
import com.dalverio.afm.en.activity.TestingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** The bottom menu on every screen, the error dialog and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class BottomMenuTest {
	private Host host;

	private void connectedHome() {
		host = Home.connected();
	}

	/**
	 * Returns whatever is on top after 1.5 s, which may be a screen the click started.
	 */
	private Activity tap(int id) {
		host.top().findViewById(id).performClick();
		return host.idle(1500);
	}

	private int lastCommand() {
		return host.meter.commands.get(host.meter.commands.size() - 1);
	}

	@Test
	public void bottomMenuWalksTheScreensConnectedAndNot() {
		connectedHome();
		// Each row holds a button id, the screen it must open and the last command the meter must
		// have received there. A menu screen sits above MainActivity, so the stack is two deep,
		// and Home leaves a single screen.
		Object[][] walk = {{R.id.btn_bottom_menu_data, DataActivity.class, 81},
				{R.id.btn_bottom_menu_guide, HowToUseActivity.class, 97},
				{R.id.btn_bottom_menu_setting, SettingsActivity.class, 113},
				{R.id.btn_bottom_menu_game, GameMainActivity.class, 75},
				{R.id.btn_bottom_menu_home, MainActivity.class, 1}};
		for (Object[] w : walk) {
			Activity a = tap((Integer) w[0]);
			assertEquals(w[1], a.getClass());
			assertTrue(a.findViewById((Integer) w[0]).isSelected());
			assertTrue(a.findViewById(R.id.btn_bottom_menu_game).isEnabled());
			assertEquals(w[2], lastCommand());
			assertEquals(a.getClass() == MainActivity.class ? 1 : 2, host.stack.size());
		}

		// After the disconnect the game button is disabled, so the game row is skipped and the
		// other four rows must still open.
		host.meter.disconnect();
		for (int i : new int[] {0, 1, 2, 4}) {
			Activity a = tap((Integer) walk[i][0]);
			assertEquals(walk[i][1], a.getClass());
			assertFalse(a.findViewById(R.id.btn_bottom_menu_game).isEnabled());
		}
	}

	private Dialog errorDialog(String message) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(message, ((TextView) d.findViewById(R.id.text_alert_message)).getText().toString());
		return d;
	}

	@Test
	public void errorDialogDisconnectsOnBatteryAndGoesHomeOnTimingCode() {
		connectedHome();
		Activity data = tap(R.id.btn_bottom_menu_data);
		Dialog before = ShadowDialog.getLatestDialog();
		// Code 6 raises no dialog on the data screen: the latest dialog is still the one from
		// before.
		host.meter.error(6);
		host.idle(200);
		assertSame(before, ShadowDialog.getLatestDialog());

		// Code 1 brings the battery message. Its OK drops the link but leaves the data screen on
		// top, with the test count hidden and game disabled.
		host.meter.error(1);
		host.idle(200);
		Dialog d = errorDialog(data.getString(R.string.msg_error_battery));
		d.findViewById(R.id.btn_alert_ok).performClick();
		host.idle(500);
		assertFalse(d.isShowing());
		assertFalse(host.meter.isConnected());
		assertEquals(data, host.top());
		assertEquals(View.GONE, data.findViewById(R.id.text_data_test_number).getVisibility());
		assertFalse(data.findViewById(R.id.btn_bottom_menu_game).isEnabled());

		tap(R.id.btn_bottom_menu_home);
		host.idle(3000);
		assertTrue(host.meter.isConnected());
		host.top().findViewById(R.id.btn_main_start_test).performClick();
		host.idle(1000);
		host.top().findViewById(R.id.btn_select_user_mine).performClick();
		Activity testing = host.idle(3000);
		assertEquals(TestingActivity.class, testing.getClass());
		// The same code 6 that was ignored on the data screen ends a running test, and its OK
		// returns to MainActivity.
		host.meter.error(6);
		host.idle(200);
		errorDialog(testing.getString(R.string.msg_error_over_blow_wait_time)).findViewById(R.id.btn_alert_ok).performClick();
		assertEquals(MainActivity.class, host.idle(500).getClass());
	}
}
