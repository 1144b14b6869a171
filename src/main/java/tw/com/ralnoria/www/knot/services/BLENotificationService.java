/*
 * Relays phone alerts to a paired BLE wearable from a foreground service: an incoming call, an SMS
 * and six notification slots A to F. The receive methods raise static flags, and the slot flags
 * are also saved to the "SPECTRE" preferences. When no exchange is running, sendNotificationBLE
 * looks up the user's device MAC in SQLite and asks FreebeeManager to retrieve that device.
 * FreebeeManager then calls back here: deviceReady writes the first pending alert, readApi chains
 * one write after another until nothing is pending, and noDevice retries before giving up. A
 * daemon Timer checks the call flag every minute, and onTaskRemoved schedules the service to
 * restart.
 */
package tw.com.ralnoria.www.knot.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralnoria.www.knot.helpers.PhoneBroadcastReceiver;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

public class BLENotificationService extends Service implements FreebeeManager.FreebeeManagerCallback{
    /**
     * Points at the most recently created instance, assigned in onCreate, so code that has no
     * instance reference can reach the running service.
     */
    public static BLENotificationService bLENotificationService;
    /**
     * True once onStartCommand has scheduled its timer, and false again after onDestroy.
     */
    public static Boolean isStart = false;
    /**
     * Each pending flag stays true until its set* method writes it to the device. haveCall is
     * cleared instead by readApi or by the timer. isSendingBLE is true from a successful
     * retrieveDevice request until closeBLE, and while it is true the receive methods start no new
     * exchange.
     */
    public static Boolean haveCall = false, haveSMS = false, haveSNSA = false,
            haveSNSB = false, haveSNSC = false, haveSNSD = false,
            haveSNSE = false, haveSNSF = false, isSendingBLE = false;
    public static Boolean isFront = false;
    /**
     * Counts consecutive noDevice callbacks. Values 0, 1 and 2 each lead to a retry and an
     * increment, so the fourth failure in a row resets the count to 0 and gives up.
     */
    static int bluetoothFailcount;
    /**
     * Set by each sendNotificationBLE call. closeBLE and the set* methods use it without a null
     * check, so they depend on a send having run first, which every callback path does.
     */
    static FreebeeManager freebeeManager;
    private static Boolean isSending = false;
    /**
     * Secure settings key whose value is a colon-separated list of the enabled
     * notification-listener components.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    public BLENotificationService() {
    }

    @Override
    public void onCreate() {
        bLENotificationService = this;
        // Create the notification channel on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same id must be used for the channel and for the builder, or the notification is
            // not tied to this channel.
            String channelId = "knot_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Knot",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            // A foreground service must show a notification, and here it has an empty title and
            // empty text.
            Notification notification =
                    new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // The id passed to startForeground must not be zero. Id 1 is used on both branches so
            // that either build shows the same notification slot.
            startForeground(1, notification);
        } else {
            // Before Android O no channel is needed, so a bare Notification is enough to enter the
            // foreground state.
            startForeground(1, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service after its process has
        // died. In that case this service stops instead of running.
        if (intent == null) {
            Log.i("onStartCommand", "WTF");
            stopSelf();
            stopService(new Intent(this, BLENotificationService.class));
            return Service.START_NOT_STICKY;
        }
        try {
            // Timer(true) runs its task on a daemon thread. The first run comes after 60 s, then
            // every 60 s. A timer from an earlier start is cancelled first.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer(true);
            BLETimerTask bLETimerTask = new BLETimerTask();
            timer.schedule(bLETimerTask, 60000, 60000);
        } catch (NullPointerException e) {
            Log.i("BLENotificationService", "onStartCommand");
            Log.i("BLENotificationService", e.toString());
            stopSelf();
            stopService(new Intent(this, BLENotificationService.class));
            return Service.START_NOT_STICKY;
        }
        isStart = true;
        // Returns the base Service's default start mode, which decides whether the system restarts
        // the service after its process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A timer is created when the class loads. onStartCommand cancels it and installs a fresh one,
     * and onDestroy sets it to null, which lets the receive methods and closeBLE know they should
     * create a new one.
     */
    private static Timer timer=new Timer(true);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that isStart reads false before the timer is torn down.
        isStart = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the timer's daemon thread, not the main thread. Because this is an inner class, each
     * task holds a reference to the service that created it.
     */
    public class BLETimerTask extends TimerTask {
        @Override
        public void run() {
            // Clears the call flag once PhoneBroadcastReceiver says no call is coming in. Without
            // this, a call that never reached readApi would leave haveCall set, and every later
            // deviceReady would resend the call payload instead of a pending slot.
            if (haveCall) {
                if (!PhoneBroadcastReceiver.isIncoming) {
                    haveCall = false;
                }
            }
            Log.i("BLETimerTask:", new Date().toString());
        }
    }

    /**
     * Only raises the flag and starts no BLE exchange. The call is written only when a later
     * exchange reaches deviceReady.
     */
    public void receiveCall() {
        haveCall = true;
    }

    /**
     * Only raises the flag. readApi sends SMS only right after a call write, so a pending SMS
     * waits for the next call.
     */
    public void receiveSMS() {
        haveSMS = true;
    }

    public void receiveNotification() {
    }

    private boolean isNotifacationEnabled() {
        String pkgName = this.getPackageName();
        final String flat = Settings.Secure.getString(this.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Raises slot A in memory and in preferences. deviceReady checks both, so a pending A still
     * gets sent after the process restarts and the static flags reset.
     */
    public void receiveNotificationA() {
        haveSNSA = true;
        SharedPreferences SETTINGS = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // apply() writes the preference asynchronously, and the in-memory flag above covers the
        // gap until it lands.
        SETTINGS.edit().putBoolean( "haveSNSA", true).apply();
        Log.i("receiveNotificationA", haveSNSA.toString());
        Log.i("isSendingBLE", isSendingBLE.toString());
        // If an exchange is already running, the raised flag is picked up when readApi chains to
        // the next write, so no second retrieveDevice is started.
        if (!isSendingBLE) {
            Log.i("receiveNotificationA", "ready for send");
            sendNotificationBLE();
        }
        // Recreates the timer if onDestroy has set it to null, using the same 60-second delay and
        // period as onStartCommand.
        if(timer == null){
            try {
                timer = new Timer(true);
                BLETimerTask bLETimerTask = new BLETimerTask();
                timer.schedule(bLETimerTask, 60000, 60000);
            } catch (NullPointerException e) {
                Log.i("receiveNotificationA", "receiveNotificationA");
                Log.i("receiveNotificationA", e.toString());
            }
        }
    }

    /**
     * Same flow as slot A for slot B: a memory flag, a saved preference, a send if idle, and a
     * timer rebuilt if missing.
     */
    public void receiveNotificationB() {
        haveSNSB = true;
        SharedPreferences SETTINGS = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        SETTINGS.edit().putBoolean( "haveSNSB", true).apply();
        if (!isSendingBLE) {
            sendNotificationBLE();
        }
        if(timer == null){
            try {
                timer = new Timer(true);
                BLETimerTask bLETimerTask = new BLETimerTask();
                timer.schedule(bLETimerTask, 60000, 60000);
            } catch (NullPointerException e) {
                Log.i("receiveNotificationB", "receiveNotificationB");
                Log.i("receiveNotificationB", e.toString());
            }
        }
    }

    /**
     * Same flow as slot A for slot C.
     */
    public void receiveNotificationC() {
        haveSNSC = true;
        SharedPreferences SETTINGS = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        SETTINGS.edit().putBoolean( "haveSNSC", true).apply();
        if (!isSendingBLE) {
            sendNotificationBLE();
        }
        if(timer == null){
            try {
                timer = new Timer(true);
                BLETimerTask bLETimerTask = new BLETimerTask();
                timer.schedule(bLETimerTask, 60000, 60000);
            } catch (NullPointerException e) {
                Log.i("receiveNotificationC", "receiveNotificationC");
                Log.i("receiveNotificationC", e.toString());
            }
        }
    }

    /**
     * Same flow as slot A for slot D.
     */
    public void receiveNotificationD() {
        haveSNSD = true;
        SharedPreferences SETTINGS = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        SETTINGS.edit().putBoolean( "haveSNSD", true).apply();
        if (!isSendingBLE) {
            sendNotificationBLE();
        }
        if(timer == null){
            try {
                timer = new Timer(true);
                BLETimerTask bLETimerTask = new BLETimerTask();
                timer.schedule(bLETimerTask, 60000, 60000);
            } catch (NullPointerException e) {
                Log.i("receiveNotificationD", "receiveNotificationD");
                Log.i("receiveNotificationD", e.toString());
            }
        }
    }

    /**
     * Same flow as slot A for slot E.
     */
    public void receiveNotificationE() {
        haveSNSE = true;
        SharedPreferences SETTINGS = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        SETTINGS.edit().putBoolean( "haveSNSE", true).apply();
        if (!isSendingBLE) {
            sendNotificationBLE();
        }
        if(timer == null){
            try {
                timer = new Timer(true);
                BLETimerTask bLETimerTask = new BLETimerTask();
                timer.schedule(bLETimerTask, 60000, 60000);
            } catch (NullPointerException e) {
                Log.i("receiveNotificationE", "receiveNotificationE");
                Log.i("receiveNotificationE", e.toString());
            }
        }
    }

    /**
     * Same flow as slot A for slot F.
     */
    public void receiveNotificationF() {
        haveSNSF = true;
        SharedPreferences SETTINGS = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        SETTINGS.edit().putBoolean( "haveSNSF", true).apply();
        if (!isSendingBLE) {
            sendNotificationBLE();
        }
        if(timer == null){
            try {
                timer = new Timer(true);
                BLETimerTask bLETimerTask = new BLETimerTask();
                timer.schedule(bLETimerTask, 60000, 60000);
            } catch (NullPointerException e) {
                Log.i("receiveNotificationF", "receiveNotificationF");
                Log.i("receiveNotificationF", e.toString());
            }
        }
    }

    /**
     * Finds the target device in two steps. The saved USERID (0 if unset) selects a spectre_user
     * row, and that row's userDeviceId selects a spectre_device row. For example, USERID 5 with
     * userDeviceId "12" gives the deviceMac stored in spectre_device row 12. Each query reads only
     * its first row.
     */
    private void sendNotificationBLE() {
        Log.i("sendNotificationBLE", "ready for send 2");
        Log.i("sendNotificationBLE", haveSNSA.toString());
        MyDBHelper oh = new MyDBHelper(this); // Helper
        SQLiteDatabase db = oh.getReadableDatabase(); // to query
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        Cursor cursor;
        cursor = db.rawQuery(
                "select userDeviceId from spectre_user where _id =?",
                new String[]{"" + prefs.getLong("USERID", 0)});
        cursor.moveToFirst();
        Cursor cursor2;
        cursor2 = db.rawQuery(
                "select deviceMac from spectre_device where _id =?",
                new String[]{"" + Long.valueOf(cursor.getString(0))});
        // The first cursor can be closed here because its value has already been read into the
        // second query's argument.
        cursor.close();
        cursor2.moveToFirst();
        // The MAC string is copied out before the database and cursor are closed, since a cursor
        // value cannot be read after close.
        String deviceAddress = cursor2.getString(0);
        db.close(); // close the db
        cursor2.close();
        oh.close();
        try {
            freebeeManager = FreebeeManager.getInstance(this);
            // Nothing is sent unless the default adapter is on and BLEService reports it is
            // connected. In that case isSendingBLE keeps its old value, so the next receive call
            // tries again.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                try {
                    Log.i("BLENotificationService", Boolean.valueOf(BLEService.isBleServiceConnect()).toString());
                    if (BLEService.isBleServiceConnect()) {
                        if (!deviceAddress.isEmpty()) {
                            // The callback is registered before retrieveDevice so that deviceReady
                            // or noDevice for this request reaches this service.
                            freebeeManager.setCallback(this);
                            freebeeManager.retrieveDevice(deviceAddress);
                            isSendingBLE = true;
                        } else {
                            isSending = false;
                        }
                    }
                }catch (NullPointerException e) {
                    Log.i("NullPointerException", e.toString());
                    stopSelf();
                }
            }
        }catch (ClassCastException e) {
            Log.i("ClassCastException", e.toString());
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed from recents. It schedules this service to restart
        // about one second later through a one-shot PendingIntent with request code 1.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so if the device is asleep the restart waits
        // until it wakes.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() +1000, restartServicePI);
        SharedPreferences prefs = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
        int n = prefs.getInt("onTaskRemovedN", 0);
        // commit() writes synchronously, so the removal count is saved before the process may be
        // killed.
        prefs.edit().putInt("onTaskRemovedN", n + 1).commit();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void getDevice(BluetoothDevice device) {
    }

    @Override
    public void deviceReady() {
        Log.i("deviceReady", haveSNSA.toString());
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        boolean isA = prefs.getBoolean("haveSNSA", false);
        boolean isB = prefs.getBoolean("haveSNSB", false);
        boolean isC = prefs.getBoolean("haveSNSC", false);
        boolean isD = prefs.getBoolean("haveSNSD", false);
        boolean isE = prefs.getBoolean("haveSNSE", false);
        boolean isF = prefs.getBoolean("haveSNSF", false);
        if (haveCall) {
            setCallBLE();
            Log.i("deviceReady", "haveCall");
        } else {
            if (haveSNSA || isA) {
                setSNSBLEA();
                Log.i("deviceReady", "haveA");
            } else if (haveSNSB || isB) {
                setSNSBLEB();
                Log.i("deviceReady", "haveB");
            } else if (haveSNSC || isC) {
                setSNSBLEC();
                Log.i("deviceReady", "haveC");
            } else if (haveSNSD || isD) {
                setSNSBLED();
                Log.i("deviceReady", "haveD");
            } else if (haveSNSE || isE) {
                setSNSBLEE();
                Log.i("deviceReady", "haveE");
            } else if (haveSNSF || isF) {
                setSNSBLEF();
                Log.i("deviceReady", "haveF");
            } else {
                Log.i("deviceReady", "haveNothing");
                closeBLE();
            }
        }
    }

    @Override
    public void noDevice() {
        int n = bluetoothFailcount;
        if (n < 3) {
            n ++;
            bluetoothFailcount = n;
            closeBLE();
            sendNotificationBLE();
        } else {
            bluetoothFailcount = 0;
            closeBLE();
        }
    }

    @Override
    public void readApi(int api, byte[] value) {
        // A call write is followed by the next pending alert. SMS is sent only on this path, ahead
        // of the SNS slots; deviceReady never sends SMS. After an SMS or SNS write the next
        // pending slot follows, and the link closes once none is left.
        if (api == FreebeeManager.api_set_call) {
            // Both the service flag and the receiver's incoming flag are cleared, so the timer
            // task and the next deviceReady no longer treat the call as pending.
            haveCall = false;
            PhoneBroadcastReceiver.isIncoming = false;
            if (haveSMS) {
                setSMSBLE();
            } else if (haveSNSA) {
                setSNSBLEA();
            } else if (haveSNSB) {
                setSNSBLEB();
            } else if (haveSNSC) {
                setSNSBLEC();
            } else if (haveSNSD) {
                setSNSBLED();
            } else if (haveSNSE) {
                setSNSBLEE();
            } else if (haveSNSF) {
                setSNSBLEF();
            } else {
                closeBLE();
            }
        }  else if (api == FreebeeManager.api_set_sns || api == FreebeeManager.api_set_sms) {
            if (haveSNSA) {
                setSNSBLEA();
            } else if (haveSNSB) {
                setSNSBLEB();
            } else if (haveSNSC) {
                setSNSBLEC();
            } else if (haveSNSD) {
                setSNSBLED();
            } else if (haveSNSE) {
                setSNSBLEE();
            } else if (haveSNSF) {
                setSNSBLEF();
            } else {
                closeBLE();
            }
        } else {
            // Any other api value ends the exchange.
            closeBLE();
        }
    }

    /**
     * Ends an exchange: it disconnects, then clears the sending flag so the next receive call can
     * start a new lookup. It also restarts the minute timer if onDestroy has set it to null.
     */
    private void closeBLE() {
        isSending = false;
        freebeeManager.disconnectDevice();
        isSendingBLE = false;
        if(timer == null){
            timer = new Timer(true);
            BLETimerTask bLETimerTask = new BLETimerTask();
            timer.schedule(bLETimerTask, 60000, 60000);
        }
    }

    /**
     * haveCall is not cleared here. readApi clears it once the device acknowledges the call write.
     */
    private void setCallBLE() {
        // The call payload is fixed and does not depend on the vibration or product preferences.
        freebeeManager.writeApi(
                FreebeeManager.api_set_call,
                FreebeeManager.hexStringToByteArray(
                        "70058F001E225A"));
        Log.i("Call coming ", "70058F001E225A");
    }

    private void setSMSBLE() {
        // The flag is cleared before writing, so the readApi chain that follows this write does
        // not pick SMS again.
        haveSMS = false;
        freebeeManager.writeApi(
                FreebeeManager.api_set_sms,
                FreebeeManager.hexStringToByteArray(
                        "70059FFF1E315A"));
        Log.i("SMS coming ", "70059FFF1E315A");
    }

    private void setSNSBLE() {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        Boolean beVibrate = prefs.getBoolean("isVibration", true);
        if (beVibrate) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray(
                            "7005AFFF1E415A"));
            Log.i("SNS coming ", "7005AFFF1E415A");
        }
    }

    private void setSNSBLEA() {
        // Both the memory flag and the saved flag are cleared before the write. Otherwise readApi
        // or the next deviceReady would pick slot A again and loop.
        haveSNSA = false;
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // vibrationLevel defaults to 1 when unset. A value of 2 picks the first payload, 1 the
        // second, and any other value (0, 3, negative) the third.
        final int bLEVibLevel = prefs.getInt("vibrationLevel", 1);
        prefs.edit().putBoolean( "haveSNSA", false).apply();
        if (bLEVibLevel == 2) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040102735A"));
            Log.i("setSNSBLEA ", "6C040102735A");
        } else if (bLEVibLevel == 1) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040101725A"));
            Log.i("setSNSBLEA ", "6C040101725A");
        } else {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040100715A"));
            Log.i("setSNSBLEA ", "6C040100715A");
        }
    }

    /**
     * Same as slot A for slot B: both flags are cleared and one of three fixed payloads is chosen
     * by vibrationLevel.
     */
    private void setSNSBLEB() {
        haveSNSB = false;
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        final int bLEVibLevel = prefs.getInt("vibrationLevel", 1);
        prefs.edit().putBoolean( "haveSNSB", false).apply();
        if (bLEVibLevel == 2) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040202745A"));
            Log.i("setSNSBLEB ", "6C040202745A");
        } else if (bLEVibLevel == 1) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040201735A"));
            Log.i("setSNSBLEB ", "6C040201735A");
        } else {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040200725A"));
            Log.i("setSNSBLEB ", "6C040200725A");
        }
    }

    /**
     * Same as slot A for slot C, with its own three payloads.
     */
    private void setSNSBLEC() {
        haveSNSC = false;
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        final int bLEVibLevel = prefs.getInt("vibrationLevel", 1);
        prefs.edit().putBoolean( "haveSNSC", false).apply();
        if (bLEVibLevel == 2) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040302755A"));
            Log.i("setSNSBLEC ", "6C040302755A");
        } else if (bLEVibLevel == 1) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040301745A"));
            Log.i("setSNSBLEC ", "6C040301745A");
        } else {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040300735A"));
            Log.i("setSNSBLEC ", "6C040300735A");
        }
    }

    /**
     * Same as slot A for slot D. The preference is cleared before the level is read, which does
     * not matter because the two use different keys.
     */
    private void setSNSBLED() {
        haveSNSD = false;
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        prefs.edit().putBoolean( "haveSNSD", false).apply();
        final int bLEVibLevel = prefs.getInt("vibrationLevel", 1);
        if (bLEVibLevel == 2) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040402765A"));
            Log.i("setSNSBLED ", "6C040402765A");
        } else if (bLEVibLevel == 1) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040401755A"));
            Log.i("setSNSBLED ", "6C040401755A");
        } else {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040400745A"));
            Log.i("setSNSBLED ", "6C040400745A");
        }
    }

    /**
     * Same as slot A for slot E, with its own three payloads.
     */
    private void setSNSBLEE() {
        haveSNSE = false;
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        final int bLEVibLevel = prefs.getInt("vibrationLevel", 1);
        prefs.edit().putBoolean( "haveSNSE", false).apply();
        if (bLEVibLevel == 2) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040502775A"));
            Log.i("setSNSBLEE ", "6C040502775A");
        } else if (bLEVibLevel == 1) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040501765A"));
            Log.i("setSNSBLEE ", "6C040501765A");
        } else {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040500755A"));
            Log.i("setSNSBLEE ", "6C040500755A");
        }
    }

    /**
     * Same as slot A for slot F, the last slot checked. After its write, readApi closes the link
     * unless an earlier slot was raised in the meantime.
     */
    private void setSNSBLEF() {
        haveSNSF = false;
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        final int bLEVibLevel = prefs.getInt("vibrationLevel", 1);
        prefs.edit().putBoolean( "haveSNSF", false).apply();
        if (bLEVibLevel == 2) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040602785A"));
            Log.i("setSNSBLEF ", "6C040602785A");
        } else if (bLEVibLevel == 1) {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040601775A"));
            Log.i("setSNSBLEF ", "6C040601775A");
        } else {
            freebeeManager.writeApi(
                    FreebeeManager.api_set_sns,
                    FreebeeManager.hexStringToByteArray("6C040600765A"));
            Log.i("setSNSBLEF ", "6C040600765A");
        }
    }
}
