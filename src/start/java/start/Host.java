package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalverio.afm.en.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.MeterStandIn;

/**
 * The app's host on Robolectric: does what Android does for the app and no more. It grants the
 * permissions the manifest asks for, reports a phone with Bluetooth LE, binds BluetoothLeService
 * as Android would, starts each activity the app starts and moves the others through their
 * lifecycle, and lets time pass.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents for other apps (share, SMS), which this host does not run. */
	public final List<Intent> external = new ArrayList<Intent>();
	public MeterStandIn meter;
	/** Activities covered by another and stopped: finishing them only destroys them, as on Android. */
	private final java.util.Set<Activity> stopped = new java.util.HashSet<Activity>();
	/** Request codes of the activities started for a result, to hand the result back. */
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

	public Host(boolean bluetoothLe) {
		freshProcess();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		// Android plays the app's sounds; Robolectric's player only needs to be told each one's length.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	/** Robolectric keeps classes between runs; a new app process starts with its statics unset. */
	private static void freshProcess() {
		try {
			for (String[] f : new String[][] {{"com.dalverio.afm.en.preference.PreferenceManager", "st_preference"},
					{"com.melvidex.sunlib.share.TwitterShare", "mSharedPreferences"}}) {
				java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Switches the meter on near the phone. */
	public Host withMeter() {
		meter = new MeterStandIn().switchOn();
		return this;
	}

	/** Launches an activity the way the launcher or another app would. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		Intent i = intent != null ? intent : new Intent();
		i.setClass(app, cls);
		start(i);
		settle();
		return cls.cast(top());
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets this much time pass, starting and finishing activities as the app asks. */
	public Activity idle(long millis) {
		long step = 100;
		for (long t = 0; t < millis; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - t)));
			settle();
		}
		settle();
		return top();
	}

	/** Presses Back on the top activity. */
	public void back() {
		Activity a = top();
		if (a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK))) {
			a.onBackPressed();
		}
		settle();
	}

	/** Starts the activities the app asked for and ends the ones it finished, as Android does. */
	public void settle() {
		for (int guard = 0; guard < 50; guard++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
				if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
					external.add(next);
				} else {
					start(next);
					if (forResult != null && forResult.intent == next && forResult.requestCode >= 0) requestCodes.put(top(), forResult.requestCode);
				}
				continue;
			}
			ActivityController<? extends Activity> done = null;
			for (ActivityController<? extends Activity> c : stack) {
				if (c.get().isFinishing()) {
					done = c;
					break;
				}
			}
			if (done == null) return;
			boolean wasTop = done == stack.get(stack.size() - 1);
			stack.remove(done);
			if (stopped.remove(done.get())) done.destroy();
			else done.pause().stop().destroy();
			if (wasTop && !stack.isEmpty()) {
				stopped.remove(top());
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
				Integer code = requestCodes.remove(done.get());
				if (code != null) {
					shadowOf(below.get()).callOnActivityResult(code, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				}
				below.resume();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		Class<? extends Activity> cls;
		int launchMode;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// A singleTask activity that is already running comes to the front; the ones above it end.
		for (int i = 0; launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
			ActivityController<? extends Activity> existing = stack.get(i);
			if (existing.get().getClass() != cls || existing.get().isFinishing()) continue;
			while (stack.get(stack.size() - 1) != existing) {
				ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
				c.get().finish();
				if (stopped.remove(c.get())) c.destroy();
				else c.pause().stop().destroy();
			}
			if (stopped.remove(existing.get())) existing.restart();
			existing.newIntent(intent).resume();
			return;
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		if (below != null && !below.get().isFinishing()) {
			below.stop();
			stopped.add(below.get());
		}
	}
}
