/*
 * Shared constants: Bluetooth service and characteristic identifiers, status codes exchanged with
 * the Bluetooth layer, unit and language type codes, and numeric limits. Unit types run from 1 to
 * 5, matching the 1-based positions returned by AFMUtil's unit converters and the cases in its
 * scaling switches.
 */
package com.dalverio.afm.en.data;

public class Consts {
	/**
	 * Short hexadecimal UUID fragments stored as strings, not full UUIDs.
	 */
	public static final String BLE_CHAR_01_UUID = "da01";
	public static final String BLE_CHAR_20_UUID = "da20";
	public static final String BLE_CHAR_04_UUID = "da04";
	public static final String BLE_SERVICE_UUID = "ffe0";
	
	/**
	 * App-side status codes. They do not equal the raw device state bytes, which
	 * AFMUtil.checkDataResult translates (device 0x06 becomes 0x08 here). WARM_UP_TIME_COMPLETE
	 * and BLOWING_CAMERA are derived there from other packet fields, and the REQUEST_ codes are
	 * never produced by that parser.
	 */
	public static final int BLE_STATUS_REQUEST_PAIRING_START = 0x01;
	public static final int BLE_STATUS_PAIRING_START = 0x02;
	public static final int BLE_STATUS_REQUEST_SINGLE_TEST_DATA = 0x03;
	public static final int BLE_STATUS_SINGLE_TEST_DATA = 0x04;
	public static final int BLE_STATUS_REQUEST_WARM_UP_TIME = 0x05;
	public static final int BLE_STATUS_WARM_UP_TIME = 0x06;
	public static final int BLE_STATUS_WARM_UP_TIME_COMPLETE = 0x07;
	public static final int BLE_STATUS_WAIT_BLOW = 0x08;
	public static final int BLE_STATUS_BLOWING = 0x09;
	public static final int BLE_STATUS_BLOWING_CAMERA = 0x0A;
	public static final int BLE_STATUS_ANALYZING = 0x0B;
	public static final int BLE_STATUS_RESULT_DENSITY = 0x0C;
	public static final int BLE_STATUS_START_TEST = 0x0D;
	public static final int BLE_STATUS_ERROR = 0x0E;
	public static final int BLE_STATUS_SELECT_USER = 0x0F;
	public static final int BLE_STATUS_GAME_MEMBER_NUMBER = 0x10;
	public static final int BLE_STATUS_GAME_MEMBER_INFO = 0x11;
	public static final int BLE_STATUS_DATA = 0x14;
	public static final int BLE_STATUS_HOW_TO_USE = 0x15;
	public static final int BLE_STATUS_SETTING = 0x16;
	
	/**
	 * Selects the scaling factor in AFMUtil's conversions; any other value leaves numbers
	 * unscaled.
	 */
	public static final int SETTING_UNIT_TYPE_BAC = 0x01;
	public static final int SETTING_UNIT_TYPE_PROMILLE = 0x02;
	public static final int SETTING_UNIT_TYPE_UG_L = 0x03;
	public static final int SETTING_UNIT_TYPE_MG_L = 0x04;
	public static final int SETTING_UNIT_TYPE_MG_100ML = 0x05;
	
	/**
	 * Language codes also start at 1, in line with the 1-based language lookup, where 0 means not
	 * found.
	 */
	public static final int SETTING_LANGUAGE_TYPE_ENGLISH = 0x01;
	public static final int SETTING_LANGUAGE_TYPE_GERMANY = 0x02;
	public static final int SETTING_LANGUAGE_TYPE_POLISH = 0x03;
	public static final int SETTING_LANGUAGE_TYPE_SWEDISH = 0x04;
	public static final int SETTING_LANGUAGE_TYPE_FRANCH = 0x05;
	public static final int SETTING_LANGUAGE_TYPE_SPANISH = 0x06;
	
	public static final int WARNING_TEST_NUMBER_COUNT = 450;
	public static final int ERROR_TEST_NUMBER_COUNT = 500;
	
	public static final int WARNING_CALIBRATION_DAY = -20;
	public static final int ERROR_CALIBRATION_DAY = 0;
	
	public static final int TEST_RESULT_MIN = 85;
	public static final int TEST_RESULT_MAX = 1050;
	
	public static final int DATA_TYPE_MINE = 0x01;
	public static final int DATA_TYPE_FRIEND = 0x02;
}
