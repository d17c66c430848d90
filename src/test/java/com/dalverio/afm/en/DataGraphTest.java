/*
 * Checks the readings graph in its day, all-time and friend views, and the date-window queries it
 * draws from. store() writes readings straight to the database. startMain() opens the connected
 * main screen with alarm limit 3 saved. bars() reads each bar back as its label and height. The
 * two query tests call getDataListInDuring directly with fixed dates, the second under a changed
 * default time zone.
 */
package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalverio.afm.en.activity.DataGraphActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class DataGraphTest {

	/**
	 * Same fields as DataDetailTest.reading plus the single-test flag, inserted right away.
	 */
	static void store(int type, String date, int value, boolean single) {
		AFMObject o = new AFMObject();
		o.type = type;
		o.date = date;
		o.value = String.valueOf(value);
		o.single_test = single;
		App.getInstance().getDBManager().insertData(o);
	}

	/** Starts connected on the main screen (English, BAC, alarm limit 3). */
	static Host startMain() {
		Host host = Home.connected();
		Preference p = PreferenceManager.getInstance(host.app).getSetting();
		p.alarmLimit = 3;
		PreferenceManager.getInstance(host.app).saveSetting(p);
		return host;
	}

	/** Each bar: "label|height". */
	static List<String> bars(Activity a) {
		ViewGroup graph = a.findViewById(R.id.layout_data_graph_data);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < graph.getChildCount(); i++) {
			ViewGroup bar = (ViewGroup) graph.getChildAt(i);
			// Each bar is taken to be a group whose first child is the bar, measured by its layout
			// height, and whose second child is the label text.
			out.add(((TextView) bar.getChildAt(1)).getText() + "|" + bar.getChildAt(0).getLayoutParams().height);
		}
		return out;
	}

	@Test
	public void graphShowsDayAndAllAndFriend() {
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		Date now = new Date();
		// The day without a leading zero and the UK month abbreviation are what the all-time
		// labels for today are expected to show.
		String d = new SimpleDateFormat("d").format(now), m = new SimpleDateFormat("MMM", Locale.UK).format(now);
		store(1, "2024/01/30 10:00:00", 420, false);
		store(1, "2024/02/02 11:00:00", 420, false);
		store(2, today + " 07:00:00", 420, false);
		store(1, today + " 08:05:00", 50, false);
		store(1, today + " 08:40:00", 1200, false);
		store(1, today + " 09:10:00", 420, true);
		store(1, today + " 09:15:00", 420, false);
		Host host = startMain();
		host.top().findViewById(R.id.btn_bottom_menu_data).performClick();
		host.settle();
		host.top().findViewById(R.id.btn_data_main_graph).performClick();
		host.settle();
		Activity a = host.top();
		assertEquals(DataGraphActivity.class, a.getClass());

		// 20 unit labels and the alarm line from the settings; bars below 85 are 0, above 1050 are 1050
		assertEquals("0.01", ((TextView) a.findViewById(R.id.text_data_graph_value_1)).getText().toString());
		assertEquals("0.20", ((TextView) a.findViewById(R.id.text_data_graph_value_20)).getText().toString());
		assertEquals(a.getResources().getColor(R.color.main_color_light_blue),
				((android.graphics.drawable.ColorDrawable) a.findViewById(R.id.text_data_graph_line_3).getBackground()).getColor());
		// The day view holds only today's own readings. 08:05 with value 50 draws height 0. 08:40
		// shares its hour with the bar before, so only its minutes show under a blank hour. The
		// 09:10 single test is labelled S, and 09:15 gets a full label again.
		assertEquals("[08\n05|0,  \n40|178, S|71, 09\n15|71]", bars(a).toString());

		a.findViewById(R.id.btn_data_graph_align_date).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item)).getChildAt(3).performClick();
		assertEquals("All", ((TextView) a.findViewById(R.id.text_data_graph_align_date)).getText().toString());
		assertEquals("[30\nJan|71, 2\nFeb|71, " + d + "\n" + m + "|0, " + d + "|178, S|71, " + d + "\n" + m + "|71]",
				bars(a).toString());

		a.findViewById(R.id.layout_data_graph_friend).performClick();
		// The friend view shows only the type 2 reading.
		assertEquals("[" + d + "\n" + m + "|71]", bars(a).toString());
	}

	@Test
	public void weekTakesReadingsFromSixDaysBackNotSeven() {
		store(1, "2024/02/25 23:00:00", 100, false);
		store(1, "2024/02/26 01:00:00", 200, false);
		store(1, "2024/03/03 12:00:00", 300, false);
		// The arguments are type, year, month, day and a 7-day span. The window starts at midnight
		// on Feb 26, six days before Mar 3 in leap year 2024 with Feb 29 counted, so 02/25 23:00
		// falls outside and the results come oldest first.
		List<AFMObject> week = App.getInstance().getDBManager().getDataListInDuring(1, 2024, 3, 3, 7);
		assertEquals(2, week.size());
		assertEquals("200", week.get(0).value);
		assertEquals("300", week.get(1).value);
	}

	@Test
	public void dayTakesNoReadingFromTheDayBeforeSummerTime() {
		// TimeZone.setDefault affects the whole JVM, so the old zone is saved here and restored in
		// finally for later tests.
		TimeZone zone = TimeZone.getDefault();
		// Summer time in Havana began on 2024/03/10 at midnight.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Havana"));
		try {
			store(1, "2024/03/09 12:00:00", 100, false);
			// A one-day window for Mar 10 must not pick up the noon reading of Mar 9, even though
			// midnight of Mar 10 doesn't exist in local time.
			assertEquals(0, App.getInstance().getDBManager().getDataListInDuring(1, 2024, 3, 10, 1).size());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
