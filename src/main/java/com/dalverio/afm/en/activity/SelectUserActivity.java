/*
 * Screen where the user picks whose test to run, their own or a friend's, and each choice opens
 * TestingActivity with the matching type in the intent. On resume it needs a connected BLE
 * service: it tells the service the device is in the select-user state, and otherwise sends the
 * user home. It shows the test number and calibration d-day read from static fields of
 * BluetoothLeService. While in the foreground it listens for BLE broadcasts, going home on
 * disconnect and showing an error dialog when received data carries the error status.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

/**
 * 검사 모드 선택하는 액티비티 
 * 
 * */
public class SelectUserActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		
		initializeUI();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// The service may not be available, and a null service is treated the same as a lost
    	// connection.
    	final BluetoothLeService ble = App.getInstance().getBLEService();
    	if (ble != null && ble.isConnectionState()) {
    		// The device state is set to select-user each time this screen comes back to the
    		// foreground.
    		BluetoothLeService.setChangeStatus(ble, Consts.BLE_STATUS_SELECT_USER);
    	}
    	else {
    		moveToHomeActivity();
    	}
    	
		// The receiver is registered even after moveToHomeActivity, so the unregister in onPause
		// always has a matching registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// This is the matching unregister for the registration made in onResume.
    	unregisterReceiver(mGattUpdateReceiver);
    }
    
	@Override
	public void finish() {
		super.finish();
		// Closing plays the reverse of the slide used when this screen opens TestingActivity.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		final ImageButton btnBottomHome = (ImageButton) findViewById(R.id.btn_bottom_menu_home);
		// The home tab is highlighted only when the bottom menu is part of this layout.
		if(btnBottomHome != null) {
			btnBottomHome.setSelected(true);
		}
		
		final BasicButton btnBack = (BasicButton) findViewById(R.id.btn_select_user_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final BasicButton btnUserMine = (BasicButton) findViewById(R.id.btn_select_user_mine);
		btnUserMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectUserType(Consts.DATA_TYPE_MINE);
			}
		});
		
		final BasicButton btnUserFriend = (BasicButton) findViewById(R.id.btn_select_user_friend);
		btnUserFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectUserType(Consts.DATA_TYPE_FRIEND);
			}
		});
		
		final BasicTextView textTestNumber = (BasicTextView) findViewById(R.id.text_select_user_test_number);
		// Both values are read from static fields once, when the UI is built, and are not
		// refreshed on later resumes.
		textTestNumber.setText(BluetoothLeService.mTestNumber);
		
		final BasicTextView textCalibrationDday = (BasicTextView) findViewById(R.id.text_select_user_calibration_dday);
		textCalibrationDday.setText(BluetoothLeService.mCalibrationDday);
	}
	
	/* Opens the testing screen for the chosen user type (1: mine, 2: friend) */
	private void selectUserType(int type) {
		// This activity is not finished, so returning from TestingActivity comes back to this
		// screen.
		final Intent intent = new Intent(this, TestingActivity.class);
		intent.putExtra(TestingActivity.INTENT_USER_TYPE, type);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	/** BLE 이벤트 받기위한 리시버 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// Losing the connection while this screen is shown sends the user home, as
				// onResume does when there is no connection.
				moveToHomeActivity();
			} 
			else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Status defaults to 0 when the extra is missing, and data may be null. Both go to
				// checkDataResult unchanged.
				final int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				
				final AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);
				
				// 14 marks a device data error
				if(resultData.status == Consts.BLE_STATUS_ERROR) {
					showErrorDialog(resultData.error);
				}
			}
		}
	};
	
	/**
	 * Limits the receiver to disconnect and data-available broadcasts, which are the only two
	 * actions onReceive handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
	
}
