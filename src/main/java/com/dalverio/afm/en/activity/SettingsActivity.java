/*
 * Drives the settings screen: it loads stored settings into fields once in onCreate, draws them in
 * updateUI on every resume, and writes each user change straight back through PreferenceManager
 * before redrawing. Toggle button pairs, two choice dialogs and three seek bars all feed setters
 * that share one pattern: update the field, read the whole settings object, change one member,
 * save it, then refresh the views. Alarm and warning limits are stored as 1-based indexes into an
 * eight-entry list of unit step labels, and that list is rebuilt whenever the unit changes. While
 * the screen is resumed, a broadcast receiver follows BLE disconnects to hide the device counters
 * and follows data packets to show error dialogs.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.AfmChoiceItemDialog;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Manager.TaskManager;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.Util.LanguageUtil;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements View.OnClickListener itself, so every button registered in initializeUI is routed to
 * the single onClick switch, which picks the action by view id.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private BasicButton mBtnBack;
    private BasicTextView mTextTestNumber;
    private BasicTextView mTextCalibrationReminder;
    private SeekBar mSeekbarAlarmLimit;
    private BasicTextView mTextAlarmLimitValue;
    private BasicTextView mTextAlarmLimitMin;
    private BasicTextView mTextAlarmLimitMax;
    private int mAlarmLimitIndex; // 1 ~ 8

    private BasicButton mBtnUnit;
    private BasicButton mBtnLanguage;
    /**
     * 1-based unit choice as stored in preferences. The unit dialog works 0-based, so it is
     * preselected at mUnitIndex - 1, and a pick of item i is stored as i + 1.
     */
    private int mUnitIndex;
    /**
     * 1-based like mUnitIndex. setLanguage uses it minus one to index R.array.language, so a value
     * of 0 or one past the array length would throw.
     */
    private int mLanguageIndex;

    /**
     * True when warnings are enabled. It decides which of the on/off buttons is visible and
     * whether the disable view for the warning-limit section is shown.
     */
    private boolean mOnWarningMessage;
    private BasicButton mBtnWarningMessageOn;
    private BasicButton mBtnWarningMessageOff;
    private View mViewWarningMessageDisable;

    private SeekBar mSeekbarWarningLimit;
    private BasicTextView mTextWarningLimitValue;
    private BasicTextView mTextWarningLimitMin;
    private BasicTextView mTextWarningLimitMax;
    /**
     * 1-based index into mArrAlarmLimit, the same step list the alarm limit uses. It must stay
     * within 1 to 8, or updateUI throws when it indexes the list.
     */
    private int mWarningLimitIndex;

    private SeekBar mSeekbarWarningLimitNumber;
    private BasicTextView mTextWarningLimitNumberValue;
    private BasicTextView mTextWarningLimitNumberMin;
    private BasicTextView mTextWarningLimitNumberMax;
    private int mWarningLimitNumber; // 1 ~ 30

    private ImageButton mBtnDeleteAllData;

    /**
     * Like mOnWarningMessage, mOnSound and mOnCapture each choose which button of their pair is
     * visible, and a click on the visible button flips the flag.
     */
    private boolean mOnSound;
    private BasicButton mBtnSoundOn;
    private BasicButton mBtnSoundOff;

    private boolean mOnCapture;
    private BasicButton mBtnCameraOn;
    private BasicButton mBtnCameraOff;

    /**
     * Eight unit-specific labels for limit steps 1 to 8, rebuilt by getArrayUnitStep. Each entry's
     * index equals the stored limit minus 1, which is also the seek bar progress.
     */
    private String[] mArrAlarmLimit;
    /**
     * One listener serves all three seek bars and tells them apart by view id.
     */
    private SeekBar.OnSeekBarChangeListener mSeekbarChangeListener;

    /**
     * Both choice dialogs are created on the first tap and then reused; later taps only move the
     * preselected item to the current value.
     */
    private AfmChoiceItemDialog mDialogLanguage;
    private AfmChoiceItemDialog mDialogUnit;
    
    // delete data
    private AfmAlertDialog mDialogDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // initializeUI must run before initializeData, because initializeData attaches listeners
        // to the seek bars that initializeUI looks up. Both run before onResume, where updateUI
        // reads mArrAlarmLimit.
        initializeUI();
        initializeData();
        
        // The service is told through setChangeStatus that the settings screen is active only
        // while it reports a connection; otherwise no status is sent.
        BluetoothLeService bleService = App.getInstance().getBLEService();
        if(bleService != null && bleService.isConnectionState()) {
            BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_SETTING);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is redrawn on each resume, so the controls reflect the fields again after the
        // activity returns from the background.
        updateUI();
        updateTestNumber();
        // The receiver is registered here and unregistered in onPause, so it is live only while
        // the screen is visible. The pair must stay balanced, because unregistering a receiver
        // that is not registered throws IllegalArgumentException. Broadcasts are accepted only
        // from senders holding the GATT_UPDATE permission.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the on-screen back button instead of the default finish.
        moveToHomeActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting_back:
                moveToHomeActivity();
                break;

            case R.id.btn_setting_guide_alarm_limit:
                showGuideDialog(SETTING_GUIDE_INDEX_ALARM_LIMIT);
                break;

            // The On button is visible only while warnings are enabled, so tapping it turns them
            // off; the two buttons together act as one toggle.
            case R.id.btn_setting_warning_message_on:
                mOnWarningMessage = false;
                // Each handler reads the full stored settings, changes one member and saves, so
                // every other member keeps its stored value.
                Preference pref = PreferenceManager.getInstance(this).getSetting(); 
                pref.warningMessage = mOnWarningMessage; 
                PreferenceManager.getInstance(this).saveSetting(pref);
                updateUI();
                break;

            case R.id.btn_setting_warning_message_off:
                mOnWarningMessage = true;
                pref = PreferenceManager.getInstance(this).getSetting(); 
                pref.warningMessage = mOnWarningMessage;
                // Turning warnings on also stamps the current moment as yyyy/MM/dd HH:mm:ss text
                // in the device's default time zone. Turning them off leaves the previous stamp in
                // place.
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat sdfNow = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss"); 
                pref.warningMessageOnDate = sdfNow.format(date);
                PreferenceManager.getInstance(this).saveSetting(pref);
                updateUI();
                break;

            case R.id.btn_setting_guide_warning_message:
                showGuideDialog(SETTING_GUIDE_INDEX_WARNING_MESSAGE);
                break;

            case R.id.btn_setting_guide_delete_all_data:
                showGuideDialog(SETTING_GUIDE_INDEX_DELETE_ALL_DATA);
                break;

            case R.id.btn_setting_delete_all_data:
                // The dialog is built once and reused. The confirm listener deletes the data and
                // then dismisses; the cancel listener only dismisses.
                if (mDialogDelete == null) {
                    mDialogDelete = new AfmAlertDialog(this, getString(R.string.alert_title_delete), getString(R.string.msg_delete_all_data), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteAllData();
                            mDialogDelete.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialogDelete.dismiss();
                        }
                    });
                }
                mDialogDelete.show();
                break;

            case R.id.btn_setting_guide_sound:
                showGuideDialog(SETTING_GUIDE_INDEX_SOUND);
                break;

            // This follows the same toggle pattern as the warning buttons: the visible On button
            // switches sound off.
            case R.id.btn_setting_sound_on:
                mOnSound = false;
                pref = PreferenceManager.getInstance(this).getSetting(); 
                pref.soundOn = mOnSound;
                PreferenceManager.getInstance(this).saveSetting(pref);
                updateUI();
                break;

            case R.id.btn_setting_sound_off:
                mOnSound = true;
                pref = PreferenceManager.getInstance(this).getSetting(); 
                pref.soundOn = mOnSound;
                PreferenceManager.getInstance(this).saveSetting(pref);
                updateUI();
                break;

            case R.id.btn_setting_guide_camera:
                showGuideDialog(SETTING_GUIDE_INDEX_CAMERA);
                break;

            // The same toggle pattern applies to auto capture: tapping the visible On button
            // stores autoCapture as false.
            case R.id.btn_setting_camera_on:
                mOnCapture = false;
                pref = PreferenceManager.getInstance(this).getSetting(); 
                pref.autoCapture = mOnCapture;
                PreferenceManager.getInstance(this).saveSetting(pref);
                updateUI();
                break;

            case R.id.btn_setting_camera_off:
                mOnCapture = true;
                pref = PreferenceManager.getInstance(this).getSetting(); 
                pref.autoCapture = mOnCapture;
                PreferenceManager.getInstance(this).saveSetting(pref);
                updateUI();
                break;

            case R.id.btn_setting_unit:
                if (mDialogUnit == null) {
                    final String[] arrUnit = getResources().getStringArray(R.array.unit);
                    // Dialog indexes are 0-based and stored units are 1-based, so picking the
                    // first entry calls setUnit(1).
                    mDialogUnit = new AfmChoiceItemDialog(this, arrUnit, mUnitIndex - 1, new AfmChoiceItemDialog.OnItemSelectListener() {
                        @Override
                        public void onSelectItem(int index) {
                            setUnit(index + 1);
                        }
                    });
                } else {
                    // A reused dialog is re-pointed at the stored unit, so it opens on the current
                    // value.
                    mDialogUnit.setSelectIndex(mUnitIndex - 1);
                }
                mDialogUnit.show();
                break;

            case R.id.btn_setting_language:
                if (mDialogLanguage == null) {
                    final String[] arrLanguage = getResources().getStringArray(R.array.language);
                    // After setLanguage recreates the activity, this field starts out null again,
                    // so the dialog is rebuilt from the newly localized string array.
                    mDialogLanguage = new AfmChoiceItemDialog(this, arrLanguage, mLanguageIndex - 1, new AfmChoiceItemDialog.OnItemSelectListener() {
                        @Override
                        public void onSelectItem(int index) {
                            setLanguage(index + 1);
                        }
                    });
                } else {
                    mDialogLanguage.setSelectIndex(mLanguageIndex - 1);
                }
                mDialogLanguage.show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void initializeUI() {
        super.initializeUI();
        // findViewById returns null when the layout lacks this view, hence the check before the
        // bottom-menu setting button is set to selected.
        ImageButton btnBottomSetting = (ImageButton) findViewById(R.id.btn_bottom_menu_setting);
        if (btnBottomSetting != null) {
            btnBottomSetting.setSelected(true);
        }

        mBtnBack = (BasicButton)findViewById(R.id.btn_setting_back);
        mBtnBack.setOnClickListener(this);

        // test number
        mTextTestNumber = (BasicTextView)findViewById(R.id.text_setting_test_number);
        mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_setting_calibration_reminder);

        // alarm limit
        mSeekbarAlarmLimit = (SeekBar)findViewById(R.id.seekbar_setting_alarm_limit);
        mTextAlarmLimitMin = (BasicTextView)findViewById(R.id.text_setting_alarm_limit_min);
        mTextAlarmLimitMax = (BasicTextView)findViewById(R.id.text_setting_alarm_limit_max);
        mTextAlarmLimitValue = (BasicTextView)findViewById(R.id.text_setting_alarm_limit_value);

        // warning message
        mBtnWarningMessageOn = (BasicButton)findViewById(R.id.btn_setting_warning_message_on);
        mBtnWarningMessageOn.setOnClickListener(this);
        mBtnWarningMessageOff = (BasicButton)findViewById(R.id.btn_setting_warning_message_off);
        mBtnWarningMessageOff.setOnClickListener(this);
        mViewWarningMessageDisable = (View)findViewById(R.id.view_setting_warning_Limit_disable);

        mSeekbarWarningLimit = (SeekBar)findViewById(R.id.seekbar_setting_warning_Limit);
        mTextWarningLimitMin = (BasicTextView)findViewById(R.id.text_setting_warning_Limit_min);
        mTextWarningLimitMax = (BasicTextView)findViewById(R.id.text_setting_warning_Limit_max);
        mTextWarningLimitValue = (BasicTextView)findViewById(R.id.text_setting_warning_Limit_value);

        mSeekbarWarningLimitNumber = (SeekBar)findViewById(R.id.seekbar_setting_warning_Limit_number);
        mTextWarningLimitNumberMin = (BasicTextView)findViewById(R.id.text_setting_warning_Limit_number_min);
        mTextWarningLimitNumberMax = (BasicTextView)findViewById(R.id.text_setting_warning_Limit_number_max);
        mTextWarningLimitNumberValue = (BasicTextView)findViewById(R.id.text_setting_warning_Limit_number_value);

        // delete all data
        mBtnDeleteAllData = (ImageButton)findViewById(R.id.btn_setting_delete_all_data);
        mBtnDeleteAllData.setOnClickListener(this);

        // sound
        mBtnSoundOn = (BasicButton)findViewById(R.id.btn_setting_sound_on);
        mBtnSoundOn.setOnClickListener(this);
        mBtnSoundOff = (BasicButton)findViewById(R.id.btn_setting_sound_off);
        mBtnSoundOff.setOnClickListener(this);

        // camera
        mBtnCameraOn = (BasicButton)findViewById(R.id.btn_setting_camera_on);
        mBtnCameraOn.setOnClickListener(this);
        mBtnCameraOff = (BasicButton)findViewById(R.id.btn_setting_camera_off);
        mBtnCameraOff.setOnClickListener(this);

        // picker
        mBtnUnit = (BasicButton)findViewById(R.id.btn_setting_unit);
        mBtnUnit.setOnClickListener(this);
        mBtnLanguage = (BasicButton)findViewById(R.id.btn_setting_language);
        mBtnLanguage.setOnClickListener(this);

        // guides
        ImageButton btnGuideAlarmLimit = (ImageButton)findViewById(R.id.btn_setting_guide_alarm_limit);
        btnGuideAlarmLimit.setOnClickListener(this);
        ImageButton btnGuideWarningMessage = (ImageButton)findViewById(R.id.btn_setting_guide_warning_message);
        btnGuideWarningMessage.setOnClickListener(this);
        ImageButton btnGuideDeleteData = (ImageButton)findViewById(R.id.btn_setting_guide_delete_all_data);
        btnGuideDeleteData.setOnClickListener(this);
        ImageButton btnGuideSound = (ImageButton)findViewById(R.id.btn_setting_guide_sound);
        btnGuideSound.setOnClickListener(this);
        ImageButton btnGuideCamera = (ImageButton)findViewById(R.id.btn_setting_guide_camera);
        btnGuideCamera.setOnClickListener(this);
    }

    private void initializeData() {
        // Fields are loaded once per activity instance. The setters keep the fields and
        // preferences in step, so updateUI never rereads preferences.
        Preference pref = PreferenceManager.getInstance(this).getSetting();
        mAlarmLimitIndex = pref.alarmLimit;
        mUnitIndex = pref.unit;
        mLanguageIndex = pref.language;
        mOnWarningMessage = pref.warningMessage;
        mWarningLimitIndex = pref.warningLimit;
        mWarningLimitNumber = pref.warningLimitNumber;
        mOnCapture = pref.autoCapture;
        mOnSound = pref.soundOn;

        Log.d("sunLog", "[initializeData]  AlarmLimit : " + mAlarmLimitIndex);
        Log.d("sunLog", "[initializeData]  Unit : " + mUnitIndex);
        // This must run before any updateUI call, because updateUI indexes mArrAlarmLimit.
        getArrayUnitStep(mUnitIndex);

        mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Values are saved only when the user lifts the finger, so dragging does not write
                // preferences on every step. Progress p is stored as p + 1; for example, progress
                // 0 saves limit 1.
                switch (seekBar.getId()) {
                    case R.id.seekbar_setting_alarm_limit:
                        setAlarmLimit(seekBar.getProgress() + 1);
                        break;

                    case R.id.seekbar_setting_warning_Limit:
                        setWarningLimit(seekBar.getProgress() + 1);
                        break;

                    case R.id.seekbar_setting_warning_Limit_number:
                        setWarningLimitNumber(seekBar.getProgress() + 1);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs on every progress change, including the programmatic setProgress calls
                // in updateUI, and only refreshes the value label. The alarm and warning bars both
                // read mArrAlarmLimit[progress], so their progress must not exceed 7.
                switch (seekBar.getId()) {
                    case R.id.seekbar_setting_alarm_limit:
                        mTextAlarmLimitValue.setText(mArrAlarmLimit[progress]);
                        break;

                    case R.id.seekbar_setting_warning_Limit:
                        mTextWarningLimitValue.setText(mArrAlarmLimit[progress]);
                        break;

                    case R.id.seekbar_setting_warning_Limit_number:
                        // The count bar shows progress + 1 directly, so progress 0 reads 1 and
                        // progress 29 reads 30.
                        mTextWarningLimitNumberValue.setText(String.valueOf(progress + 1));
                        break;

                    default:
                        break;
                }
            }
        };

        mSeekbarAlarmLimit.setOnSeekBarChangeListener(mSeekbarChangeListener);
        mSeekbarWarningLimit.setOnSeekBarChangeListener(mSeekbarChangeListener);
        mSeekbarWarningLimitNumber.setOnSeekBarChangeListener(mSeekbarChangeListener);
    }

    private void updateTestNumber() {
        // The counters come from static fields of BluetoothLeService and are shown only while the
        // service reports a connection. Otherwise both views are set to GONE, so they take no
        // layout space.
        BluetoothLeService bleService = ((App)getApplication()).getBLEService();
        if(bleService != null && bleService.isConnectionState()) {
            mTextTestNumber.setText(BluetoothLeService.mTestNumber);
            mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
            mTextTestNumber.setVisibility(View.VISIBLE);        
            mTextCalibrationReminder.setVisibility(View.VISIBLE); 
        } else {
            mTextTestNumber.setVisibility(View.GONE);        
            mTextCalibrationReminder.setVisibility(View.GONE); 
        }
    }

    private void getArrayUnitStep(int unitIndex) {
        // Only the first eight entries of the unit's step list are kept, one per limit step. The
        // list must hold at least eight entries, or this throws ArrayIndexOutOfBoundsException.
        String[] arrUnitStep = AFMUtil.getUnitStepList(unitIndex, this);
        mArrAlarmLimit = new String[] {
            arrUnitStep[0],
            arrUnitStep[1],
            arrUnitStep[2],
            arrUnitStep[3],
            arrUnitStep[4],
            arrUnitStep[5],
            arrUnitStep[6],
            arrUnitStep[7]
        };
    }

    private void updateUI() {
        // Stored limits are 1-based and progress is 0-based: alarm limit 3 sets progress 2 and
        // shows mArrAlarmLimit[2]. setProgress here fires onProgressChanged but not
        // onStopTrackingTouch, so redrawing never saves anything.
        mSeekbarAlarmLimit.setProgress(mAlarmLimitIndex - 1);
        mTextAlarmLimitMin.setText(mArrAlarmLimit[0]);
        mTextAlarmLimitMax.setText(mArrAlarmLimit[mArrAlarmLimit.length - 1]);
        mTextAlarmLimitValue.setText(mArrAlarmLimit[mAlarmLimitIndex - 1]);

        // Only the button for the current state is visible. When warnings are off, the disable
        // view for the warning-limit section is shown as well.
        if (mOnWarningMessage) {
            mBtnWarningMessageOn.setVisibility(View.VISIBLE);
            mBtnWarningMessageOff.setVisibility(View.GONE);
            mViewWarningMessageDisable.setVisibility(View.GONE);
        } else {
            mBtnWarningMessageOn.setVisibility(View.GONE);
            mBtnWarningMessageOff.setVisibility(View.VISIBLE);
            mViewWarningMessageDisable.setVisibility(View.VISIBLE);
        }
        mSeekbarWarningLimit.setProgress(mWarningLimitIndex - 1);
        mTextWarningLimitMin.setText(mArrAlarmLimit[0]);
        mTextWarningLimitMax.setText(mArrAlarmLimit[mArrAlarmLimit.length - 1]);
        mTextWarningLimitValue.setText(mArrAlarmLimit[mWarningLimitIndex - 1]);

        // The count bar runs from 1 to 30 with fixed end labels, independent of the unit.
        mSeekbarWarningLimitNumber.setProgress(mWarningLimitNumber - 1);
        mTextWarningLimitNumberMin.setText(String.valueOf(1));
        mTextWarningLimitNumberMax.setText(String.valueOf(30));
        mTextWarningLimitNumberValue.setText(String.valueOf(mWarningLimitNumber));

        if (mOnSound) {
            mBtnSoundOn.setVisibility(View.VISIBLE);
            mBtnSoundOff.setVisibility(View.GONE);
        } else {
            mBtnSoundOn.setVisibility(View.GONE);
            mBtnSoundOff.setVisibility(View.VISIBLE);
        }

        if (mOnCapture) {
            mBtnCameraOn.setVisibility(View.VISIBLE);
            mBtnCameraOff.setVisibility(View.GONE);
        } else {
            mBtnCameraOn.setVisibility(View.GONE);
            mBtnCameraOff.setVisibility(View.VISIBLE);
        }

        // AFMUtil converts the stored 1-based indexes into the button captions.
        mBtnUnit.setText(AFMUtil.convertUnitIndexToString(mUnitIndex, this));
        mBtnLanguage.setText(AFMUtil.convertLanguageIndexToString(mLanguageIndex, this));
    }

    /**
     * Always saved to preferences, and copied into the service's static alarm limit, which every
     * command to the meter carries, whether or not a connection exists.
     */
    private void setAlarmLimit(int alarmLimitIndex) {
        mAlarmLimitIndex = alarmLimitIndex;
        BluetoothLeService.mAlarmLimit = mAlarmLimitIndex;
        
        Preference pref = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
        pref.alarmLimit = mAlarmLimitIndex;
        PreferenceManager.getInstance(this).saveSetting(pref);

        updateUI();
    }

    /**
     * Unlike setAlarmLimit, this only stores the warning limit in preferences; nothing is copied
     * to the BLE service.
     */
    private void setWarningLimit(int warningLimitIndex) {
        mWarningLimitIndex = warningLimitIndex;

        Preference pref = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
        pref.warningLimit = mWarningLimitIndex;
        PreferenceManager.getInstance(this).saveSetting(pref);

        updateUI();
    }

    /**
     * Receives progress + 1 from the count seek bar, so values start at 1.
     */
    private void setWarningLimitNumber(int warningLimitNumber) {
        mWarningLimitNumber = warningLimitNumber;

        Preference pref = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
        pref.warningLimitNumber = mWarningLimitNumber;
        PreferenceManager.getInstance(this).saveSetting(pref);

        updateUI();
    }

    /**
     * Photos are removed through GellaryUtil first, then the app database is cleared through the
     * DB manager. Nothing here can undo either step.
     */
    private void deleteAllData() {
        // delete photo
        GellaryUtil.deleteAllPhotoToGallery(this);
        // delete data
        App.getInstance().getDBManager().deleteAllData();
    }

    /**
     * Changing the unit rebuilds the step labels before redrawing, so both limit sliders keep
     * their stored index but show it in the new unit. The stored limit values themselves are not
     * converted.
     */
    private void setUnit(int unitIndex) {
        mUnitIndex = unitIndex;

        Preference pref = PreferenceManager.getInstance(this).getSetting(); 
        pref.unit = mUnitIndex;
        PreferenceManager.getInstance(this).saveSetting(pref);

        getArrayUnitStep(mUnitIndex);
        updateUI();
    }

    /**
     * Saves the choice and applies the matching R.array.language entry through LanguageUtil.
     * recreate() then rebuilds this activity, so its texts reload and onCreate rereads the
     * settings. The main activity is also told to change language.
     */
    private void setLanguage(int languageIndex) {
        mLanguageIndex = languageIndex;

        Preference pref = PreferenceManager.getInstance(this).getSetting();
        pref.language = mLanguageIndex;
        PreferenceManager.getInstance(this).saveSetting(pref);

        // Language index 1 reads element 0 of the array.
        String strLanguage = getResources().getStringArray(R.array.language)[mLanguageIndex - 1];
        LanguageUtil.setLanguage(this, strLanguage);
        recreate();

        // change language main activity.
        TaskManager taskMgr = App.getInstance().getTaskManager();
        // The main activity is reached through the task manager's stored reference and is updated
        // only when that reference is set. The reference must be a MainActivity for the cast to
        // succeed.
        if (taskMgr.mMainActivity != null) {
            ((MainActivity)taskMgr.mMainActivity).changeLanguage();
        }
    }

    /**
     * These are compile-time constants, which is what lets showGuideDialog use them as case
     * labels. They only select which title and guide strings to show.
     */
    private final int SETTING_GUIDE_INDEX_ALARM_LIMIT = 1;
    private final int SETTING_GUIDE_INDEX_WARNING_MESSAGE = 2;
    private final int SETTING_GUIDE_INDEX_DELETE_ALL_DATA = 3;
    private final int SETTING_GUIDE_INDEX_SOUND = 4;
    private final int SETTING_GUIDE_INDEX_CAMERA = 5;

    private void showGuideDialog(int index) {
        String strTitle = "";
        String strGuide = "";

        switch (index) {
            case SETTING_GUIDE_INDEX_ALARM_LIMIT:
                strTitle = getString(R.string.setting_title_alarm_limit);
                strGuide = getString(R.string.how_to_use_setting_alarm_limit);
                break;

            case SETTING_GUIDE_INDEX_WARNING_MESSAGE:
                strTitle = getString(R.string.setting_title_healthcare_warning_message);
                strGuide = getString(R.string.how_to_use_setting_warning_message);
                break;

            case SETTING_GUIDE_INDEX_DELETE_ALL_DATA:
                strTitle = getString(R.string.setting_title_delete_all_data);
                strGuide = getString(R.string.how_to_use_setting_delete_all_data);
                break;

            case SETTING_GUIDE_INDEX_SOUND:
                strTitle = getString(R.string.setting_title_sound);
                strGuide = getString(R.string.how_to_use_setting_sound);
                break;

            case SETTING_GUIDE_INDEX_CAMERA:
                strTitle = getString(R.string.setting_title_camera);
                strGuide = getString(R.string.how_to_use_setting_alarm_camera);
                break;

            default:
                break;
        }

        // A new guide dialog is built on every call, rather than reused like the delete dialog.
        AfmAlertDialog dialogGuide = new AfmAlertDialog(this, strTitle, strGuide, null);
        dialogGuide.show();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A disconnect calls enabledGameButton(false) and then re-runs updateTestNumber, which
            // hides the test number and calibration reminder once the service reports no
            // connection.
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                enabledGameButton(false);
                updateTestNumber();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // A missing status extra reads as 0. The status and raw bytes are passed to
                // AFMUtil.checkDataResult, which decodes them.
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);

                // Only a BLE_STATUS_ERROR result is acted on here, with an error dialog; every other
                // status is ignored on this screen.
                if (resultData.status == Consts.BLE_STATUS_ERROR) {
                    showErrorDialog(resultData.error);
                }
            }
        }
    };

    /**
     * Static because it uses no instance state. A fresh filter for the two actions is built on
     * each resume.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
