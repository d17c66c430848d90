/*
 * Shared base for the app's screens, tying each activity to the App task manager, the bottom menu,
 * and a common error dialog. onCreate and finish register and remove the activity with the task
 * manager, choosing the main slot or the task stack by mIsMain. initializeUI wires whichever
 * bottom-menu buttons the layout contains and enables the game button only while the BLE service
 * reports a connection. showErrorDialog maps a device error code to a message and shows one
 * non-cancelable dialog at a time, and its button listener uses the stored mErrorCode to
 * disconnect or return home.
 */
package com.dalverio.afm.en.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.melvidex.sunlib.Util.RecycleUtils;
import com.melvidex.sunlib.view.BasicLoadingDialog;

public class BaseActivity extends FragmentActivity
{
	protected FragmentActivity 	mActivity;
	
	/**
	 * Read in onCreate and finish; a subclass must have set it before onCreate runs to be
	 * registered as the main task.
	 */
	protected boolean 			mIsMain = false;
	
	protected AfmAlertDialog	mErrorDialog;
	/**
	 * Set by showErrorDialog and read later by the dialog's click listener, so it always matches
	 * the dialog last shown.
	 */
	protected int 				mErrorCode = 0;
	
	protected BasicLoadingDialog mLoadingBar;
	
	/**
	 * Hook for the loading dialog's back key; it does nothing here, so subclasses override it to
	 * react.
	 */
	protected void moveLoadingBarBack() {
		
	}
	
	protected BasicLoadingDialog.OnBackListener mLoadingBarBackListener = 
			new BasicLoadingDialog.OnBackListener() {
				
				@Override
				public void onBack() {
					moveLoadingBarBack();
				}
			};
	
	/*
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		// The main screen gets its own slot in the task manager while every other screen is pushed
		// on the task stack, which clearTaskStack later empties.
		if (mIsMain)
			App.getInstance().getTaskManager().addMainTask(this);
		else
			App.getInstance().getTaskManager().addTaskStack(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
		// The dialog is dismissed before the window's views are recycled, so nothing still shown
		// refers to recycled views.
		if (mErrorDialog != null && mErrorDialog.isShowing())
			mErrorDialog.dismiss();
		mErrorDialog = null;
		
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() 
	{
		super.finish();
		
		// Removal mirrors the registration in onCreate and uses the same mIsMain value.
		if (mIsMain)
			App.getInstance().getTaskManager().removeMainTask();
		else
			App.getInstance().getTaskManager().removeTaskStack(this);
	}

	/*
	 * Bottom menu navigation
	 */
	protected View.OnClickListener mBottomMenuClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{			
			// One shared listener serves all five bottom buttons and dispatches on the clicked
			// view's id.
			switch (v.getId())
			{
				case R.id.btn_bottom_menu_data:
					moveToDataActivity();
					break;
					
				case R.id.btn_bottom_menu_guide:
					moveToGuideActivity();
					break;
					
				case R.id.btn_bottom_menu_home:
					moveToHomeActivity();
					break;
					
				case R.id.btn_bottom_menu_setting:
					moveToSettingActivity();
					break;
					
				case R.id.btn_bottom_menu_game:
					moveToGameActivity();
					break;
					
				default:
					break;
			}
		}
	};
	
	
	/*
	 * initializeUI
	 */
	protected void initializeUI() 
	{
		// Each button is looked up and checked for null, so layouts without some of the bottom
		// buttons still work.
		ImageButton btnBottomData = (ImageButton)findViewById(R.id.btn_bottom_menu_data);
		if (btnBottomData != null)
			btnBottomData.setOnClickListener(mBottomMenuClickListener);
		
		ImageButton btnBottomGuide = (ImageButton)findViewById(R.id.btn_bottom_menu_guide);
		if (btnBottomGuide != null)
			btnBottomGuide.setOnClickListener(mBottomMenuClickListener);
		
		ImageButton btnBottomHome = (ImageButton)findViewById(R.id.btn_bottom_menu_home);
		if (btnBottomHome != null)
			btnBottomHome.setOnClickListener(mBottomMenuClickListener);
		
		ImageButton btnBottomSetting = (ImageButton)findViewById(R.id.btn_bottom_menu_setting);
		if (btnBottomSetting != null)
			btnBottomSetting.setOnClickListener(mBottomMenuClickListener);
		
		ImageButton btnBottomGame = (ImageButton)findViewById(R.id.btn_bottom_menu_game);
		if (btnBottomGame != null)
			btnBottomGame.setOnClickListener(mBottomMenuClickListener);
		
		// The game button's state follows the BLE connection at the time the UI is built;
		// DataActivity disables it again on a disconnect broadcast.
		BluetoothLeService bleService = App.getInstance().getBLEService ();
		if (bleService != null && bleService.isConnectionState())
			enabledGameButton(true);
		else
			enabledGameButton(false);
	}
	
	protected void enabledGameButton (boolean enabled) {
		ImageButton btnBottomGame = (ImageButton)findViewById(R.id.btn_bottom_menu_game);
		if (btnBottomGame != null)
		{
			btnBottomGame.setEnabled(enabled);
			// A disabled game button is drawn at half opacity so it looks greyed out.
			if (enabled)
				btnBottomGame.setAlpha(1.0f);
			else
				btnBottomGame.setAlpha(0.5f);
			
		}
	}
	
	/*
	 * moveToDataActivity
	 */
	protected void moveToDataActivity() {
		// Choosing the menu entry of the current screen does nothing, so no duplicate of it is
		// started.
		if (getClass() != DataActivity.class)
		{
			App.getInstance().getTaskManager().clearTaskStack(false);
			
			Intent intent = new Intent (BaseActivity.this, DataActivity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
		}
	}
	
	/*
	 * moveToGuideActivity
	 */
	protected void moveToGuideActivity() {
		if (getClass() != HowToUseActivity.class)
		{
			Intent intent = new Intent (BaseActivity.this, HowToUseActivity.class);
			startActivity(intent);
			App.getInstance().getTaskManager().clearTaskStack(false);
			overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
		}
	}
	
	/*
	 * moveToHomeActivity
	 */
	protected void moveToHomeActivity() {
		if (getClass() != MainActivity.class)
		{
			Intent intent = new Intent (BaseActivity.this, MainActivity.class);
			startActivity(intent);
			App.getInstance().getTaskManager().clearTaskStack(false);
			overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
		}
	}
	
	/*
	 * moveToSettingActivity
	 */
	protected void moveToSettingActivity() {
		if (getClass() != SettingsActivity.class)
		{
			Intent intent = new Intent (BaseActivity.this, SettingsActivity.class);
			startActivity(intent);
			App.getInstance().getTaskManager().clearTaskStack(false);
			overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
		}
	}
	
	/*
	 * moveToGameActivity
	 */
	protected void moveToGameActivity() {	
		if (getClass() != GameMainActivity.class)
		{
			Intent intent = new Intent (BaseActivity.this, GameMainActivity.class);
			startActivity(intent);
			App.getInstance().getTaskManager().clearTaskStack(false);
			overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
		}
	}
	
	/*
	 * 	Error
	 */

	protected View.OnClickListener mErrorDialogClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick (View v)
		{
			// Codes 1 and 2 disconnect the BLE service; codes 5 to 9 and 11 dismiss and go home;
			// any other code makes the click do nothing.
			switch (mErrorCode)
			{
				// Low Battery
				case 1:
					// Calibration Data
				case 2:
					
					BluetoothLeService bleService = ((App)mActivity.getApplication()).getBLEService ();
					bleService.disconnect();
					
					// Outside TestingActivity and GameTestingActivity only the dialog is closed;
					// on those two screens the user is sent home instead.
					if (mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class) {
						mErrorDialog.dismiss();
						break;
					}
					moveToHomeActivity();
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
					// Move to Home
					mErrorDialog.dismiss();
				
					moveToHomeActivity();
					
					break;
					
				default:
					break;
			}
		}
	};
	
	protected void showErrorDialog (int errorCode)
	{
		// While an error dialog is showing, later errors are ignored, so the first error keeps its
		// dialog and code.
		if (mErrorDialog != null && mErrorDialog.isShowing())
        {
			return;
        }
		else
		{
			mErrorCode = errorCode;
			
			String title = getString(R.string.msg_error_title);
			String message = "";
			switch (mErrorCode) {
			// Low Battery
			case 1:
				message = getString(R.string.msg_error_battery);
				break;
			// Calibration Data
			case 2:
				message = getString(R.string.msg_error_calibration_data);
				break;
				
			// Over warm-up time
			case 5:
				// Codes 5, 6, 7, 9 and 11 concern a running test and are shown only on the two
				// testing screens; elsewhere the method returns with no dialog.
				if (mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class)
					return;
				message = getString(R.string.msg_error_over_warm_up_time);
				break;
				
			// Over temperature
			case 11:
				if (mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class)
					return;
				title = getString(R.string.msg_error_title_temperature);
				message = getString(R.string.msg_error_temperature);
				break;
				
			// Over analyzing time
			case 9:
				if (mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class)
					return;
				message = getString(R.string.msg_error_over_analyzing);
				break;
				
			// Over blow wait time
			case 6:
				if (mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class)
					return;
				message = getString(R.string.msg_error_over_blow_wait_time);
				break;
				
			// Insufficient blow
			case 7:
				if (mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class)
					return;
				message = getString(R.string.msg_error_less_blow);
				break;
			}
			
			// A loading bar left open would sit over the error dialog, so it is closed and dropped
			// first.
			if (mLoadingBar != null && mLoadingBar.isShowing()) {
				mLoadingBar.dismiss();
			}
			mLoadingBar = null;
				
			if (mErrorDialog != null && mErrorDialog.isShowing())
			{
				mErrorDialog.dismiss();
			}
			mErrorDialog = null;
	
			mErrorDialog = new AfmAlertDialog(
					mActivity,
					title,
					message, 
					mErrorDialogClickListener);
			// The dialog cannot be cancelled with back, so its button and
			// mErrorDialogClickListener are the only way out.
			mErrorDialog.setCancelable(false);
			mErrorDialog.show();
		}
	}
	
}
