/*
 * Converts between measurement units, language or unit names and their stored integer forms, and
 * decodes raw Bluetooth packets into BluetoothData. Names map to 1-based positions in string-array
 * resources, where 0 means not found. convertUnitToValue scales a displayed reading up to a stored
 * integer, and convertValueToUnit and convertValueToUnitString scale it back down. checkDataResult
 * parses one packet according to its status: either a list of single-test readings or a fixed
 * 16-byte device state.
 */
package com.dalverio.afm.en.data;

import android.content.Context;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.Log.Log;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class AFMUtil {
	
	/**
	 * One decoded packet. arrSingleData is filled only for single-test data and stays null for
	 * state packets.
	 */
	public static class BluetoothData {
		public int status;
		public int battery;
		public int usedCount;
		public int dDay;
		public int waitingTime;
		public int density;
		public int error;
		public boolean camera;
		
		public int[] arrSingleData;
		
		public BluetoothData() {
			status = 0;
			battery = 0;
			usedCount = 0;
			dDay = 0;
			waitingTime = 0;
			camera = false;
			density = 0;
			error = 0;
		}
	};
	
	/**
	 * Case-insensitive search that returns the 1-based position, so the first entry gives 1 and no
	 * match gives 0. A null language throws on equalsIgnoreCase.
	 */
	public static int convertLanguageStringToIndex(String language, Context context) {
		String[] arrLanguage = context.getResources().getStringArray(R.array.language);
		for (int i = 0; i < arrLanguage.length; i++) {
			if (language.equalsIgnoreCase(arrLanguage[i])) {
				return i + 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Inverse of the lookup above: index 1 returns the first entry, and 0 or a value past the end
	 * returns an empty string.
	 */
	public static String convertLanguageIndexToString(int index, Context context) {
		String[] arrLanguage = context.getResources().getStringArray(R.array.language);
		if (index == 0 || index > arrLanguage.length) {
			return "";
		}
		
		return arrLanguage[index - 1];
	}
	
	/**
	 * Same scheme as the language lookup: 1-based result, 0 when no name matches.
	 */
	public static int convertUnitStringToIndex(String unit, Context context) {
		String[] arrUnit = context.getResources().getStringArray(R.array.unit);
		for (int i = 0; i < arrUnit.length; i++) {
			if (unit.equalsIgnoreCase(arrUnit[i])) {
				return i + 1;
			}
		}
		
		return 0;
	}
	
	public static String convertUnitIndexToString(int index, Context context) {
		String[] arrUnit = context.getResources().getStringArray(R.array.unit);
		if (index == 0 || index > arrUnit.length) {
			return "";
		}
		
		return arrUnit[index - 1];
	}
	
	/**
	 * Display value to stored integer, truncated toward zero; unknown type gives 0. Examples: BAC
	 * 0.05 and promille 0.5 give 500, BAC 0.009 gives 90, µg/l 250 gives 500, mg/l 0.25 gives 525,
	 * mg/100ml 50 gives 500.
	 */
	public static int convertUnitToValue(int unitType, float unit) {
		int value = 0;
		// The float's short decimal form, so 0.009 stays 0.009 and not 0.00899999.
		BigDecimal bd = new BigDecimal(String.valueOf(unit));

		switch (unitType) {
		case Consts.SETTING_UNIT_TYPE_BAC:
			value = bd.multiply(new BigDecimal(10000)).intValue();
			break;
		case Consts.SETTING_UNIT_TYPE_PROMILLE:
			value = bd.multiply(new BigDecimal(1000)).intValue();
			break;
		case Consts.SETTING_UNIT_TYPE_UG_L:
			value = (int)(unit * 2);
			break;
		case Consts.SETTING_UNIT_TYPE_MG_L:
			value = bd.multiply(new BigDecimal(100 * 21)).intValue();
			break;
		case Consts.SETTING_UNIT_TYPE_MG_100ML:
			value = (int)(unit * 10);
			break;
		}

		return value;
	}
	
	/**
	 * Reverses convertUnitToValue by dividing by the same factor. For example, BAC 500 gives 0.05
	 * and mg/l 525 gives 525/100/21 = 0.25. An unknown type returns the value unchanged.
	 */
	public static float convertValueToUnit(int unitType, int value) {
		float unit = value;

		switch (unitType) {
		case Consts.SETTING_UNIT_TYPE_BAC:
			unit = value / 10000.0f;
			break;
		case Consts.SETTING_UNIT_TYPE_PROMILLE:
			unit = value / 1000.0f;
			break;
		case Consts.SETTING_UNIT_TYPE_UG_L:
			unit = value / 2.0f;
			break;
		case Consts.SETTING_UNIT_TYPE_MG_L:
			// Computed in double and then narrowed, so both divisions keep full precision before
			// the cast.
			unit = (float) (value / 100.0 / 21.0);
			break;
		case Consts.SETTING_UNIT_TYPE_MG_100ML:
			unit = value / 10.0f;
			break;
		}

		return unit;
	}
	
	/**
	 * Like convertValueToUnit, but truncates (ROUND_DOWN) to a fixed number of decimals per unit:
	 * 3 for BAC, 2 for promille and mg/l, 0 for the rest. For example, BAC 505 gives 0.0505 and
	 * then "0.050". String.valueOf keeps the float's short form, so the truncation works on 0.0505
	 * rather than on its binary expansion.
	 */
	public static String convertValueToUnitString(int unitType, int value) {
		String strUnit;
		float unit = value;

		switch (unitType) {
		case Consts.SETTING_UNIT_TYPE_BAC:
		{
			unit = value / 10000.0f;
		    BigDecimal bd = new BigDecimal(String.valueOf(unit));
		    BigDecimal result = bd.setScale(3, BigDecimal.ROUND_DOWN);
			strUnit = result.toString();
		}
			break;
		case Consts.SETTING_UNIT_TYPE_PROMILLE:
		{
			unit = value / 1000.0f;
		    BigDecimal bd = new BigDecimal(String.valueOf(unit));
		    BigDecimal result = bd.setScale(2, BigDecimal.ROUND_DOWN);
			strUnit = result.toString();
		}
			break;
		case Consts.SETTING_UNIT_TYPE_UG_L:
		{
			unit = value / 2.0f;
		    BigDecimal bd = new BigDecimal(String.valueOf(unit));
		    BigDecimal result = bd.setScale(0, BigDecimal.ROUND_DOWN);
			strUnit = result.toString();
		}
			break;
		case Consts.SETTING_UNIT_TYPE_MG_L:
		{
			unit = (float) (value / 100.0 / 21.0);
		    BigDecimal bd = new BigDecimal(String.valueOf(unit));
		    BigDecimal result = bd.setScale(2, BigDecimal.ROUND_DOWN);
			strUnit = result.toString();
		}
			break;
		case Consts.SETTING_UNIT_TYPE_MG_100ML:
		{
			unit = value / 10.0f;
		    BigDecimal bd = new BigDecimal(String.valueOf(unit));
		    BigDecimal result = bd.setScale(0, BigDecimal.ROUND_DOWN);
			strUnit = result.toString();
		}
			break;
		default:{
		    BigDecimal bd = new BigDecimal(String.valueOf(unit));
		    BigDecimal result = bd.setScale(0, BigDecimal.ROUND_DOWN);
			strUnit = result.toString();
		}
			break;
		}
		
		return strUnit.replace(",", ".");
	}
	
	/**
	 * Returns null for an unknown unit type. Callers such as getGraphCellDistance check for that.
	 */
	public static String[] getUnitStepList(int unitType, Context context) {
		String[] strUnit = null;
		
		switch (unitType) {
		case Consts.SETTING_UNIT_TYPE_BAC:
			strUnit = context.getResources().getStringArray(R.array.unit_bac);
			break;
		case Consts.SETTING_UNIT_TYPE_PROMILLE:
			strUnit = context.getResources().getStringArray(R.array.unit_promille);
			break;
		case Consts.SETTING_UNIT_TYPE_UG_L:
			strUnit = context.getResources().getStringArray(R.array.unit_ug_l);
			break;
		case Consts.SETTING_UNIT_TYPE_MG_L:
			strUnit = context.getResources().getStringArray(R.array.unit_mg_l);
			break;
		case Consts.SETTING_UNIT_TYPE_MG_100ML:
			strUnit = context.getResources().getStringArray(R.array.unit_mg_100ml);
			break;
		}
		
		return strUnit;
	}
	
	/**
	 * The step between the first two entries of the unit's list. For example, a list starting
	 * 0.00, 0.02 gives 0.02. An unknown type gives 0, and a list with fewer than two entries would
	 * throw.
	 */
	public static float getGraphCellDistance(int unitType, Context context) {
		String[] strUnit = getUnitStepList(unitType, context);
		float cellDistance = 0.0f;
		
		if (strUnit != null) {
			cellDistance = Float.parseFloat(strUnit[1]) - Float.parseFloat(strUnit[0]);
		}
		
		return cellDistance;
	}
	
	/**
	 * Single-test packets carry 16-bit big-endian readings after a 2-byte header. Every other
	 * status needs at least 16 bytes and returns null when shorter. The & 0xFF00 and & 0x00FF
	 * masks undo Java's sign extension of bytes: 0x01, 0xF4 gives 256 + 244 = 500, whereas the
	 * unmasked 0xF4 would be -12.
	 */
	public static BluetoothData checkDataResult(int status, byte[] data) {
		BluetoothData result = new BluetoothData();
		
		if (status == Consts.BLE_STATUS_SINGLE_TEST_DATA) {
			result.status = Consts.BLE_STATUS_SINGLE_TEST_DATA;
			
			if (data.length >= 2) {
				// A trailing odd byte is ignored. For example, 7 bytes give (7-2)/2 = 2 readings,
				// from bytes 2-3 and 4-5. Data shorter than 2 bytes leaves arrSingleData null.
				int numData = (data.length - 2) / 2;
				result.arrSingleData = new int[numData];
				
				for (int i = 0; i < numData; i++) {
					int nAlco = 0;
					
					int nStart = (i * 2) + 2;
					nAlco |= (data[nStart + 0] << 8) & 0xFF00;
					nAlco |= (data[nStart + 1] << 0) & 0x00FF;
					result.arrSingleData[i] = nAlco;
				}
			}
		} else {
			if (data.length < 16) {
				return null;
			}
			
			// map the device state code to a BLE status
			switch (data[0]) {
			case 0x01:
				result.status = Consts.BLE_STATUS_PAIRING_START;
				break;
			case 0x05:
				result.status = Consts.BLE_STATUS_WARM_UP_TIME;
				break;
			case 0x06:
				result.status = Consts.BLE_STATUS_WAIT_BLOW;
				break;
			case 0x07:
				result.status = Consts.BLE_STATUS_BLOWING;
				break;
			case 0x08:
				result.status = Consts.BLE_STATUS_ANALYZING;
				break;
			case 0x09:
				result.status = Consts.BLE_STATUS_RESULT_DENSITY;
				break;
			case 0x0A:
				result.status = Consts.BLE_STATUS_START_TEST;
				break;
			case (byte)0x81:
				result.status = Consts.BLE_STATUS_ERROR;
				break;
			}
			
			// Battery codes 1 to 4 become levels 0 to 3. Any other code keeps the default of 0.
			switch (data[1]) {
			case 0x01:
				result.battery = 0;
				break;
			case 0x02:
				result.battery = 1;
				break;
			case 0x03:
				result.battery = 2;
				break;
			case 0x04:
				result.battery = 3;
				break;
			}
			
			int nUsedCount = 0;
			nUsedCount |= (data[2] << 8) & 0xFF00;
			nUsedCount |= (data[3] << 0) & 0x00FF;
			result.usedCount = nUsedCount;
			
			// Bytes 4 to 9 hold a date and time. Only year, month and day feed the day count; hour
			// and minute appear only in the log line.
			int year = 0;
			year |= (data[4] << 8) & 0xFF00;
			year |= (data[5] << 0) & 0x00FF;
			int month = (data[6] << 0) & 0x00FF;
			int day = (data[7] << 0) & 0x00FF;
			int hour = (data[8] << 0) & 0x00FF;
			int min = (data[9] << 0) & 0x00FF;
			
			Log.w("sunLog", String.valueOf(year) + "년" + String.valueOf(month) + "월" + String.valueOf(day) + "일" + String.valueOf(hour) + "시" + String.valueOf(min) + "분");
			
			Date dateToday = new Date();
			Calendar today = Calendar.getInstance();
			today.setTime(dateToday);
			
			// An all-zero date counts from now, and a complete date counts from that day; either
			// way one year is added. A partly zero date sets dDay to 0. Month is 1-based from the
			// device but 0-based in Calendar, hence month - 1. set(year, month, day) keeps the
			// current time of day.
			boolean dDayOK = true;
			Calendar dday = Calendar.getInstance();
			if (year == 0 && month == 0 && day == 0) {
				dday.setTime(dateToday);
				dday.add(Calendar.YEAR, 1);
			} else if (year != 0 && month != 0 && day != 0) {
				dday.set(year, month - 1, day);
				dday.add(Calendar.YEAR, 1);
			} else {
				dDayOK = false;
			}
			
			if (dDayOK) {
				// Whole-day counts come from integer division of epoch milliseconds, so day
				// boundaries fall at UTC midnight. The result is negative before the date plus one
				// year: ten days before it gives -10 + 1 = -9, and on the day itself it gives 1.
				long todayEpochDay = today.getTimeInMillis() / (1000 * 60 * 60 * 24);
				long ddayEpochDay = dday.getTimeInMillis() / (1000 * 60 * 60 * 24);
				result.dDay = (int) (todayEpochDay - ddayEpochDay) + 1;
			} else {
				result.dDay = 0;
			}
			
			int nWarmupTime = 0;
			nWarmupTime |= (data[10] << 8) & 0xFF00;
			nWarmupTime |= (data[11] << 0) & 0x00FF;
			result.waitingTime = nWarmupTime;
			// A warm-up packet with zero remaining time is reported as warm-up complete instead.
			if (result.status == Consts.BLE_STATUS_WARM_UP_TIME && nWarmupTime == 0) {
				result.status = Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE;
			}
			
			// Only the exact value 1 turns the camera flag on.
			if (((data[12] << 0) & 0x00FF) == 1) {
				result.camera = true;
			} else {
				result.camera = false;
			}
			// Blowing while the camera flag is set gets its own status, so callers can tell the
			// two cases apart.
			if (result.status == Consts.BLE_STATUS_BLOWING && result.camera) {
				result.status = Consts.BLE_STATUS_BLOWING_CAMERA;
			}
			
			int nDensity = 0;
			nDensity |= (data[13] << 8) & 0xFF00;
			nDensity |= (data[14] << 0) & 0x00FF;
			result.density = nDensity;
			
			int nError = 0;
			nError |= (data[15] << 0) & 0x00FF;
			result.error = nError;
		}
		
		return result;
	}
	
}
