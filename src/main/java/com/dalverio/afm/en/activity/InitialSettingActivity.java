/*
 * First-run setup screen where the user picks a language and a unit from string-array lists
 * through choice dialogs. The OK button saves both choices with the tutorial flag set, applies the
 * language, and opens MainActivity. The dialog callbacks and moveToNext share the choices through
 * two fields that hold 1-based indices, where 0 means nothing has been chosen yet.
 */
package com.dalverio.afm.en.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalverio.afm.en.R;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.view.AfmChoiceItemDialog;
import com.melvidex.sunlib.Util.LanguageUtil;
import com.melvidex.sunlib.view.BasicButton;

public class InitialSettingActivity extends BaseActivity {

	private BasicButton mBtnLanguage;
	private BasicButton mBtnUnit;
	private BasicButton mBtnOk;
	
	/**
	 * These are 1-based positions in R.array.language and R.array.unit, and 0 means no choice yet,
	 * which is the gate moveToNext checks.
	 */
	private int mLanguageIndex = 0;
	private int mUnitIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial_setting);
		
		// initializeUI runs after setContentView because it looks up the buttons in that layout.
		initializeUI();
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		mBtnLanguage = (BasicButton) findViewById(R.id.btn_initial_setting_language);
		mBtnLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLanguageList();
			}
		});
		
		mBtnUnit = (BasicButton) findViewById(R.id.btn_initial_setting_unit);
		mBtnUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnitList();
			}
		});
		
		mBtnOk = (BasicButton) findViewById(R.id.btn_initial_setting_ok);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToNext();
			}
		});
	}
	
	private void showLanguageList() {
		String[] arrLanguage = getResources().getStringArray(R.array.language);
		// Subtracting 1 turns the stored 1-based value back into the dialog's 0-based position,
		// which gives -1 before any choice. Picking the second entry (index 1) puts its text on
		// the button and stores 2.
		AfmChoiceItemDialog dlg = new AfmChoiceItemDialog(this, arrLanguage, mLanguageIndex - 1, new AfmChoiceItemDialog.OnItemSelectListener() {
			@Override
			public void onSelectItem(int index) {
				String[] arrLanguage = getResources().getStringArray(R.array.language);
				mBtnLanguage.setText(arrLanguage[index]);
				mLanguageIndex = index + 1;
			}
		});
		dlg.show();
	}
	
	private void showUnitList() {
		String[] arrUnit = getResources().getStringArray(R.array.unit);
		// Uses the same 1-based scheme as the language dialog, so picking entry 0 stores 1.
		AfmChoiceItemDialog dlg = new AfmChoiceItemDialog(this, arrUnit, mUnitIndex - 1, new AfmChoiceItemDialog.OnItemSelectListener() {
			@Override
			public void onSelectItem(int index) {
				String[] arrUnit = getResources().getStringArray(R.array.unit);
				mBtnUnit.setText(arrUnit[index]);
				
				mUnitIndex = index + 1;
			}
		});
		dlg.show();
	}
	
	private void moveToNext() {
		// OK does nothing until both a language and a unit have been picked.
		if(mLanguageIndex != 0 && mUnitIndex != 0) {
			
			Preference pref = PreferenceManager.getInstance(this).getSetting();
			pref.showTutorial = true;
			pref.language = mLanguageIndex;
			pref.unit = mUnitIndex;
			PreferenceManager.getInstance(this).saveSetting(pref);
			
			// The stored index is shifted back to 0-based to fetch the language name, so a stored
			// 2 reads array entry 1.
			String strLanguage = getResources().getStringArray(R.array.language)[mLanguageIndex-1];
			LanguageUtil.setLanguage(this, strLanguage);
			
			final Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// finish removes setup from the back stack, so Back from MainActivity does not return
			// here, and the slide animation is set right after it.
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	}
	
}
