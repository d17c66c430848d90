package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.dalverio.afm.en.service.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the breath-alcohol meter, a Bluetooth LE device these machines lack. It plays the
 * device's side of the protocol the app speaks (service ffe0; da01 status frames, da04 stored
 * readings, da20 commands) on Robolectric's Bluetooth shadows, from its own state and its caller's
 * input. Timing runs through a Handler on the main looper, so a run moves it by letting time pass.
 */
public class MeterStandIn {
	public static final String ADDRESS = "00:1A:7D:DA:71:13";

	private static final int STATE_MAIN = 0x01, STATE_WARM_UP = 0x05, STATE_WAIT_BLOW = 0x06,
			STATE_BLOWING = 0x07, STATE_ANALYZING = 0x08, STATE_RESULT = 0x09, STATE_START = 0x0A,
			STATE_ERROR = 0x81;
	private static final int CHUNK = 8;

	/** Device battery code, 1 (empty) to 4 (full). */
	public int battery = 4;
	public int usedCount = 0;
	/** Date of the last calibration; the meter must be calibrated again a year after it. */
	public Calendar calibrated = Calendar.getInstance();
	/** Warm-up time in 100 ms steps. */
	public int warmUpSteps = 20;
	/** Single readings stored on the meter, handed out on da04 once: the last chunk read empties the store. */
	public final List<Integer> storedReadings = new ArrayList<Integer>();
	/** Every command byte the app wrote to da20, in order. */
	public final List<Integer> commands = new ArrayList<Integer>();
	/** Alarm limit byte of the last da20 write. */
	public int alarmLimit;
	/** When set, the next da04 chunk request goes unanswered, once. */
	public boolean missChunkRequest;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter mAdapter;
	private final BluetoothDevice mDevice;
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mAppCallback;
	private BluetoothGattCharacteristic mDa01, mDa04, mDa20;
	private boolean mOn;
	private boolean mConnected, mLinking;
	private int mState = STATE_MAIN, mWarmUp, mDensity, mError;
	private boolean mCamera;

	private final Runnable mAdvertise = new Runnable() {
		@Override
		public void run() {
			if (!mOn) return;
			if (!mConnected) {
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(mAdapter).getLeScanCallbacks())) {
					cb.onLeScan(mDevice, -50, new byte[0]);
				}
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	public MeterStandIn() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevice = mAdapter.getRemoteDevice(ADDRESS);
		shadowOf(mDevice).setName(scanName() + " 01");
		shadowOf(mDevice).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				accept(gatt);
			}
		});
	}

	/**
	 * Switches the meter on: it advertises every second while no app is connected, and a
	 * connection the app has pending to it links.
	 */
	public MeterStandIn switchOn() {
		mOn = true;
		mHandler.removeCallbacks(mAdvertise);
		mHandler.post(mAdvertise);
		if (mGatt != null) link(mGatt);
		return this;
	}

	private static String scanName() {
		try {
			Field f = BluetoothLeService.class.getDeclaredField("SCAN_NAME");
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static UUID uuid(String s) {
		return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", s));
	}

	/** Takes every GATT the app opens to the meter, also while it is off: the meter decides the link. */
	private void accept(final BluetoothGatt gatt) {
		mGatt = gatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
		mDa01 = new BluetoothGattCharacteristic(uuid("da01"), props, perms);
		mDa04 = new BluetoothGattCharacteristic(uuid("da04"), props, perms);
		mDa20 = new BluetoothGattCharacteristic(uuid("da20"), props, perms);
		for (BluetoothGattCharacteristic ch : new BluetoothGattCharacteristic[] {mDa01, mDa04, mDa20}) {
			ch.setValue(new byte[] {0});
			service.addCharacteristic(ch);
			shadow.allowCharacteristicNotification(ch);
		}
		shadow.addDiscoverableService(service);
		mAppCallback = shadow.getGattCallback();
		shadow.setGattCallback(new DeviceSide());
		if (mOn) link(gatt);
	}

	/** The link comes up a moment after the app asked for it, or after the meter is switched on. */
	private void link(final BluetoothGatt gatt) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mOn && mGatt == gatt && !mConnected && !shadowOf(gatt).isClosed()) {
					mLinking = true;
					gatt.connect();
					mLinking = false;
				}
			}
		}, 300);
	}

	/** Sits between the app's callback and the shadow GATT: reads and writes reach the meter first. */
	private class DeviceSide extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != mGatt) return;
			if (newState == BluetoothProfile.STATE_CONNECTED && !mLinking) {
				// The app asks to connect: the meter links a moment later, and only while it is on.
				link(gatt);
				return;
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED && !mConnected) return;
			mConnected = newState == BluetoothProfile.STATE_CONNECTED;
			mAppCallback.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mAppCallback.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
			if (ch == mDa01) ch.setValue(frame());
			else if (ch == mDa04) ch.setValue(chunk(0));
			mAppCallback.onCharacteristicRead(gatt, ch, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			mAppCallback.onCharacteristicWrite(gatt, ch, status);
			byte[] v = ch.getValue();
			if (ch == mDa20) command(v);
			else if (ch == mDa04 && v.length >= 2) {
				if (missChunkRequest) missChunkRequest = false;
				else push(mDa04, chunk(v[1] & 0xFF));
			}
		}
	}

	private void command(byte[] v) {
		int cmd = v[0] & 0xFF;
		commands.add(cmd);
		if (v.length >= 8) alarmLimit = v[7] & 0xFF;
		if (cmd == 1) {
			mState = STATE_MAIN;
			push(mDa01, frame());
		} else if (cmd == 5) {
			startTest();
		}
	}

	private void startTest() {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(mAdvertise, 1000);
		mCamera = false;
		mDensity = 0;
		mError = 0;
		mWarmUp = warmUpSteps;
		send(STATE_WARM_UP);
		later(warmUpSteps * 100, new Runnable() {
			@Override
			public void run() {
				mWarmUp = 0;
				send(STATE_WARM_UP);
				later(500, new Runnable() {
					@Override
					public void run() {
						send(STATE_WAIT_BLOW);
					}
				});
			}
		});
	}

	/**
	 * The person blows into the meter with this breath density (the raw value the meter
	 * measures). With camera, the meter asks the app for a picture while the breath goes on.
	 */
	public void blow(final int density, boolean camera) {
		if (mState != STATE_WAIT_BLOW) return;
		send(STATE_BLOWING);
		if (camera) later(500, new Runnable() {
			@Override
			public void run() {
				mCamera = true;
				send(STATE_BLOWING);
			}
		});
		later(1500, new Runnable() {
			@Override
			public void run() {
				mCamera = false;
				send(STATE_ANALYZING);
				later(2000, new Runnable() {
					@Override
					public void run() {
						mDensity = density;
						usedCount++;
						send(STATE_RESULT);
					}
				});
			}
		});
	}

	/** The meter's own start button: tells the app a test is wanted. */
	public void pressStart() {
		send(STATE_START);
	}

	/** The meter reports an error with this code. */
	public void error(int code) {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(mAdvertise, 1000);
		mError = code;
		send(STATE_ERROR);
	}

	/** The meter drops the link (for example, switched off or out of range). */
	public void disconnect() {
		mOn = false;
		mHandler.removeCallbacksAndMessages(null);
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		if (gatt != null && mConnected) {
			mConnected = false;
			mAppCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	private void later(int ms, Runnable r) {
		mHandler.postDelayed(r, ms);
	}

	private void send(int state) {
		mState = state;
		push(mDa01, frame());
	}

	private void push(BluetoothGattCharacteristic ch, byte[] value) {
		if (mGatt == null || !mConnected) return;
		ch.setValue(value);
		mAppCallback.onCharacteristicChanged(mGatt, ch);
	}

	/** A 16-byte da01 status frame from the meter's state. */
	byte[] frame() {
		Calendar now = Calendar.getInstance();
		int year = calibrated.get(Calendar.YEAR);
		return new byte[] {(byte) mState, (byte) battery, (byte) (usedCount >> 8), (byte) usedCount,
				(byte) (year >> 8), (byte) year, (byte) (calibrated.get(Calendar.MONTH) + 1),
				(byte) calibrated.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
				(byte) now.get(Calendar.MINUTE), (byte) (mWarmUp >> 8), (byte) mWarmUp, (byte) (mCamera ? 1 : 0),
				(byte) (mDensity >> 8), (byte) mDensity, (byte) mError};
	}

	/** A da04 chunk: [total, offset, readings from offset as big-endian pairs]. */
	private byte[] chunk(int offset) {
		int total = storedReadings.size();
		int n = Math.max(0, Math.min(CHUNK, total - offset));
		byte[] b = new byte[2 + n * 2];
		b[0] = (byte) total;
		b[1] = (byte) offset;
		for (int i = 0; i < n; i++) {
			int r = storedReadings.get(offset + i);
			b[2 + i * 2] = (byte) (r >> 8);
			b[3 + i * 2] = (byte) r;
		}
		if (offset + n >= total) storedReadings.clear();
		return b;
	}
}
