/*
 * Drives one scripted first run through Host and saves a picture of each step. The screen reached
 * after 2.5 s is captured whatever it is, and the setting clicks run only when that screen is
 * InitialSettingActivity. Any PIN dialog showing after the next 1.5 s is captured and answered.
 * The run must then end on MainActivity after 12 s more.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalverio.afm.en.SplashActivity;
import com.dalverio.afm.en.activity.InitialSettingActivity;
import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraStandIn;

/**
 * Starts the app in its host, Robolectric: the meter stand-in is switched on, SplashActivity is
 * launched, time passes, and each screen reached is written to target/screens/ as a PNG. A first
 * run goes through the initial setting (English, BAC) to the main screen connected to the meter.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandIn.class)
public class StartApp {
	/**
	 * Numbers the shots in capture order, so the files sort as 01-splash.png,
	 * 02-initial-setting.png and so on.
	 */
	private int mShot = 0;

	@Test
	public void start() throws Exception {
		// true reports a phone with Bluetooth LE.
		Host host = new Host(true).withMeter();
		// One stored reading, so the meter has something to download once it is linked.
		host.meter.storedReadings.add(420);
		screenshot(host.launch(SplashActivity.class, null), "splash");
		Activity a = host.idle(2500);
		screenshot(a, "initial-setting");
		if (a instanceof InitialSettingActivity) {
			a.findViewById(R.id.btn_initial_setting_language).performClick();
			clickDialogItem(0);
			a.findViewById(R.id.btn_initial_setting_unit).performClick();
			clickDialogItem(0);
			screenshot(a, "initial-setting-chosen");
			a.findViewById(R.id.btn_initial_setting_ok).performClick();
			// settle carries out whatever screen changes the OK click asked for, without moving
			// the clock.
			host.settle();
		}
		screenshot(host.top(), "main-scanning");
		a = host.idle(1500);
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "main-pin");
		}
		// Makes at most two PIN attempts. It stops as soon as no dialog is showing or the showing
		// one has no PIN field.
		for (int i = 0; i < 2 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
			android.widget.EditText pin = ShadowDialog.getLatestDialog().findViewById(R.id.edittext_alert_pin);
			if (pin == null) break;
			pin.setText("000000");
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_pair_ok).performClick();
		}
		a = host.idle(12000);
		if (!(a instanceof MainActivity)) throw new AssertionError("main screen not reached: " + a);
		screenshot(a, "main-connected");
	}

	/**
	 * Clicks the index-th entry of the item list in the latest dialog; index 0 is the first entry.
	 */
	private static void clickDialogItem(int index) {
		android.view.ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item);
		items.getChildAt(index).performClick();
	}

	private void screenshot(Activity a, String name) throws Exception {
		screenshot(a.getWindow().getDecorView(), name);
	}

	private void screenshot(View v, String name) throws Exception {
		// A view that has not been laid out has zero size, so it is drawn at 480 by 800 instead.
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		// try-with-resources closes the file even when compress throws.
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++mShot, name)))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
