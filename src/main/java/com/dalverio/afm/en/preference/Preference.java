/*
 * Plain data holder for the app's saved settings; each field is filled from, and written back to,
 * one shared preferences key.
 */
package com.dalverio.afm.en.preference;

public class Preference {
    public int versionCode;
    public boolean showTutorial;
    public String recentAddress;
    public boolean autoCapture;
    public boolean soundOn;
    public int language;
    public boolean warningMessage;
    public String warningMessageOnDate;
    public int alarmLimit;
    public int warningLimit;
    public int warningLimitNumber;
    public int unit;
}
