/*
 * Keeps one Bluetooth LE link to a peripheral: it scans for advertisers by name prefix, connects
 * over GATT, turns on notifications and sends opcode-tagged byte packets. A scan callback sends
 * each new match to getDevice on the UI thread. connectDevice or retrieveDevice then opens the
 * GATT link, and onConnectionStateChange, onServicesDiscovered and onDescriptorWrite form a chain
 * that ends in deviceReady. A 10-second watchdog timer reports noDevice if that chain stops early
 * or the link drops first. After that, writeApi records an opcode and sends bytes, and replies
 * reach readApi tagged with that opcode. Static helpers convert between bytes, hex strings and
 * ints, and parse advertisement records.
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
 * Extends Service but is built by getInstance, not by the system, and passes itself as the context
 * to connectGatt.
 */
public class FreebeeManager extends Service
{
    private Context mContext;
    
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Send characteristic found in onServicesDiscovered; writeApi writes to it, and isConnect
     * requires it to be set.
     */
    BluetoothGattCharacteristic targetChar;
    /**
     * Receive characteristic whose notifications are enabled during setup; its changes arrive in
     * onCharacteristicChanged.
     */
    BluetoothGattCharacteristic targetCharNotification;
    BluetoothGattService targetService;
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Addresses already reported in the current scan, so each device reaches getDevice once per
     * scan; every start method replaces the list.
     */
    private ArrayList<String> deviceRecords;
    private BluetoothDevice targetDevice;
    /**
     * Becomes true only when the notification descriptor write succeeds; scans, retrieveDevice and
     * a disconnect set it back to false.
     */
    private boolean writeDescription = false;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Setup watchdog: it is non-null from the start of a connection attempt until notifications
     * are on, the attempt times out or the link drops, and whether it is set decides if a
     * disconnect reports noDevice.
     */
    private Timer getServiceTimer;
    
    private FreebeeManagerCallback connectCallback;
    /**
     * getDevice is posted to the UI thread, while readApi, deviceReady and noDevice are called on
     * Bluetooth or timer threads.
     */
    public interface FreebeeManagerCallback
    {
        void getDevice(BluetoothDevice device);
        void readApi(int api, byte[] value);
        void deviceReady();
        void noDevice();
    }
    public void setCallback(FreebeeManagerCallback callback)
    {
        connectCallback = callback;
    }

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING   = 1;
    private static final int STATE_CONNECTED    = 2;

    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Tracks the link layer only: true from the connected state callback until disconnect, even
     * before services and notifications are ready.
     */
    private boolean isConnectOrNot = false;
    
    /**
     * Scheduled with a 10 s delay and 10 s period, but it cancels its own timer on the first run,
     * so it fires at most once per attempt; the null check under the manager lock makes a late
     * task do nothing once onDescriptorWrite or a disconnect has cleared the timer.
     */
    class getServiceTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (FreebeeManager.this)
            {
                if(getServiceTimer != null)
                {
                    connectCallback.noDevice();
                    disconnectDevice();
                    getServiceTimer.cancel();
                    getServiceTimer = null;
                }
            }
        }
    }
    
    // 宣告 FreebeeManager instance
    private static FreebeeManager instance;
    /**
     * Each Activity that asks for the instance becomes its context, so scan results reach the
     * screen in front and not a destroyed one. The context must be an Activity, because enableBLE
     * and the scan callbacks cast it; a Service caller keeps the last Activity.
     */
    public static FreebeeManager getInstance(Context ctxt)
    {
        if (instance == null)
            instance = new FreebeeManager(ctxt);
        else if (ctxt instanceof Activity)
            instance.mContext = ctxt;
        return instance;
    }

    private FreebeeManager(Context ctxt)
    {
        // context
        mContext = ctxt;
        // enable ble
        init();
    }

    private void init()
    {
        enableBLE();
    }
    
    /**
     * Fetches the adapter on each call, so calling it again after the user turns Bluetooth on
     * picks up the live adapter. When Bluetooth is off it launches the system enable prompt with
     * REQUEST_ENABLE_BT and returns false at once; the answer arrives in the Activity's
     * onActivityResult.
     */
    public boolean enableBLE()
    {
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }
    
    /**
     * Clears the reported-address list, so devices seen in an earlier scan are reported again, and
     * resets writeDescription, so isConnect stays false until a new connection finishes setup.
     */
    public void startScan()
    {
        writeDescription = false;
        deviceRecords = new ArrayList<String>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Stopping needs the same callback object that started the scan, which is why each scan mode
     * has its own stop method.
     */
    public void stopScan()
    {
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Reports names starting with KNOT or FAC-DFU, with no check of the advertisement data.
     */
    public void startDFUScanMEI()
    {
        writeDescription = false;
        deviceRecords = new ArrayList<String>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMEI);
    }
    
    public void stopDFUScanMEI()
    {
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMEI);
    }
    
    /**
     * Reports only names starting with FAC-DFU.
     */
    public void startDFUScan()
    {
        writeDescription = false;
        deviceRecords = new ArrayList<String>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackDFU);
    }
    
    public void stopDFUScan()
    {
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackDFU);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallbackDFU = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            // A device that advertises no name returns null, hence the null check before
            // startsWith.
            if(device.getName() != null && device.getName().startsWith("FAC-DFU") && !deviceRecords.contains(device.getAddress()))
            {
                // The address is recorded on the scan thread and only the callback is posted, so
                // getDevice runs on the UI thread of the current context Activity.
                deviceRecords.add(device.getAddress());
                ((Activity) mContext).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        connectCallback.getDevice(device);
                    }
                });
            }
        }
    };
    
    private BluetoothAdapter.LeScanCallback mLeScanCallbackDFUMEI = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            if(device.getName() != null && (device.getName().startsWith("KNOT") || device.getName().startsWith("FAC-DFU")) && !deviceRecords.contains(device.getAddress()))
            {
                deviceRecords.add(device.getAddress());
                ((Activity) mContext).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        connectCallback.getDevice(device);
                    }
                });
            }
        }
    };
    
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            // A "KNOT" name is not enough: the advertisement must also pass printScanRecord.
            // The address is recorded here, before the post, so later adverts of the same device
            // are not reported again while the post is pending.
            if(device.getName() != null && device.getName().startsWith("KNOT") && !deviceRecords.contains(device.getAddress()) && printScanRecord(scanRecord))
            {
                deviceRecords.add(device.getAddress());
                ((Activity) mContext).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        connectCallback.getDevice(device);
                    }
                });
            }
        }
    };

    /**
     * True once any connection has reached the connected state, because onConnectionStateChange
     * stores the address under key device in the preferences file Freebee.
     */
    public boolean hasDevice()
    {
        return mContext.getSharedPreferences("Freebee", Context.MODE_PRIVATE).contains("device");
    }
    
    // has device or not
    public boolean isConnect()
    {
        // Ready means a target device, a send characteristic and a confirmed notification
        // descriptor write; isConnect2 is the weaker link-only check.
        if (targetDevice != null && targetChar != null && writeDescription)
            return true;
        return false;
    }

    public boolean isConnect2()
    {
        if (isConnectOrNot)
            return true;
        return false;
    }
    
    /**
     * Reconnects from a stored address without scanning. The old watchdog is replaced by a fresh
     * 10-second one, and close runs before connectGatt so only one GATT client exists; autoConnect
     * false makes it a direct attempt.
     */
    public void retrieveDevice(String address)
    {
        // 取消連線偵測exception的timer
        if (getServiceTimer != null)
        {
            getServiceTimer.cancel();
            getServiceTimer = null;
        }
        // 建立連線偵測exception的timer
        getServiceTimer = new Timer();
        getServiceTimer.schedule(new getServiceTimerTask(), 10000, 10000);
        
        writeDescription = false;
        targetDevice = mBluetoothAdapter.getRemoteDevice(address);
        Log.i("freebeeManager", address + " connectGatt");
        close();
        mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);
    }
    
    /**
     * Shared by AdRecord and printScanRecord: each 0xFF record parsed overwrites it with its data
     * as hex, so after a parse it holds the last such record.
     */
    static String ffPosition = "";
    
    /**
     * One advertisement structure: a length byte that counts the type byte plus the data, then the
     * type byte, then the data.
     */
    public static class AdRecord
    {
        public AdRecord(int length, int type, byte[] data)
        {
            try
            {
                new String(data, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            
            Log.d("DEBUG", "Length: " + length + " Type : " + type + " Data : " + ByteArrayToString(data));
            // 0xFF (manufacturer specific data) record
            if(type == -1)
                ffPosition = byteArrayToHexString(data);
        }

        /**
         * Walks length-type-data structures until a zero length, a zero type, or a length that
         * would run past the array. Example: {0x02, 0x01, 0x06, 0x00} gives one record with length
         * 2, type 1 and data {0x06}; index moves to 3, where length 0 stops the loop.
         */
        public static List<AdRecord> parseScanRecord(byte[] scanRecord)
        {
            List<AdRecord> records = new ArrayList<AdRecord>();

            int index = 0;
            while (index < scanRecord.length)
            {
                int length = scanRecord[index++] & 0xFF;
                // Zero value indicates that we are done with the record now
                if (length == 0)
                    break;
                // a record must fit inside the remaining scan data
                if (length > scanRecord.length - index)
                    break;

                // Read as a signed byte, so type 0xFF arrives as -1, the value the constructor
                // tests for.
                int type = scanRecord[index];
                // if the type is zero, then we are pass the significant
                // section of the data, and we are thud done
                if (type == 0)
                    break;

                // Data starts after the type byte and is length - 1 bytes long; the earlier bounds
                // check keeps index + length within the array.
                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

                records.add(new AdRecord(length, type, data));
                // advance
                index += length;
            }

            return records;
        }
    }
    
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // The status argument is not checked; only newState picks the branch.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                // 已連接情況
                mConnectionState = STATE_CONNECTED;
                // Stores the address for hasDevice and later retrieveDevice calls; commit writes
                // synchronously on the callback thread.
                mContext.getSharedPreferences("Freebee", Context.MODE_PRIVATE).edit().putString("device", targetDevice.getAddress()).commit();
                Log.i("connect", "Connected to GATT server.");
                isConnectOrNot = true;
                // Service discovery continues the setup chain in onServicesDiscovered.
                mBluetoothGatt.discoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // 已斷開情況
                mConnectionState = STATE_DISCONNECTED;
                Log.i("connect", "Disconnected from GATT server.");
                isConnectOrNot = false;
                writeDescription = false;
                // A pending watchdog means setup never finished, so noDevice is reported and the
                // timer dropped; after deviceReady the timer is already null and a disconnect
                // passes without a callback.
                synchronized (FreebeeManager.this)
                {
                    if (getServiceTimer != null)
                    {
                        connectCallback.noDevice();
                        getServiceTimer.cancel();
                        getServiceTimer = null;
                    }
                }
                // Releases the client so the next connect starts from a fresh connectGatt.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                // Picks the first service matching Service_UUID2; the other UUID sets are not
                // searched here.
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                targetService = null;
                for(BluetoothGattService gattService : gattServices)
                {
                    if(gattService.getUuid().equals(Service_UUID2))
                    {
                        isDfuMode = false;
                        targetService = gattService;
                        break;
                    }
                    Log.i("service", gattService.getUuid() + "");
                }
                // Without the main service the device is not ready; the watchdog reports noDevice.
                if(targetService == null)
                    return;
                
                List<BluetoothGattCharacteristic> service2Chars = targetService.getCharacteristics();
                for(BluetoothGattCharacteristic character : service2Chars)
                {
                    Log.i("characteristic", character.getUuid() + "");
                    // Char2_UUID2 is the send side and Char3_UUID2 the receive side; a
                    // characteristic not found here keeps its value from an earlier connection.
                    if(character.getUuid().equals(Char2_UUID2))
                    {
                        targetChar = character;
                    }
                    else if(character.getUuid().equals(Char3_UUID2))
                    {
                        targetCharNotification = character;
                    }
                }

                // receive数据接口
                boolean isEnabled = false;
                // Notifications need both the local registration and a write to the standard
                // client characteristic configuration descriptor on the peripheral; if the local
                // call fails, 0x0000 is written, which leaves notifications off.
                isEnabled = mBluetoothGatt.setCharacteristicNotification(targetCharNotification, true);
                Log.i("Notification", "enable" + isEnabled);
                BluetoothGattDescriptor descriptor = targetCharNotification.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                descriptor.setValue(isEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]
                { 0x00, 0x00 });
                // The device counts as ready only once onDescriptorWrite acknowledges this write.
                gatt.writeDescriptor(descriptor);
            }
            else
            {
                Log.w("connect", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                // The reply is tagged with targetApi, the opcode of the latest writeApi, not with
                // a value taken from the data.
                connectCallback.readApi(targetApi, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.i("write", "success");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Log.i("read", "success " + characteristic.getValue());
            // Notifications are tagged the same way, so callers should wait for a reply before the
            // next writeApi, or the reply carries the newer opcode.
            connectCallback.readApi(targetApi, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.i("write onDescriptorWrite", "success");
                // Sets the flag isConnect checks, then stops the watchdog under the same lock the
                // timer task uses, so the task cannot report noDevice after this point.
                writeDescription = true;
                // 取消連線偵測exception的timer
                synchronized (FreebeeManager.this)
                {
                    if (getServiceTimer != null)
                    {
                        getServiceTimer.cancel();
                        getServiceTimer = null;
                    }
                }
                // Last step of the setup chain, called on the callback thread.
                connectCallback.deviceReady();
            }
        }
    };

    int targetApi;
    /**
     * Records the opcode first so the read and change callbacks can tag replies with it, then
     * sends value unchanged. It needs a finished setup, since targetChar and mBluetoothGatt come
     * from it.
     */
    public void writeApi(int api, byte[] value)
    {
        targetApi = api;
        targetChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(targetChar);
    }

    /**
     * Stops all three scan modes because the manager does not record which one is running, then
     * sets up the watchdog and GATT client as retrieveDevice does.
     */
    public void connectDevice(BluetoothDevice connectDevice)
    {
        stopScan();
        stopDFUScan();
        stopDFUScanMEI();
        
        // 取消連線偵測exception的timer
        if (getServiceTimer != null)
        {
            getServiceTimer.cancel();
            getServiceTimer = null;
        }
        // 建立連線偵測exception的timer
        getServiceTimer = new Timer();
        getServiceTimer.schedule(new getServiceTimerTask(), 10000, 10000);

        targetDevice = connectDevice;
        close();
        mBluetoothGatt = connectDevice.connectGatt(this, false, mGattCallback);
    }

    /**
     * targetDevice is cleared first, so isConnect reports false right away. A closed client gets
     * no state callback, so isConnect2 is cleared here too.
     */
    public void disconnectDevice()
    {
        targetDevice = null;
        if(mBluetoothGatt != null)
            mBluetoothGatt.close();
        isConnectOrNot = false;
    }

    /**
     * Reads two hex digits per byte, high digit first, so s needs an even length. Example: 0AFF
     * gives 0 << 4 + 10 = 0x0A, then 15 << 4 + 15 = 255, stored as (byte) -1.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for(int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 將 byte[] 轉為 hex 字串
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Uppercase, two characters per byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for(int j = 0; j < bytes.length; j++)
        {
            // Masking turns a negative byte into 0..255, so both lookups index 0..15; 0xFF gives v
            // = 255, with F for 255 >>> 4 = 15 and F for 255 & 0x0F.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        
        // Logs each conversion, including those made inside byteArrayToInt.
        Log.i("byteLengthCheck", bytes.length + " " + new String(hexChars));
        return new String(hexChars);
    }
    
    /**
     * Big-endian encoding trimmed to one byte below 255 and to two bytes otherwise, so only the
     * low 16 bits survive. Examples: 200 gives {0xC8}, 300 = 0x012C gives {0x01, 0x2C} and 255
     * gives {0x00, 0xFF}.
     */
    public static byte[] intToByteArray(int a) 
    {
        byte[] ret = ByteBuffer.allocate(4).putInt(a).array();
        if (a < 255)
            return new byte[] { ret[3] };
        else
            return new byte[] { ret[2], ret[3] };
    }

    /**
     * start and end index hex characters, not bytes, so byte k spans 2k to 2k + 2. Example: {0x12,
     * 0x34} with 0, 4 parses 1234 as 4660, and with 2, 4 parses 34 as 52; parsing as a long lets
     * eight digits above 0x7FFFFFFF parse before the cast wraps them negative.
     */
    public static int byteArrayToInt(byte[] bytes ,int start, int end) 
    {
        return (int)Long.parseLong(byteArrayToHexString(bytes).substring(start, end), 16);
    }
    
    // The Service's UUID.
    public static UUID Service_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    // The characteristic with write / writeWithoutResponse field
    // send data UUID
    public static UUID Char2_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    // The characteristic with read / indicate filed
    // recev data UUID 
    public static UUID Char3_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    // Descriptor's UUID
    public static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The Service's UUID.
    public static UUID Service_UUID2 = UUID.fromString("79050001-b5ce-4e99-a40f-4b1e122d00d0");

    // The characteristic with write / writeWithoutResponse field
    // send data UUID
    public static UUID Char2_UUID2 = UUID.fromString("79050002-b5ce-4e99-a40f-4b1e122d00d0");

    // The characteristic with read / indicate filed
    // recev data UUID 
    public static UUID Char3_UUID2 = UUID.fromString("79050003-b5ce-4e99-a40f-4b1e122d00d0");
    
    // The Service's UUID.
    public static UUID Service_UUID3 = UUID.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
    // The characteristic with write / writeWithoutResponse field
    // send data UUID
    public static UUID Char2_UUID3 = UUID.fromString("00002201-0000-1000-8000-00805f9b34fb");
    // The characteristic with read / indicate filed
    // recev data UUID 
    public static UUID Char3_UUID3 = UUID.fromString("00002201-0000-1000-8000-00805f9b34fb");
    
    // The Service's UUID.
    public static UUID DFUService_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    // The characteristic with Notification field
    public static UUID DFUChar2_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    // The characteristic with write field
    public static UUID DFUChar3_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    /**
     * Opcodes as decimal ints, with the hex value in each trailing comment; writeApi takes one as
     * its api argument and readApi hands it back with the reply.
     */
    public static int api_test_bt = 170; // AA
    public static int api_set_time = 160; // A0
    public static int api_get_record_now = 176; // B0
    public static int api_get_run_record_now = 177; // B1
    public static int api_get_awakened = 195; // C3
    public static int api_get_record_by_date = 208; // D0
    public static int api_get_run_record_by_date = 209; // D1
    
    public static int api_get_battery = 66; // 42
    public static int api_set_settings = 99; // 63
    public static int api_set_step_goal = 101; // 65
    public static int api_set_stride = 174; // AE
    public static int api_set_call = 103; // 67
    public static int api_set_sms = 104; // 68
    public static int api_set_alarm = 105; // 69
    public static int api_set_sns = 107; // 6B
    public static int api_set_time_1 = 108; // 6C
    public static int api_set_time_2 = 109; // 6D
    public static int api_set_time_stopWatch = 110; // 6E
    public static int api_set_time_goWatch = 111; // 6F
    public static int api_set_time_stopWatch2 = 255; // FF
    public static int api_set_time_mode = 161; // A1
    public static int api_set_dfu = 164; // A4
    public static int api_check_ver = 187; // BB
    public static int api_check_confirm = 202; // CA
    public static int api_check_suspend = 197; //C5
    public static int api_set_sleep = 198; // C6
    public static int api_set_sgcode = 115; // 73
    public static int api_set_vibration = 175; // AF
    public static int api_set_second_timezone = 51; // 33 
    public static int api_set_third_function = 203; // CB
    public static int api_set_water = 0x30; // 30
    public static int api_get_water_record_now = 0x31; // 31
    public static int api_get_water_record_by_date = 0x32; // 32
    public static int api_set_lost = 52; // 34 
    public static int api_set_hid = 95;
    
    // 負責向手錶發送遙控器訊號
    public static int api_turn_right = 241; // F1
    public static int api_turn_left = 242; // F2
    public static int api_end = 90; // 5A
    
    boolean isDfuMode = false;
    /**
     * Accepts an advertisement only when its last 0xFF record, as hex, is exactly 01FF01.
     * ffPosition is cleared first so a record from an earlier advert cannot match, and an advert
     * without such a record returns false.
     */
    public boolean printScanRecord(byte[] scanRecord)
    {
        ffPosition = "";

        try
        {
            new String(scanRecord,"UTF-8");
            Log.d("DEBUG", "decoded String : " + ByteArrayToString(scanRecord));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        List<AdRecord> ads = AdRecord.parseScanRecord(scanRecord);
        if(ads.size() == 0)
            Log.i("DEBUG", "Scan Record Empty");
        else
            Log.i("DEBUG", "Scan Record: " + TextUtils.join(",", ads));
        
        if(ffPosition.equals("01FF01"))
            return true;
        
        return false;
    }
    
    /**
     * Writes each byte as a signed decimal followed by a space: {0x0A, (byte) 0xFF} gives 10 -1
     * with a trailing space.
     */
    public static String ByteArrayToString(byte[] ba)
    {
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
        {
            hex.append(b + " ");
        }
        return hex.toString();
    }
    
    /**
     * The field is nulled after closing, so repeat calls return early; it runs before each
     * connectGatt and after a disconnect.
     */
    public void close()
    {
        if (mBluetoothGatt == null)
        {
            return;
        }
        Log.w("jlin", "mBluetoothGatt closed");
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
