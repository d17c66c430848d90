/*
 * Runs one breath test against a BLE device and stores the result. onResume registers
 * mGattUpdateReceiver, puts the service into warm-up and arms a delayed characteristic read
 * through StandByBluetoothData. Each incoming packet is parsed in updateBluetoothData, which moves
 * mAppStatus through warm-up, waiting, blowing, optional camera capture and analyzing, and
 * restarts the read timer for each phase. At the result status, saveTestData writes a record with
 * the value, any location fix from the LocationManager listener and any saved photo name, then
 * TestResultActivity opens with the new index. A horizontally scrolling bar graph of recent
 * records of the same tester type is built once in onCreate.
 */
package com.dalverio.afm.en.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.dalverio.afm.en.view.ProgressGageView;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicLoadingDialog;
import com.melvidex.sunlib.view.BasicTextView;
import com.melvidex.sunlib.view.Preview;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TestingActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Intent extra key for the tester type. onCreate falls back to Consts.DATA_TYPE_MINE, and the
	 * value selects which records the graph loads and is stored as the type of the saved record.
	 */
	public static final String INTENT_USER_TYPE = "intent_user_type";
	
	/**
	 * Duration in ms of the blowing gauge, which runs 0 to 100 over 8500 ms.
	 */
	public static final int BLOWING_TIME = 8500;
	/**
	 * Maximum number of records requested from DBManager for the graph.
	 */
	public static final int RECENT_GRAPH_DATA_COUNT = 20;
	
	private ImageButton mBtnGraphLeft;
	private ImageButton mBtnGraphRight; 
	private HorizontalScrollView mScrollviewGraphData;
	private LinearLayout mLayoutGraphData;
	/**
	 * Ten value labels filled in order from AFMUtil.getUnitStepList, so that list must have at
	 * least ten entries.
	 */
	private ArrayList<BasicTextView> mArrTextGraphValue;
	/**
	 * Ten horizontal grid lines; the one at index alarmLimit - 1 is drawn in the highlight colour.
	 */
	private ArrayList<View> mArrTextGraphLine;
	private BasicTextView mTextCalibrationReminder;
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextProgress;
	private BasicTextView mTextStatus;
	private BasicTextView mTextStatusAnalyzing;
	private ProgressGageView mViewProgressGage;
	private ValueAnimator mAnimationGageProgress;
	/**
	 * Created in startBlowingWait; startBlowing calls end() on it, so a waiting phase must come
	 * before blowing.
	 */
	ValueAnimator mAnimWaitBlowing;
	/**
	 * Exists only when sound is on in settings; it loops until paused by analyzing, an error or
	 * onPause.
	 */
	private MediaPlayer mBeepSound;

	private ImageView mImageAnalyzingGage;
	private FrameLayout mLayoutGage;
	private FrameLayout mLayoutAnalyzing;
	
	private RelativeLayout mLayoutCamera;
	private Preview mPreview;
	private double mLocationLat;
	private double mLocationLon;
	/**
	 * Index returned by DBManager.insertData for the saved record, passed on to
	 * TestResultActivity.
	 */
	private double mSaveDataIndex;
	/**
	 * Gallery name of the captured photo, set by the picture callback; it stays empty when no
	 * capture happened.
	 */
	private String mSavePictureName;
	private LocationManager mLocationManager;

	private int mTesterType;				// TesterItemType
	private int mTestCount;
	private int mCalibrationDday;
	/**
	 * True once onPause has unregistered the receiver or onResume found no connection. onResume
	 * then shows the go-home dialog instead of restarting the test, and onPause skips a second
	 * unregister.
	 */
	private boolean mIsGoHome;
	
	// dialogs
	private AfmAlertDialog mAlertGoToHome;
	
	// services
	private BluetoothLeService mBluetoothLeService;
	
	// consts
	final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters
	/**
	 * Minimum time between location updates passed to requestLocationUpdates.
	 */
	final long MIN_TIME_BW_UPDATES = 10;			// 10ms
	/**
	 * Delay before mLocationFindRunnable tries the network provider when GPS has given no fix.
	 */
	final int MAX_FINDING_TIME = 3000;					// 3초 이상 GPS정보 못찾으면 Network로 셋팅

	// handler
	private Handler mLocationFindHandler = new Handler();;
	
	// variables
	
	boolean mFindLocation = false;
	
	// for stand by
	private int mAppStatus = 0; 
	// 5 : AfterStatus 5 success
	// 6 : Warming up
	// 7 : Wainting before Blowing
	// 8 : Waiting blow
	// 9 : Blowing
	// 10 : User locking
	// 11 : Analyzing
	// 12 : Finished testing
	// 14 : Error Occured
	
	private boolean mAutoCapture = false;
	/**
	 * Copied from the sound preference; it also guards every use of mBeepSound, which is null when
	 * this is false.
	 */
	private boolean mSoundOn = false;
	
	/**
	 * Records shown in the graph, replaced by the DB query in setRecentData.
	 */
	private List<AFMObject> mArrRecentData = new ArrayList<AFMObject>();
	
	/**
	 * Largest horizontal scroll offset, i.e. content width minus view width, floored at 0;
	 * computed after layout.
	 */
	private int mScrollMax  = 0;
	/**
	 * One page of scrolling, equal to the scroll view's measured width.
	 */
	private int mScrollWidth = 0;
	int mTotalSingleData = 0;
	int mOffsetSingleData = 0;
	

	/** Stand By functions */
	
	Handler mStandHandler = new Handler();
	/**
	 * One delayed read of the status characteristic. Each phase re-arms it with its own delay
	 * through StandByBluetoothData, so it fires only when no newer packet restarted the timer
	 * first.
	 */
	Runnable mStandRunnable = new Runnable() {
		
		@Override
		public void run() {
			mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_01_UUID);
		}
	};
	
	/**
	 * initializeUI has to run before initializeData, because updateTestNumber writes into the
	 * header text views. mTesterType has to be read before setRecentData queries records by type.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testing);
		
		mTesterType = getIntent().getIntExtra(INTENT_USER_TYPE, Consts.DATA_TYPE_MINE);
		initializeUI();
		initializeData();
		setRecentData();
	}
	
	/**
	 * Keeps the screen on during the test and hides the camera layer. After a pause it only offers
	 * to go home. Otherwise it registers the receiver when the service is connected: not exported
	 * on API 33 and later, guarded by the GATT_UPDATE permission on older versions. Without a
	 * connection it goes straight home.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mLayoutCamera.setVisibility(View.GONE);
		
		if(mIsGoHome) {
			if(mAlertGoToHome == null) {
				mAlertGoToHome = new AfmAlertDialog(this, getString(R.string.alert_title), getString(R.string.msg_go_to_main),  mAlertClickListener);
				mAlertGoToHome.setCancelable(false);
				
			}
			mAlertGoToHome.show();
		} else {
			if(mBluetoothLeService != null && App.getInstance().getBLEService().isConnectionState()) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
				}
				
				// A request state that differs from BLE_STATUS_WARM_UP_TIME, so the first warm-up
				// packet is not skipped by the repeat guard in updateBluetoothData.
				mAppStatus = Consts.BLE_STATUS_REQUEST_WARM_UP_TIME;
				
				if(mLoadingBar != null && !mLoadingBar.isShowing()) {
					mLoadingBar.show();
				}
				
				// 500 ms later the service is put into warm-up and a read is armed 5000 ms out;
				// the loading dialog stays up until a warm-up packet with a nonzero waiting time
				// arrives.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 타이머를 먼저 시작후 readCharacteristic..
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WARM_UP_TIME);
						StandByBluetoothData(true, 5000);
					}
				}, 500);
				
				getLocation();
			} else {
				// Nothing was registered, so onPause must not unregister.
				mIsGoHome = true;
				moveToHomeActivity();
			}
		}
	}

	/**
	 * Only the path that registered the receiver unregisters it, guarded by mIsGoHome. Setting the
	 * flag makes any later onResume show the go-home dialog. The pending characteristic read is
	 * cancelled in every case.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mBeepSound != null)
			mBeepSound.pause();
		
		if(mIsGoHome == false) {
			unregisterReceiver(mGattUpdateReceiver);
			
		    if(mLocationManager != null) {
				mLocationManager.removeUpdates(mLocationListener);
				mLocationFindHandler.removeCallbacks(mLocationFindRunnable);
			}
		    mIsGoHome = true;
		}
		
		StandByBluetoothData(false, 0);
	}

	/**
	 * Stops the blinking wait animation and releases the beep player so it cannot keep playing
	 * after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mAnimWaitBlowing != null) {
			mAnimWaitBlowing.end();
		}
		if(mBeepSound != null) {
			mBeepSound.stop();
			mBeepSound.release();
			mBeepSound = null;
		}
	}

	/**
	 * Back does nothing while the error dialog is open, and during blowing, camera, analyzing or
	 * result states. It is honoured only in warm-up, warm-up complete and waiting-to-blow.
	 */
	@Override
	public void onBackPressed() {
		if(mErrorDialog != null && mErrorDialog.isShowing()) {
			
		} else if(mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME || mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE || mAppStatus == Consts.BLE_STATUS_WAIT_BLOW) {
			super.onBackPressed();
		}
	}
	
	/**
	 * The graph arrows scroll by one page and are clamped to 0 and mScrollMax. With a 300 px page
	 * and mScrollMax 450: from 100, left goes to max(-200, 0) = 0; from 300, right goes to
	 * min(600, 450) = 450.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_testing_back:
			moveBack();
			break;
		case R.id.btn_testing_graph_arrow_left: {
			int nScrollX = Math.max(mScrollviewGraphData.getScrollX() - mScrollWidth, 0);
			mScrollviewGraphData.scrollTo(nScrollX, 0);
		} break;
		case R.id.btn_testing_graph_arrow_right:{
			int nScrollX = Math.min(mScrollviewGraphData.getScrollX() + mScrollWidth, mScrollMax);
			mScrollviewGraphData.scrollTo(nScrollX, 0);
		} break;
		default:
			break;
		}
	}
	
	/**
	 * Finds the header, gauge, analyzing and graph views, and adds the camera preview with black
	 * bars above and below it. Each bar is (screenHeight - screenWidth) / 2 high, so on a
	 * 1080x1920 screen the bars are 420 px each and a 1080 px square stays visible.
	 */
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// bottom home button
		ImageButton btnBottomHome = (ImageButton)findViewById(R.id.btn_bottom_menu_home);
		if(btnBottomHome != null) {
			btnBottomHome.setSelected(true);
		}
		
		// header functions
		
		BasicButton btnBack = (BasicButton) findViewById(R.id.btn_testing_back);
		btnBack.setOnClickListener(this);
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_testing_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_testing_calibration_dday);
		
		// Camera
		mPreview = new Preview(this);
		RelativeLayout.LayoutParams paramCamera = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramCamera.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayoutCamera = (RelativeLayout)findViewById(R.id.layout_testing_capture);
		mLayoutCamera.addView(mPreview, paramCamera);
		int	pictureSize = Util.getScreenWidth(this);
		int	nTopHeight = (Util.getScreenHeight(this) - pictureSize) / 2;
		View viewCameraTop = new View(this);
		viewCameraTop.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams paramCameraTop = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nTopHeight);
		mLayoutCamera.addView(viewCameraTop, paramCameraTop);
		View viewCameraBottom = new View(this);
		viewCameraBottom.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams paramCameraBottom = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nTopHeight);
		paramCameraBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mLayoutCamera.addView(viewCameraBottom, paramCameraBottom);
		
		// progress gage
		mLayoutGage = (FrameLayout)findViewById(R.id.layout_testing_gage);
		mViewProgressGage = (ProgressGageView)findViewById(R.id.view_testing_progress_gage);
		mTextProgress = (BasicTextView)findViewById(R.id.text_testing_progress_value);
		mTextStatus = (BasicTextView)findViewById(R.id.text_testing_status);
		mViewProgressGage.setProgress(0);
		
		mTextProgress.setText("00");
		mTextProgress.setText("");
		
		// analyzing gage
		mLayoutAnalyzing = (FrameLayout)findViewById(R.id.layout_testing_analyzing);
		mTextStatusAnalyzing = (BasicTextView)findViewById(R.id.text_testing_status_analyzing);
		mImageAnalyzingGage = (ImageView)findViewById(R.id.image_testing_analyzing_gage);

		// graph data
		mBtnGraphLeft = (ImageButton)findViewById(R.id.btn_testing_graph_arrow_left);
		mBtnGraphLeft.setOnClickListener(this);
		mBtnGraphRight = (ImageButton)findViewById(R.id.btn_testing_graph_arrow_right);
		mBtnGraphRight.setOnClickListener(this);
		mArrTextGraphValue = new ArrayList<BasicTextView>();
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_1));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_2));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_3));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_4));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_5));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_6));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_7));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_8));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_9));
		mArrTextGraphValue.add((BasicTextView)findViewById(R.id.text_testing_graph_value_10));
		
		mArrTextGraphLine = new ArrayList<View>();
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_1));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_2));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_3));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_4));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_5));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_6));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_7));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_8));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_9));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_10));
		
		mScrollviewGraphData = (HorizontalScrollView)findViewById(R.id.scroll_testing_graph_data);
		mLayoutGraphData = (LinearLayout)findViewById(R.id.layout_testing_graph_data);
		// Clears any children placed in the graph container by the layout; setRecentData adds one
		// column per record.
		mLayoutGraphData.removeAllViews();
		
		// Loading dialog
		mLoadingBar = new BasicLoadingDialog(this);
		mLoadingBar.setOnBackListener(mLoadingBarBackListener);
	}
	
	/**
	 * Reads capture and sound settings, takes the shared BLE service from App, and builds the
	 * location fallback runnable. The runnable exists only when a LocationManager was obtained;
	 * getLocationByGPS posts it.
	 */
	private void initializeData() {
		
		mSaveDataIndex = 0;
		mIsGoHome = false;
		
		updateTestNumber();
		
		mBluetoothLeService = App.getInstance().getBLEService();
		
		Preference pref = PreferenceManager.getInstance(this).getSetting();
		mAutoCapture = pref.autoCapture;
		mSoundOn = pref.soundOn;
		
		mSavePictureName = "";
		if(mSoundOn) {											// 소리 ON/Off
			mBeepSound = MediaPlayer.create(this, R.raw.beep);
			mBeepSound.setVolume(0.3f, 0.3f);
			mBeepSound.setLooping(true);
		}        

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(mLocationManager != null) {
        	mLocationFindRunnable = new Runnable() {
				@Override
				public void run() {
					// After MAX_FINDING_TIME with no GPS fix, it switches to the network provider
					// if that is enabled; otherwise it stops listening and the record is saved
					// without a position.
					boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			        if(isNetworkEnabled) {
			        	getLocationByNetwork();
					} else {
						mLocationManager.removeUpdates(mLocationListener);
					}
				}
			};
        }
	}
	
	private void moveBack() {
		finish();
	}
	
	/**
	 * Back from the loading dialog closes this screen, the same as the header back button.
	 */
	@Override
	protected void moveLoadingBarBack() {
		moveBack();
	}
	
	/**
	 * Listener for the non-cancelable go-home dialog; its only action dismisses it and leaves for
	 * the home screen.
	 */
	View.OnClickListener mAlertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mAlertGoToHome.dismiss();
			moveToHomeActivity();
		}
	};
	
	// For StandBy functions
	
	private void StandByBluetoothData(boolean isStand, int time) {
		// At most one read is ever pending: any earlier post is cancelled first. For example,
		// (true, 5000) followed by (true, 10000) leaves only the 10000 ms read, and (false, 0)
		// leaves none.
		mStandHandler.removeCallbacks(mStandRunnable);
		if(isStand) mStandHandler.postDelayed(mStandRunnable, time);
	}
	
	
	/**
	 * This animates the gauge linearly from start to end over time ms. It ends any running gauge
	 * animation before a new one replaces the field.
	 */
	private void setGageProgressStart(int time, int start, int end) {
		
		mViewProgressGage.setProgress(start);

		// Initialize Gage
		if(mAnimationGageProgress != null)
			mAnimationGageProgress.end();

		mAnimationGageProgress = ValueAnimator.ofInt(start, end);
		mAnimationGageProgress.setInterpolator(new LinearInterpolator());
		mAnimationGageProgress.setDuration(time);
		// The progress text is left alone in the waiting-to-blow state, so the fixed "00" set by
		// startBlowingWait stays while the gauge runs down.
		mAnimationGageProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			int prePercent = 0;
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animProgress = (Integer)animation.getAnimatedValue();
				if(mAppStatus != Consts.BLE_STATUS_WAIT_BLOW)
					mTextProgress.setText(String.format("%02d", animProgress));
				
				mViewProgressGage.setProgress(animProgress);
				mViewProgressGage.invalidate();
				
				// Consecutive frames can repeat the same integer. Comparing with prePercent makes
				// the deep-breath prompt appear once, on the first frame that reaches 95 during
				// warm-up; for a 3000 ms warm-up that is about 2850 ms in.
				if(mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME && animProgress == 95 && animProgress != prePercent) {
					mTextStatus.setText(mActivity.getResources().getString(R.string.testing_state_breath_deep));
				}
				
				prePercent = animProgress;
			}
		});
		mAnimationGageProgress.start();
	}

	// Set data for Graph
	
	private void setRecentData() {
		// Builds the graph: labels from the unit step list, a highlighted grid line at alarmLimit,
		// then one 20 dp column per record with a 3 dp white bar above a 25 dp date label. Each
		// label cell is 13 dp high, so a value of 5 cell distances draws a 65 dp bar, capped at 10
		// x 13 = 130 dp.
		DBManager dbMgr = App.getInstance().getDBManager();
		mArrRecentData =  dbMgr.getRecentDataListByType(mTesterType, RECENT_GRAPH_DATA_COUNT);
		
		int alarmLimit = PreferenceManager.getInstance(this).getSetting().alarmLimit;
		int unitType = PreferenceManager.getInstance(this).getSetting().unit;
		String[] arrUnitStep = AFMUtil.getUnitStepList(unitType, this);
		float cellDistance = AFMUtil.getGraphCellDistance(unitType, this);
		
		
		// Init text
		for (int i=0; i < mArrTextGraphValue.size(); i++) {
			mArrTextGraphValue.get(i).setText(arrUnitStep[i]);
		}
		
		// Init Line
		for (int i=0; i < mArrTextGraphLine.size(); i++) {
			if(i+1 == alarmLimit) {
				int color = getResources().getColor(R.color.main_color_light_blue);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			} else {
				int color = getResources().getColor(R.color.line_color);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			}
		}
		
		// Set up Data
		
		mLayoutGraphData.removeAllViews();
		
		int nGraphLayoutWidth = Util.convertDpToPixel(20, this);
		int nGraphLineWidth = Util.convertDpToPixel(3, this);
		int nGraphDateHeight = Util.convertDpToPixel(25, this);
		int nValueHeight = Util.convertDpToPixel(13, this);
		
		String strPreMonth = "";
		String strSingleDataDate = getString(R.string.data_single_test_graph);
		
		for(int i=0; i < mArrRecentData.size(); i++) {
			
			AFMObject data = mArrRecentData.get(i);
			// Expects data.value to be a decimal integer string, which is how saveTestData writes
			// it. Values under Consts.TEST_RESULT_MIN are plotted as zero.
			int nValue = Integer.parseInt(data.value);
			if(nValue < Consts.TEST_RESULT_MIN) nValue = 0;
			
			String strResultUnit = AFMUtil.convertValueToUnitString(unitType, nValue);
			int unitHeight = Math.min((int) (Float.parseFloat(strResultUnit) / cellDistance * nValueHeight), mArrTextGraphValue.size() * nValueHeight);
			String strShowDate = "";
			String strMonth;
			
			// Normal records are parsed with the same pattern saveTestData writes. The month is
			// added only when it differs from the previous column, e.g. "3\nJan" then "5" for the
			// next January record. Locale.UK keeps month abbreviations in English. A parse failure
			// leaves the label empty and keeps the previous month.
			if(data.single_test == false) {
				try {
					SimpleDateFormat formatSave = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date saveDate = formatSave.parse(data.date);
					SimpleDateFormat formatMonth = new SimpleDateFormat("MMM", Locale.UK);
					SimpleDateFormat formatDay = new SimpleDateFormat("d");
					strMonth = formatMonth.format(saveDate);
					String strDay = formatDay.format(saveDate);
					
					if(!strPreMonth.equalsIgnoreCase(strMonth)) {
						strShowDate = strDay + "\n" + strMonth;
					} else {
						strShowDate = strDay;
					}
					
					strPreMonth = strMonth;
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				// Single-test records show a fixed label and store it as the month, so the next
				// dated record always shows its month again.
				strShowDate = strMonth = strSingleDataDate;
				strPreMonth = strMonth;
			}
			
			RelativeLayout relativeLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(nGraphLayoutWidth, LayoutParams.MATCH_PARENT);
			
			View graph = new View(this);
			graph.setBackgroundColor(getResources().getColor(R.color.main_color_white));
			RelativeLayout.LayoutParams graphParam = new RelativeLayout.LayoutParams(nGraphLineWidth, unitHeight);
			graphParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			graphParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			graphParam.setMargins(0, 0, 0, nGraphDateHeight);
			relativeLayout.addView(graph, graphParam);
			
			BasicTextView date = new BasicTextView(this);
			date.setCustomFont(this, getResources().getString(R.string.font_m));
			date.setGravity(Gravity.CENTER_HORIZONTAL);
			date.setText(strShowDate);
			date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			date.setTextColor(getResources().getColor(R.color.main_color_white));
			RelativeLayout.LayoutParams dateParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nGraphDateHeight);
			dateParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(date, dateParam);
			
			mLayoutGraphData.addView(relativeLayout, layoutParam);
		}
		mScrollviewGraphData.invalidate();
		// Sizes are known only after layout, so this runs once on the next global layout and then
		// removes itself. It jumps to the far right end, and the arrows are shown only when the
		// columns are wider than the view.
		mScrollviewGraphData.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mScrollWidth = mScrollviewGraphData.getMeasuredWidth();
				mScrollMax = Math.max(0, (mScrollviewGraphData.getChildAt(0).getMeasuredWidth() - mScrollviewGraphData.getMeasuredWidth()));
				mScrollviewGraphData.scrollTo(mScrollMax, 0);
				if(mScrollMax != 0) {
					mBtnGraphLeft.setVisibility(View.VISIBLE);
					mBtnGraphRight.setVisibility(View.VISIBLE);
				} else {
					mBtnGraphLeft.setVisibility(View.INVISIBLE);
					mBtnGraphRight.setVisibility(View.INVISIBLE);
				}
				mScrollviewGraphData.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	// Header에 있는 Calibration, Test Number 값을 업데이트한다.
	private void updateTestNumber() {
		// The header text lives in static strings on BluetoothLeService; updateBluetoothData
		// rewrites them before calling this.
		mTextTestNumber.setText(BluetoothLeService.mTestNumber);
		mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
	}
	
	
	// for testing value,status
	private void enableTopBottomButtons(boolean _enable) {
		// Passing false shows the two overlay views over the header and footer, which happens
		// during blowing and analyzing; passing true hides them.
		View top = findViewById(R.id.view_testing_top_disable);
		View bottom = findViewById(R.id.view_testing_bottom_disable);
		if(_enable) {
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		} else {
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * time is in ms and drives the 0 to 100 warm-up gauge.
	 */
	private void startWarmingUp(int time) {
		enableTopBottomButtons(true);
		mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME;
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);
		// set Gaze value & start animation
		mTextStatus.setText(getResources().getString(R.string.testing_state_warming_up));
		setGageProgressStart(time, 0, 100);
	}
	
	/**
	 * The gauge runs back from 100 to 0 in 500 ms. The status text blinks because the repeating
	 * 1..3 animator sets light blue on each change to 1 and white on each change to 2, about once
	 * per 500 ms cycle.
	 */
	private void startBlowingWait() {
		enableTopBottomButtons(true);
		mAppStatus = Consts.BLE_STATUS_WAIT_BLOW;
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);
		setGageProgressStart(500, 100, 0);
		mTextProgress.setText("00");
		mTextStatus.setText(getResources().getString(R.string.testing_state_start_blowing));
		
		mAnimWaitBlowing = ValueAnimator.ofInt(1, 3); 
		mAnimWaitBlowing.setDuration(500);
		mAnimWaitBlowing.setRepeatCount(ValueAnimator.INFINITE);
		mAnimWaitBlowing.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			int preValue = 0;
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer)animation.getAnimatedValue();
				if(preValue != value) {
					if(value == 1) {		// 1이 되는순간
						mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_light_blue));
					} else if(value == 2) {	// 2가 되는순간 
						mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
					}
				}
				preValue = value;
			}
		});
		mAnimWaitBlowing.start();
	}
	
	/**
	 * The beep starts from its beginning only when sound is on and the ringer is in normal mode.
	 * The blink animator is ended and the text colour reset to white before the 8500 ms gauge
	 * starts.
	 */
	private void startBlowing() {
		enableTopBottomButtons(false);
		mAppStatus = Consts.BLE_STATUS_BLOWING;
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);	
		// Sound
		if(mSoundOn) {
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				mBeepSound.seekTo(0);
				mBeepSound.start();
			}
		}
		mAnimWaitBlowing.end();
		mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
		mTextStatus.setText(getResources().getString(R.string.testing_state_keep_blowing));
		setGageProgressStart(BLOWING_TIME, 0, 100);
	}
	
	/**
	 * Swaps the gauge for the analyzing image, which turns once every 1500 ms around its centre
	 * without end.
	 */
	private void startAnalyzing() {
		enableTopBottomButtons(false);
		mAppStatus = Consts.BLE_STATUS_ANALYZING;
		mLayoutGage.setVisibility(View.GONE);
		mLayoutAnalyzing.setVisibility(View.VISIBLE);
		mImageAnalyzingGage.clearAnimation();
		Animation aniRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		aniRotation.setDuration(1500);
		aniRotation.setInterpolator(new LinearInterpolator());
		aniRotation.setRepeatCount(Animation.INFINITE);
		mImageAnalyzingGage.setAnimation(aniRotation);
	}
	
	// For Saving data function
	
	private double saveTestData(int value) {
		// 1. date
		long now = System.currentTimeMillis(); // 현재시간을 msec으로 구한다.
		Date date = new Date(now); // 현재시간을 date 변수에 저장한다.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); // 시간 포맷으로 만든다.
        String strNow = sdfNow.format(date);
        
		// The date uses the same "yyyy/MM/dd HH:mm:ss" pattern that setRecentData parses. Position
		// fields are empty strings when no fix arrived, and the picture field is empty when no
		// photo was saved.
		AFMObject data = new AFMObject();
		data.type = mTesterType;
		data.date = strNow;
		data.value = String.valueOf(value);
		
		if(mFindLocation) {
			data.position_lat = String.valueOf(mLocationLat);
			data.position_lng = String.valueOf(mLocationLon);
		} else {
			data.position_lat = "";
			data.position_lng = "";
		}
		
		data.picture = (mSavePictureName == null ? "" : mSavePictureName);
		data.memo = "";
		data.single_test = false;
		
		DBManager dbMgr = App.getInstance().getDBManager();
		double dataIndex = dbMgr.insertData(data);
		
		Log.d("devLog", "[TestingActivity_saveTestData] index : " + dataIndex);
		return dataIndex;
	}
	
	/**
	 * finish() follows startActivity so back from the result screen does not return to a finished
	 * test.
	 */
	private void moveToTestResultActivity(double dataIndex) {
		
		Intent intent = new Intent(this, TestResultActivity.class);
		intent.putExtra(TestResultActivity.INTENT_DATA_INDEX, dataIndex);
    	startActivity(intent);
    	finish();
    	overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	// Que Capture 애니메이션 
	private void startCameraAnimation(boolean show) {
		// Showing slides the camera layer up from its own height over 200 ms and takes the photo
		// when the slide ends. Alpha is reset to 1 because the blowing phase sets it to 0. Hiding
		// slides it down and then sets it GONE.
		if(show) {
			mLayoutCamera.clearAnimation();
			mLayoutCamera.setVisibility(View.VISIBLE);
			mLayoutCamera.setAlpha(1f);
			TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			ani.setDuration(200);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					takeCapture();
				}
			});
			mLayoutCamera.startAnimation(ani);
		}
		else {
			TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			ani.setDuration(200);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					mLayoutCamera.setVisibility(View.GONE);
				}
			});
			mLayoutCamera.startAnimation(ani);
		}
	}
	
	// 사진을 찍는다.
	private void takeCapture() {
		
		// The shutter sound plays only with sound on and the ringer in normal mode. A new player
		// is made for each shot and releases itself on completion, and any failure in playing it
		// is caught and logged so capture goes on. The picture is requested only when the preview
		// holds a camera, with a JPEG callback only.
		if(mSoundOn) {
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				try {
					MediaPlayer shutter;
					final String shutterSound = "file:///system/media/audio/ui/camera_click.ogg"; 
					shutter = MediaPlayer.create(this, Uri.parse(shutterSound));
					if (shutter != null) {
						shutter.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						shutter.start(); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
    	
    	Camera camera = mPreview.getCamera();
        if(camera != null) {
        	camera.takePicture(null, null, takePicture);
        }
	}
	
	// Camera 콜백 (사진 촬영)
	Camera.PictureCallback takePicture = new Camera.PictureCallback() {
		// Decodes the JPEG and rotates it by -90 degrees, which already swaps width and height;
		// the scale call keeps that size, e.g. 640x480 becomes 480x640. The preview is restarted
		// because Camera stops it after takePicture. The photo is saved to the gallery, and its
		// name is kept for saveTestData before the camera layer slides away.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.i("devLog", "[PictureCallback] 사진 촬영 확인");
			if(data != null) {
				Log.i("devLog", "[PictureCallback] JPEG 사진 찍었음!");
			}
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			Matrix matrix = new Matrix();
			matrix.postRotate(-90);
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,	true);
			bitmap = Bitmap.createScaledBitmap(rotatedBitmap, height, width, true);
			
			camera.startPreview();
		    String imageName = GellaryUtil.savePhotoToGallery(mActivity, bitmap);
	    	
    		Log.i("devLog", "[PictureCallback] 사진 저장 - Name : " + imageName);
    		mSavePictureName = imageName;

    		// 애니메이션으로 카메라 화면을 숨긴다.
    		startCameraAnimation(false);
		}
	};
	
	// Bluetooth 패킷을 받은후 처리한다.
	private void updateBluetoothData(int type, final byte[] received) {

		// Packets that checkDataResult turns into null are ignored. Otherwise the test count and
		// calibration day are refreshed in the header on every packet before the status is
		// handled.
		AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(type, received);
		
		// 결과 데이터가 있으면 처리한다.
		if(resultData != null) {
			mTestCount = resultData.usedCount;
			mCalibrationDday = resultData.dDay;
			BluetoothLeService.mTestNumber = String.format(getString(R.string.main_test_number), mTestCount);
			String strCalibrationDday;
			
			// Negative days keep their own minus sign, zero is shown as "-0", and positive days
			// get a plus, e.g. -3 becomes "-3" and 5 becomes "+5".
			if(mCalibrationDday < 0) {
				strCalibrationDday = getString(R.string.main_calibration_reminder) + mCalibrationDday;
			} else if(mCalibrationDday == 0) {
				strCalibrationDday = getString(R.string.main_calibration_reminder) + "-" + mCalibrationDday;
			} else {
				strCalibrationDday = getString(R.string.main_calibration_reminder) + "+" + mCalibrationDday;
			}
			BluetoothLeService.mCalibrationDday = strCalibrationDday;
			updateTestNumber();
			
			// Each status case checks mAppStatus, so repeated packets with the same status do not
			// restart a phase's animation, sound or timer.
			switch (resultData.status) {
				case Consts.BLE_STATUS_WARM_UP_TIME: {
					
					// A zero waiting time is skipped, leaving the loading dialog up. Otherwise
					// waitingTime x 100 gives ms, so 30 gives a 3000 ms gauge and the next read at
					// 3000 + 5000 = 8000 ms.
					if(mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME) break;
					if(resultData.waitingTime == 0) break;
					
					if(mLoadingBar != null && mLoadingBar.isShowing()) {
						mLoadingBar.dismiss();
					}
					
					startWarmingUp(resultData.waitingTime * 100);
					StandByBluetoothData(true, (resultData.waitingTime * 100) + 5000);
					
				} break;
				
				case Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE: {
					if(mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE) break;
					mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE;					
				} break;
				
				case Consts.BLE_STATUS_WAIT_BLOW: {
					if(mAppStatus != Consts.BLE_STATUS_WAIT_BLOW) {
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WAIT_BLOW);
						startBlowingWait();
						StandByBluetoothData(true, 10000);
					}
				} break;
				
				case Consts.BLE_STATUS_BLOWING: {
					if(mAppStatus != Consts.BLE_STATUS_BLOWING) {
						startBlowing();
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_BLOWING);
						// 카메라 자동촬영위해 카메라 안보이게 해준다.
						if(mAutoCapture) {
							mLayoutCamera.setVisibility(View.INVISIBLE);
							mLayoutCamera.setAlpha(0f);
						}
						StandByBluetoothData(true, 10000);
					}
				} break;
				
				case Consts.BLE_STATUS_BLOWING_CAMERA: {
					// Here mAppStatus is set directly and the service is not told of the change,
					// unlike the other phases.
					if(mAppStatus != Consts.BLE_STATUS_BLOWING_CAMERA) {
						mAppStatus = Consts.BLE_STATUS_BLOWING_CAMERA;
						
						if(mAutoCapture) {
							startCameraAnimation(true);
						}

						StandByBluetoothData(true, 5000);
					}
				} break;
				
				case Consts.BLE_STATUS_ANALYZING: {
					if(mAppStatus != Consts.BLE_STATUS_ANALYZING) {
						
						if(mSoundOn)
							mBeepSound.pause();
						
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_ANALYZING);
						startAnalyzing();											// analyzing 시작
						StandByBluetoothData(true, 5000);
					}
				} break;
				
				case Consts.BLE_STATUS_RESULT_DENSITY: {
					// mAppStatus is set first so a duplicate result packet cannot save a second
					// record. The read timer is cancelled because the screen is finishing.
					if(mAppStatus != Consts.BLE_STATUS_RESULT_DENSITY) {
						mAppStatus = Consts.BLE_STATUS_RESULT_DENSITY;					
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_RESULT_DENSITY);
						mSaveDataIndex = saveTestData(resultData.density);
						moveToTestResultActivity(mSaveDataIndex);
						StandByBluetoothData(false, 0);
					}
				} break;	
				
				// This case has no repeat guard, so every error packet reaches showErrorDialog.
				case Consts.BLE_STATUS_ERROR: {
					
					if(mSoundOn)
						mBeepSound.pause();
					
					if(mLoadingBar != null && mLoadingBar.isShowing()) {
						mLoadingBar.dismiss();
					}
					showErrorDialog(resultData.error);					
				} break;	
			}
		}
	}
	
	// 블루투스 관련 리시버 초기화
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// A disconnect sends the user home unless the error dialog is already showing. A data
		// packet is passed on with its status extra, which defaults to 0 when absent.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				
				if(mErrorDialog != null && mErrorDialog.isShowing()) {
					
				} else {
					moveToHomeActivity();
				}
				
			} else if(BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				updateBluetoothData(status, data);
			}
		}
	};
	
	/**
	 * Only these two actions reach the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
	
	// Location 관련 함수
	
	private Runnable mLocationFindRunnable;
	
	/**
	 * Clears the fix flag, then prefers GPS with a timed fallback to network. If GPS is off,
	 * network is used without a timer. If both are off, no fix is taken.
	 */
	private void getLocation() {
	    if(mLocationManager != null) {
	        mFindLocation = false;
			 
	        // 현재 GPS 사용유무
	        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        if(isGPSEnabled) {
	        	getLocationByGPS();
	        } else {
	        	// GPS 정보가 활성화 안되어 있을때.
		        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		        if(isNetworkEnabled) {
		        	getLocationByNetwork();
				} 
	        }
	    }
	}
	
	/**
	 * Updates are asked for at the smallest interval and distance; the fallback runnable is posted
	 * MAX_FINDING_TIME ms later.
	 */
	private void getLocationByGPS() {
	    if(mLocationManager != null) {
	    	Log.i("devLog ", "[TestingActivity_getLocationByGPS]");
	    	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER , MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
	    	mLocationFindHandler.postDelayed(mLocationFindRunnable, MAX_FINDING_TIME);
	    }
	}
	
	/**
	 * No fallback timer is posted for the network path.
	 */
	private void getLocationByNetwork() {
	    if(mLocationManager != null) {
	    	Log.i("devLog ", "[TestingActivity_getLocationByNetwork]");
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER , MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
		}
	}
	
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		
		@Override
		public void onProviderEnabled(String provider) { }
		
		@Override
		public void onProviderDisabled(String provider) { }
		
		// The first fix is stored, then updates and the fallback are both cancelled, so at most
		// one position is taken per resume.
		@Override
		public void onLocationChanged(Location location) {
			Log.d("devLog ", "[TestingActivity_onLocationChanged] lat : " + location.getLatitude());
			Log.d("devLog ", "[TestingActivity_onLocationChanged] lon : " + location.getLongitude());
			mFindLocation = true;
			mLocationLat = location.getLatitude();
			mLocationLon = location.getLongitude(); 
			mLocationManager.removeUpdates(mLocationListener);
			mLocationFindHandler.removeCallbacks(mLocationFindRunnable);
		}
	};
	
}
