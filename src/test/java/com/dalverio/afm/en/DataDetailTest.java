/*
 * Drives the detail list of stored readings through the app's screens and checks what each row
 * shows. reading() and picture() put records and picture files in place before the list opens.
 * rows() flattens the laid-out rows into short strings, so a whole list can be compared in one
 * assertion. The first test goes from the main screen to data and then detail, switches between
 * the mine and friend views, opens one row's picture dialog and its map, and comes back. The
 * second test checks that a record whose date can't be parsed is dropped from the database along
 * with its picture file.
 */
package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverio.afm.en.activity.DataDetailActivity;
import com.dalverio.afm.en.activity.MapActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough that every row of the list is laid out
public class DataDetailTest {

	/**
	 * Builds an unsaved reading with only type, date and value set. The value is stored as the
	 * decimal string of the int, so 420 becomes "420", which the list later shows as 0.042 in BAC.
	 */
	static AFMObject reading(int type, String date, int value) {
		AFMObject o = new AFMObject();
		o.type = type;
		o.date = date;
		o.value = String.valueOf(value);
		return o;
	}

	static File picture(String name) throws Exception {
		// Records name their picture by bare file name, such as "p1.afm", and the tests expect it
		// to be read from this AFM folder on external storage; mkdirs creates the folder on first
		// use.
		File f = new File(Environment.getExternalStorageDirectory() + "/AFM/", name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real 40 x 30 JPEG is written so the file exists and has content; the size the
			// dialog check sees is set by the hint below.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Robolectric decodes no image content: it sizes a decoded file from these hints (else 100 x 100)
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(f), 40, 30);
		return f;
	}

	/** Rows as shown: a group's date, or a child's "time|value|unit", "S" for single, "P" "I" "M" for enabled buttons. */
	static List<String> rows(ExpandableListView list) {
		List<String> out = new ArrayList<String>();
		// Only children that are currently laid out are visited, which is why the class asks for a
		// tall screen; a row scrolled out of view would be missing from the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Group rows are told apart by having the date view. Child rows are assumed to have
			// the time, single, value and unit views and all three buttons, and a missing one
			// would throw here.
			if (v.findViewById(R.id.text_list_item_data_detail_date) != null) {
				out.add(((TextView) v.findViewById(R.id.text_list_item_data_detail_date)).getText().toString());
				continue;
			}
			TextView time = v.findViewById(R.id.text_list_item_data_detail_time);
			// The time is kept only when visible, so a single-test row that hides it and shows the
			// single mark gives "S|" followed by value and unit; the 08:05 row with position,
			// picture and memo enabled gives "08:05|0.042|BAC|PIM".
			String s = (time.getVisibility() == View.VISIBLE ? time.getText() : "")
					+ (v.findViewById(R.id.text_list_item_data_detail_single).getVisibility() == View.VISIBLE ? "S" : "") + "|"
					+ ((TextView) v.findViewById(R.id.text_list_item_data_detail_value)).getText() + "|"
					+ ((TextView) v.findViewById(R.id.text_list_item_data_detail_unit)).getText() + "|"
					+ (v.findViewById(R.id.btn_list_item_data_detail_position).isEnabled() ? "P" : "")
					+ (v.findViewById(R.id.btn_list_item_data_detail_picture).isEnabled() ? "I" : "")
					+ (v.findViewById(R.id.btn_list_item_data_detail_memo).isEnabled() ? "M" : "");
			out.add(s);
		}
		return out;
	}

	@Test
	public void detailGroupsButtonsMapAndPicture() throws Exception {
		Date now = new Date();
		String today = new SimpleDateFormat("yyyy/MM/dd").format(now);
		String header = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(now);
		picture("p1.afm");
		// This Feb 02 reading is type 1 like the others and gets its own date group; the type 2
		// reading on the next line only appears in the friend view.
		App.getInstance().getDBManager().insertData(reading(1, "2024/02/02 11:00:00", 420));
		App.getInstance().getDBManager().insertData(reading(2, today + " 07:00:00", 300));
		AFMObject full = reading(1, today + " 08:05:00", 420);
		full.position_lat = "37.5665";
		full.position_lng = "126.978";
		full.picture = "p1.afm";
		full.memo = "After dinner";
		App.getInstance().getDBManager().insertData(full);
		AFMObject single = reading(1, today + " 09:10:00", 1200);
		// Value 1200 on a single test: the expected row shows the single mark instead of a time,
		// the max_test_result string instead of a number, and no enabled buttons.
		single.single_test = true;
		App.getInstance().getDBManager().insertData(single);

		Host host = DataGraphTest.startMain();
		host.top().findViewById(R.id.btn_bottom_menu_data).performClick();
		host.settle();
		host.top().findViewById(R.id.btn_data_main_detail).performClick();
		host.idle(200);
		Activity a = host.top();
		assertEquals(DataDetailActivity.class, a.getClass());
		ExpandableListView list = a.findViewById(R.id.list_data_detail);
		String max = a.getString(R.string.max_test_result);
		// Today's group comes first, with 09:10 above 08:05, then the Feb 02 group, so groups and
		// rows both run newest first.
		assertEquals("[" + header + ", S|" + max + "|BAC|, 08:05|0.042|BAC|PIM, Feb 02, 2024, 11:00|0.042|BAC|]",
				rows(list).toString());

		a.findViewById(R.id.layout_data_detail_friend).performClick();
		host.idle(200);
		assertEquals("[" + header + ", 07:00|0.030|BAC|]", rows(list).toString());
		a.findViewById(R.id.layout_data_detail_mine).performClick();
		host.idle(200);

		// After switching back to mine, index 2 is the 08:05 row, with the header at 0 and the
		// single test at 1.
		View row = list.getChildAt(2);
		row.findViewById(R.id.btn_list_item_data_detail_picture).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image_alert_capture_image)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
		dialog.findViewById(R.id.btn_alert_ok).performClick();
		assertFalse(dialog.isShowing());

		row.findViewById(R.id.btn_list_item_data_detail_position).performClick();
		host.settle();
		assertEquals(MapActivity.class, host.top().getClass());
		// The one-element array lets the anonymous callback pass the map out. map[0] is read right
		// after getMapAsync, so the callback must have run by then or the read below throws.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((MapActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap m) {
						map[0] = m;
					}
				});
		// The strings "37.5665" and "126.978" stored on the record are expected back as the first
		// marker's coordinates.
		LatLng at = map[0].getMarkers().get(0).getPosition();
		assertEquals(37.5665, at.latitude, 1e-9);
		assertEquals(126.978, at.longitude, 1e-9);
		host.top().findViewById(R.id.btn_data_detail_map_back).performClick();
		host.settle();
		assertEquals(DataDetailActivity.class, host.top().getClass());
	}

	@Test
	public void rowWithBadDateIsRemovedWithItsPicture() throws Exception {
		File f = picture("bad.afm");
		// "02-02-2024" doesn't fit the yyyy/MM/dd HH:mm:ss form the other record uses.
		AFMObject bad = reading(1, "02-02-2024", 420);
		bad.picture = "bad.afm";
		App.getInstance().getDBManager().insertData(bad);
		App.getInstance().getDBManager().insertData(reading(1, "2024/02/02 11:00:00", 420));
		// The detail screen is launched directly, without going through the connected main screen.
		Host host = new Host(true);
		ExpandableListView list = host.launch(DataDetailActivity.class, null).findViewById(R.id.list_data_detail);
		host.idle(200);
		assertEquals("[Feb 02, 2024, 11:00|0.042|BAC|]", rows(list).toString());
		// Opening the list is expected to delete the bad record from the database and its picture
		// file from storage, leaving only the Feb 02 reading.
		assertEquals(1, App.getInstance().getDBManager().getDataListByType(1).size());
		assertFalse(f.exists());
	}
}
