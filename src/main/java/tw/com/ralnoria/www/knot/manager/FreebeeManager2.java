/*
 * Finds, connects to and exchanges data with a Bluetooth LE wearable through the platform GATT
 * API, and reports results to a single FreebeeManagerCallback. The flow is: a start*Scan method
 * filters advertisements by name prefix and reports each new address through getDevice.
 * connectDevice then stops every scan, arms a 45-second watchdog and opens the GATT link. Service
 * discovery, enabling notifications and the descriptor write follow, and deviceReady fires when
 * that write succeeds. After that, writeApi sends bytes and each notification comes back through
 * readApi. The watchdog timer, the ready flag and the shared GATT handle tie these steps together,
 * so the calls must follow this order.
 */
package tw.com.ralnoria.www.knot.manager;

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
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class FreebeeManager2 extends Service {
	/**
	 * True only once the notification descriptor write has succeeded; every scan start,
	 * retrieveDevice and link drop resets it, and isConnect relies on it to mean "ready for
	 * writeApi".
	 */
	private boolean writeDescription = false;
	private Handler mHandler;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice targetDevice;
	private boolean mScanning;
	private Context mContext;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Addresses already reported during the current scan; each start*Scan method creates a fresh
	 * list, so a new scan reports the same devices again.
	 */
	private ArrayList<String> deviceRecords;

	/**
	 * Created once and kept for the process; later getInstance calls ignore their Context
	 * argument.
	 */
	private static FreebeeManager2 instance;

	public static UUID Service_UUID = UUID
			.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static UUID Char2_UUID = UUID
			.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static UUID Char3_UUID = UUID
			.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Descriptor on the target characteristic that onServicesDiscovered writes to switch
	 * notifications on or off.
	 */
	public static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The only service UUID that onServicesDiscovered matches; its characteristic is used both for
	 * writes and for notifications.
	 */
	public static UUID Service_UUID2 = UUID
			.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
	public static UUID Char2_UUID2 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");
	public static UUID Char3_UUID2 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");
	
	public static UUID Service_UUID3 = UUID
			.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
	public static UUID Char2_UUID3 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");
	public static UUID Char3_UUID3 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");
	
	public static UUID DFUService_UUID = UUID
			.fromString("00001530-1212-efde-1523-785feabcd123");
	public static UUID DFUChar2_UUID = UUID
			.fromString("00001532-1212-efde-1523-785feabcd123");
	public static UUID DFUChar3_UUID = UUID
			.fromString("00001531-1212-efde-1523-785feabcd123");
	
	
	/**
	 * Request codes for writeApi; writeApi keeps the chosen code only as targetApi and sends
	 * nothing but the data bytes.
	 */
	public static int api_set_time = 160;// 0xA0
	public static int api_get_record_by_date = 208;// 0xD0
	public static int api_get_run_record_by_date = 209;// 0xD1
	public static int api_get_record_now = 176;// 0xB0
	public static int api_get_run_record_now = 177;// 0xB1
	public static int api_get_battery = 66;
	public static int api_set_settings = 99;
	public static int api_set_call = 103;
	public static int api_set_sms = 104;
	public static int api_set_sns = 107;
	public static int api_set_time_mode = 161;
	public static int api_end = 90;
	public static int api_set_time_1 = 108;
	public static int api_set_time_2 = 109;
	public static int api_set_alarm = 105;
	public static int api_set_step_goal = 101;
	public static int api_set_time_stopWatch = 110;
	public static int api_set_time_goWatch = 111;
	public static int api_set_stride = 174;
	public static int api_set_dfu = 164;
	public static int api_check_ver = 187;
	public static int api_check_confirm = 202;
	public static int api_get_awakened = 195;
	public static int api_set_sgcode = 115;
	public static int api_check_suspend = 197;
	public static int api_set_sleep = 198;
	public static int api_test_bt = 170;
	public static int api_turn_right = 241;
	public static int api_turn_left = 242;
	public static int api_set_time_stopWatch2 = 255;
	public static int api_set_second_timezone = 51;

	/**
	 * Filled by onServicesDiscovered; targetChar and targetCharNotification end up as the same
	 * characteristic object.
	 */
	BluetoothGattService targetService;
	BluetoothGattCharacteristic targetChar;
	BluetoothGattCharacteristic targetCharNotification;
	/**
	 * Last api passed to writeApi; every later notification or read is reported with this code,
	 * and it is 0 before the first write.
	 */
	int targetApi;
	private FreebeeManagerCallback connectCallback;
	/**
	 * Watchdog armed by connectDevice; the GATT callbacks and the timer task check and clear it
	 * while synchronized on this object, so only one of them reports the outcome.
	 */
	private Timer getServiceTimer;

	private int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Link-level state: set as soon as the GATT link connects, before services are found, and
	 * cleared on disconnect.
	 */
	private boolean isConnectOrNot = false;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Static slot that AdRecord writes to and printScanRecord reads, holding the hex of the last
	 * manufacturer-specific record parsed.
	 */
	static String ffPosition = "";
	boolean isDfuMode = false;

	private FreebeeManager2(Context context) {
		mContext = context;
		init();
	}

	public void setCallback(FreebeeManagerCallback connectionCallback) {
		connectCallback = connectionCallback;
	}

	/**
	 * The Context must be an Activity, because enableBLE and the scan callbacks cast it to one.
	 */
	public static FreebeeManager2 getInstance(Context context) {
		if (instance == null)
			instance = new FreebeeManager2(context);
		return instance;
	}

	private void init() {
		enableBLE();
	}

	/**
	 * Returns true only when an adapter exists and is enabled; otherwise it starts the system
	 * enable dialog through the Activity and returns false, so the caller has to wait for the
	 * activity result before scanning.
	 */
	public boolean enableBLE() {
		bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Ensures Bluetooth is available on the device and it is enabled. If
		// not,
		// displays a dialog requesting user permission to enable Bluetooth.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) mContext).startActivityForResult(enableBtIntent,
					REQUEST_ENABLE_BT);
			return false;
		} else
			return true;

	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Devices are deduplicated by address for the current scan. The entry is made here, so
			// later sightings are skipped while the callback waits for the UI thread.
			if (device.getName() != null
					&& device.getName().startsWith("MEC")
					&& !deviceRecords.contains(device.getAddress())) {

				deviceRecords.add(device.getAddress());
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						connectCallback.getDevice(device);
					}
				});

			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallbackRev = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				final byte[] scanRecord) {
			// Besides the name prefix, this requires the advertisement's manufacturer data to
			// match in printScanRecord, and that check runs only for names not yet recorded.
			if (device.getName() != null
					&& device.getName().startsWith("MER")
					&& !deviceRecords.contains(device.getAddress())
					&& printScanRecord(scanRecord)) {

				deviceRecords.add(device.getAddress());
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectCallback.getDevice(device);
					}
				});

			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallbackImp = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device.getName() != null
					&& device.getName().startsWith("KNOT")
					&& !deviceRecords.contains(device.getAddress())) {

				deviceRecords.add(device.getAddress());
				// Unlike the other scan callbacks, this one calls getDevice directly on the thread
				// that delivers the scan result instead of posting it to the UI thread.
				connectCallback.getDevice(device);

			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallbackDFU = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// DFU scans accept two name prefixes, so the same callback reports devices in either
			// naming form.
			if (device.getName() != null
					&& (device.getName().startsWith("MEC") || device.getName()
							.startsWith("FAC-AU"))
					&& !deviceRecords.contains(device.getAddress())) {

				deviceRecords.add(device.getAddress());
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						connectCallback.getDevice(device);
					}
				});

			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallbackDFUMER = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device.getName() != null
					&& (device.getName().startsWith("MER") 
							|| device.getName().startsWith("ZEC-DFU")
							|| device.getName().startsWith("STX-DFU"))
					&& !deviceRecords.contains(device.getAddress())) {

				deviceRecords.add(device.getAddress());
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						connectCallback.getDevice(device);
					}
				});

			}
		}
	};
	
	private BluetoothAdapter.LeScanCallback mLeScanCallbackDFUMEI= new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device.getName() != null
					&& (device.getName().startsWith("MEI") || device.getName()
							.startsWith("FAC-DFU"))
					&& !deviceRecords.contains(device.getAddress())) {

				deviceRecords.add(device.getAddress());
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						connectCallback.getDevice(device);
					}
				});

			}
		}
	};

	/**
	 * Every start/stop pair works the same way; only the scan callback differs, so a stop call
	 * ends only the scan whose callback it passes.
	 */
	public void startScan() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);

	}

	/**
	 * Clearing the list means a device seen again after a later start is reported anew.
	 */
	public void stopScan() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	public void startScanRev() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackRev);

	}

	public void stopScanRev() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackRev);
	}

	public void startScanImp() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackImp);

	}

	public void stopScanImp() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackImp);
	}

	public void startDFUScan() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackDFU);

	}

	public void stopDFUScan() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackDFU);
	}

	public void startDFUScanMER() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMER);

	}

	public void stopDFUScanMER() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMER);
	}
	
	public void startDFUScanMEI() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMEI);

	}

	public void stopDFUScanMEI() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMEI);
	}

	/**
	 * True once any device has connected, because onConnectionStateChange saves its address under
	 * "device".
	 */
	public boolean hasDevice() {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"Freebee", Context.MODE_PRIVATE);
		return preferences.contains("device");
	}

	/**
	 * A query with a side effect: if there is no target device or characteristic, or the
	 * descriptor write has not yet succeeded, it calls disconnectDevice before returning false.
	 */
	public boolean isConnect() {
		if (targetDevice != null && targetChar != null) {
			
		} else {
			disconnectDevice();
			return false;
		}
		if (writeDescription)
			return true;
		else {
			disconnectDevice();
			return false;
		}

	}

	/**
	 * Reports only the link state, so it can be true while services are still being discovered and
	 * before writeApi is usable.
	 */
	public boolean isConnect2() {
		if (isConnectOrNot)
			return true;
		else {
			return false;
		}

	}

	/**
	 * Reconnects by address without arming a watchdog, and it cancels any watchdog already
	 * running, so a failed connection here never triggers noDevice.
	 */
	public void retrieveDevice(String address) {
		if (getServiceTimer != null) {
			getServiceTimer.cancel();
			getServiceTimer = null;
		}

		writeDescription = false;
		targetDevice = mBluetoothAdapter.getRemoteDevice(address);
		Log.i("freebeeManager", address + " connectGatt");
		close();
		mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);
	}

	/**
	 * Requires a ready connection: targetChar and mBluetoothGatt are dereferenced without checks.
	 * Completion is only logged in onCharacteristicWrite.
	 */
	public void writeApi(int api, byte[] data) {
		if (api == api_set_time_stopWatch) {
			Log.d("jsmith", "stopWatch api");
		}
		if (api == api_set_time_goWatch) {
			Log.d("jsmith", "goWatch api");
		}

		targetApi = api;
		targetChar.setValue(data);
		mBluetoothGatt.writeCharacteristic(targetChar);

	}

	public void connectDevice(BluetoothDevice device) {
		// The stop methods clear deviceRecords, which only a start*Scan method creates, so a scan
		// must have been started before this call. Every scan is stopped, whichever one found it.
		stopScan();
		stopScanRev();
		stopScanImp();
		stopDFUScan();
		stopDFUScanMER();
		stopDFUScanMEI();
		if (getServiceTimer != null) {
			getServiceTimer.cancel();
			getServiceTimer = null;
		}
		getServiceTimer = new Timer();
		// Both the first delay and the period are 45000 ms, but the task cancels the timer on its
		// first run, so it fires at most once per connection attempt.
		getServiceTimer.schedule(new getServiceTimerTask(), 45000, 45000);
		targetDevice = device;
		// Closing the previous client first keeps a single BluetoothGatt open; the new one
		// replaces it.
		close();
		mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);
	}

	/**
	 * Only asks for the disconnect; the client is closed later, when onConnectionStateChange
	 * reports STATE_DISCONNECTED.
	 */
	public void disconnectDevice() {
		targetDevice = null;
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
		isConnectOrNot = false;
	}

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				SharedPreferences preferences = mContext.getSharedPreferences(
						"Freebee", Context.MODE_PRIVATE);
				Editor editor = preferences.edit();
				// Stores the address that hasDevice later checks; commit writes it synchronously
				// on the callback thread.
				editor.putString("device", targetDevice.getAddress());
				editor.commit();
				Log.i("connect", "Connected to GATT server.");
				isConnectOrNot = true;
				// Attempts to discover services after successful connection.
				mBluetoothGatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				Log.i("connect", "Disconnected from GATT server.");
				isConnectOrNot = false;
				writeDescription = false;
				// A watchdog that is still pending means deviceReady never fired, so this drop is
				// reported as noDevice; after deviceReady the timer is already null and a drop is
				// reported to nobody.
				synchronized (FreebeeManager2.this) {
					if (getServiceTimer != null) {
						connectCallback.noDevice();
						getServiceTimer.cancel();
						getServiceTimer = null;
					}
				}

				// Releases the client so that the next connectDevice or retrieveDevice starts from
				// a fresh BluetoothGatt.
				close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				targetService = null;
				for (BluetoothGattService service : mBluetoothGatt
						.getServices()) {

					// targetService is assigned only when Service_UUID2 is present.
					if (service.getUuid().equals(Service_UUID2)) {
						isDfuMode = false;
						targetService = service;
						break;
					}
					Log.i("service", service.getUuid() + "");
				}
				// Without the alert service the device is not ready; the watchdog reports noDevice.
				if (targetService == null)
					return;

				for (BluetoothGattCharacteristic characteristic : targetService
						.getCharacteristics()) {
					Log.i("characteristic", characteristic.getUuid() + "");
					// The same characteristic serves as both write target and notification source;
					// if it is absent, both fields keep their earlier values.
					if (characteristic.getUuid().equals(Char2_UUID2)) {
						targetChar = characteristic;
						targetCharNotification = characteristic;
						Log.i("service1", characteristic.getUuid() + "");
					}
				}

				boolean isEnableNoti;
				// Enabling notifications locally is not enough on its own; the descriptor written
				// below asks the device itself to send them.
				isEnableNoti = mBluetoothGatt.setCharacteristicNotification(
						targetCharNotification, true);
				Log.i("Notification", "enable" + isEnableNoti);

				BluetoothGattDescriptor des = targetCharNotification
						.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
				// If local enabling failed, two zero bytes are written instead, which turns
				// notifications off; the write still completes and reaches onDescriptorWrite.
				des.setValue(isEnableNoti ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[] { 0x00, 0x00 });

				gatt.writeDescriptor(des);

			} else {
				Log.w("connect", "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Handled like a notification: the value is tagged with the last api written, not
				// with anything parsed from the bytes.
				connectCallback.readApi(targetApi, characteristic.getValue());

			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Success is only logged and failure is ignored; the callback is not told about
			// either.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("write", "success");

			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.i("read", "success " + characteristic.getValue());
			// Every notification reaches readApi, tagged with targetApi, so responses are matched
			// to the most recent writeApi call.
			connectCallback.readApi(targetApi, characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("write onDescriptorWrite", "success");
				// From here on isConnect returns true and writeApi can be used.
				writeDescription = true;
				synchronized (FreebeeManager2.this) {
					if (getServiceTimer != null) {
						getServiceTimer.cancel();
						getServiceTimer = null;
					}
				}
				// Called on the GATT callback thread, not on the UI thread.
				connectCallback.deviceReady();
			}
		}
	};

	/**
	 * Expects an even number of hex digits, and an odd length throws
	 * StringIndexOutOfBoundsException. For example "0A1F" gives {0x0A, 0x1F}.
	 */
	public static byte[] hexStringToByteArray(String str) {
		int len = str.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
					.digit(str.charAt(i + 1), 16));
		}
		return data;
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	// 將16進位透過byte表格轉換成HexString
	public static String byteArrayToHexString(byte[] bytes) {
		// Each byte is masked to 0-255 and split into high and low nibbles, so {0x0A, (byte) 0xF3}
		// becomes "0AF3" in uppercase.
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		Log.i("byteLengthCheck", bytes.length + " "
				+ String.valueOf(hexChars));
		return String.valueOf(hexChars);
	}

	/**
	 * Returns the low byte alone for values below 255 and the low two bytes otherwise. For
	 * example, 254 gives {0xFE}, 255 gives {0x00, 0xFF} and 300 gives {0x01, 0x2C}. Higher bytes
	 * are dropped.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] byteNum = ByteBuffer.allocate(4).putInt(value).array();
		if (value < 255) {
			return new byte[] { byteNum[3] };
		} else
			return new byte[] { byteNum[2], byteNum[3] };

	}

	/**
	 * start and end index hex characters, two per byte, not bytes. For {0x01, 0x2C} with start 0
	 * and end 4, "012C" parses to 300. The cast keeps the low 32 bits of up to 16 digits.
	 */
	public static int byteArrayToInt(byte[] bytes, int start, int end) {
		return (int) Long
				.parseLong(byteArrayToHexString(bytes).substring(start, end),
						16);
	}

	public boolean printScanRecord(byte[] scanRecord) {
		// Reset first so that a scan record with no manufacturer data cannot match on the previous
		// record's value.
		ffPosition = "";
		try {

			new String(scanRecord, "UTF-8");
			Log.d("DEBUG", "decoded String : " + ByteArrayToString(scanRecord));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Parsing works through side effects: each AdRecord with type 0xFF overwrites ffPosition,
		// so if there are several, the last one is checked.
		List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
		if (records.size() == 0) {
			Log.i("DEBUG", "Scan Record Empty");
		} else {
			Log.i("DEBUG",
					"Scan Record: " + TextUtils.join(",", records));
		}

		// The comparison is against uppercase hex, because byteArrayToHexString uses only the
		// digits 0-9 and A-F.
		if (ffPosition.equals("01FF01")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Writes each byte as a signed decimal followed by a space, so {1, (byte) 0xFF} gives "1 -1 ".
	 */
	public static String ByteArrayToString(byte[] ba) {
		StringBuilder hex = new StringBuilder(ba.length * 2);
		for (byte b : ba)
			hex.append(b + " ");

		return hex.toString();
	}

	/**
	 * Safe to call repeatedly; after the first call mBluetoothGatt is null and later calls return
	 * at once.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		Log.w("jsmith", "mBluetoothGatt closed");
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	class getServiceTimerTask extends TimerTask {
		@Override
		public void run() {

			// Runs on the Timer thread, so noDevice is called off the UI thread. The null check
			// under the lock lets it stand down if onDescriptorWrite or a disconnect already
			// cleared the timer.
			synchronized (FreebeeManager2.this) {
				if (getServiceTimer != null) {
					connectCallback.noDevice();
					disconnectDevice();
					getServiceTimer.cancel();
					getServiceTimer = null;
				}
			}

		}
	}

	/**
	 * Keeps none of its arguments; it exists only to log each advertising record and to capture
	 * manufacturer data into ffPosition.
	 */
	public static class AdRecord {

		public AdRecord(int length, int type, byte[] data) {

			try {
				new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.d("DEBUG", "Length: " + length + " Type : " + type + " Data : "
					+ ByteArrayToString(data));
			// type arrives as a signed byte, so manufacturer data (0xFF) is -1
			if (type == (byte) 0xFF) {
				// Only the data bytes after the type byte are converted, not the length or the
				// type.
				ffPosition = FreebeeManager2.byteArrayToHexString(data);
			}

		}

		/**
		 * Each record is a length byte followed by a type byte and length-1 data bytes. For {0x02,
		 * 0x01, 0x06, 0x00}, this reads length 2 and type 1 with data {0x06}, then stops on the
		 * zero length.
		 */
		public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
			List<AdRecord> records = new ArrayList<AdRecord>();

			int index = 0;
			while (index < scanRecord.length) {
				// The byte is signed, so a length of 0x80 or more reads as negative and ends
				// parsing like a zero length.
				int length = scanRecord[index++];
				// Done once we run out of records
				if (length <= 0 || index >= scanRecord.length)
					break;

				int type = scanRecord[index];
				// Done if our record isn't a valid type
				if (type == 0)
					break;

				// If a record claims more bytes than remain, Arrays.copyOfRange pads the data with
				// zeros instead of throwing.
				byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index
						+ length);

				records.add(new AdRecord(length, type, data));
				// Advance
				index += length;
			}

			return records;
		}

	}

	/**
	 * getDevice fires once for each new matching address during a scan; deviceReady fires after a
	 * successful descriptor write; noDevice fires when the watchdog expires or the link drops
	 * before readiness; readApi fires for each notification or read.
	 */
	public interface FreebeeManagerCallback {
		public void readApi(int api, byte[] data);

		public void getDevice(BluetoothDevice device);

		public void noDevice();

		public void deviceReady();
	}

	/**
	 * Returning null means the service cannot be bound; callers get the instance through
	 * getInstance instead.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
