/*
 * Walks the two-page how-to-use guide from the connected main screen. It opens the guide, shows
 * one help dialog on page one, pages forward and back, and checks that Back returns home. Button
 * visibility marks the ends: prev is hidden on the first page and next on the second.
 */
package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalverio.afm.en.activity.HowToUseActivity;
import com.dalverio.afm.en.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** How-to-use guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Test
	public void guidePagesAndDialogs() {
		Host host = Home.connected();

		host.top().findViewById(R.id.btn_bottom_menu_guide).performClick();
		host.settle();
		Activity guide = host.top();
		assertTrue(guide instanceof HowToUseActivity);
		assertTrue("the meter is told the guide is open", host.meter.commands.contains(97));
		View prev = guide.findViewById(R.id.btn_how_to_use_prev), next = guide.findViewById(R.id.btn_how_to_use_next);
		assertEquals(View.GONE, prev.getVisibility());

		// Each guide button opens a dialog whose title and message come from that guide's string
		// resources.
		guide.findViewById(R.id.btn_how_to_use_guide04).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(guide.getString(R.string.how_to_use_page01_guide04_title), text(dialog.findViewById(R.id.text_alert_title)));
		assertEquals(guide.getString(R.string.how_to_use_page01_guide04_content), text(dialog.findViewById(R.id.text_alert_message)));
		dialog.findViewById(R.id.btn_alert_ok).performClick();
		assertFalse(dialog.isShowing());

		next.performClick();
		host.settle();
		assertEquals(1, ((ViewPager) guide.findViewById(R.id.pager_how_to_use)).getCurrentItem());
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.GONE, next.getVisibility());
		// Page two is reached through the parent of its first guide text; all nine of its children
		// are expected to carry non-empty text.
		ViewGroup page2 = (ViewGroup) guide.findViewById(R.id.text_how_to_use_page02_guide01).getParent();
		assertEquals(9, page2.getChildCount());
		for (int i = 0; i < 9; i++) {
			assertTrue(text(page2.getChildAt(i)).length() > 0);
		}
		// Guide nine shows its second content string.
		assertEquals(guide.getString(R.string.how_to_use_page02_guide09_content_02),
				text(guide.findViewById(R.id.text_how_to_use_page02_guide09)));

		prev.performClick();
		host.settle();
		assertEquals(View.VISIBLE, next.getVisibility());

		host.back();
		assertTrue("Back goes home", host.top() instanceof MainActivity);
	}

	/**
	 * Casts without checking, so it must only be given TextViews.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
