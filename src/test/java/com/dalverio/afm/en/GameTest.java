/*
 * Plays the guessing game through its screens with the host's meter and checks how results are
 * ranked. members() goes from the connected main screen to the member list and types in names and
 * guesses, storing the Host in a field that each test then drives. shown() renders every result
 * row into one string. One test blows three readings and reads the ranking, one checks that
 * starting waits for valid guesses, and one feeds a fixed result list straight to the result
 * screen to check ties.
 */
package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverio.afm.en.activity.GameMainActivity;
import com.dalverio.afm.en.activity.GameMemberActivity;
import com.dalverio.afm.en.activity.GameResultActivity;
import com.dalverio.afm.en.activity.GameTestingActivity;
import com.dalverio.afm.en.data.AFMGameMemberObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Set by members() or by the test itself before any other use.
	 */
	private Host host;

	/** Connected main screen → Game → as many testers as rows → names and guesses typed in. */
	private Activity members(String[][] rows) {
		host = Home.connected();
		host.top().findViewById(R.id.btn_bottom_menu_game).performClick();
		Activity a = host.idle(500);
		assertTrue(a instanceof GameMainActivity);
		a.findViewById(R.id.btn_game_main_number).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item)).getChildAt(rows.length - 1).performClick();
		a.findViewById(R.id.btn_btn_game_main_next).performClick();
		a = host.idle(500);
		ViewGroup list = a.findViewById(R.id.list_game_member);
		assertEquals(rows.length, list.getChildCount());
		// Rows are looked up among the laid-out children, so every member row must be on screen.
		for (int i = 0; i < rows.length; i++) {
			((TextView) list.getChildAt(i).findViewById(R.id.edittext_list_item_game_member_name)).setText(rows[i][0]);
			((TextView) list.getChildAt(i).findViewById(R.id.edittext_list_item_game_member_estimated)).setText(rows[i][1]);
		}
		return a;
	}

	/** The result list as shown: name, guess, result and rank ("1st" where the first-rank mark shows). */
	private static String shown(Activity a) {
		ListView list = a.findViewById(R.id.listview_game_result_list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are built from the adapter, not taken from laid-out children, so rows off
			// screen are included too.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] {R.id.text_list_item_game_result_name, R.id.text_list_item_game_result_estimated,
					R.id.text_list_item_game_result_result}) {
				s.append(((TextView) row.findViewById(id)).getText()).append(' ');
			}
			// A row shows either the first-rank image or a rank number, so the image's visibility
			// decides which one is read.
			s.append(row.findViewById(R.id.image_list_item_game_result_ranking_1).getVisibility() == View.VISIBLE ? "1st"
					: ((TextView) row.findViewById(R.id.text_list_item_game_result_ranking)).getText()).append(';');
		}
		return s.toString();
	}

	@Test
	public void gameOfThreeRanksByClosestGuess() {
		members(new String[][] {{"Ann", "0.05"}, {"Bob", "0.02"}, {"Cid", "0.08"}})
				.findViewById(R.id.btn_game_member_start).performClick();
		assertTrue(host.idle(500) instanceof GameTestingActivity);
		// Blown in member order, Ann, Bob, then Cid, and expected back as results 0.03, 0.05 and
		// 0.09.
		int[] densities = {300, 500, 900};
		for (int i = 0; i < 3; i++) {
			// The waits before and after each blow let the testing screen get ready and take the
			// reading; the counter is checked before each blow.
			host.idle(2500);
			assertEquals(i + 1 + " / 3", ((TextView) host.top().findViewById(R.id.text_game_testing_Number)).getText().toString());
			host.meter.blow(densities[i], false);
			host.idle(4000);
		}
		Activity a = host.top();
		assertTrue(a instanceof GameResultActivity);
		// Ranked by distance from the guess: Cid is off by 0.01, Ann by 0.02 and Bob by 0.03.
		assertEquals("Cid 0.08 0.09 1st;Ann 0.05 0.03 2;Bob 0.02 0.05 3;", shown(a));
		a.findViewById(R.id.btn_game_result_restart).performClick();
		assertTrue(host.idle(500) instanceof GameMainActivity);
	}

	@Test
	public void startWaitsForEveryRowAndNumberThenStartsFromButtonOrMeter() {
		Activity a = members(new String[][] {{"Ann", "0.05"}, {"Bob", ""}});
		// With Bob's guess empty, neither the Start button nor the meter's start key leaves the
		// member screen.
		a.findViewById(R.id.btn_game_member_start).performClick();
		host.meter.pressStart();
		assertTrue(host.idle(500) instanceof GameMemberActivity);
		TextView guess = ((ViewGroup) a.findViewById(R.id.list_game_member)).getChildAt(1)
				.findViewById(R.id.edittext_list_item_game_member_estimated);
		// A lone "." isn't accepted as a number either.
		guess.setText(".");
		a.findViewById(R.id.btn_game_member_start).performClick();
		assertTrue(host.idle(500) instanceof GameMemberActivity);
		guess.setText("0.02");
		host.meter.pressStart();
		assertTrue(host.idle(500) instanceof GameTestingActivity);
	}

	@Test
	public void tiesShareARankAndTheFirstRankIsMarked() {
		host = new Host(true);
		ArrayList<AFMGameMemberObject> m = new ArrayList<AFMGameMemberObject>();
		m.add(new AFMGameMemberObject(1, "Ann", 0.05f, 0.09f));
		m.add(new AFMGameMemberObject(2, "Bob", 0.02f, 0.03f));
		m.add(new AFMGameMemberObject(3, "Cid", 0.02f, 0.03f));
		m.add(new AFMGameMemberObject(4, "Dan", 0.05f, 0.09f));
		m.add(new AFMGameMemberObject(5, "Mira", 0.3f, 0.27f));
		m.add(new AFMGameMemberObject(6, "Lena", 0.64f, 0.61f));
		Intent i = new Intent().putParcelableArrayListExtra(GameResultActivity.INTENT_GAME_TESTER_RESULT_LIST, m);
		// Bob and Cid are both off by 0.01, so they share first place and both carry the mark.
		// Mira and Lena, off by 0.03, share rank 3 because two places are already taken. Ann and
		// Dan, off by 0.04, share rank 5. Tied members keep their input order.
		assertEquals("Bob 0.02 0.03 1st;Cid 0.02 0.03 1st;Mira 0.3 0.27 3;Lena 0.64 0.61 3;Ann 0.05 0.09 5;Dan 0.05 0.09 5;",
				shown(host.launch(GameResultActivity.class, i)));
	}
}
