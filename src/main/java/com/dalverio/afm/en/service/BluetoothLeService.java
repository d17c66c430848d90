/*
 * Bound Android service that finds, connects to and talks with one Bluetooth LE device over GATT,
 * and reports each step to the rest of the app through broadcast intents. A client binds through
 * LocalBinder and calls initialize(). It then either calls scanLeDevice(), whose callback
 * broadcasts the address of the first device whose name contains the scan name, or calls connect()
 * with a known address. The GATT callback tracks mConnectionState, starts service discovery once
 * connected, enables notifications after discovery, and rebroadcasts read and notified
 * characteristic values with a status code. mBluetoothGatt is the one shared client handle:
 * connect() and the connected callback replace it, and close(), disconnect(), scans and the
 * disconnected callback clear it.
 */
package com.dalverio.afm.en.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalverio.afm.en.data.Consts;
import com.movisens.smartgattlib.Descriptor;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeService extends Service {
	/**
	 * Matched regardless of case in the scan callback, because the device name is upper-cased
	 * first, but matched with exact case in removeBondBleDevice().
	 */
	private static final String SCAN_NAME = "ALCOFIND EN";

	/**
	 * Internal connection stages kept in mConnectionState; only STATE_DISCOVERED makes
	 * isConnectionState() return true.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCOVERED = 3;
	private static final int STATE_SCANNING = 4;
	
	public static final String ACTION_GATT_CONNECTED = "com.android.afm.en.service.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.android.afm.en.service.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.android.afm.en.service.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.android.afm.en.service.ACTION_DATA_AVAILABLE";
	public static final String ACTION_SCAN_DEVICE = "com.android.afm.en.service.ACTION_SCAN_DEVICE";
	public static final String ACTION_CONNECT_ADDRESS = "com.android.afm.en.service.ACTION_CONNECT_ADDRESS";
	
	/**
	 * EXTRA_DATA holds an address string for ACTION_SCAN_DEVICE and ACTION_CONNECT_ADDRESS, and
	 * raw bytes for ACTION_DATA_AVAILABLE; EXTRA_STATUS is an int sent only with
	 * ACTION_DATA_AVAILABLE.
	 */
	public static final String EXTRA_DATA = "com.android.afm.en.service.EXTRA_DATA";
	public static final String EXTRA_STATUS = "com.android.afm.en.service.EXTRA_STATUS";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The single GATT client for the current device; null when none is held.
	 */
	private BluetoothGatt mBluetoothGatt;
	
	private Handler mLeScanningHandler;
	
	private int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Address of the last connect() call. connect() compares against it to reuse the client, and
	 * the disconnected callback resets it to an empty string.
	 */
	private String mBluetoothDeviceAddress;
	private String mLeScanAddress;
	
	public static String mTestNumber;
	/**
	 * Static, so it is shared by every instance; writeCharacteristic() sends its low 8 bits as the
	 * last payload byte.
	 */
	public static int mAlarmLimit;
	public static String mCalibrationDday;
	
	private final IBinder mBinder = new LocalBinder();
	
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("sunLog", "[BluetoothLeService_onBind]");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("sunLog", "[BluetoothLeService_onUnbind]");
		// Releasing the GATT client here means no connection is kept once the binding is dropped.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must run before scanLeDevice() and connect(), since it fetches the adapter they use and
	 * creates the scan-timeout Handler. That Handler binds to the calling thread's Looper, so call
	 * this on a thread that has one. Returns false when the manager or adapter is unavailable.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e("sunLog", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		// The manager is fetched once and reused, while the adapter and Handler are fetched again
		// on every call.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e("sunLog", "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		mLeScanningHandler = new Handler();
		return true;
	}
	
	/**
	 * Releases the client entirely, unlike disconnect(), and leaves mConnectionState unchanged.
	 */
	public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
	
	/**
	 * True only after services were discovered, not on a bare connection; setChangeStatus() relies
	 * on this so that its writes wait for discovery.
	 */
	public boolean isConnectionState() {
		Log.d("sunLog", "[BluetoothLeService_isConnectionState] State : " + mConnectionState);
		if (mConnectionState == STATE_DISCOVERED) {
			return true;
		} else {
			return false;
		}
	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device.getName() != null) {
				Log.d("sunLog", "[LeScanCallback_onLeScan] device name : " + device.getName());
				if (device.getName().toUpperCase().contains(SCAN_NAME)) {
					Log.e("sunLog", "[LeScanCallback_onLeScan] device find - " + device.getName());
					// Stops at the first match, so each scan sends at most one ACTION_SCAN_DEVICE;
					// a pending timeout then finds nothing left to stop.
					mBluetoothAdapter.stopLeScan(this);
					Intent intent = new Intent(ACTION_SCAN_DEVICE);
					intent.putExtra(EXTRA_DATA, device.getAddress());
					sendBroadcast(intent);
				}
			}
		}
	};
	
	/**
	 * A scanPeriod of -1 scans until a match or scanLeDevice(false) stops it. Any other value is a
	 * timeout in milliseconds; for example, 10000 stops the scan after ten seconds.
	 */
	public void scanLeDevice(boolean enable, int scanPeriod) {
		Log.d("sunLog", "[BluetoothLeService_scanLeDevice] enable : " + enable);
		// A timeout left from an earlier scan must not end this one.
		mLeScanningHandler.removeCallbacksAndMessages(null);
		if (enable) {
			if (scanPeriod != -1) {
				mLeScanningHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}, scanPeriod);
			}
			// The current link is asked to disconnect and the field is dropped, so a later
			// connect() starts a fresh client; the disconnected callback still closes the old one.
			if (mBluetoothGatt != null) {
	        	mBluetoothGatt.disconnect();
		        mBluetoothGatt = null;
	        }
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	public boolean connect(final String address, boolean hasPin) {
		Log.d("sunLog", "[BluetoothLeService_connect] address : " + address);
		// address must not be null, because isEmpty() is called on it. An empty address, such as
		// the one left after a disconnect, fails here.
		if (mBluetoothAdapter == null || address.isEmpty()) {
			Log.w("sunLog", "[BluetoothLeService_connect] BluetoothAdapter가 초기화 되지 않거나 기기 어드레스가 없음.");
			return false;
		}
		// Same address with a client still held: that client is reconnected instead of a new one
		// being built. After close() the field is null, so this branch is skipped.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d("sunLog", "[BluetoothLeService_connect] 이미 연결된 기기임.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w("sunLog", "[BluetoothLeService_connect] 어드레스의 정보가 잘못 됨.");
			return false;
		}
		
		// A client held for another device is closed first, so only one client exists at a time.
		if (mBluetoothGatt != null) {
        	mBluetoothGatt.close();
	        mBluetoothGatt = null;
        }
        Log.d("sunLog", "[BluetoothLeService_connect] 기기 연결 시작");
		
        // autoConnect is true, so the link forms whenever the device comes into range, and the
        // connected callback may arrive long after this method returns true.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        // Clear the cached GATT services through the hidden refresh() method
        try {
             if (mBluetoothGatt != null) {
                  Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
                  boolean refreshed = ((Boolean)refreshMethod.invoke(mBluetoothGatt)).booleanValue();
                  Log.d("sunLog", "[BluetoothLeService_connect] BluetoothGatt refresh - " + refreshed);
             }
	    } catch (Exception e) {
	         // A failed reflective call is ignored, and the connection attempt goes on either way.
	         ;
	    }
	    
		// Recorded here so that the ACTION_CONNECT_ADDRESS broadcast after discovery carries this
		// address.
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}
	
	/**
	 * Sets a fixed PIN on the device and confirms pairing through hidden BluetoothDevice methods
	 * reached by reflection. Any failure is printed and dropped, so the caller gets no result.
	 */
	public void setBluetoothPairingPin(BluetoothDevice device) {
		String pass = "000000";
		try {
	        Method convertPinMethod = BluetoothDevice.class.getMethod("convertPinToBytes", new Class[] {String.class});
	        // convertPinToBytes is static, so the receiver passed to invoke is ignored.
	        byte[] pinBytes = (byte[]) convertPinMethod.invoke(BluetoothDevice.class, pass);
	        Method setPinMethod = device.getClass().getMethod("setPin", byte[].class);
	        setPinMethod.invoke(device, new Object[] {pinBytes});
	        	try {
	        		device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Requests a disconnect and drops the reference at once. mConnectionState changes only when
	 * onConnectionStateChange reports the disconnect and closes that client.
	 */
	public void disconnect() {
		Log.w("sunLog", "[BluetoothLeService_disconnect] 기기 연결 끊음");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        
        mBluetoothGatt.disconnect();
        mBluetoothGatt = null;
    }
	
	/**
	 * Null when no client is held; otherwise the services found by the last discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}
	
	/**
	 * uuid is the short form, which getFullUUID() expands and looks up inside the
	 * Consts.BLE_SERVICE_UUID service. A missing service or characteristic silently skips the
	 * read; otherwise the value arrives later in onCharacteristicRead.
	 */
	public void readCharacteristic(String uuid) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		UUID serv_uuid = getFullUUID(Consts.BLE_SERVICE_UUID);
		UUID char_uuid = getFullUUID(uuid);
		BluetoothGattService serv = mBluetoothGatt.getService(serv_uuid);
		if (serv == null) return;
		BluetoothGattCharacteristic charac = serv.getCharacteristic(char_uuid);
		if (charac == null) return;
		mBluetoothGatt.readCharacteristic(charac);
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic charac) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(charac);
	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			Log.w("sunLog", "[BluetoothGattCallback_onConnectionStateChange] - " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The client that connected is the link, also one that auto-connected after
				// disconnect() or a scan let go of it.
				mBluetoothGatt = gatt;
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				
				broadcastUpdate(intentAction);
				// discoverServices() is called inside this log statement, so removing the line
				// would stop discovery and the service would never reach STATE_DISCOVERED.
				Log.w("sunLog", "[BluetoothGattCallback_onConnectionStateChange] " + mBluetoothGatt.discoverServices());
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The client that dropped is closed even when disconnect() or a scan has already
				// let go of it; the field is cleared only if it still holds that client.
				gatt.close();
				if (mBluetoothGatt == gatt) {
			        mBluetoothGatt = null;
		        }
				intentAction = ACTION_GATT_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				// Cleared so that the next connect() to the same address builds a new client
				// instead of reusing one.
				mBluetoothDeviceAddress = "";
				
				broadcastUpdate(intentAction);
				Log.w("sunLog", "[BluetoothGattCallback_onConnectionStateChange] Disconnected server.");
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.w("sunLog", "[BluetoothGattCallback_onServicesDiscovered] status : " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mConnectionState = STATE_DISCOVERED;
				
				setNotification();
				
				Intent intent = new Intent(ACTION_CONNECT_ADDRESS);
				intent.putExtra(EXTRA_DATA, mBluetoothDeviceAddress);
				sendBroadcast(intent);
				
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}
		
		@Override
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
			// Only successful reads are forwarded. The hex string is built for the log only; for
			// example, the bytes {0x0A, -1} log as "0A FF ".
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("sunLog", "-----------------------------------------------------");
				byte[] data = characteristic.getValue();
				StringBuilder sb = new StringBuilder();
		        for (byte b : data) {
		            sb.append(String.format("%02X ", b));
		        }
				Log.i("sunLog", "[onCharacteristicRead] uuid - " + characteristic.getUuid());
				Log.i("sunLog", "[onCharacteristicRead] value - " + sb.toString());
				
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}
	    
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	                                        BluetoothGattCharacteristic characteristic) {
	    	Log.i("sunLog", "-----------------------------------------------------");
	    	Log.i("sunLog", "[onCharacteristicChanged] uuid - " + characteristic.getUuid());
			byte[] data = characteristic.getValue();
			StringBuilder sb = new StringBuilder();
	        for (byte b : data) {
	            sb.append(String.format("%02X ", b));
	        }
	        Log.i("sunLog", "[onCharacteristicChanged] data - " + sb.toString());
	        
	        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
	    }
	    
	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	    		BluetoothGattCharacteristic characteristic,
			    int status) {
	    	// Write completions are only logged and nothing is broadcast, so receivers never learn
	    	// whether a write succeeded.
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
	    		Log.w("sunLog", "-----------------------------------------------------");
	    		byte[] data = characteristic.getValue();
		    	StringBuilder sb = new StringBuilder();
		        for (byte b : data) {
		            sb.append(String.format("%02X ", b));
		        }
	    		Log.w("sunLog", "[onCharacteristicWrite] uuid - " + characteristic.getUuid());
	    		Log.w("sunLog", "[onCharacteristicWrite] value - " + sb.toString());
	    	}
	    }
	};

	/**
	 * Expands a 16-bit short UUID into the Bluetooth base UUID; for example, "ffe1" gives
	 * 0000ffe1-0000-1000-8000-00805f9b34fb. The string is inserted as is, so it should be four hex
	 * digits.
	 */
	private UUID getFullUUID(String uuid) {
		return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", uuid));
	}
	
	/**
	 * Called from onServicesDiscovered once the client holds discovered services. It enables
	 * notifications on the matching characteristics of the device service.
	 */
	public void setNotification() {
		List<BluetoothGattService> gattServices = getSupportedGattServices();
		for (BluetoothGattService gattService : gattServices) {
			if (!gattService.getUuid().equals(getFullUUID(Consts.BLE_SERVICE_UUID)))
				continue;
			
			List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				UUID char_uuid = gattCharacteristic.getUuid();
				if (char_uuid.equals(getFullUUID(Consts.BLE_CHAR_01_UUID)) || char_uuid.equals(getFullUUID(Consts.BLE_CHAR_04_UUID))) {
					Log.w("sunLog", "[BluetoothLeService_setNotification] FIND UUID : " 
											+ gattCharacteristic.getUuid());
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
				}
				if (char_uuid.equals(getFullUUID(Consts.BLE_CHAR_20_UUID))) {
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
				}
				// Only this characteristic also gets its client configuration descriptor written;
				// for the others, notification is enabled only on the phone's side.
				if (gattCharacteristic.getUuid().equals(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))) {
					Log.i("sunLog", "[setNotification] FIND : 0000ffe1 ------------------");
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
					BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
	                if(descriptor != null) {
	                       descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	                       mBluetoothGatt.writeDescriptor(descriptor);
	                }
				}
			}
			// Only the first service that matches Consts.BLE_SERVICE_UUID is handled.
			break;
		}
	}
	
	private void broadcastUpdate(final String action) {
		Log.d("sunLog", "[BluetoothLeService_broadcastUpdate] action : " + action);
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	/**
	 * The status tags the payload by its source: BLE_STATUS_SINGLE_TEST_DATA for
	 * Consts.BLE_CHAR_04_UUID, and 0 for BLE_CHAR_01_UUID or any other characteristic. A null or
	 * empty value sends no broadcast at all.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		UUID char_uuid = characteristic.getUuid();
		
		byte[] data = characteristic.getValue();
		int status = 0;
		if (char_uuid.equals(getFullUUID(Consts.BLE_CHAR_01_UUID))) {
			status = 0;
		} else if (char_uuid.equals(getFullUUID(Consts.BLE_CHAR_04_UUID))) {
			status = Consts.BLE_STATUS_SINGLE_TEST_DATA;
		}
		if (data != null && data.length > 0) {
			StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(String.format("%02X ", b));
            }
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_DATA, data);
            sendBroadcast(intent);
		}
	}
	
	/**
	 * Maps a status to a command written to Consts.BLE_CHAR_20_UUID. It does nothing with a null
	 * service, before discovery, or for an unlisted status. Each case passes two bytes, but
	 * writeCharacteristic() sends only the first, together with the current time and alarm limit.
	 */
	public static void setChangeStatus(BluetoothLeService serv, int status) {
		if (serv == null) return;
		if (!serv.isConnectionState()) return;
		Log.i("sunLog", "-----------------------------------------------------");
		Log.i("sunLog", "[setChangeStatus] status - " + status);
		switch (status) {
		case Consts.BLE_STATUS_PAIRING_START:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{1, 1});
			break;
		case Consts.BLE_STATUS_WARM_UP_TIME:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{5, 5});
			break;
		case Consts.BLE_STATUS_WAIT_BLOW:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{6, 6});
			break;
		case Consts.BLE_STATUS_BLOWING:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{7, 7});
			break;
		case Consts.BLE_STATUS_ANALYZING:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{8, 8});
			break;
		case Consts.BLE_STATUS_RESULT_DENSITY:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{9, 9});
			break;
		case Consts.BLE_STATUS_SELECT_USER:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{11, 11});
			break;
		case Consts.BLE_STATUS_GAME_MEMBER_NUMBER:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{75, 75});
			break;
		case Consts.BLE_STATUS_GAME_MEMBER_INFO:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{76, 76});
			break;
		case Consts.BLE_STATUS_DATA:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{81, 81});
			break;
		case Consts.BLE_STATUS_HOW_TO_USE:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{97, 97});
			break;
		case Consts.BLE_STATUS_SETTING:
			serv.writeCharacteristic(Consts.BLE_CHAR_20_UUID, 
						new byte[]{113, 113});
			break;
		default:
			break;
		}
	}

	/**
	 * Writes buffer unchanged, unlike writeCharacteristic(), which wraps one byte in a timestamped
	 * payload. The returned flag only shows that the write was started; completion is reported in
	 * onCharacteristicWrite.
	 */
	public void writeSingleCharacteristic(String uuid, byte[] buffer) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("sunLog", "BluetoothAdapter not initialized");
			return;
		}
		UUID serv_uuid = getFullUUID(Consts.BLE_SERVICE_UUID);
		UUID char_uuid = getFullUUID(uuid);
		BluetoothGattService serv = mBluetoothGatt.getService(serv_uuid);
		if (serv == null) return;
		BluetoothGattCharacteristic charac = serv.getCharacteristic(char_uuid);
		if (charac == null) return;
		
		charac.setValue(buffer);
		
		boolean succ = mBluetoothGatt.writeCharacteristic(charac);
		StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02X ", b));
        }
        
		Log.w("sunLog", "write Single char [ " + uuid + " : " + sb.toString() + " ] : " + succ);
	}

	/**
	 * buffer must hold at least one byte, and only buffer[0] is used.
	 */
	public void writeCharacteristic(String uuid, byte[] buffer) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("sunLog", "BluetoothAdapter not initialized");
			return;
		}
		
		// Payload: status, year (high, low), month, day, hour, minute, alarm limit
		byte[] value = new byte[8];
		value[0] = buffer[0];

		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		// Calendar months start at 0, so January becomes 1.
		int month = today.get(Calendar.MONTH) + 1;
		int day = today.get(Calendar.DAY_OF_MONTH);
		int hour = today.get(Calendar.HOUR_OF_DAY);
		int min = today.get(Calendar.MINUTE);
		
		// The year is split big-endian into two bytes; for example, 0x1234 gives 0x12 then 0x34.
		// Every other field fits in one byte, and mAlarmLimit keeps only its low 8 bits, so 300
		// would send 44.
		value[1] |= (year & 0xFF00) >> 8;
		value[2] |= year & 0xFF;
		value[3] |= month & 0xFF;
		value[4] |= day & 0xFF;
		value[5] |= hour & 0xFF;
		value[6] |= min & 0xFF;
		value[7] |= mAlarmLimit & 0xFF;
		
		UUID serv_uuid = getFullUUID(Consts.BLE_SERVICE_UUID);
		UUID char_uuid = getFullUUID(uuid);
		BluetoothGattService serv = mBluetoothGatt.getService(serv_uuid);
		if (serv == null) return;
		BluetoothGattCharacteristic charac = serv.getCharacteristic(char_uuid);
		if (charac == null) return;
		
		charac.setValue(value);
		
		boolean succ = mBluetoothGatt.writeCharacteristic(charac);
		StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X ", b));
        }
        
		Log.w("sunLog", "write char [ " + uuid + " : " + sb.toString() + " ] : " + succ);
	}
	
	/**
	 * Removes the bond of every paired device whose name contains the scan name, through the
	 * hidden removeBond method. It uses the activity's Bluetooth manager, so it needs no running
	 * service, and any reflection failure is dropped.
	 */
	public static void removeBondBleDevice(Activity activity) {
		BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice dev : pairedDevices) {
				if (dev.getName() != null && dev.getName().contains(SCAN_NAME)) {
					try {
						dev.getClass().getMethod("removeBond", (Class[])null).invoke(dev, (Object[])null);
					} catch (Exception e) {
						
					}
				}
			}
		}
	}
}
