/*
 * Runs as a sticky background service that keeps one paired Bluetooth device connected through a
 * shared FreebeeManager2 and plays an alarm ringtone when that device sends data with a set prefix
 * while commandMode is FINDDEVICE. onStart loads the target address from the local database, then
 * starts a 12 s connection check, two repeating ticks on the main-thread handlers and a
 * random-number thread. Each check runs in checkConnectHandler, which either calls retrieveDevice
 * when the bonded device reports connected but the manager does not, or starts a 6 s scan. The
 * manager reports back through the callback methods at the bottom: scan hits land in listRowArray
 * via getDevice, and received data goes to readApi. The shared flags isScaning and isConnecting
 * stop a new scan from starting while a scan or a reconnect is still pending.
 */
package tw.com.ralnoria.www.knot.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralnoria.www.knot.manager.FreebeeManager2;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

public class BLEService extends Service implements FreebeeManager2.FreebeeManagerCallback {

    static public boolean camera_front;
    static public boolean music_open;

    BluetoothDevice targetDevice;
    BluetoothDevice deviceHID;
    Thread scanT;
    Thread scanNearT;
    Thread randT;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * service; it carries the repeating 60 s showTime tick.
     */
    private Handler handler = new Handler();
    /**
     * Carries only the delayed stopSound posted by sound().
     */
    private Handler handlerSound = new Handler();
    /**
     * Carries the delayed re-enable of the notification listener component after showTime2
     * disables it.
     */
    private Handler handlerNotification = new Handler();
    /**
     * Carries the repeating 600 s showTime2 tick.
     */
    private Handler handler2 = new Handler();
    /**
     * Static and replaced on each sound() call; stopSound reads whichever instance is current when
     * it fires.
     */
    static Ringtone ringtone;
    /**
     * Static so the static disconnect and isBleServiceConnect can reach it; it stays null until
     * onStart sees Bluetooth enabled or checkConnectHandler creates it, so those static methods
     * need one of those to have run first.
     */
    static FreebeeManager2 freebeeManager;
    /**
     * True from the end of onStart until onDestroy.
     */
    public static boolean isStart;
    /**
     * Address of the target device; while it is empty the connection check does nothing. Most code
     * compares it with equals, but removeBond and removeBondHID use contains.
     */
    String deviceMac = "";
    /**
     * Read from the "Product" preference with "Impulse" as default, both in onStart and again on
     * every connection check.
     */
    public static String product = "";
    /**
     * A cancelled java.util.Timer cannot take new tasks, so onStart cancels this one and assigns a
     * fresh Timer before scheduling.
     */
    Timer checkConnectTimer = new Timer();

    Timer scanTimer = new Timer();
    Timer scanHIDTimer = new Timer();

    /**
     * Compared with FINDDEVICE in readApi; each connection check overwrites it with FINDDEVICE or
     * 0 according to the isPhoneFinder preference.
     */
    public static int commandMode;
    public static int PICTURE = 1;
    public static int FINDDEVICE = 2;
    public static int MUSIC = 3;
    static int bleConnectStatus;
    static int watingForRepair;
    static int randomCount;

    /**
     * Devices reported by getDevice during a scan, in arrival order; it is cleared when each scan
     * starts, and a device reported twice appears twice.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();

    /**
     * Holds the bonded entry matching deviceMac after checkBlueToothDeviceConnect runs; final, so
     * only its contents change.
     */
    final ArrayList<BluetoothDevice> mAL = new ArrayList<>();
    Boolean isBonding = false;
    /**
     * True while a scan started by startScanNear or startScanNearHID is running; findDeviceLogic
     * will not start another while it is set.
     */
    Boolean isScaning = false;
    Handler handlerBond = new Handler();
    Handler handlerBondHid = new Handler();
    Boolean isNewBonding = false;
    /**
     * Guard set by reConnectPairDevice and cleared by deviceReady, noDevice, readApi, a check that
     * finds the manager connected, or the next showTime or showTime2 tick. A reconnect that never
     * answers therefore blocks new scans for at most about a minute.
     */
    Boolean isConnecting = false;

    /**
     * Scan that ends after 3 s: ScanTimerTask calls stopScan, which cancels scanTimer so the 3 s
     * period does not repeat, and then hands listRowArray to scanHandler.
     */
    public class scanThread implements Runnable {
        @Override
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 3000, 3000);
            startScan();
        }
    }

    /**
     * Cancels the previous scanHIDTimer before replacing it. After 3 s, stopScanNearHID stops the
     * scan and posts to scanHandlerNearHID, which opens an input-device connection if the target
     * was seen.
     */
    public class scanNearHIDThread implements Runnable {
        @Override
        public void run() {
            listRowArray.clear();
            scanHIDTimer.cancel();
            scanHIDTimer = new Timer();
            scanHIDTimer.schedule(new ScanNearHIDTimerTask(), 3000, 3000);
            startScanNearHID();
        }
    }

    /**
     * Started from findDeviceLogic. The scan lasts up to 6 s and then ScanNearTimerTask calls
     * stopScanNear; getDevice can stop it sooner when the target address appears, and stopScanNear
     * then cancels scanTimer before the task fires.
     */
    public class scanNearThread implements Runnable {
        @Override
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanNearTimerTask(), 6000, 6000);
            startScanNear();
        }
    }

    /**
     * Every 120000 ms (2 min) stores a value from 0 to 9999 in randomCount, until the thread is
     * interrupted.
     */
    public class randomThread implements Runnable {
        @Override
        public void run() {
            while(true){
                try {
                    Thread.sleep(120000);
                    Random rand = new Random();
                    randomCount = rand.nextInt(10000);
                    Log.i("BLEservice random", randomCount+"");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Posted 6 s after play by sound(); it stops the current ringtone only if it is still playing.
     */
    private Runnable stopSound = new Runnable() {
        public void run() {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
    };

    /**
     * Reposts itself before doing its work, so the next run is queued 60 s ahead even while this
     * one runs; removing it from handler is the only way to stop it.
     */
    private Runnable showTime = new Runnable() {
        public void run() {
            Log.i("time:", new Date().toString());
            handler.postDelayed(this, 60000); // it is a recursive method so we call the same method for every one minute
            // Clears the reconnect guard each minute so a reconnect that never called back does
            // not block findDeviceLogic for good.
            isConnecting = false;
            // Re-enables the listener component. This undoes the disable done every ten minutes by
            // showTime2, as a second path besides the 3 s delayed re-enable.
            toggleNotificationListenerServiceOpen();
            // The empty branch means the service is already listed as running; a start is only
            // issued when isMyServiceRunning finds no match.
            if (isMyServiceRunning(NotificationMonitorService.class)) {

            } else {
                Log.i("time:", "NotificationMonitorService");
                Intent intent = new Intent(BLEService.this, NotificationMonitorService.class);
                startService(intent);
            }
            if (isMyServiceRunning(BLENotificationService.class)) {

            } else {
                Log.i("time:", "BLENotificationService");
                Intent intent = new Intent(BLEService.this, BLENotificationService.class);
                startService(intent);
            }
        }
    };

    /**
     * Every ten minutes disables the NotificationMonitorService component; handlerNotification
     * enables it again 3 s later. Example: first run at 300 s disables it, 303 s enables it, the
     * next cycle runs at 900 s.
     */
    private Runnable showTime2 = new Runnable() {
        public void run() {
            Log.i("time2:", new Date().toString());
            toggleNotificationListenerService();
            handler2.postDelayed(this, 600000); // it is a recursive method so we call the same method for every ten minutes
            isConnecting = false;
            if (isMyServiceRunning(NotificationMonitorService.class)) {

            } else {
                Log.i("time2:", "NotificationMonitorService");
                Intent intent = new Intent(BLEService.this, NotificationMonitorService.class);
                startService(intent);
            }
            if (isMyServiceRunning(BLENotificationService.class)) {

            } else {
                Log.i("time2:", "BLENotificationService");
                Intent intent = new Intent(BLEService.this, BLENotificationService.class);
                startService(intent);
            }
        }
    };

    /**
     * Wraps the enable call so it can be posted with a delay on handlerNotification.
     */
    private Runnable toggleNotificationListenerServiceOpen = new Runnable() {
        public void run() {
            toggleNotificationListenerServiceOpen();
        }
    };

    /**
     * Reached through super.onStartCommand, whose default implementation calls onStart, so this
     * runs on every start request and not only the first.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        SharedPreferences spectreSP;
        spectreSP = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);


        // The manager is only created here when Bluetooth is on; otherwise checkConnectHandler
        // creates it on a later check once the adapter is enabled.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            freebeeManager = FreebeeManager2.getInstance(this);
            freebeeManager.setCallback(this);
        }

        // Falls back from the default ringtone to the default notification sound and then to the
        // default alarm sound, taking the first URI that is not null.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        // Plays on the alarm stream, the same stream whose volume sound() raises before playing.
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        product = spectreSP.getString("Product", "Impulse");
        commandMode = spectreSP.getInt("commandMode", 0);


        // First runs are 30 s and 300 s after start. They then repeat every 60 s and 600 s. The
        // ticks, the timer and the thread of an earlier start are stopped first.
        handler.removeCallbacks(showTime);
        handler2.removeCallbacks(showTime2);
        handler.postDelayed(showTime, 30000);
        handler2.postDelayed(showTime2, 300000);

        isStart = true;
        // DataTask first runs 12 s after start and then every 12 s, each run posting one check to
        // checkConnectHandler.
        checkConnectTimer.cancel();
        checkConnectTimer = new Timer();
        checkConnectTimer.schedule(new DataTask(), 12000, 12000);

        // Interrupting the earlier thread before starting a new one keeps repeated start requests
        // from leaving several random threads running.
        if (randT != null) {
            randT.interrupt();
        }
        randT = new Thread(new randomThread());
        randT.start();


        // Two-step lookup, done only for registered users. The USERID preference selects a
        // spectre_user row, its userDeviceId selects a spectre_device row, and that row's
        // deviceMac becomes the target. For example, USERID 5 with userDeviceId "12" loads the
        // address stored for device 12.
        if (spectreSP.getBoolean("ISREGISTER", false)) {
            MyDBHelper helper = new MyDBHelper(BLEService.this);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursorUser = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + spectreSP.getLong("USERID", 0)});
            cursorUser.moveToFirst();
            Cursor cursorDevice = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + Long.valueOf(cursorUser.getString(0))});
            // With no matching device row, deviceMac keeps its previous value, which is empty on a
            // fresh service.
            if (cursorDevice.moveToFirst()) {
                deviceMac = cursorDevice.getString(0);
            }
            db.close();
            cursorUser.close();
            cursorDevice.close();
            helper.close();
        }
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SERVICE_WHEN_BOOT", "XxxxService onCreate() is invoked");
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills it; the super call is
     * what leads to onStart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // schedule a restart of this service one second after the task is removed
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the PendingIntent be used once. ELAPSED_REALTIME counts time since
        // boot and does not wake a sleeping device, so the restart may come later than 1 s.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
        SharedPreferences spectreSP;
        spectreSP = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

        int onTaskRemovedB = spectreSP.getInt("onTaskRemovedB", 0);

        // Counts task removals across runs in preferences; commit writes synchronously. For
        // example, a stored 2 becomes 3.
        spectreSP.edit().putInt("onTaskRemovedB", onTaskRemovedB + 1).commit();

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Stops both repeating ticks. Each one reposts itself, so removal is the only way to end
        // them. The connection check and the random thread stop too.
        handler.removeCallbacks(showTime);
        handler2.removeCallbacks(showTime2);
        checkConnectTimer.cancel();
        if (randT != null) {
            randT.interrupt();
        }
        isStart = false;
        super.onDestroy();
    }


    /**
     * Stops any tone still playing, builds a fresh ringtone with the same fallback chain as
     * onStart so a changed default sound is picked up, raises the alarm stream and plays for 6 s.
     */
    void sound() {
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the volume without showing the volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 100, 0);
        ringtone.play();
        // Earlier stopSound posts are not removed. If sound() runs at 0 s and again at 4 s, the
        // first post fires at 6 s and stops the second tone after 2 s.
        handlerSound.postDelayed(stopSound, 6000);
    }

    /**
     * Static entry point that needs freebeeManager to be set; it only asks the manager to
     * disconnect when isConnect2 reports a connection.
     */
    public static void disconnect() {
        if (freebeeManager.isConnect2()) {
            freebeeManager.disconnectDevice();
        }
    }

    /**
     * DONT_KILL_APP changes the component state without killing the app's process; the matching
     * enable follows 3 s later on handlerNotification.
     */
    private void toggleNotificationListenerService() {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Log.i("toggleNotifi", "DISABLED");
        handlerNotification.postDelayed(toggleNotificationListenerServiceOpen, 3000);
    }

    private void toggleNotificationListenerServiceOpen() {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Log.i("toggleNotifi", "ENABLED");
    }

    /**
     * Matches by fully qualified class name against the running-service list; Integer.MAX_VALUE
     * asks for the whole list, not just the first few entries.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service is only started.
        return null;
    }

    /**
     * Returns exactly what freebeeManager.isConnect2() reports.
     */
    public boolean isConnected() {

        if (!freebeeManager.isConnect2()) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Runs on the Timer's background thread and only sends message 1, so the check itself runs on
     * checkConnectHandler's thread.
     */
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            checkConnectHandler.sendMessage(message);
        }
    }

    /**
     * Starts a near scan only when neither a scan nor a reconnect is pending. Otherwise the call
     * is dropped, and the next 12 s check tries again.
     */
    private void findDeviceLogic() {
        Log.i("Logic isScaning", isScaning.toString());
        Log.i("Logic isConnecting", isConnecting.toString());
        if (!(isScaning) && !(isConnecting)) {
            scanNearT = new Thread(new scanNearThread());
            scanNearT.start();
        }
    }

    /**
     * Returns 0 when no bonded device has deviceMac, 1 when it is bonded but not connected, and 2
     * when it is bonded and connected. It reads the connection state through the hidden
     * BluetoothDevice.isConnected by reflection, and returns on the first address match.
     */
    private int checkBlueToothDeviceConnect() {
        BluetoothAdapter mBluetoothAdapter;
        Set<BluetoothDevice> getBondDevice;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getBondDevice = mBluetoothAdapter.getBondedDevices();
        mAL.clear();
        boolean isConnected = false;
        // An empty bonded set gives 0 without touching mAL beyond the clear above.
        if (getBondDevice.size() > 0) {
            for (BluetoothDevice Device : getBondDevice) {
                try {
                    if (Device.getAddress().equals(deviceMac)) {
                        mAL.add(Device);
                        Method m = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                        isConnected = (Boolean) m.invoke(Device, (Object[]) null);
                        Log.i("targetDevice", Device.getBondState() + "");
                        if (isConnected) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    // A failure on one device is only logged and the loop goes on, so if that was
                    // the match the result falls through to 0.
                    Log.e("fail", "" + e.getMessage());
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Connects deviceMac's device through an input-device profile proxy. The connect runs later in
     * onServiceConnected, while the Runnable below runs at once on the calling thread, sleeping 15
     * s before clearing isBonding and isNewBonding.
     */
    private void creatConnectBond() {
        final BluetoothAdapter mBluetoothAdapter;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String mac = deviceMac;
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);

        Log.i("creatConnectBond", "createBond");
        Log.i("creatConnectBond", isBonding.toString());

        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                try {
                    final String BluetoothInputDevice = "android.bluetooth.BluetoothInputDevice";
                    //发起连接蓝牙配对设备
                    Class<?> inputDevice = Class.forName(BluetoothInputDevice);
                    Method mInputConnect;
                    mInputConnect = inputDevice.getDeclaredMethod("connect", BluetoothDevice.class);
                    boolean retValue = (Boolean) mInputConnect.invoke(inputDevice.cast(proxy), device);
                    Log.i("BluetoothInputDevice", "" + retValue);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.d("wtf", "onservice disconnected " + profile);
            }
        }, 4/*BluetoothProfile.INPUT_DEVICE*/);
        // run() is called directly instead of on a new Thread, so the calling thread itself waits
        // the full 15 s.
        new Runnable() {

            public void run() {
                try {
                    Thread.sleep(15000);
                    isBonding = false;
                    isNewBonding = false;
                    Log.d("tag", "creatConnectBondHID");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.run();
    }

    /**
     * Calls createBond on deviceHID by reflection. isNewBonding becomes true only when that call
     * does not throw; a null deviceHID raises a NullPointerException that the catch absorbs. The
     * direct run() then blocks the caller 10 s before clearing isBonding.
     */
    private void creatConnectBondHID() {
        try {
            Log.i("creatConnectBondHID", "createBond");
            Log.i("creatConnectBondHID", isBonding.toString());
            deviceHID.getClass().getMethod("createBond", (Class[]) null).invoke(deviceHID, (Object[]) null);

            isNewBonding = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                    isBonding = false;
                    Log.d("tag", "creatConnectBondHID");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.run();
    }

    /**
     * Sets isBonding, then through an input-device proxy calls the hidden connect and setPriority
     * on deviceHID by reflection, passing 1000 as the priority. The direct run() holds the caller
     * 15 s before clearing both bonding flags.
     */
    private void creatConnectBondHID2() {
        isBonding = true;

        Log.i("creatConnectBondHID2", "createBond2");
        Log.i("creatConnectBondHID2", isBonding.toString());
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.i("BluetoothProfile proxy", "" + proxy);
                try {
                    final String BluetoothInputDevice = "android.bluetooth.BluetoothInputDevice";
                    //发起连接蓝牙配对设备
                    Class<?> inputDevice = Class.forName(BluetoothInputDevice);
                    Method mInputConnect;
                    mInputConnect = inputDevice.getDeclaredMethod("connect", BluetoothDevice.class);
                    boolean retValue = (Boolean) mInputConnect.invoke(inputDevice.cast(proxy), deviceHID);
                    Log.i("BluetoothInputDeviceR", "" + retValue);
                    Method mInputConnectPriority = inputDevice.getDeclaredMethod("setPriority", BluetoothDevice.class, int.class);
                    mInputConnectPriority.invoke(inputDevice.cast(proxy), deviceHID, 1000);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.d("wtf", "onservice disconnected " + profile);
            }
        }, 4/*BluetoothProfile.INPUT_DEVICE*/);

        new Runnable() {

            public void run() {
                try {
                    Thread.sleep(15000);
                    isBonding = false;
                    isNewBonding = false;
                    Log.d("tag", "creatConnectBondHID");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.run();
    }

    /**
     * Sets isBonding, starts bonding deviceHID, waits 2 s on the calling thread, then runs
     * creatConnectBondHID, which waits 10 s more, so the caller is held about 12 s in total.
     */
    private void createBondHID() {
        isBonding = true;
        try {
            deviceHID.getClass().getMethod("createBond", (Class[]) null).invoke(deviceHID, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    Log.d("tag", "createBondHID");
                    creatConnectBondHID();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.run();

    }

    /**
     * Calls the hidden removeBond by reflection on each bonded device whose address contains
     * deviceMac. An empty deviceMac is contained in every address, so every bonded device would be
     * unbonded; errors per device are only logged.
     */
    private void removeBond() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> getBondDevice = mBluetoothAdapter.getBondedDevices();
        Log.i("removeBond", "removeBond");
        if (getBondDevice.size() > 0) {
            for (BluetoothDevice Device : getBondDevice) {
                try {
                    if (Device.getAddress().contains(deviceMac)) {
                        Class btDeviceInstance = Class.forName(BluetoothDevice.class.getCanonicalName());
                        Method removeBondMethod = btDeviceInstance.getMethod("removeBond");
                        Boolean returnValue = (Boolean) removeBondMethod.invoke(Device);
                        Log.i("!!", returnValue.toString());
                    }

                } catch (Exception e) {
                    Log.e("fail", "" + e.getMessage());
                }
            }
        }
    }

    /**
     * Same matching and removal as removeBond, but with isBonding set during the loop and a 10 s
     * wait on the calling thread before clearing it.
     */
    private void removeBondHID() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> getBondDevice = mBluetoothAdapter.getBondedDevices();
        Log.i("removeBond", "removeBond");
        isBonding = true;
        if (getBondDevice.size() > 0) {
            for (BluetoothDevice Device : getBondDevice) {
                try {
                    if (Device.getAddress().contains(deviceMac)) {
                        Class btDeviceInstance = Class.forName(BluetoothDevice.class.getCanonicalName());
                        Method removeBondMethod = btDeviceInstance.getMethod("removeBond");
                        Boolean returnValue = (Boolean) removeBondMethod.invoke(Device);
                        Log.i("!!", returnValue.toString());
                    }

                } catch (Exception e) {
                    Log.e("fail", "" + e.getMessage());
                }
            }
        }
        new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                    isBonding = false;
                    Log.d("tag", "createBondHID");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.run();
    }

    private void reConnectPairDevice() {
        // Set before the manager call so that checks running in the meantime skip findDeviceLogic
        // until a callback or a tick clears the flag.
        isConnecting = true;
        freebeeManager.retrieveDevice(deviceMac);
    }

    /**
     * Runs every 12 s for registered users. It reloads preferences, reloads deviceMac when
     * isChange is set, creates the manager if Bluetooth is on and none exists, then picks an
     * action from the bond state and the manager's isConnect2.
     */
    @SuppressLint("HandlerLeak")
    private Handler checkConnectHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                SharedPreferences spectreSP;
                spectreSP = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                boolean isChange = spectreSP.getBoolean("isChange", false);
                product = spectreSP.getString("Product", "Impulse");
                commandMode = spectreSP.getInt("commandMode", 0);
                boolean isPhoneFinder = spectreSP.getBoolean("isPhoneFinder", false);

                if (spectreSP.getBoolean("ISREGISTER", false)) {
                    Log.i("BLEService", "already register");
                    // The first result only goes to the log; the decision below uses a second call
                    // made after deviceMac may have been reloaded.
                    int i = checkBlueToothDeviceConnect();
                    Log.i("deivceConnectStatus", i + "");
                    // Same two-step lookup as onStart, triggered by the stored isChange flag.
                    // Clearing the flag afterwards means the database is read once per change
                    // rather than on every check.
                    if (isChange) {
                        MyDBHelper helper = new MyDBHelper(BLEService.this);
                        SQLiteDatabase db = helper.getReadableDatabase();
                        Cursor cursorUser = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + spectreSP.getLong("USERID", 0)});
                        cursorUser.moveToFirst();
                        Cursor cursorDevice = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + Long.valueOf(cursorUser.getString(0))});
                        if (cursorDevice.moveToFirst()) {
                            deviceMac = cursorDevice.getString(0);
                        }
                        db.close();
                        cursorUser.close();
                        cursorDevice.close();
                        helper.close();
                        spectreSP.edit().putBoolean("isChange", false).commit();
                    }
                    if (mBluetoothAdapter.isEnabled()) {
                        if (freebeeManager == null) {
                            freebeeManager = FreebeeManager2.getInstance(BLEService.this);
                            freebeeManager.setCallback(BLEService.this);
                        }
                        Log.i("checkConnectHandler", isBonding.toString());
                        if (!(deviceMac.equals(""))) {
                            int connectStatus = checkBlueToothDeviceConnect();
                            // Both branches act the same apart from commandMode. With status 2 and
                            // the manager not connected it reconnects; with status 0 or 1 and the
                            // manager not connected it tries a scan; with the manager connected it
                            // only clears isConnecting.
                            if (isPhoneFinder) {
                                Log.i("commandMode", "FINDDEVICE");
                                commandMode = FINDDEVICE;
                                if ((connectStatus == 2) && !(freebeeManager.isConnect2())) {
                                    reConnectPairDevice();
                                } else if (!(freebeeManager.isConnect2())) {
                                    Log.i("findDeviceLogic", "findDeviceLogic1");
                                    findDeviceLogic();
                                } else {
                                    isConnecting = false;
                                }
                            } else {
                                commandMode = 0;
                                if ((connectStatus == 2) && !(freebeeManager.isConnect2())) {
                                    reConnectPairDevice();
                                } else if (!(freebeeManager.isConnect2())) {
                                    Log.i("findDeviceLogic", "findDeviceLogic1");
                                    findDeviceLogic();
                                } else {
                                    isConnecting = false;
                                }
                            }
                        }
                    }
                }
                Log.i("check connect", "over");

            }
        }
    };

    /**
     * Timer-thread tasks; each calls its matching stop method, which also cancels the timer that
     * scheduled it.
     */
    class ScanNearHIDTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScanNearHID();
        }
    }

    class ScanNearTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScanNear();
        }
    }

    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }

    /**
     * Disconnects first if the manager reports isConnect, then starts a scan with an emptied
     * result list.
     */
    void startScan() {
        listRowArray.clear();
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();
    }

    /**
     * Posts message 1 so scanHandler reads listRowArray on its own thread after the scan has
     * stopped.
     */
    void stopScan() {
        freebeeManager.stopScanImp();
        scanTimer.cancel();
        Message message = new Message();
        message.what = 1;
        scanHandler.sendMessage(message);
    }

    private Handler scanHandlerNear = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (listRowArray.size() > 0) {
                    if (listRowArray.size() > 0) {
                        for (int i = 0; i < 1; i++) {
                            Log.i("scanHandler", i + "");
                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac)) {
                                reConnectPairDevice();
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Sets isScaning before starting, so findDeviceLogic ignores further calls until stopScanNear
     * clears it.
     */
    void startScanNear() {
        Log.i("startScanNear", "Start");
        listRowArray.clear();
        isScaning = true;
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();
    }

    /**
     * Reached from ScanNearTimerTask after 6 s or from getDevice on a match. It posts nothing,
     * because the match is already handled in getDevice.
     */
    void stopScanNear() {
        Log.i("stopScanNear", "Stop");
        isScaning = false;
        freebeeManager.stopScanImp();
        scanTimer.cancel();
    }

    /**
     * Walks the whole result list and stops at the first entry whose address equals deviceMac.
     * That entry is connected through an input-device proxy via reflection, and isBonding is
     * cleared only when that call does not throw.
     */
    private Handler scanHandlerNearHID = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (listRowArray.size() > 0) {
                    if (listRowArray.size() > 0) {
                        for (int i = 0; i < listRowArray.size(); i++) {
                            Log.i("scanHandler", i + "");
                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac)) {
                                final BluetoothDevice device = listRowArray.get(i);
                                BluetoothAdapter.getDefaultAdapter().getProfileProxy(BLEService.this, new BluetoothProfile.ServiceListener() {
                                    @Override
                                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                        try {
                                            final String BluetoothInputDevice = "android.bluetooth.BluetoothInputDevice";
                                            //发起连接蓝牙配对设备
                                            Class<?> inputDevice = Class.forName(BluetoothInputDevice);
                                            Method mInputConnect;
                                            mInputConnect = inputDevice.getDeclaredMethod("connect", BluetoothDevice.class);
                                            boolean retValue = (Boolean) mInputConnect.invoke(inputDevice.cast(proxy), device);
                                            Log.i("BluetoothInputDevice", "" + retValue);
                                            isBonding = false;
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchMethodException e) {
                                            e.printStackTrace();
                                        } catch (InvocationTargetException e) {
                                            e.printStackTrace();
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onServiceDisconnected(int profile) {
                                        Log.d("wtf", "onservice disconnected " + profile);
                                    }
                                }, 4/*BluetoothProfile.INPUT_DEVICE*/);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same start sequence as startScanNear; the difference is only in which timer and which
     * handler end it.
     */
    void startScanNearHID() {
        Log.i("startScanNearHID", "Start");
        listRowArray.clear();
        isScaning = true;
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();
    }

    /**
     * Clears isScaning, cancels scanHIDTimer and posts message 1 to scanHandlerNearHID to act on
     * the collected list.
     */
    void stopScanNearHID() {
        Log.i("stopScanNearHID", "Stop");
        freebeeManager.stopScanImp();
        isScaning = false;
        scanHIDTimer.cancel();
        Message message = new Message();
        message.what = 1;
        scanHandlerNearHID.sendMessage(message);
    }

    /**
     * Only index 0 is checked. With a list of [other, target] no retrieve happens; the target must
     * be the first device reported.
     */
    private Handler scanHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.i("scanHandler size", listRowArray.size()+"");
                if (listRowArray.size() > 0) {
                    if (listRowArray.size() > 0) {
                        for (int i = 0; i < 1; i++) {
                            Log.i("scanHandler", i + "");
                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac)) {
                                freebeeManager.retrieveDevice(deviceMac);
                                break;
                            }
                        }
                    }
                }

            }
        }
    };

    /**
     * Static check that needs freebeeManager to be set; it returns exactly what isConnect2
     * reports.
     */
    public static boolean isBleServiceConnect() {
        if (freebeeManager.isConnect2()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called by the manager for each device it reports. Every device is added to listRowArray, and
     * an exact match on deviceMac stops the scan and starts a reconnect right away.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);
        if (device.getAddress().equals(deviceMac)) {
            stopScanNear();
            reConnectPairDevice();
        }
    }

    @Override
    public void deviceReady() {
        // Reply to a reconnect; clearing the guard lets later checks scan again if the link drops.
        isConnecting = false;
        Log.i("RRRRRRRR", "RRR");
    }

    @Override
    public void noDevice() {
        // Also clears the guard, so a failed retrieve leaves the next check free to start a scan.
        isConnecting = false;
    }

    /**
     * Converts the data to hex text and compares its first eight characters with a fixed prefix.
     * Any received data also clears isConnecting, whatever the prefix.
     */
    @Override
    public void readApi(int serial, byte[] data) {
        Log.i("readApi from service", FreebeeManager2.byteArrayToHexString(data));
        String receiveData = FreebeeManager2.byteArrayToHexString(data);
        String readCommandType = receiveData.substring(0, 8);
        Log.i("readCommandType ", readCommandType);
        isConnecting = false;
        if (readCommandType.equals("CA030303")) {
            // Characters 6 to 8 lie inside the prefix just matched, so this always logs "03".
            String commandCount = receiveData.substring(6, 8);
            Log.i("commandCount ", commandCount);
            // Plays the alarm only when the last check set FINDDEVICE, which needs the
            // isPhoneFinder preference to be true; otherwise the matched data is only logged.
            if (commandMode == FINDDEVICE) {
                sound();
                Log.i("FINDDEVICE ", "WEEEEEEEEEEEEEE");
            }
        }

    }


}
