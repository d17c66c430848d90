/*
 * Holds app-wide objects. onCreate stores the running instance in a static field and builds the
 * task and database managers. The Bluetooth LE service and device address stay null until callers
 * set them, and setting the service also copies the stored alarm limit into a static field on the
 * service class.
 */
package com.dalverio.afm.en.application;

import android.app.Application;

import com.dalverio.afm.en.data.DBManager;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.melvidex.sunlib.Manager.TaskManager;

public class App extends Application {
	protected static App st_app;
	
	private DBManager mDBManager;
	private TaskManager mTaskManager;
	private BluetoothLeService mLeService;
	private String mDeviceAddress;
	
	/**
	 * Returns the instance saved by onCreate. Before onCreate runs, it creates a bare App whose
	 * managers stay null, because only onCreate builds them.
	 */
	public static App getInstance() {
		if (st_app != null) {
			return st_app;
		}
		
		st_app = new App();
		return st_app;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		st_app = this;
		
		mTaskManager = new TaskManager();
		mDBManager = new DBManager(getApplicationContext());
	}
	
	public TaskManager getTaskManager() {
		return mTaskManager;
	}
	
	public DBManager getDBManager() {
		return mDBManager;
	}
	
	public BluetoothLeService getBLEService() {
		return mLeService;
	}
	
	public void setBLEService(BluetoothLeService service) {
		mLeService = service;
		
		Preference pref = PreferenceManager.getInstance(this).getSetting();
		BluetoothLeService.mAlarmLimit = pref.alarmLimit;
	}
	
	public String getDeviceAddress() {
		return mDeviceAddress;
	}
	
	public void setDeviceAddress(String address) {
		mDeviceAddress = address;
	}
}
