/*
 * Acts as the launch screen: it stops with a dialog when the device lacks Bluetooth LE, and
 * otherwise prepares the app and moves on after a short delay. On the BLE path it fades the logo
 * in, applies the saved language, and compares the stored version code with the installed one so
 * that device bonds are removed once after an upgrade. A delayed runnable then calls onNextStep,
 * which reads the preference flag and opens either MainActivity or InitialSettingActivity,
 * finishing this screen.
 */
package com.dalverio.afm.en;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.dalverio.afm.en.activity.InitialSettingActivity;
import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.melvidex.sunlib.Util.LanguageUtil;

public class SplashActivity extends FragmentActivity
{
	/*
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// Without BLE the rest of the setup is skipped; the dialog's button only finishes this
		// activity, so no next screen is ever opened.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			String title = getResources().getString(R.string.alert_title);
			String message = getResources().getString(R.string.msg_ble_not_supported);
			AfmAlertDialog dialog = new AfmAlertDialog(this, title, message, 
					new View.OnClickListener () {
						@Override
						public void onClick (View v) {
							finish();
						}
					});
			dialog.show();
		}
		else {
			// Animation Setting
			AnimationSet aniSet = new AnimationSet(true);
			
			Animation aniLogoShow = new AlphaAnimation(0f, 1f);
			aniLogoShow.setDuration(1000);
			aniLogoShow.setInterpolator(new AccelerateInterpolator());
			aniSet.addAnimation(aniLogoShow);
			
			// Set Language
			Preference prefSetting = PreferenceManager.getInstance(this).getSetting();
			int languageIndex = prefSetting.language;
			Resources resource = getResources();
			String[] strarrayLanguage = resource.getStringArray(R.array.language);
			// The stored language is 1-based: 1 picks the first entry of R.array.language, so the
			// value must lie between 1 and the array length.
			String strLanguage = strarrayLanguage[languageIndex - 1];
			LanguageUtil.setLanguage(this, strLanguage);
			
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int versionCode = pInfo.versionCode;
				// APK Version add bond reset.
				Preference pref = PreferenceManager.getInstance(this).getSetting();
				// Only a rise in version code triggers removeBondBleDevice; the new code is saved
				// right after, so the removal runs once per upgrade.
				if (pref.versionCode < versionCode)
					BluetoothLeService.removeBondBleDevice(SplashActivity.this);
				pref.versionCode = versionCode;
				PreferenceManager.getInstance(this).saveSetting(pref);
				
			} catch (PackageManager.NameNotFoundException e) {
				// Looking up the app's own package is expected to succeed; if it fails, the bond
				// and version step is skipped and startup continues.
				e.printStackTrace();
			}
		
			ImageView logo = 
				(ImageView)findViewById(R.id.image_splash_logo);
			logo.startAnimation(aniSet);
			
			Handler handler = new Handler();
			// The logo fade takes 1000 ms and the switch happens at 2000 ms, so the logo stays
			// fully shown for about a second.
			handler.postDelayed (new Runnable() {
				public void run() {
					// Back during the delay has closed the app: no next screen then.
					if (!isFinishing())
						onNextStep();
				}
			}, 2000);
		}
	}
	
	private void onNextStep() {
		Preference pref = PreferenceManager.getInstance(this).getSetting();
		
		// When showTutorial is true the user goes to MainActivity; otherwise
		// InitialSettingActivity opens.
		if (pref.showTutorial)
			moveToMain ();
		else
			moveToTutorial ();
	}
	
	private void moveToMain ()
	{
		Intent intent = new Intent (SplashActivity.this, MainActivity.class);
		startActivity(intent);
		// Finishing here keeps the splash screen out of the back stack.
		finish ();
	}
	
	private void moveToTutorial ()
	{
		Intent intent = new Intent (SplashActivity.this, InitialSettingActivity.class);
		startActivity(intent);
		finish();
	}
}
