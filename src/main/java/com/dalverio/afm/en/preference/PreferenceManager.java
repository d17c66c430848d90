/*
 * Reads and writes the app's settings as one Preference object kept in a private shared
 * preferences file. getInstance hands out a single manager, created on first use. getSetting
 * builds a fresh Preference from stored values, using defaults for missing keys. saveSetting
 * writes every field back in one commit. clearSetting erases the file, so the next read returns
 * all defaults.
 */
package com.dalverio.afm.en.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalverio.afm.en.data.Consts;

public class PreferenceManager {
    /**
     * Every method opens this same file, so renaming it leaves earlier saved settings unread.
     */
    private static final String PREFS_NAME = "pref_afm";
    /**
     * Keys must match exactly, case included, between getSetting and saveSetting; changing one
     * makes values saved under the old key fall back to defaults.
     */
    protected static final String PREFS_VERSION_CODE = "version_code";
    protected static final String PREFS_SHOW_TUTORIAL = "show_tutorial";
    protected static final String PREFS_RECENT_ADDRESS = "recent_address";
    protected static final String PREFS_AUTO_CAPTURE = "auto_capture";
    protected static final String PREFS_SOUND_ON = "sound_on";
    protected static final String PREFS_LANGUAGE = "language";
    protected static final String PREFS_WARNING_MESSAGE = "warning_Message";
    protected static final String PREFS_ALARM_LIMIT = "alarm_limit";
    protected static final String PREFS_WARNING_MESSAGE_ON_DATE = "warning_Message_on_date";
    protected static final String PREFS_WARNING_LIMIT = "warning_Limit";
    protected static final String PREFS_WARNING_LIMIT_NUMBER = "warning_Limit_Number";
    protected static final String PREFS_UNIT = "unit";

    private Context mContext;
    /**
     * Created on the first getInstance call, it keeps that first Context; contexts passed on later
     * calls are ignored.
     */
    private static PreferenceManager st_preference = null;

    protected PreferenceManager(Context context) {
        mContext = context;

    }

    public static PreferenceManager getInstance(Context context) {
        if (st_preference == null)
            st_preference = new PreferenceManager(context);
        return st_preference;
    }

    public Preference getSetting() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Each call returns a new object, so edits to it stay in memory until passed to
        // saveSetting.
        Preference pref = new Preference();
        pref.versionCode = settings.getInt(PREFS_VERSION_CODE, 0);

        pref.showTutorial = settings.getBoolean(PREFS_SHOW_TUTORIAL, false);
        pref.recentAddress = settings.getString(PREFS_RECENT_ADDRESS, "");
        pref.autoCapture = settings.getBoolean(PREFS_AUTO_CAPTURE, false);
        pref.soundOn = settings.getBoolean(PREFS_SOUND_ON, false);
        pref.language = settings.getInt(PREFS_LANGUAGE, Consts.SETTING_LANGUAGE_TYPE_ENGLISH);
        pref.unit = settings.getInt(PREFS_UNIT, Consts.SETTING_UNIT_TYPE_BAC);
        // With nothing stored, alarmLimit and warningLimit come back as 2 and warningLimitNumber
        // as 10.
        pref.alarmLimit = settings.getInt(PREFS_ALARM_LIMIT, 2);
        pref.warningMessage = settings.getBoolean(PREFS_WARNING_MESSAGE, false);
        pref.warningMessageOnDate = settings.getString(PREFS_WARNING_MESSAGE_ON_DATE, "");
        pref.warningLimit = settings.getInt(PREFS_WARNING_LIMIT, 2);
        pref.warningLimitNumber = settings.getInt(PREFS_WARNING_LIMIT_NUMBER, 10);
        return pref;
    }

    public void saveSetting(Preference pref) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_VERSION_CODE, pref.versionCode);

        editor.putBoolean(PREFS_SHOW_TUTORIAL, pref.showTutorial);
        // Under the SharedPreferences contract, putting a null string removes the key, so the next
        // getSetting returns its default.
        editor.putString(PREFS_RECENT_ADDRESS, pref.recentAddress);
        editor.putBoolean(PREFS_AUTO_CAPTURE, pref.autoCapture);
        editor.putBoolean(PREFS_SOUND_ON, pref.soundOn);
        editor.putInt(PREFS_LANGUAGE, pref.language);
        editor.putInt(PREFS_UNIT, pref.unit);
        editor.putInt(PREFS_ALARM_LIMIT, pref.alarmLimit);
        editor.putBoolean(PREFS_WARNING_MESSAGE, pref.warningMessage);
        editor.putString(PREFS_WARNING_MESSAGE_ON_DATE, pref.warningMessageOnDate);
        editor.putInt(PREFS_WARNING_LIMIT, pref.warningLimit);
        editor.putInt(PREFS_WARNING_LIMIT_NUMBER, pref.warningLimitNumber);
        // commit writes synchronously on the calling thread, so all fields are stored together
        // before this method returns.
        editor.commit();
    }

    public void clearSetting() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in this file, versionCode included, so the next getSetting sees a
        // fresh-install state.
        editor.clear();
        editor.commit();
    }
}
