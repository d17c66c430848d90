/*
 * Shows a two-page usage guide in a ViewPager, with one arrow button that switches between the
 * pages. On creation it tells a connected BLE service that the app is in the guide state. While
 * the screen is in the foreground, a GATT receiver disables the game button on disconnect and
 * shows the error dialog for device error payloads.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.adapter.HowToUsePagerAdapter;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.melvidex.sunlib.Log.Log;

public class HowToUseActivity extends BaseActivity {
	private ViewPager mPager;
	private ImageButton mBtnPrev, mBtnNext;
		
	private BluetoothLeService mBleService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);
		
		initializeUI();
		// Setting Default View
		mPager.setCurrentItem(0);
		// The buttons are set by hand for the first page; after that, onPageSelected keeps them in
		// step with the pager.
		updatePageButton(0);
		
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if (bleService != null && bleService.isConnectionState()) {
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_HOW_TO_USE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts reach this screen only while it is
		// in the foreground; GATT_UPDATE limits delivery to senders holding that permission.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the home screen instead of the previous screen.
		moveToHomeActivity();
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		ImageButton btnBottomGuide = (ImageButton) findViewById(R.id.btn_bottom_menu_guide);
		if (btnBottomGuide != null) {
			btnBottomGuide.setSelected(true);
		}
		
		mPager = (ViewPager)findViewById(R.id.pager_how_to_use);
		HowToUsePagerAdapter adapter = new HowToUsePagerAdapter(this);
		mPager.setAdapter(adapter);
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int page) {
				Log.d("sunLog", "onPageSelected - " + page);
				updatePageButton(page);
			}
		});
		
		mBtnPrev = (ImageButton)findViewById(R.id.btn_how_to_use_prev);
		mBtnPrev.setOnClickListener(mPageClickListener);
		
		mBtnNext = (ImageButton)findViewById(R.id.btn_how_to_use_next);
		mBtnNext.setOnClickListener(mPageClickListener);
	}
	
	/**
	 * Assumes two pages: page 0 shows only the next button, and any other page shows only the
	 * previous one.
	 */
	private void updatePageButton(int page) {
		if(page == 0) {
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener mPageClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				// The buttons jump to fixed pages 0 and 1 rather than stepping by one.
				case R.id.btn_how_to_use_prev: {
					mPager.setCurrentItem(0);
				} break;
				
				case R.id.btn_how_to_use_next: {
					mPager.setCurrentItem(1);
				} break;
			}
		}
	};
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// On disconnect the guide stays open and only the game button is disabled.
				enabledGameButton(false);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);
				// Other statuses are ignored; only device errors are shown here.
				if (resultData.status == Consts.BLE_STATUS_ERROR) {
					showErrorDialog(resultData.error);
				} 
			}
		}
	};
}
