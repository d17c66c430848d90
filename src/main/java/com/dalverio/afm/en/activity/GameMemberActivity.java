/*
 * Collects a name and a numeric guess for each tester and hands the filled list to
 * GameTestingActivity. The tester count arrives in the intent from GameMainActivity, and onCreate
 * builds one input row and one AFMGameMemberObject per tester in the same order, so row i and list
 * entry i describe the same tester. The game starts either from the start button or when the
 * device reports the start-test status; both paths go through moveToStartGame, which copies the
 * rows into the list and stops without a message on any empty or non-numeric field. onResume sets
 * the service's status for this step and registers a receiver that onPause removes, and a
 * disconnect sends the user home.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMGameMemberObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameMemberActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * GameMainActivity puts the chosen count under this key.
	 */
	public static final String INTENT_GAME_TESTER_NUMBER = "intent_tester_number";

	private BasicTextView mTextTestNumber, mTextCalibrationReminder;
	private RelativeLayout mLayoutBG;
	private LinearLayout mLayoutList;

	/**
	 * Stays 0 when the intent has no count, which builds no rows and leaves moveToStartGame with
	 * nothing to check before it starts the game with an empty list.
	 */
	private int mTesterNumber = 0;

	private ArrayList<AFMGameMemberObject> mArrGameMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_member);

		// Read before initializeData, whose loop builds exactly this many rows.
		mTesterNumber = getIntent().getIntExtra(INTENT_GAME_TESTER_NUMBER, 0);

		initializeUI();
		// Needs mLayoutList, which initializeUI has just looked up.
		initializeData();
		updateTestNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if (bleService != null && bleService.isConnectionState()) {
			// While connected the service moves to the member-info status; otherwise the screen
			// leaves for home.
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_GAME_MEMBER_INFO);
		} else {
			moveToHomeActivity();
		}

		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		moveBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_game_member_bg:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// A tap on the background hides the soft keyboard, using the list's window token to
			// name the window.
			imm.hideSoftInputFromWindow(mLayoutList.getWindowToken(), 0);
			break;

		case R.id.btn_game_member_back:
			moveBack();
			break;

		case R.id.btn_game_member_start:
			moveToStartGame();
			break;

		default:
			break;
		}

	}

	@Override
	protected void initializeUI() {
		super.initializeUI();

		mLayoutBG = (RelativeLayout) findViewById(R.id.layout_game_member_bg);
		mLayoutBG.setOnClickListener(this);

		// 하단 메뉴바
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if (btnBottomGame != null)
			btnBottomGame.setSelected(true);


		BasicButton btnBack = (BasicButton) findViewById(R.id.btn_game_member_back);
		btnBack.setOnClickListener(this);

		mTextTestNumber = (BasicTextView) findViewById(R.id.text_game_member_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_game_member_calibration_reminder);

		BasicButton btnStart = (BasicButton) findViewById(R.id.btn_game_member_start);
		btnStart.setOnClickListener(this);

		mLayoutList = (LinearLayout) findViewById(R.id.list_game_member);
	}

	private void initializeData() {
		// Each call starts from empty, so the row views and mArrGameMember always hold the same
		// number of entries.
		mLayoutList.removeAllViews();
		mArrGameMember = new ArrayList<AFMGameMemberObject>();

		for (int i = 0; i < mTesterNumber; i++) {
			// Each entry gets its 1-based number, an empty name and -1.0f for both float values;
			// moveToStartGame later overwrites the name and the guess.
			AFMGameMemberObject tester = new AFMGameMemberObject(i + 1, "",
					-1.0f, -1.0f);
			mArrGameMember.add(tester);

			View view = LayoutInflater.from(this).inflate(
					R.layout.list_item_game_member, null, false);
			BasicTextView textNo = (BasicTextView) view
					.findViewById(R.id.text_list_item_game_member_no);
			textNo.setText(String.valueOf(i + 1));
			BasicEditText editName = (BasicEditText) view
					.findViewById(R.id.edittext_list_item_game_member_name);
			editName.setText("");
			BasicEditText editGuess = (BasicEditText) view
					.findViewById(R.id.edittext_list_item_game_member_estimated);
			editGuess.setText("");

			// Rows are appended in loop order, so child index i in mLayoutList matches
			// mArrGameMember index i.
			mLayoutList.addView(view);
		}
	}

	private void updateTestNumber() {

		BluetoothLeService bleService = ((App) getApplication())
				.getBLEService();
		if (bleService != null && bleService.isConnectionState()) {
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}

	private void moveBack() {
		// GameMainActivity finished itself when it opened this screen, so a new one is started,
		// and its onCreate resets the count to one.
		Intent intent = new Intent(this, GameMainActivity.class);
		startActivity(intent);
		finish();
	}

	private void moveToStartGame() {

		for (int i = 0; i < mTesterNumber; i++) {
			// Relies on initializeData having added exactly mTesterNumber rows in tester order.
			View view = mLayoutList.getChildAt(i);
			BasicEditText editName = (BasicEditText) view
					.findViewById(R.id.edittext_list_item_game_member_name);
			BasicEditText editGuess = (BasicEditText) view
					.findViewById(R.id.edittext_list_item_game_member_estimated);

			// every tester needs a name and a guess before the game starts
			if (editName.getText().toString().isEmpty()
					|| editGuess.getText().toString().isEmpty()) {
				// Rows before the faulty one have already been copied into their entries, and
				// those values stay when the method returns.
				return;
			}

			AFMGameMemberObject data = mArrGameMember.get(i);
			data.setName(editName.getText().toString());
			// A guess that is not a number stops like an incomplete row.
			try {
				// A guess of "2.5" is stored as 2.5f; text such as "abc" throws and ends the
				// method below.
				data.setValue(Float.parseFloat(editGuess.getText().toString()));
			} catch (NumberFormatException e) {
				return;
			}
		}

		// The connection is checked only after every row has passed.
		BluetoothLeService bleService = App.getInstance().getBLEService();

		if (bleService != null && bleService.isConnectionState()) {
			Intent intent = new Intent(this, GameTestingActivity.class);
			intent.putParcelableArrayListExtra(
					GameTestingActivity.INTENT_GAME_TESTER_LIST, mArrGameMember);
			// This screen is not finished, so it stays on the stack below the testing screen.
			startActivity(intent);
		} else {
			moveToHomeActivity();
		}
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				moveToHomeActivity();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				int status = intent.getIntExtra(
						BluetoothLeService.EXTRA_STATUS, 0);
				byte[] rawData = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				AFMUtil.BluetoothData data = AFMUtil.checkDataResult(status, rawData);
				if (data != null) {
					if (data.status == Consts.BLE_STATUS_ERROR) {
						showErrorDialog(data.error);
					} else if (data.status == Consts.BLE_STATUS_START_TEST) {
						BluetoothLeService bleService = ((App) getApplication())
								.getBLEService();
						if (bleService != null
								&& bleService.isConnectionState()) {
							moveToStartGame();
						}
					}
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
}
