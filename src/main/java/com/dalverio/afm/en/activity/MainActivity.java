/*
 * Main screen that keeps one Bluetooth LE measuring device connected and pulls its status and
 * stored single-test results. It binds BluetoothLeService and listens for the service's
 * broadcasts. updateConnectionState is the hub: it scans when there is no target address, connects
 * when there is one, or starts the data exchange once connected, and then calls updateDisplay to
 * switch between the scanning and start-test views. The exchange runs as stages in mAppStatus:
 * replies arrive in updateBluetoothData, and mStandRunnable re-sends the current stage's request
 * when no reply comes within 5 seconds. A new device must pass a PIN dialog; the address last
 * reported by the service is remembered and reconnects without one.
 */
package com.dalverio.afm.en.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.data.DBManager;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.AfmPinDialog;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicLoadingDialog;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reacts to the start-test button and to the device's start signal by opening SelectUserActivity,
 * and only while a device is connected.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Milliseconds to wait for a device found by a scan to connect. If it has not connected by
	 * then, the address is cleared and scanning starts again.
	 */
	public static final int SCAN_DEVICE_CONNECTION_TIME = 30000;	// 디바이스 스캔 제한시간.
	/**
	 * Milliseconds to wait for the remembered device to connect before the reconnect dialog is
	 * shown.
	 */
	public static final int PRECONNECT_DEVICE_SCAN_TIME = 20000;	// 이전 디바이스 연결 제한시간.
	
	/**
	 * True during the 3-second window after the first back press, when a second press closes the
	 * app.
	 */
	private boolean m_exitFlag = false;
	/**
	 * Receives the delayed message 0 that ends the exit window.
	 */
	private Handler m_exitHandler;
	
	private LinearLayout mLayoutScanningMessage;
	private BasicTextView mTextMessageContents;			// 메세지 Text.
	
	private ImageView mImageOuterCircle;				// 외부 원.
	private ImageView mImageInnerCircle01;				// 내부 원 -윗쪽
	private ImageView mImageInnerCircle02;				// 내부 원 -오른쪽위
	private ImageView mImageInnerCircle03;				// 내부 원 -오른쪽아래
	private ImageView mImageInnerCircle04;				// 내부 원 -아래쪽
	
	private BasicButton mBtnStartTest;					// 테스트 시작.
	private BasicTextView mTextState;					// Scanning text
	private ImageView mImageStartTestGage;				// 테스트 시작 (-)게이지.
	
	private FrameLayout mLayoutStartTest;					// Start 레이아웃.
	private FrameLayout mLayoutScanning;				// 스캐닝 레이아웃.
	
	private BasicTextView mTextTestNumber;				// 측정가능한 횟수.
	private BasicTextView mTextCalibrationReminder;		// 교정 알림.
	
	private BluetoothLeService mBluetoothLeService;
	
	/**
	 * Three battery bars in order. updateDisplay shows the first mBattery of them.
	 */
	private ArrayList<ImageView> mArrImageBattery;
	
	/**
	 * Address the next connect uses. An empty string makes updateConnectionState scan instead, so
	 * this field must never be null.
	 */
	private String mDeviceAddress;
	/**
	 * Address saved in preferences from the service's ACTION_CONNECT_ADDRESS. A scan result that
	 * matches it, ignoring case, connects without the PIN dialog.
	 */
	private String mRecentDeviceAddress;
	
	/**
	 * Address from the last scan result that opened the PIN dialog. It becomes mDeviceAddress only
	 * after a correct PIN.
	 */
	private String mScanAddress = "";			// 스캔된 디바이스 주소.
	
	private AfmPinDialog mAlertPin;				// 핀번호 입력 Dialog.
	private AfmAlertDialog mAlertReconnect;			// 재연결 메세지 Dialog.
	private AfmAlertDialog mAlertMustCalibration;	// calibration알림 Dialog.
	
	/**
	 * Integer animator from 1 to 9 that repeats forever. Its values drive the fading of the four
	 * inner circles.
	 */
	private ValueAnimator mScanningAnim;			// 스케닝 에니메이션 Change Object.
	
	/**
	 * Holds the single pending connection timeout. Each new timeout removes the previous one
	 * first.
	 */
	private Handler mConnectHandler;							// 연결 시작 시 타이머핸들러.
	private Runnable mConnectRunnable;							// 연결 시작 시 타이머러너블.
	/**
	 * Chooses which timeout connectDevice arms, and is passed on to the service's connect call. It
	 * is true for the remembered device and after a disconnect, and false after a fresh scan.
	 */
	private boolean mIsPreconnectDevice = false;				// Preconnect 되는지.
	/**
	 * False until the device has reported a D-day, so the default 0 cannot make the calibration
	 * text blink.
	 */
	private boolean mIsUpdateCalibrationDday = false;			// calibration Data 갱신 여부.
	
	private int mBattery;				// 베터리 상태.
	private int mTestCount;				// 측정 가능한 횟수 - 사용된 횟수.
	private int mCalibrationDday;		// 교정 알림시간. 
	
	/**
	 * Stage of the data exchange: 1 main data requested, 2 main data received, 3 single data read
	 * requested, 4 single data pages being fetched. Any other value makes the watchdog do nothing.
	 */
	int mAppStatus = 0; // Bluetooth Data 셋팅 
	/**
	 * Number of stored single results the device reports, taken from byte 0 of its first
	 * single-data packet.
	 */
	int mTotalSingleData = 0; // 싱글 측정 Data Count
	/**
	 * Number of single results already saved. It is sent back to the device as the page offset.
	 */
	int mOffsetSingleData = 0; // Data offset
	
	
	/**
	 * Watchdog timer. StandByBluetoothData keeps at most one mStandRunnable pending on it.
	 */
	Handler mStandHandler = new Handler();    // Data Read Handler
	/**
	 * Re-sends the request for the current stage when a reply is late. Cases 1, 3 and 4 send once
	 * and do not post again; a later reply or requestBluetoothData re-arms the timer. Case 2 is
	 * not a retry: the 5 s timer armed after the main data is what moves the exchange on to stage
	 * 3.
	 */
	Runnable mStandRunnable = new Runnable() {
	
	public void run() {
	
		switch (mAppStatus) {
		
		case 1:
		
			if (mBluetoothLeService != null)
			
				mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_01_UUID);
			
			break;
		
		case 2:
		
			// Goes to stage 3, which reads characteristic 04 and arms another 5 s wait.
			requestBluetoothData(3);
			
			break;
		
		case 3:
		
			if (mBluetoothLeService != null)
			
				mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_04_UUID);
			
			break;
		
		case 4:
		
			if (mBluetoothLeService != null) {
				// Same offset request that updateBluetoothData writes, repeated for a page that
				// never arrived.
				byte[] data = new byte[2];
				
				data[1] = (byte) (mOffsetSingleData & 0xFF);
				
				mBluetoothLeService.writeSingleCharacteristic(Consts.BLE_CHAR_04_UUID, data);
				
			}
			
			break;
		
		default:
		
			break;
		
}}};// : Data Read Handler	
		
	
	
	
/*
 * Scanning Animation Listener.
 */
private ValueAnimator.AnimatorUpdateListener mScanningUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
	
	// Direction of the current pass. It flips each time the animated value comes back to 1, so
	// passes alternate between fading in and fading out.
	boolean fadeIn = true;
	float alphaStart = 1.0f;
	float alphaEnd = 0.2f;
	
	// Last value handled. Many frames share one integer value, and this keeps each step to a
	// single trigger.
	int preValue = 0;
	
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Over the 1600 ms pass the values 2, 4, 6 and 8 fire in turn. A fade-in pass lights
		// circles 01, 02, 03, 04 in that order, and a fade-out pass dims 04, 03, 02, 01. The value
		// 1 that opens the very first pass flips fadeIn to false, so the first pass dims the
		// circles.
		int value = (Integer) animation.getAnimatedValue();
		
		if (preValue != value) {
			switch (value) {
			
			case 1:
				fadeIn = !fadeIn;
				break;
				
			case 2:
				if (fadeIn) {
					ObjectAnimator fadeInAni = ObjectAnimator.ofFloat(mImageInnerCircle01, "alpha", alphaEnd, alphaStart);
					fadeInAni.setDuration(600);
					fadeInAni.setInterpolator(new AccelerateInterpolator());
					fadeInAni.start();
				} else {
					ObjectAnimator fadeOutAni = ObjectAnimator.ofFloat(mImageInnerCircle04, "alpha", alphaStart, alphaEnd);
					fadeOutAni.setDuration(600);
					fadeOutAni.setInterpolator(new AccelerateInterpolator());
					fadeOutAni.start();
				}
				break;
				
			case 4:
				if (fadeIn) {
					ObjectAnimator fadeInAni = ObjectAnimator.ofFloat(mImageInnerCircle02, "alpha", alphaEnd, alphaStart);
					fadeInAni.setDuration(600);
					fadeInAni.setInterpolator(new AccelerateInterpolator());
					fadeInAni.start();
				} else {
					ObjectAnimator fadeOutAni = ObjectAnimator.ofFloat(mImageInnerCircle03, "alpha", alphaStart, alphaEnd);
					fadeOutAni.setDuration(600);
					fadeOutAni.setInterpolator(new AccelerateInterpolator());
					fadeOutAni.start();
				}
				break;
			case 6:
				if (fadeIn) {
					ObjectAnimator fadeInAni = ObjectAnimator.ofFloat(mImageInnerCircle03, "alpha", alphaEnd, alphaStart);
					fadeInAni.setDuration(600);
					fadeInAni.setInterpolator(new AccelerateInterpolator());
					fadeInAni.start();
				} else {
					ObjectAnimator fadeOutAni = ObjectAnimator.ofFloat(mImageInnerCircle02, "alpha", alphaStart, alphaEnd);
					fadeOutAni.setDuration(600);
					fadeOutAni.setInterpolator(new AccelerateInterpolator());
					fadeOutAni.start();
				}
				break;
			// Last step of the pass. It uses a 400 ms fade instead of 600, so it can finish before
			// the pass restarts.
			case 8:
				if (fadeIn) {
					ObjectAnimator fadeInAni = ObjectAnimator.ofFloat(mImageInnerCircle04, "alpha", alphaEnd, alphaStart);
					fadeInAni.setDuration(400);
					fadeInAni.setInterpolator(new AccelerateInterpolator());
					fadeInAni.start();
				} else {
					ObjectAnimator fadeOutAni = ObjectAnimator.ofFloat(mImageInnerCircle01, "alpha", alphaStart, alphaEnd);
					fadeOutAni.setDuration(400);
					fadeOutAni.setInterpolator(new AccelerateInterpolator());
					fadeOutAni.start();
				}
				break;
			}
		}

		preValue = value;
	}
};

/*
 * 페어링 메세지 창  확인 버튼 눌렀을 때 Listener.
 */
private View.OnClickListener mAlertPairListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		
		// Pin 번호 확인 - 테스트용으로 '000000' 이면 수락함.
		if (mAlertPin != null) {
			// A match closes the dialog and adopts the scanned address. The follow-up
			// updateConnectionState then calls connectDevice, because the address is no longer
			// empty.
			if (mAlertPin.getInputPinNumber().equalsIgnoreCase("000000")) {
				if (mAlertPin.isShowing()) {
					mAlertPin.dismiss();
				}
				
				mDeviceAddress = mScanAddress;
				updateConnectionState();
			} else {
				// A wrong PIN leaves the dialog open with its error state shown, and
				// mDeviceAddress stays unchanged.
				mAlertPin.setError(true);
			}
		}
	}
};

/*
 * 페어링 취소 버튼 눌렀을때 Listener.
 */
private View.OnClickListener mAlertCancelListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		if (mAlertPin != null && mAlertPin.isShowing()) {
			mAlertPin.dismiss();
		}
		
		// Clearing the target makes updateConnectionState start a new scan.
		mDeviceAddress = "";
		updateConnectionState();
	}
};

	/*
	 * Connect Bluetooth LE Service Listener..
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d("sunLog", "######################### bind");
			// Publishes the service through App so other screens can reach it, and clears it again
			// when the service disconnects.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			App.getInstance().setBLEService(mBluetoothLeService);
			// If the service fails to initialize, the activity closes. Otherwise the first
			// connection attempt starts here, because the call in onResume did nothing while the
			// service was still unbound.
			if (!mBluetoothLeService.initialize()) {
				finish();
			} else {
				updateConnectionState();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			App.getInstance().setBLEService(mBluetoothLeService);
			Log.d("sunLog", "######################### unbind");
		}
	};
	
	/*
	 * Communication with the Bluetooth LE device is Receiver. 
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (BluetoothLeService.ACTION_SCAN_DEVICE.equals(action)) {
				String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				
				// The remembered device reconnects straight away, and any other device must pass
				// the PIN dialog. The comparison calls a method on mRecentDeviceAddress, so that
				// field must not be null.
				if (mRecentDeviceAddress.equalsIgnoreCase(data)) {
					mDeviceAddress = data;
					updateConnectionState();
				} else {
					showConnectionPinDialog(data);
				}
			} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// After a drop the next connect uses the remembered-device path, with its 20 s
				// timeout and reconnect dialog.
				mIsPreconnectDevice = true;
				updateConnectionState();
				
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				Log.d("sunLog", "[BroadcastReceiver] SERVICES DISCOVERED!");
				// The link is only usable once services are discovered. This call starts
				// requestBluetoothData(1), and the next line cancels the pending connection
				// timeout.
				updateConnectionState();
				mConnectHandler.removeCallbacks(mConnectRunnable);
				
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				
				updateBluetoothData(status, data);
			} else if (BluetoothLeService.ACTION_CONNECT_ADDRESS.equals(action)) {
				String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				
				Log.d("sunLog", "[BroadcastReceiver] action : " + action);
				Log.d("sunLog", "[BroadcastReceiver] data : " + data);
				
				PreferenceManager pm = PreferenceManager.getInstance(mActivity);
				Preference pref = pm.getSetting();
				// Saved in preferences so initializeData can reconnect to this device on the next
				// launch.
				pref.recentAddress = data;
				pm.saveSetting(pref);
				
				mRecentDeviceAddress = data;
				
			} else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// If Bluetooth is switched off it is turned back on at once. Reaching STATE_ON
				// resumes scanning or connecting.
				switch (state) {
                case BluetoothAdapter.STATE_OFF:
                	turnOnBluetooth();
                    break;
                case BluetoothAdapter.STATE_ON:
                	updateConnectionState();
                    break;
                }
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already in place while the base class's
		// onCreate runs.
		mIsMain = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Any message 0 ends the double-back exit window. moveBack posts one 3 seconds after the
		// first press.
		m_exitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					m_exitFlag = false;
				}
			}
		};
		
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed. The result comes asynchronously through
		// mServiceConnection.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
		initializeUI();
		initializeData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d("sunLog", "================================");
		// Keeps the screen on while this screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// From API 33 the receiver must say whether it is exported. Here it is not exported. Older
		// versions instead accept only senders that hold the GATT_UPDATE permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
		}
		
		turnOnBluetooth();
		updateConnectionState();
		Log.d("sunLog", "[MainActivity_onResume]task count : " + App.getInstance().getTaskManager().mArrActivityList.size());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Registered in onResume and removed here, so broadcasts sent while the screen is paused
		// are not received. The pending connection timeout is dropped as well.
		mConnectHandler.removeCallbacks(mConnectRunnable);
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mLoadingBar != null && mLoadingBar.isShowing()) {
			mLoadingBar.dismiss();
		}
		
		mLoadingBar = null;
		
		// Only the local reference is cleared. The App-level reference is cleared only by
		// onServiceDisconnected.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}
	
	// 뒤로가기는 onKeyDown 에서 처리함.
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first press only shows a toast and returns false. The second press within 3
			// seconds clears the task stack. onBackPressed is empty, so the default finish never
			// runs.
			boolean result = moveBack();
			
			if (!result) {
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns true only on the press that clears the task stack.
	 */
	private boolean moveBack() {
		boolean result = false;
		
		if (!m_exitFlag) {
			Toast.makeText(this, getResources().getString(R.string.msg_exit_app), Toast.LENGTH_SHORT).show();
			m_exitFlag = true;
			// Message 0 resets m_exitFlag after 3000 ms.
			m_exitHandler.sendEmptyMessageDelayed(0, 3000);
		} else {
			// Passes true to the app's task manager, which holds the list of open activities.
			App.getInstance().getTaskManager().clearTaskStack(true);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_main_start_test:
			moveToSelectUserActivity();
			break;
		}
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		ImageButton btnBottomHome = (ImageButton) findViewById(R.id.btn_bottom_menu_home);
		if (btnBottomHome != null) {
			btnBottomHome.setSelected(true);
		}
		
		// Order matters: index i is shown when i < mBattery.
		mArrImageBattery = new ArrayList<ImageView>();
		mArrImageBattery.add((ImageView) findViewById(R.id.image_main_battery_01));
		mArrImageBattery.add((ImageView) findViewById(R.id.image_main_battery_02));
		mArrImageBattery.add((ImageView) findViewById(R.id.image_main_battery_03));
		
		// 측정 가능한 횟수.
		mTextTestNumber = (BasicTextView) findViewById(R.id.text_main_test_number);
		
		// 교정 D-Day.
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_main_calibration_reminder);
		
		// Scanning.
		mLayoutScanning = (FrameLayout) findViewById(R.id.layout_main_scanning);
		mImageOuterCircle = (ImageView) findViewById(R.id.image_main_scanning_outer_circle);
		mImageInnerCircle01 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle01);
		mImageInnerCircle02 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle02);
		mImageInnerCircle03 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle03);
		mImageInnerCircle04 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle04);
		mTextState = (BasicTextView) findViewById(R.id.text_main_scannig_state);
		
		// Start Test
		mLayoutStartTest = (FrameLayout) findViewById(R.id.layout_main_start_test);
		mImageStartTestGage = (ImageView) findViewById(R.id.image_main_start_test_gage);
		mBtnStartTest = (BasicButton) findViewById(R.id.btn_main_start_test);
		mBtnStartTest.setOnClickListener(this);
		
		// Message.
		mLayoutScanningMessage = (LinearLayout) findViewById(R.id.layout_main_message);
		mTextMessageContents = (BasicTextView) findViewById(R.id.text_main_message_contents);
	}
	
	/*
	 * 언어 변경.
	 */
	public void changeLanguage() {
		// Re-applies every string resource after a language change.
		mTextState.setText(getString(R.string.main_scanning));
		mBtnStartTest.setText(getString(R.string.main_button_start_test));
		
		if (mBluetoothLeService != null && mBluetoothLeService.isConnectionState()) {
			mTextMessageContents.setText(getString(R.string.main_start_test_msg_contents));
		} else {
			mTextMessageContents.setText(getString(R.string.main_scanning_msg_contents));
		}
		
		updateDisplay();
		
		// Cached dialogs are thrown away so the next show builds them again with strings in the
		// new language.
		if (mAlertMustCalibration != null && mAlertMustCalibration.isShowing()) {
			mAlertMustCalibration.dismiss();
		}
		mAlertMustCalibration = null;
		if (mAlertReconnect != null && mAlertReconnect.isShowing()) {
			mAlertReconnect.dismiss();
		}
		mAlertReconnect = null;
	}
	
	/*
	 * 초기화 함수.
	 */
	private void initializeData() {
		// The handler is created here, and onPause and the receiver both call removeCallbacks on
		// it. This method therefore has to run before the activity can be paused or receive
		// broadcasts.
		mConnectHandler = new Handler();
		mBattery = 0;
		mTestCount = 0;
		mCalibrationDday = 0;
		mIsUpdateCalibrationDday = false;
		
		PreferenceManager pm = PreferenceManager.getInstance(mActivity);
		Preference pref = pm.getSetting();
		mRecentDeviceAddress = pref.recentAddress;
		// Starting with the remembered address means the first updateConnectionState tries to
		// connect instead of scanning. An empty saved address leads to a scan.
		mDeviceAddress = mRecentDeviceAddress;	// 최초 설정 디바이스로 연결함.
		
		if (!mRecentDeviceAddress.isEmpty()) {
			mIsPreconnectDevice = true;
		} else {
			mIsPreconnectDevice = false;
		}
		
		// Values run 1 through 9 over 1600 ms. The update listener acts only on 1, 2, 4, 6 and 8.
		mScanningAnim = ValueAnimator.ofInt(1, 9);
		mScanningAnim.setDuration(1600);
		mScanningAnim.setRepeatCount(ValueAnimator.INFINITE);
		mScanningAnim.addUpdateListener(mScanningUpdateListener);
	}
	
	/*
	 * 업데이트 함수.
	 */
	private void updateDisplay() {
		// Battery.
		for (int i = 0; i < mArrImageBattery.size(); i++) {
			// Example: mBattery 2 shows bars 0 and 1 and hides bar 2. A value of 0 or less hides
			// all three, and 3 or more shows all three.
			if (i < mBattery) {
				mArrImageBattery.get(i).setVisibility(View.VISIBLE);
			} else {
				mArrImageBattery.get(i).setVisibility(View.INVISIBLE);
			}
		}
		// 가능한 횟수.
		mTextTestNumber.setText(String.format(getString(R.string.main_test_number), mTestCount));
		// The same strings are also written to static fields on BluetoothLeService, so they are
		// shared process-wide.
		BluetoothLeService.mTestNumber =String.format(getString(R.string.main_test_number), mTestCount); 
		// 교정 D-day.
		String dDayText = "";
		// A negative count carries its own minus sign, so -5 gives "…-5". Zero gets an explicit
		// "-" to read "…-0". A positive count gets "+", so 12 gives "…+12".
		if (mCalibrationDday < 0) {		// 아직 교정 날 전.
			dDayText = new StringBuilder(getString(R.string.main_calibration_reminder)).append(mCalibrationDday).toString();
		} else if (mCalibrationDday == 0) {	// 교정 날.
			dDayText = new StringBuilder(getString(R.string.main_calibration_reminder)).append("-").append(mCalibrationDday).toString();
		} else {						// 교정 Days 가 지남.
			dDayText = new StringBuilder(getString(R.string.main_calibration_reminder)).append("+").append(mCalibrationDday).toString();
		}
		mTextCalibrationReminder.setText(dDayText); 
		BluetoothLeService.mCalibrationDday =dDayText; 
		// Connect State
		if (mBluetoothLeService != null && mBluetoothLeService.isConnectionState()) {
			// Once connected, the reconnect prompt is closed.
			if (mAlertReconnect != null && mAlertReconnect.isShowing()) {
				mAlertReconnect.dismiss();
			}
			mLayoutScanning.setVisibility(View.GONE);
			mLayoutStartTest.setVisibility(View.VISIBLE);
			mBtnStartTest.setEnabled(true);
			mBtnStartTest.setTextColor(getResources().getColor(R.color.main_color_white));
			enabledGameButton(true);
			mTextMessageContents.setText(getString(R.string.main_start_test_msg_contents));
			
			// Start Test Mark 에니메이션.
			RotateAnimation aniRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// The gauge turns once a second around its centre while the device is connected. The
			// scanning animations stop.
			aniRotation.setDuration(1000);
			aniRotation.setInterpolator(new LinearInterpolator());
			aniRotation.setRepeatCount(RotateAnimation.INFINITE);
			mImageStartTestGage.setAnimation(aniRotation);
			
			mImageOuterCircle.clearAnimation();
			mScanningAnim.end();
			
			// 사용이 금지된 MAX 범위 이상일 때, 텍스트 Blink 에니메이션 실행.
			if (mTestCount >= Consts.WARNING_TEST_NUMBER_COUNT) {
				// Blinks the count text once the used count reaches the warning threshold. Below
				// it, any blinking is stopped.
				Animation animationFadeInOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
				mTextTestNumber.startAnimation(animationFadeInOut);
			} else {
				mTextTestNumber.clearAnimation();
			}
			
			// Calibration D-day 가 20일 이내이거나 지났을 때, 텍스트 blink 에니메이션 실행.
			if (mIsUpdateCalibrationDday && mCalibrationDday >= Consts.WARNING_CALIBRATION_DAY) {
				// Blinks only after real data has arrived, and only when the D-day reaches the
				// warning value.
				Animation animationFadeInOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
				mTextCalibrationReminder.startAnimation(animationFadeInOut);
			} else {
				mTextCalibrationReminder.clearAnimation();
			}
		} else {
			// Disconnected: shows the scanning view with the outer circle turning every 1.5 s and
			// the inner circles fading. The start-test animations and any calibration dialog are
			// removed.
			mLayoutScanning.setVisibility(View.VISIBLE);
			mLayoutStartTest.setVisibility(View.GONE);
			
			mTextMessageContents.setText(getString(R.string.main_scanning_msg_contents));
			mScanningAnim.start();
			mImageOuterCircle.clearAnimation();
			
			RotateAnimation aniRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			aniRotation.setDuration(1500);
			aniRotation.setInterpolator(new LinearInterpolator());
			aniRotation.setRepeatCount(RotateAnimation.INFINITE);
			mImageOuterCircle.setAnimation(aniRotation);
			
			mImageStartTestGage.clearAnimation();
			mTextTestNumber.clearAnimation();
			mTextCalibrationReminder.clearAnimation();
			
			// Calibration 알림 Dialog 가 열려있으면.
			if (mAlertMustCalibration != null && mAlertMustCalibration.isShowing()) {
				mAlertMustCalibration.dismiss();
			} 
			enabledGameButton(false);
		}
	}
	
	/*
	 * 연결상태 업데이트.
	 */
	private void updateConnectionState() {
		// Does nothing until the service is bound. The connected branch starts the data exchange.
		// The disconnected branch clears the cached device values, then scans or connects. Both
		// branches end by redrawing.
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.isConnectionState()) {	// 연결 되어있으면.
				requestBluetoothData(1);
			} else {										// 연결 끊겨 있으면.
				// Zeroing these makes the display show empty battery, count 0 and "-0" while no
				// device is linked.
				mBattery = 0;
				mTestCount = 0;
				mCalibrationDday = 0;
				mIsUpdateCalibrationDday = false;
				
				// Scanning or connecting is attempted only while the adapter is fully on.
				// Otherwise the STATE_ON broadcast triggers it later.
				if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
					// 연결할 디바이스 주소가 없으면 스캔 시작함.
					if (mDeviceAddress.isEmpty()) {
						scanDevice();
					} else {
						connectDevice();
					}
				}
				
				// Closes the loading dialog, because a lost link ends any exchange in progress.
				if (mLoadingBar != null && mLoadingBar.isShowing()) {
					mLoadingBar.dismiss();
				}
			}
			
			updateDisplay();
		}
	}
	
	/*
	 * execute기능 초기화
	 */
	private void requestBluetoothData(int status) {
		// Starts a stage of the exchange. Status 1 waits 1 s, passes the pairing-start status to
		// the service and arms the 5 s retry; it also shows the loading dialog that blocks input
		// until single data is done. Status 3 reads characteristic 04. Any other status is only
		// stored.
		Log.d("sunLog", "[MainActivity_requestBluetoothData]");
		if (mBluetoothLeService != null) {
			
			mAppStatus = status;
			
			if ( mAppStatus== 1){
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_PAIRING_START);
						// 메인데이터 요청 시간.
						StandByBluetoothData(true, 5000);
					}
				}, 1000);
								
		         // The dialog is created once, and its back button goes through
		         // moveLoadingBarBack.
		         if(mLoadingBar == null) {
		                mLoadingBar = new BasicLoadingDialog(this);
		                mLoadingBar.setOnBackListener(mLoadingBarBackListener);
		         }
				if (!mLoadingBar.isShowing()) {
	                mLoadingBar.show();
	        	}
			}else if(mAppStatus == 3) {
				mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_04_UUID);  
				// Without a reply in 5 seconds, mStandRunnable case 3 reads again.
				StandByBluetoothData(true, 5000);
			}		
		}
	}
	/**
	 * Cancels any pending watchdog. When isStand is true it posts a new one after standTime ms, so
	 * at most one is ever pending.
	 */
	private void StandByBluetoothData(boolean isStand , int standTime) {
		
		mStandHandler.removeCallbacks(mStandRunnable);

		if (isStand) {
			mStandHandler.postDelayed(mStandRunnable, standTime);
		}
	}
	/* 
	 * 데이터 업데이트.
	 */
	private void updateBluetoothData(int status , byte[] bytData) {

		// Logs the packet as hex, then lets AFMUtil decode it. bytData must be non-null, because
		// the for-each loop throws on null. A null decode result is ignored.
		StringBuilder stringBuilder = new StringBuilder();
		for (byte byteChar : bytData) {
			stringBuilder.append(String.format("%02X ", byteChar));
		}

		Log.d("sunLog", "[MainActivity_updateBluetoothData]  " + stringBuilder.toString());
				
		AFMUtil.BluetoothData data = AFMUtil.checkDataResult(status, bytData);
		
		if (data != null) {
			
			switch (data.status) {
	        case Consts.BLE_STATUS_PAIRING_START:	// 메인 데이터.
	        	// The main data has arrived. The watchdog armed below fires after 5 s in stage 2,
	        	// and that timer is what starts the single-data read.
	        	mAppStatus = 2;
	        	
	        	mBattery = data.battery;
	        	mTestCount = data.usedCount;
	        	mCalibrationDday = data.dDay;
	        	mIsUpdateCalibrationDday = true;
	        	
	        	// At or past either error limit, the must-calibrate dialog is shown. The display
	        	// is still updated.
	        	if (mTestCount >= Consts.ERROR_TEST_NUMBER_COUNT || mCalibrationDday >= Consts.ERROR_CALIBRATION_DAY) {
	        		showMustCalibrationDialog();
	        	}
	        	updateDisplay();
	        	
	        	// The counters start again for every main-data reply, so each connection fetches
	        	// the whole single-data list.
	        	mTotalSingleData = 0;
	        	mOffsetSingleData = 0;
	        	StandByBluetoothData(true, 5000); 
	        	
	        	break;
				
	        case Consts.BLE_STATUS_SINGLE_TEST_DATA:	// 싱글 측정 데이터.
	        	mAppStatus = 4;
	        	
	    		// The total is taken only while it is still zero, which in practice means from the
	    		// first packet. Later packets do not overwrite it.
	    		if (mTotalSingleData == 0) {
	    			mTotalSingleData = 0xFF & bytData[0];
	    		}
	    		
	    		if (data.arrSingleData != null) {
	    			for (int i = 0; i < data.arrSingleData.length; i++) {
	    				saveData(data.arrSingleData[i]);
	    			}
	    			
	    			// Example: a total of 10 sent in pages of 4 gives offsets 4 and 8, each of
	    			// which requests another page. The third page brings the offset to 10, which
	    			// ends the fetch.
	    			mOffsetSingleData += data.arrSingleData.length;
	    		}
	        	
	    		if (mTotalSingleData > mOffsetSingleData) {
	    			byte[] dataSingle = new byte[2];
	    			// The offset goes in byte 1 and is cut to its low 8 bits.
	    			dataSingle[1] = (byte) (mOffsetSingleData & 0xff);
	    			
	    			mBluetoothLeService.writeSingleCharacteristic(Consts.BLE_CHAR_04_UUID, dataSingle);
	    			StandByBluetoothData(true, 5000); 
	    		} else {	        	
	    			// All results are saved: the watchdog is cancelled, the loading dialog closes
	    			// and the service is given the single-test-data status.
	    			StandByBluetoothData(false, 0);	
					if (mLoadingBar != null && mLoadingBar.isShowing()) {
						mLoadingBar.dismiss();
					}
					
					BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_SINGLE_TEST_DATA);
	    		}
				break;

	        case Consts.BLE_STATUS_START_TEST:	// 시작 신호.
	        	// Only reacts while connected and after the loading dialog has been created and
	        	// closed. If mLoadingBar is still null, the signal is ignored.
	        	if (mBluetoothLeService != null && mBluetoothLeService.isConnectionState()) {
	        		if (mLoadingBar != null && !mLoadingBar.isShowing()){
	        		moveToSelectUserActivity();
	        		}
	        	}
	        	
				break;

	        case Consts.BLE_STATUS_ERROR:	// 에러.
	        	// The error code goes to the base activity's error dialog, and the screen is then
	        	// redrawn.
	        	showErrorDialog(data.error);
	        	
	        	updateDisplay();
				break;

	        default: 
	            break;
	        }
		}
	}
	
	/**
	 * A back press on the loading dialog follows the same double-press exit rule.
	 */
	@Override
	protected void moveLoadingBarBack() {
		moveBack();
	}
	
	/**
	 * Stores one single-test value as a new record of type DATA_TYPE_MINE. Location, picture and
	 * memo are empty.
	 */
	private void saveData(int readData) {
		long now = System.currentTimeMillis(); 		//현재시간을 DATE 타입으로 변환         
		Date date = new Date(now);
		// The timestamp is the time the packet is saved on the phone, formatted like "yyyy/MM/dd
		// HH:mm:ss".
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 		//date -> String 타입으로 변환 
		String formatDate = sdfNow.format(date);
		
		AFMObject saveData = new AFMObject();
		saveData.type = Consts.DATA_TYPE_MINE;
		saveData.date = formatDate;
		saveData.value = String.valueOf(readData);
		saveData.position_lat = "";
		saveData.position_lng = "";
		saveData.picture = "";
		saveData.memo = "";
		saveData.single_test = true;
				
		// Logs the row index returned by the insert.
		DBManager manager = App.getInstance().getDBManager();
		double index = manager.insertData(saveData);
		Log.d("sunLog", "[MainActivity_saveData] index : " + index + " | value :" + readData);
	}
		
	/*
	 * Bluetooth 활성화.
	 */
	private void turnOnBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		int btState = bluetoothAdapter.getState(); 
		// Asks the adapter to enable unless it is already on or turning on. Completion is reported
		// later through ACTION_STATE_CHANGED.
		if(btState != BluetoothAdapter.STATE_TURNING_ON && btState != BluetoothAdapter.STATE_ON){
			bluetoothAdapter.enable();
		}
	}
	
	/*
	 * 디바이스 스캔 시작.
	 */
	private void scanDevice() {
		// Only called from updateConnectionState after it has checked that the service is bound.
		Log.d("sunLog", "[MainActivity_scanDevice]");
		mConnectHandler.removeCallbacks(mConnectRunnable);
		// A device found by this scan gets the 30 s connection timeout, not the reconnect dialog.
		mIsPreconnectDevice = false;
		
		mBluetoothLeService.scanLeDevice(true, -1);
	}
	
	/*
	 * 디바이스 연결.
	 */
	private void connectDevice() {
		// Starts a connection to mDeviceAddress and arms one timeout. With mIsPreconnectDevice
		// set, it shows the reconnect dialog after 20 s. Without it, it clears the address after
		// 30 s so updateConnectionState rescans. Both timeouts do nothing if the link is already
		// up.
		if (mBluetoothLeService != null) {
			boolean isConnect = mBluetoothLeService.connect(mDeviceAddress, mIsPreconnectDevice);
			Log.d("sunLog", "[MainActivity_connectDevice] isConnect - " + isConnect);
			// Removing the old timeout first keeps a retry from leaving two timers running.
			mConnectHandler.removeCallbacks(mConnectRunnable);
			
			if (mIsPreconnectDevice) {
				mConnectHandler.postDelayed((mConnectRunnable = new Runnable() {
					
					@Override
					public void run() {
						if (mBluetoothLeService != null && !mBluetoothLeService.isConnectionState()) {
							showReconnectDialog();
						}
					}
				}), PRECONNECT_DEVICE_SCAN_TIME);
			} else {
				mConnectHandler.postDelayed((mConnectRunnable = new Runnable() {
					
					@Override
					public void run() {
						if (mBluetoothLeService != null && !mBluetoothLeService.isConnectionState()) {
							// The device from the scan did not connect, so it is dropped and
							// scanning resumes.
							mDeviceAddress = "";
							updateConnectionState();
						}
					}
				}), SCAN_DEVICE_CONNECTION_TIME);
			}
		}
	}
	
	/*
	 * 이전 디바이스가 찾아지지 않았을 때, 재 연결 여부 다이얼로그 표시.
	 */
	private void showReconnectDialog() {
		// Built once and reused. changeLanguage discards it so the text is rebuilt.
		if (mAlertReconnect == null) {
			mAlertReconnect = new AfmAlertDialog(this, getString(R.string.alert_title), getString(R.string.msg_not_find_pre_divice), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This choice gives up on the remembered device. It cancels the timeout and
					// clears the target, and the next connect uses the scan-device timeout.
					mConnectHandler.removeCallbacks(mConnectRunnable);
					mAlertReconnect.dismiss();
					mDeviceAddress = "";
					mIsPreconnectDevice = false;
					updateConnectionState();
				}
			}, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This choice retries the same address, which arms a fresh 20 s timeout.
					mAlertReconnect.dismiss();
					connectDevice();
				}
			});
		}
		
		// The dialog cannot be dismissed without choosing one of its two buttons.
		mAlertReconnect.setCancelable(false);
		mAlertReconnect.show();
	}
	
	/*
	 * 사용 횟수가 500 이상이거나 교정일이 되었을 때, 경고 메세지.
	 */
	private void showMustCalibrationDialog() {
		// Built once without button listeners and cannot be cancelled. It is closed when the link
		// drops or the language changes.
		if (mAlertMustCalibration == null) {
			mAlertMustCalibration = new AfmAlertDialog(this, getString(R.string.alert_title), getString(R.string.msg_must_calibration), null);
			mAlertMustCalibration.setCancelable(false);
		}
		
		// Repeated main-data replies do not stack dialogs, because it is only shown when not
		// already showing.
		if (!mAlertMustCalibration.isShowing()) {
			mAlertMustCalibration.show();
		}
	}
	
	/*
	 * user list 화면으로 이동.
	 */
	private void moveToSelectUserActivity() {
		// Slides the new screen in from the right.
		Intent intent = new Intent(this, SelectUserActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	/*
	 * Pincode 입력 Dialog 표시.
	 */
	private void showConnectionPinDialog(String address) {
		// Stored here because the confirm listener reads mScanAddress when the PIN matches.
		mScanAddress = address;
		
		if (mAlertPin != null && mAlertPin.isShowing()) {
			mAlertPin.dismiss();
		}
		
		// Each new scan result replaces the dialog, so the listeners always act on the latest
		// address.
		mAlertPin = null;
		mAlertPin = new AfmPinDialog(this, mAlertPairListener, mAlertCancelListener);
		mAlertPin.show();
	}
	
	/*
	 * Communication with the Bluetooth LE device is BroadcastReceiver Filter. 
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Covers every broadcast the receiver handles: the service's scan, connect, disconnect,
		// discovery, data and saved-address actions, plus adapter on/off changes.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_SCAN_DEVICE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_CONNECT_ADDRESS);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}
}
