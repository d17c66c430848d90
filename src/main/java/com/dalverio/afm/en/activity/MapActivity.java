/*
 * Shows one marker on a Google map at the latitude and longitude passed in the launching intent,
 * zoomed to a fixed level, with a back button that closes the screen. While in the foreground it
 * listens for BLE service broadcasts. A disconnect calls enabledGameButton(false). Incoming data
 * goes through AFMUtil.checkDataResult, and an error dialog appears when the result carries the
 * error status. The receiver is registered in onResume and removed in onPause.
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
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvidex.sunlib.view.BasicButton;

public class MapActivity extends BaseActivity {

	
	/**
	 * These are the extra keys the caller uses to pass the position as doubles.
	 */
	public static final String INTENT_MAP_POSITION_LAT = "position_lat";
	public static final String INTENT_MAP_POSITION_LON = "position_lon";
	
	private double mLatitude;
	private double mLongitude;
	private LatLng mPosition;
	private GoogleMap mMap;
	private static final float MAP_ZOOM = 17.0f;
	
	/**
	 * Runs once the map is ready and reads mPosition, which onCreate builds before it requests the
	 * map.
	 */
	private OnMapReadyCallback mMapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap map) {

			mMap = map;

			mMap.addMarker(new MarkerOptions().position(mPosition).title("Marker"));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, MAP_ZOOM));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		// If either extra is missing it defaults to 0.0, so the marker can land at 0.0, 0.0.
		mLatitude = getIntent().getDoubleExtra(INTENT_MAP_POSITION_LAT, 0.0);
		mLongitude = getIntent().getDoubleExtra(INTENT_MAP_POSITION_LON, 0.0);
		mPosition = new LatLng(mLatitude, mLongitude);
		
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// Relies on activity_map declaring the map fragment under R.id.map.
		mapFragment.getMapAsync(mMapReadyCallback);
		
		initializeUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// On TIRAMISU and later the receiver is registered as not exported, so it only takes this
		// app's broadcasts. On earlier versions it only accepts senders that hold the GATT_UPDATE
		// permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Matches the registration in onResume, so the receiver is not registered twice or left
		// active while paused.
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every close, including the back button, plays the reverse of the slide_right_in and
		// slide_left_out pair used when opening screens.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		final ImageButton btnBottomData = (ImageButton) findViewById(R.id.btn_bottom_menu_data);
		// The bottom menu may be absent from this layout, so the data tab is highlighted only when
		// it exists.
		if(btnBottomData != null) {
			btnBottomData.setSelected(true);
		}
		
		final BasicButton btnBack = (BasicButton) findViewById(R.id.btn_data_detail_map_back); 
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				enabledGameButton(false);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				
				// Status defaults to 0 when the extra is absent, and data may be null. Both are
				// handed to checkDataResult as received.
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
	 * Only disconnect and data-available broadcasts reach the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
	
}
