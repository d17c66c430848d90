package com.dalverio.afm.en;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.activity.SelectUserActivity;
import com.dalverio.afm.en.activity.TestResultActivity;
import com.dalverio.afm.en.activity.TestingActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import standin.CameraStandIn;
import start.Host;

/** The breath test, from the connected main screen to the stored record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class BreathTestTest {
	/**
	 * Each test gets its own host, built by startTest or by the test itself.
	 */
	private Host host;

	/** Connected main screen → Start → user → TestingActivity. */
	private TestingActivity startTest(int userButton, boolean autoCapture, boolean soundOn) {
		// Robolectric's choreographer moves the clock on with each frame; paused, idle(ms) lets just ms pass.
		ShadowChoreographer.setPaused(true);
		host = Home.connected();
		Preference p = PreferenceManager.getInstance(host.app).getSetting();
		p.autoCapture = autoCapture;
		p.soundOn = soundOn;
		// The settings are stored before Start is pressed, so they are already saved when
		// TestingActivity starts.
		PreferenceManager.getInstance(host.app).saveSetting(p);
		host.top().findViewById(R.id.btn_main_start_test).performClick();
		// settle runs only what is due now and starts the requested screen; the clock does not
		// move, so the test begins with no time spent.
		host.settle();
		assertTrue(host.top() instanceof SelectUserActivity);
		host.top().findViewById(userButton).performClick();
		host.settle();
		return (TestingActivity) host.top();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the newest record as the last entry of getDataList.
	 */
	private AFMObject lastRow() {
		List<AFMObject> rows = App.getInstance().getDBManager().getDataList();
		return rows.get(rows.size() - 1);
	}

	@Test
	public void mineTestStoresRecordAndOpensResult() throws Exception {
		// GPS is enabled before the test screen exists; the fix simulated later is expected in the
		// stored record.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final MediaPlayer[] beep = new MediaPlayer[1];
		// Keeps the last MediaPlayer created, so the beep can be checked once blowing starts.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				beep[0] = player;
			}
		});
		// An earlier stored result of 420, so the test screen's graph has data to draw.
		DataGraphTest.store(1, "2024/03/06 10:00:00", 420, false);
		TestingActivity t = startTest(R.id.btn_select_user_mine, false, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		shadowOf((LocationManager) t.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// After 3.5 s of warm-up the app must have sent command 5 to the meter and ask the user to
		// blow.
		host.idle(3500);
		assertTrue(host.meter.commands.contains(5));
		assertEquals("Start blowing", text(t, R.id.text_testing_status));
		// With a stored result drawn in the graph, the gauge and its status still get room on screen.
		assertTrue(t.findViewById(R.id.layout_testing_gage).getGlobalVisibleRect(new Rect()));
		assertTrue(t.findViewById(R.id.text_testing_status).getGlobalVisibleRect(new Rect()));
		host.meter.blow(420, false);
		host.idle(500);
		assertEquals("Keep blowing", text(t, R.id.text_testing_status));
		// While blowing goes on with sound enabled, the beep must be playing and looping.
		assertTrue(beep[0].isPlaying() && beep[0].isLooping());
		host.idle(3500);
		assertTrue(host.top() instanceof TestResultActivity);
		AFMObject r = lastRow();
		assertEquals(1, r.type);
		assertEquals("420", r.value);
		assertFalse(r.single_test);
		// The stored date is local time in yyyy/MM/dd HH:mm:ss and must be less than a minute old.
		long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(r.date).getTime();
		assertTrue(age >= 0 && age < 60000);
		assertEquals("52.52", r.position_lat);
		// "13.4" is what Double.toString gives for 13.40.
		assertEquals("13.4", r.position_lng);
		assertEquals("", r.picture);
		// The result screen receives the record's id as a double extra; -1 would mean the extra is
		// missing.
		assertEquals(r.id, (int) host.top().getIntent().getDoubleExtra(TestResultActivity.INTENT_DATA_INDEX, -1));
		assertEquals("0.042", text(host.top(), R.id.text_test_result_value));
	}

	@Test
	public void gaugeIsDrawnWithinItsView() {
		View gage = startTest(R.id.btn_select_user_mine, false, false).findViewById(R.id.view_testing_progress_gage);
		host.idle(100);
		final RectF[] arc = new RectF[1];
		// A Canvas subclass records the oval of the last drawArc call. The gauge must use exactly
		// its own bounds, with no inset.
		gage.draw(new Canvas(Bitmap.createBitmap(gage.getWidth(), gage.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
				arc[0] = new RectF(oval);
			}
		});
		assertEquals(new RectF(0, 0, gage.getWidth(), gage.getHeight()), arc[0]);
	}

	@Test
	public void autoCaptureSavesPictureWithRecord() {
		// Registers a front-facing camera with Robolectric before the test screen starts.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		TestingActivity t = startTest(R.id.btn_select_user_mine, true, false);
		ViewGroup capture = t.findViewById(R.id.layout_testing_capture);
		final SurfaceView preview = (SurfaceView) capture.getChildAt(0);
		// As on Android, the preview's surface is created once it is shown.
		capture.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout passes repeat. The callbacks fire once, when the preview is first shown,
				// and the listener then removes itself.
				if (!preview.isShown()) return;
				preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
			}
		});
		host.idle(3500);
		host.meter.blow(300, true);
		host.idle(4000);
		AFMObject r = lastRow();
		// The picture name ends in .afm, and its file under AFM/ in external storage must hold
		// some bytes.
		assertTrue(r.picture.endsWith(".afm"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "AFM/" + r.picture).length() > 0);
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_test_result_picture).getVisibility());
	}

	@Test
	public void friendTestStoresFriendTypeWithoutFix() {
		// No GPS provider is enabled and no fix is simulated here, so the record's position stays
		// empty.
		startTest(R.id.btn_select_user_friend, false, false);
		host.idle(3500);
		host.meter.blow(60, false);
		host.idle(4000);
		AFMObject r = lastRow();
		assertEquals(2, r.type);
		assertEquals("60", r.value);
		assertEquals("", r.position_lat);
		assertEquals("0.000", text(host.top(), R.id.text_test_result_value));
	}

	@Test
	public void errorCodeShowsDialogThenGoesHome() {
		TestingActivity t = startTest(R.id.btn_select_user_mine, false, false);
		host.idle(3500);
		host.meter.error(7);
		host.idle(200);
		// Code 7 during the test shows the too-little-blow message.
		assertEquals(t.getString(R.string.msg_error_less_blow),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_alert_message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
		host.settle();
		assertTrue(host.top() instanceof MainActivity);
		// The blinking "Start blowing" stops with the closed screen.
		TextView status = t.findViewById(R.id.text_testing_status);
		java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
		// Takes six samples 100 ms apart. A blink would change the colour, so the set must hold
		// one value.
		for (int i = 0; i < 6; i++) {
			host.idle(100);
			colours.add(status.getCurrentTextColor());
		}
		assertEquals(1, colours.size());
	}

	@Test
	public void withoutLinkTestingGoesHome() {
		host = new Host(true);
		// Without withMeter there is no link. Starting from the application context needs
		// FLAG_ACTIVITY_NEW_TASK, and TestingActivity must give way to MainActivity within 500 ms.
		host.app.startActivity(new Intent(host.app, TestingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(host.idle(500) instanceof MainActivity);
	}

	@Test
	public void graphDrawsStoredValues() {
		host = new Host(true);
		// Three rows are type 1 and one is type 2. The screen for user type 1 is expected to draw
		// only the three, so there are three bars.
		String[][] rows = {{"2024/03/05 10:00:00", "50", "1"}, {"2024/03/06 10:00:00", "420", "1"},
				{"2024/03/07 10:00:00", "300", "2"}, {"2024/04/01 10:00:00", "1500", "1"}};
		for (String[] row : rows) {
			AFMObject o = new AFMObject();
			o.date = row[0];
			o.value = row[1];
			o.type = Integer.parseInt(row[2]);
			App.getInstance().getDBManager().insertData(o);
		}
		// Only create runs, so the graph must already be filled at that point.
		TestingActivity t = Robolectric.buildActivity(TestingActivity.class,
				new Intent().putExtra(TestingActivity.INTENT_USER_TYPE, 1)).create().get();
		assertEquals("0.01", text(t, R.id.text_testing_graph_value_1));
		assertEquals("0.10", text(t, R.id.text_testing_graph_value_10));
		ViewGroup bars = t.findViewById(R.id.layout_testing_graph_data);
		assertEquals(3, bars.getChildCount());
		// Bar heights count in cells of 13 dp, rounded to pixels. At density 1 a cell is 13 px, so
		// the 420 bar is (int)(4.2 × 13) = 54 px and the 1500 bar is 10 cells, 130 px.
		int cell = Math.round(13 * t.getResources().getDisplayMetrics().density);
		int[] heights = {0, (int) (4.2f * cell), 10 * cell};
		// The first bar and the first bar of a new month show day and month; the others show only
		// the day.
		String[] labels = {"5\nMar", "6", "1\nApr"};
		for (int i = 0; i < 3; i++) {
			ViewGroup bar = (ViewGroup) bars.getChildAt(i);
			assertEquals(heights[i], bar.getChildAt(0).getLayoutParams().height);
			assertEquals(labels[i], ((TextView) bar.getChildAt(1)).getText().toString());
		}
	}
}
