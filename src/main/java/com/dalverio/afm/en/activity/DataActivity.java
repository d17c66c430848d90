/*
 * Runs the data menu screen: it shows the device's test number and calibration reminder while BLE
 * is connected and links to the graph and detail screens. On creation it tells a connected service
 * the app is now in the data state. A broadcast receiver, active between onResume and onPause and
 * accepting only senders holding GATT_UPDATE, hides the device fields and disables the game button
 * on a disconnect, and passes data packets through AFMUtil.checkDataResult to show the base error
 * dialog. Back and the back button both lead to the home screen.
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
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

public class DataActivity extends BaseActivity implements View.OnClickListener
{

	private BasicButton mBtnBack;
	private BasicButton mBtnGraph;
	private BasicButton mBtnDetail;
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	
	/*
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Initialize Resources
		setContentView(R.layout.activity_data);
		initializeUI();
		
		BluetoothLeService bleService = App.getInstance().getBLEService ();
		// The status is only switched when a service exists and is connected; without a connection
		// the screen simply shows no device data.
		if (bleService != null && bleService.isConnectionState())
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_DATA);
	}
	
	/*
	 * onResume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		updateTestNumber();
		// Registration with GATT_UPDATE means only broadcasts from senders holding that permission
		// are delivered.
		registerReceiver(mGattUpdateReceiver, 
						makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Unregistering in onPause pairs with the registration in onResume, so broadcasts only
		// reach a visible screen.
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	/*
	 * finish
	 */
	@Override
	public void finish()
	{
		super.finish();
		
		// The transition runs after super.finish, which has already removed this activity from the
		// task manager, so the logged count leaves it out.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		
		Log.d("sunLog", "[DataActivity_finish]task count : " 
			+ App.getInstance().getTaskManager().mArrActivityList.size());
	}
	
	/*
	 * onBackPressed
	 */
	@Override
	public void onBackPressed()
	{
		// Back does not simply close this screen; it goes through the same home navigation as the
		// top back button.
		moveToHomeActivity();
	}
	
	/*
	 * onClick
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_data_back:
				moveToHomeActivity();
				break;
				
			case R.id.btn_data_main_graph:
				moveToDataGraphActivity();
				break;
				
			case R.id.btn_data_main_detail:
				moveToDataDetailActivity();
				break;
				
			default:
				break;
		}
	}
	
	/*
	 * initializeUI
	 */
	protected void initializeUI()
	{
		// Bottom Menu
		super.initializeUI();
		
		ImageButton btnBottomData = (ImageButton)findViewById(R.id.btn_bottom_menu_data);
		if (btnBottomData != null)
			btnBottomData.setSelected(true);
		
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_data_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_data_calibration_reminder);
		
		mBtnBack = (BasicButton)findViewById(R.id.btn_data_back);
		mBtnBack.setOnClickListener(this);
		mBtnGraph = (BasicButton)findViewById(R.id.btn_data_main_graph);
		mBtnGraph.setOnClickListener(this);
		mBtnDetail = (BasicButton)findViewById(R.id.btn_data_main_detail);
		mBtnDetail.setOnClickListener(this);
	}
	
	/*
	 * Update Test Number
	 */
	private void updateTestNumber () {
		BluetoothLeService bleService = 
				((App)getApplication()).getBLEService ();
		
		if (bleService != null && bleService.isConnectionState()) {
			// The values come from static fields of BluetoothLeService, so they reflect the last
			// data the service stored, read again at each onResume and on disconnect.
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		}
		else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}
	
	/*
	 * moveToDataGraphActivity
	 */
	private void moveToDataGraphActivity()
	{
		Intent intent = new Intent (DataActivity.this, DataGraphActivity.class);
		startActivity(intent);
		
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	/*
	 * moveToDataDetailActivity
	 */
	private void moveToDataDetailActivity()
	{
		Intent intent = new Intent (DataActivity.this, DataDetailActivity.class);
		startActivity(intent);
		
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	/*
	 * BLE Connection
	 */
	private BluetoothLeService mBleService;
	 
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A disconnect greys out the game button and, through updateTestNumber, hides both
			// device fields.
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				enabledGameButton(false);
				updateTestNumber();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// A missing status extra reads as 0 and is still passed to checkDataResult with
				// the data bytes.
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				
	 			AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);
	 			// Error result from the device
	 			if (resultData.status == Consts.BLE_STATUS_ERROR) {
	 				showErrorDialog (resultData.error);
	 			}
			}
		}
	};
	
	/**
	 * The filter lists just the two actions the receiver handles, so other service broadcasts
	 * never reach it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
}
