/*
 * Runs a breath test for each member of a group in turn, driving the screen from device status
 * notifications. The member list arrives in the start intent. Each onResume with a live connection
 * calls requestGameTestStart, and the GATT receiver then feeds every data payload into
 * updateBluetoothData. That method moves mAppStatus through warm-up, waiting, blowing, analyzing
 * and result, calls the matching start method for the gauge and texts, and re-arms a delayed
 * characteristic read as a fallback poll. Each density result is stored on the current member;
 * after the last member the filled list goes to GameResultActivity, otherwise the cycle restarts
 * for the next member.
 */
package com.dalverio.afm.en.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMGameMemberObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.ProgressGageView;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicLoadingDialog;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameTestingActivity extends BaseActivity {
	/* Intent Key */
	public static final String INTENT_GAME_TESTER_LIST = "intent_tester_list";
	/**
	 * Besides the countdown, this is the delay before the fallback characteristic read after a
	 * test is requested, and it is added to the warm-up time when warm-up starts.
	 */
	public static final int BLOWING_TIME = 5000; /*측정 시작부터 카운트 다운하기 위한 5초 */

	/* UI */
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	private BasicTextView mTextTesterName;
	private BasicTextView mTextTesterIndex;

	private FrameLayout mLayoutGage;
	private ProgressGageView mViewProgressGage;
	private BasicTextView mTextProgress;
	private BasicTextView mTextStatus;

	private FrameLayout mLayoutAnalyzing;
	private BasicTextView mTextStatusAnalyzing;
	private ImageView mImageAnalyzingGage;

	/* Animation */
	private ValueAnimator mAnimationGageProgress;

	/* Data */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Becomes true on the first onPause. Any later onResume then only shows the go-home alert
	 * instead of restarting, so a test interrupted by leaving the screen is never resumed.
	 */
	private boolean mIsGoHome;

	/**
	 * Last state this screen acted on, one of the Consts.BLE_STATUS values. updateBluetoothData
	 * compares it with each incoming status so that repeated notifications of the same state don't
	 * restart animations or timers. onBackPressed uses it to decide when leaving is allowed.
	 */
	private int mAppStatus = 0;
	/**
	 * Zero-based position in mArrGameMember of the member being tested; it is advanced only after
	 * a density result is saved.
	 */
	private int mTesterIndex;
	private int mTestCount;
	private int mCalibrationDday;
	private boolean mSoundOn = false;
	/**
	 * Created only when mSoundOn is true, so every use of it is guarded by mSoundOn or a null
	 * check.
	 */
	private MediaPlayer mBeepSound;
	
	private ArrayList<AFMGameMemberObject> mArrGameMember; /* Tester List */

	/* Dialog */
	private AfmAlertDialog mAlertGoToHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_testing);

		mArrGameMember = getIntent().getParcelableArrayListExtra(INTENT_GAME_TESTER_LIST);
		initializeUI();
		initializeData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mBluetoothLeService = App.getInstance().getBLEService();

		// 현재 Activity를 Foreground로 가져왔을때 Screen을 계속 ON 유지 합니다.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// After a pause the receiver is already unregistered, so the screen only offers a way
		// home. The alert is built once and made non-cancelable so the user must confirm it.
		if (mIsGoHome) {
			if (mAlertGoToHome == null) {
				mAlertGoToHome = new AfmAlertDialog(this, getString(R.string.alert_title),
						getString(R.string.msg_go_to_main), mAlertClickListener);
				mAlertGoToHome.setCancelable(false);
			}
			mAlertGoToHome.show();

		} else {
			updateTestNumber();
			// The GATT_UPDATE permission limits delivery to broadcasts from senders that hold it.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);

			// Without a live connection the test cannot proceed, so the screen goes straight to
			// home.
			if (mBluetoothLeService != null && mBluetoothLeService.isConnectionState()) {
				requestGameTestStart();
			} else {
				moveToHomeActivity();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mBeepSound!=null)
			mBeepSound.pause();
		
		// Unregistering happens once. The receiver field is cleared and mIsGoHome is set, so a
		// second pause won't unregister again and the next resume shows the go-home alert.
		if (mIsGoHome == false) {
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
			mIsGoHome = true;
		}
		
		// Passing false only cancels any pending fallback read, so the service isn't polled while
		// the screen is hidden.
		StandByBluetoothData(false, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAnimWaitBlowing != null) {
			mAnimWaitBlowing.end();
		}
		if (mBeepSound != null) {
			mBeepSound.stop();
			mBeepSound.release();
			mBeepSound = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is honoured only during warm-up and while waiting for the breath. It is ignored in
		// every other state, including just after a test request and while blowing or analyzing.
		if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME
				|| mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE
				|| mAppStatus == Consts.BLE_STATUS_WAIT_BLOW) {
			moveBack();
		}
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if (btnBottomGame != null) {
			btnBottomGame.setSelected(true);
		}

		/* Back */
		BasicButton btnBack = (BasicButton) findViewById(R.id.btn_game_testing_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moveBack();
			}
		});

		/* Test ID */
		mTextTestNumber = (BasicTextView) findViewById(R.id.text_game_testing_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_game_testing_calibration_reminder);
		mTextTesterName = (BasicTextView) findViewById(R.id.text_game_testing_Name);
		mTextTesterIndex = (BasicTextView) findViewById(R.id.text_game_testing_Number);
		
		// Name and position stay blank until startWarmingUp fills them for the current member.
		mTextTesterName.setText("");
		mTextTesterIndex.setText("");

		/* Progress */
		mLayoutGage = (FrameLayout) findViewById(R.id.layout_game_testing_gage);
		mViewProgressGage = (ProgressGageView) findViewById(R.id.view_game_testing_progress_gage);
		mTextProgress = (BasicTextView) findViewById(R.id.text_game_testing_progress_value);
		mTextStatus = (BasicTextView) findViewById(R.id.text_game_testing_status);

		mViewProgressGage.setProgress(0);
		mTextProgress.setText("00");
		mTextProgress.setText("");
		/* Analyzing */
		mLayoutAnalyzing = (FrameLayout) findViewById(R.id.layout_game_testing_analyzing);
		mTextStatusAnalyzing = (BasicTextView) findViewById(R.id.text_game_testing_status_analyzing);
		mImageAnalyzingGage = (ImageView) findViewById(R.id.image_game_testing_analyzing_gage);
	}
	
	private void initializeData() {
		/* Home Move */
		mIsGoHome = false;
		mTesterIndex = 0;
		
		mBluetoothLeService = App.getInstance().getBLEService();
		
		/* Setting */
		Preference pref = PreferenceManager.getInstance(this).getSetting();
		mSoundOn = pref.soundOn;
		if(mSoundOn) {
			mBeepSound = MediaPlayer.create(this, R.raw.beep);
			mBeepSound.setLooping(true);
		}
	}
	
	private void moveBack() {
		moveToGameActivity();
	}
	
	@Override
	protected void moveLoadingBarBack() {
		moveBack();
	}
	
	/**
	 * Shows the use count and calibration texts kept in static fields of BluetoothLeService, which
	 * updateBluetoothData rewrites on each payload. Both views are hidden when the service is
	 * missing or disconnected.
	 */
	private void updateTestNumber() {
		BluetoothLeService bleService = ((App) getApplication()).getBLEService();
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
	
	Handler mStandHandler = new Handler();
	
	/**
	 * Fallback poll: it reads characteristic BLE_CHAR_01_UUID in case no notification arrived
	 * within the delay armed for the current state.
	 */
	Runnable mStandRunnable = new Runnable() {
		@Override
		public void run() {
			mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_01_UUID);
		}
	};

	
	/**
	 * Keeps at most one fallback read pending: any earlier one is removed first, and a new one is
	 * posted only when isStand is true. Each state change re-arms it with its own delay.
	 */
	private void StandByBluetoothData(boolean isStand, int standTime) {
		mStandHandler.removeCallbacks(mStandRunnable);
		if (isStand) {
			mStandHandler.postDelayed(mStandRunnable, standTime);
		}
	}

	/**
	 * Starts or restarts the test for mTesterIndex. It shows the loading dialog, which stays up
	 * until the first warm-up payload with a waiting time, and marks the request state. After 500
	 * ms it sets the service to warm-up and arms the fallback read BLOWING_TIME later.
	 */
	private void requestGameTestStart(){		
		if (mLoadingBar == null) {
			mLoadingBar = new BasicLoadingDialog(this);
		}
		if (mLoadingBar != null && mLoadingBar.isShowing() == false) {
			mLoadingBar.show();
		}

		mAppStatus = Consts.BLE_STATUS_REQUEST_WARM_UP_TIME;

		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WARM_UP_TIME);
				StandByBluetoothData(true, BLOWING_TIME);
			}
			
		}, 500);
	}
	
	/**
	 * A null parse result is ignored entirely; otherwise the shared counters are refreshed before
	 * the state is handled.
	 */
	private void updateBluetoothData(int status, byte[] data) {
		AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);
		if (resultData != null) {
			// 전체 사용 횟수
			mTestCount = resultData.usedCount;
			// 교정 남은시간
			mCalibrationDday = resultData.dDay;
			// 사용 횟수 & 교정 남은시간
			BluetoothLeService.mTestNumber = String.format(getString(R.string.main_test_number), mTestCount);

			// 교정 남은시간이 -값이면 교정 주기가 지남을 경고한다.
			String strCalibrationDday;
			// The sign is added by hand for values that are not negative. A dDay of 3 appends
			// "+3", -2 already prints "-2", and 0 prints "-0".
			if (mCalibrationDday < 0) {
				strCalibrationDday = getString(R.string.main_calibration_reminder) + mCalibrationDday;
			} else if (mCalibrationDday == 0) {
				strCalibrationDday = getString(R.string.main_calibration_reminder) + "-" + mCalibrationDday;
			} else {
				strCalibrationDday = getString(R.string.main_calibration_reminder) + "+" + mCalibrationDday;
			}
			BluetoothLeService.mCalibrationDday = strCalibrationDday;

			updateTestNumber();

			switch (resultData.status) {
			case Consts.BLE_STATUS_WARM_UP_TIME: {
				// Ignored when warm-up has already begun or the device reports no waiting time.
				// waitingTime is counted in 100 ms units: 150 runs the gauge for 15000 ms and arms
				// the fallback read at 20000 ms, 5000 ms past the end of the gauge.
				if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME || resultData.waitingTime == 0)
					break;
				else {
					if(mLoadingBar != null && mLoadingBar.isShowing())
						mLoadingBar.dismiss();
					startWarmingUp(resultData.waitingTime * 100);
					StandByBluetoothData(true, BLOWING_TIME + (resultData.waitingTime * 100));
				}
 			}
				break;
				
			// Only records the state, which makes back allowed; no UI changes here.
			case Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE: {
				if (mAppStatus != Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE) {
					mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE;					
				}
			} break;
				
			// This state and the ones after it run their setup only on first arrival, since the
			// same status can be notified more than once. The 10000 and 5000 ms fallback delays
			// bound how long the screen waits for the next notification.
			case Consts.BLE_STATUS_WAIT_BLOW: {
				if (mAppStatus != Consts.BLE_STATUS_WAIT_BLOW) {
					BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WAIT_BLOW);
					startBlowingWait();
					StandByBluetoothData(true, 10000);
				}
			} break;	
			
			case Consts.BLE_STATUS_BLOWING: {
				if (mAppStatus != Consts.BLE_STATUS_BLOWING) {
					startBlowing();
					BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_BLOWING);
					StandByBluetoothData(true, 10000);
				}
			} break;
			
			case Consts.BLE_STATUS_BLOWING_CAMERA: {
				if (mAppStatus != Consts.BLE_STATUS_BLOWING_CAMERA) {
					mAppStatus = Consts.BLE_STATUS_BLOWING_CAMERA;
					StandByBluetoothData(true, 5000);
				}
			} break;
				
			case Consts.BLE_STATUS_ANALYZING: {
				if (mAppStatus != Consts.BLE_STATUS_ANALYZING) {
					// Stops the looping beep started in startBlowing before the spinner is shown.
					if (mSoundOn) {
						mBeepSound.pause();
					}
					BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_ANALYZING);
					startAnalyzing();
					StandByBluetoothData(true, 5000);
				}
			} break;
				
			// Stores the density on the current member, and a failed save sends the user home.
			// With three members, the results for indexes 0 and 1 each increment mTesterIndex and
			// call requestGameTestStart; the result for index 2 opens the result screen.
			case Consts.BLE_STATUS_RESULT_DENSITY: {
				if (mAppStatus != Consts.BLE_STATUS_RESULT_DENSITY) {
					BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_RESULT_DENSITY);
					
					// 계산된 값을 Result Value에 기록한다.
					if (saveTestData(resultData.density) == false) {
						moveToHomeActivity();
					} else {
						if(mTesterIndex == mArrGameMember.size()-1) {
							moveToGameResultActivity();
						} else {
							mTesterIndex++;
							requestGameTestStart();
						}
					}
				}
			} break;
			
			case Consts.BLE_STATUS_ERROR: {
				if (mSoundOn) {
					mBeepSound.pause();
				}
				// Routes the error dialog's button to mGameErrorClickListener so that retries
				// restart the current member's test.
				mErrorDialogClickListener = mGameErrorClickListener;
				showErrorDialog(resultData.error);
			} break;
			}
		}
	}
	
	/**
	 * Error code 1 disconnects the device and, on this screen, leaves for home. Codes 5 to 9 and
	 * 11 close the dialog and restart the same member's test without advancing mTesterIndex. Other
	 * codes get no action from this listener.
	 */
	protected View.OnClickListener mGameErrorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (mErrorCode) {
			case 1: {
				BluetoothLeService bleService = ((App)mActivity.getApplication()).getBLEService();
				bleService.disconnect();
				if (mActivity.getClass() == TestingActivity.class || mActivity.getClass() == GameTestingActivity.class) {
					moveToHomeActivity();
				} else {
					mErrorDialog.dismiss();
				}
			} break;

			case 5: 
			case 6: 
			case 7: 
			case 8:
			case 9: 
			case 11: {
					mErrorDialog.dismiss();
					requestGameTestStart();
			} break;
			}
		}
	};
	
	/**
	 * Shows or hides the two overlay views over the top and bottom areas. They are shown (false)
	 * during blowing and analyzing, and hidden (true) during warm-up and waiting.
	 */
	private void enableTopBottomButtons(boolean _enable) {
		View top = findViewById(R.id.view_game_testing_top_disable);
		View bottom = findViewById(R.id.view_game_testing_bottom_disable);
		if (_enable) {
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		} else {
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
		}
	}
	
	private void startWarmingUp(int time) {
		mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME;
		enableTopBottomButtons(true);
		
		AFMGameMemberObject testerInfo = mArrGameMember.get(mTesterIndex);
		if (testerInfo != null) {
			mTextTesterName.setText(testerInfo.getName());
			// The counter is one-based: index 0 of three members reads "1 / 3".
			mTextTesterIndex.setText(String.format("%d / %d", mTesterIndex+1, mArrGameMember.size()));
		}

		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);
		mTextStatus.setText(getResources().getString(R.string.testing_state_warming_up));
		// The gauge fills from 0 to 100 over the warm-up time in milliseconds.
		setGageProgressStart(time, 0, 100);
	}

	int mTotalSingleData = 0;
	int mOffsetSingleData = 0;
	
	private void startBlowingWait() {
		mAppStatus = Consts.BLE_STATUS_WAIT_BLOW;
		enableTopBottomButtons(true);
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);

		//뒤로 가는 애니메이션
		setGageProgressStart(500, 100, 0);
		// Because mAppStatus is already WAIT_BLOW, the gauge listener skips the number text. The
		// text stays at "00" while the gauge drains from 100 to 0 over 500 ms.
		mTextProgress.setText("00");
		//입김을 불어주세요 출력
		mTextStatus.setText(getResources().getString(R.string.testing_state_start_blowing));
		
		// 입김을 불어주세요 컬러 색상 교체
		mAnimWaitBlowing = ValueAnimator.ofInt(1, 3);
		// Counts 1 to 3 every 500 ms and repeats. Value 1 sets light blue, 2 sets white and 3
		// changes nothing, so the prompt blinks.
		mAnimWaitBlowing.setDuration(500);
		mAnimWaitBlowing.setRepeatCount(ValueAnimator.INFINITE);
		mAnimWaitBlowing.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			int preValue = 0;
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				
				// Colors are set only when the integer value changes, not on every animation
				// frame.
				if (preValue != value) {
					if (value == 1) {
						mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_light_blue));
					} else if (value == 2) {
						mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
					}
				}
				preValue = value;
			}
		});
		mAnimWaitBlowing.start();
		
		
	}

	/**
	 * Created in startBlowingWait and ended in startBlowing and onDestroy.
	 */
	ValueAnimator mAnimWaitBlowing;
	private void startBlowing() {
		mAppStatus = Consts.BLE_STATUS_BLOWING;
		enableTopBottomButtons(false);
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);

		if (mSoundOn) {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The beep plays only in normal ringer mode. seekTo(0) restarts the looping clip from
			// its beginning for each member.
			if (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				mBeepSound.seekTo(0);
				mBeepSound.start();
			}
		}

		// end() jumps to value 3, which sets no color and may leave the blink's light blue
		// showing, so white is set explicitly.
		mAnimWaitBlowing.end();
		mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
		//불기 시작 출력
		mTextStatus.setText(getResources().getString(R.string.testing_state_keep_blowing));
		// While blowing, the gauge fills from 0 to 100 over 5000 ms.
		setGageProgressStart(5000, 0, 100);
		
		
		
	}

	private void startAnalyzing() {
		mAppStatus = Consts.BLE_STATUS_ANALYZING;
		enableTopBottomButtons(false);
		mLayoutGage.setVisibility(View.GONE);
		mLayoutAnalyzing.setVisibility(View.VISIBLE);

		mImageAnalyzingGage.clearAnimation();
		// One full turn around the image centre every 1500 ms at constant speed, repeating with no
		// end.
		Animation aniRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		aniRotation.setDuration(1500);
		aniRotation.setInterpolator(new LinearInterpolator());
		aniRotation.setRepeatCount(Animation.INFINITE);
		mImageAnalyzingGage.setAnimation(aniRotation);
	}

	/**
	 * Converts the raw density into the unit chosen in settings as a string, then parses it back
	 * to a float before storing it on the member. Returns false only when the list holds null at
	 * mTesterIndex.
	 */
	private boolean saveTestData(int value) {
		AFMGameMemberObject testerInfo = mArrGameMember.get(mTesterIndex);
		if (testerInfo == null)
			return false;

		PreferenceManager pref = PreferenceManager.getInstance(this);
		int unitIndex = pref.getSetting().unit;

		float fValue = Float.parseFloat(AFMUtil.convertValueToUnitString(unitIndex, value));
		testerInfo.setResultValue(fValue);

		return true;
	}
	
	/**
	 * Sets the gauge to start and ends any running gauge animation, which snaps that animation to
	 * its own end value. It then animates linearly from start to end over time ms.
	 */
	private void setGageProgressStart(int time, int start, int end) {
		mViewProgressGage.setProgress(start);

		if (mAnimationGageProgress != null) {
			mAnimationGageProgress.end();
		}

		mAnimationGageProgress = ValueAnimator.ofInt(start, end);
		mAnimationGageProgress.setInterpolator(new LinearInterpolator());
		mAnimationGageProgress.setDuration(time);
		mAnimationGageProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animProgress = (Integer) animation.getAnimatedValue();
				// The number text is left alone while waiting for the breath. In other states it
				// shows two digits, so 7 reads "07".
				if (mAppStatus != Consts.BLE_STATUS_WAIT_BLOW) {
					mTextProgress.setText(String.format("%02d", animProgress));
				}

				mViewProgressGage.setProgress(animProgress);
				mViewProgressGage.invalidate();
			}
		});

		mAnimationGageProgress.start();
	}

	private void moveToGameResultActivity() {
		Intent intent = new Intent(this, GameResultActivity.class);
		// The list passed on carries the result values that saveTestData set on each member.
		intent.putParcelableArrayListExtra(GameResultActivity.INTENT_GAME_TESTER_RESULT_LIST, mArrGameMember);
		startActivity(intent);
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Only disconnection and data notifications matter on this screen.
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}


	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Losing the link mid-test abandons the test and returns home.
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				moveToHomeActivity();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// A missing status extra defaults to 0 and is passed with the raw bytes to
				// AFMUtil.checkDataResult.
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				updateBluetoothData(status, data);
			}

		}
	};
	
	View.OnClickListener mAlertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The only button on the go-home alert closes it and leaves for the home screen.
			mAlertGoToHome.dismiss();
			moveToHomeActivity();
		}
	};
}
