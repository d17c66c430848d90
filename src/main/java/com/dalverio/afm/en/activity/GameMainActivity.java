/*
 * Lets the user choose how many testers (one to five) will play, shows the test count and
 * calibration reminder held by the BLE service, and passes the chosen count to GameMemberActivity.
 * onCreate builds the dialog labels, then sets the count to one, which fills the number button.
 * onResume checks the connection and sets the service's status for this step, falling back to the
 * home screen otherwise, and registers a receiver that onPause unregisters. The receiver sends the
 * user home on a disconnect and shows an error dialog when incoming data carries the error status.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmChoiceItemDialog;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

public class GameMainActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Sets both the number of dialog labels and the highest count a user can pick; labels are
	 * built for counts 1 through this value.
	 */
	public final int MAX_GAME_TESTER_NUMBER = 5;

	private BluetoothLeService mBleService;

	// UI Component
	private BasicButton mBtnNumberTester;
	private BasicTextView mTextTestNumber, mTextCalibrationReminder;

	/**
	 * Holds a 1-based count, while the label array and the dialog use 0-based indexes, so each
	 * crossing between them adds or subtracts one.
	 */
	private int mNumberTester = 0;

	private String[] mArrTesterNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_main);

		initializeUI();

		mArrTesterNumber = new String[MAX_GAME_TESTER_NUMBER];
		// Index i gets the label for i + 1 testers, so index 0 reads as one tester and index 4 as
		// five.
		for (int i = 0; i < MAX_GAME_TESTER_NUMBER; i++) {
			String strNumber = String.format(
					getString(R.string.game_main_tester_number), i + 1);
			mArrTesterNumber[i] = strNumber;
		}

		// Must run after the labels exist and after initializeUI has found the button, because
		// setTesterNumber reads both.
		mNumberTester = 1;
		setTesterNumber(mNumberTester);

		updateTestNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mBleService = App.getInstance().getBLEService();
		if (mBleService != null && mBleService.isConnectionState()) {
			// Only with a live connection does the service move to the member-number status; with
			// no service or no connection the screen leaves for home.
			BluetoothLeService.setChangeStatus(mBleService, Consts.BLE_STATUS_GAME_MEMBER_NUMBER);
		} else {
			moveToHomeActivity();
		}

		// The receiver is registered on every resume and removed on every pause, so it only runs
		// while this screen is in front; only senders holding the GATT_UPDATE permission can reach
		// it.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back leads to the home screen rather than to whatever screen came before.
		moveToHomeActivity();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_game_back:
			moveToHomeActivity();
			break;

		case R.id.btn_game_main_number:
			// The dialog opens with the current count preselected, and the picked index becomes a
			// count again by adding one; picking the third entry (index 2) sets three testers.
			AfmChoiceItemDialog dlg = new AfmChoiceItemDialog(this,
					mArrTesterNumber, mNumberTester - 1,
					new AfmChoiceItemDialog.OnItemSelectListener() {
						@Override
						public void onSelectItem(int index) {
							setTesterNumber(index + 1);
						}
					});
			dlg.show();

			break;

		case R.id.btn_btn_game_main_next:
			moveGameMemberActivity();
			break;
		}

	}

	@Override
	protected void initializeUI() {
		super.initializeUI();

		// 하단 메뉴바
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if (btnBottomGame != null)
			btnBottomGame.setSelected(true);

		BasicButton btnBack = (BasicButton) findViewById(R.id.btn_game_back);
		btnBack.setOnClickListener(this);

		mTextTestNumber = (BasicTextView) findViewById(R.id.text_game_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_game_calibration_reminder);

		mBtnNumberTester = (BasicButton) findViewById(R.id.btn_game_main_number);
		mBtnNumberTester.setOnClickListener(this);

		BasicButton btnNext = (BasicButton) findViewById(R.id.btn_btn_game_main_next);
		btnNext.setOnClickListener(this);
	}

	private void updateTestNumber() {

		BluetoothLeService bleService = ((App) getApplication())
				.getBLEService();
		if (bleService != null && bleService.isConnectionState()) {
			// The texts come from static fields on the service class and are set only once, from
			// onCreate.
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}

	/**
	 * Callers must pass a count from one to MAX_GAME_TESTER_NUMBER, because the label is read at
	 * index number - 1.
	 */
	private void setTesterNumber(int number) {
		mNumberTester = number;
		String strNumber = mArrTesterNumber[mNumberTester - 1];
		mBtnNumberTester.setText(strNumber);
	}

	private void moveGameMemberActivity() {
		BluetoothLeService bleService = App.getInstance().getBLEService();

		// The connection is checked again at tap time, since it may have dropped after onResume.
		if (bleService != null && bleService.isConnectionState()) {
			Intent intent = new Intent(this, GameMemberActivity.class);
			intent.putExtra(GameMemberActivity.INTENT_GAME_TESTER_NUMBER,
					mNumberTester);
			startActivity(intent);
			// Finishing removes this screen from the stack; GameMemberActivity goes back by
			// starting a new one, which begins again at one tester.
			finish();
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
				// checkDataResult may return null; of the results it does return, only the error
				// status is acted on here.
				if (data != null) {
					if (data.status == Consts.BLE_STATUS_ERROR) {
						showErrorDialog(data.error);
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
