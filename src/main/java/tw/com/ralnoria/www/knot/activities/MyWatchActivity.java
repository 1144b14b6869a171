/*
 * Shows the connected device's status: its battery level, how long ago it last synced, and an
 * accordion of alarm, notification and link settings read from the "SPECTRE" shared preferences.
 * It also runs a sync with the device over Bluetooth. A sync starts when a ShowActivityEvent
 * reaches onEvent, which posts code 3 to ringHandler; that handler looks up the device MAC in
 * SQLite and asks FreebeeManager to find the device. The manager's callbacks then chain:
 * deviceReady asks for the battery, the battery reply in readApi asks for the version, the version
 * reply sends the phone's clock, and the time-set reply calls endConnectDevice, which disconnects,
 * records the sync time and posts code 1 to rebuild the list. While the screen is resumed, a Timer
 * posts to checkHandler once a minute to keep the "updated ... ago" text and battery icon current.
 */
package tw.com.ralnoria.www.knot.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.dfu.DfuActivity;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.services.BLEService;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * Receives FreebeeManager's replies through deviceReady, noDevice and readApi below; ringHandler
 * case 3 calls setCallback with this instance just before retrieveDevice. The handlers, the
 * adapter and these callbacks all work on the shared fields battery, targetDev,
 * bluetoothFailcount, freebeeManager and kProgressHUD.
 */
public class MyWatchActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    ExpandableListView expandableListView;
    ExpandableAdapter viewAdapter;
    ImageView imageViewMenu, imageViewBattery;
    TextView textViewProduct, textViewUpdateDes, textViewTitle, textViewBattery, textViewConnectStatus;
    TextView textViewSecondTimeZone, textViewSecondTimeZoneGMT, textViewSecondDate, textViewSecondTime;
    LinearLayout linearLayoutBattery;
    Timer checkDataBaseTimer, clockTimer;
    FreebeeManager freebeeManager;
    /**
     * Time zone ID read from the "TimeZoneArea" preference each time the alarm child is built; it
     * sets the zone used to format the second clock's date and time.
     */
    String timezoneArea;
    /**
     * Set once in onCreate from the system 12/24-hour setting. getChildView reads it to choose
     * between zero-padded 24-hour alarm times and 12-hour times with an AM/PM label.
     */
    Boolean is24Hr = false;
    boolean isTimer = false;
    /**
     * bluetoothFailcount only ever holds 0 or 1: the first noDevice retries and the second gives
     * up and resets it to 0. battery holds the last level reported by the device and picks the
     * icon bucket in onCreate and checkHandler.
     */
    int timeMin = 0, bluetoothFailcount = 0, battery = 0;
    /**
     * MAC address read from spectre_device in ringHandler case 3, kept so that case 4 can retry
     * the same device without another database query.
     */
    String targetDev = "";
    /**
     * Holds at most one spinner. Every place that shows a new one dismisses the old one first, and
     * endConnectDevice or a second failed search dismisses it when a sync ends.
     */
    KProgressHUD kProgressHUD;
    AlertView alertView;
    /**
     * Row id of the current user in spectre_user, read from preferences with 0 as the default;
     * deviceId is filled in from that row during each sync.
     */
    private long userId;
    private long deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_watch);
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
        // The isRegistered guard keeps the same instance from being registered twice, which
        // EventBus rejects. onDestroy unregisters to match.
        if(!EventBus.getDefault().isRegistered(MyWatchActivity.this))
            EventBus.getDefault().register(MyWatchActivity.this);
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        linearLayoutBattery = (LinearLayout) findViewById(R.id.linearLayoutBattery);
        imageViewBattery = (ImageView) findViewById(R.id.imageViewBattery);
        textViewBattery = (TextView) findViewById(R.id.textViewBattery);
        textViewProduct = (TextView) findViewById(R.id.textViewProduct);
        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewConnectStatus = (TextView) findViewById(R.id.textViewConnectStatus);
        // The first battery reading shown is the level stored after the last sync. It defaults to
        // 100, so a first launch shows a full icon until a sync replaces it.
        SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        userId = mPreferences.getLong("USERID", 0);
        battery = mPreferences.getInt("BATTERY", 100);
        // Battery buckets: above 79 is full, 60–79 three quarters, 40–59 half, 20–39 a quarter,
        // and below 20 empty. For example, 80 shows battery100 and 79 shows battery75.
        // checkHandler repeats the same mapping on every tick.
        if (battery > 79) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery100));
            textViewBattery.setText(battery + "%");
        } else if (battery > 59) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery75));
            textViewBattery.setText(battery + "%");
        } else if (battery > 39) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery50));
            textViewBattery.setText(battery + "%");
        } else if (battery > 19) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery25));
            textViewBattery.setText(battery + "%");
        } else {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery00));
            textViewBattery.setText(battery + "%");
        }
        // A NullPointerException from the service check is treated the same as "not connected".
        // When the service is connected, the label keeps the text from the layout.
        try {
            if (!BLEService.isBleServiceConnect())
                textViewConnectStatus.setText(getString(R.string.mywatch_disonnected));
        } catch (NullPointerException e) {
            textViewConnectStatus.setText(getString(R.string.mywatch_disonnected));
        }
        // Sent right away so the elapsed-time label is filled before the first timer tick, which
        // onResume schedules 500 ms later.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);
        // The font is loaded from assets by file name and applied to each header label here; the
        // adapter loads it again for every view it inflates.
        Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        textViewTitle.setTypeface(font);
        textViewProduct.setTypeface(font);
        textViewConnectStatus.setTypeface(font);
        textViewBattery.setTypeface(font);
        textViewUpdateDes.setTypeface(font);
        // The adapter is built before is24Hr is read below. Alarm times are formatted only when
        // the alarm child is actually drawn, which happens later when the group is expanded.
        SetExpandableListView();
        try {
            // Settings.System.getString returns null when TIME_12_24 has never been set, and the
            // equals call then throws. The catch treats that case as 24-hour display.
            if (Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24).equals("24")) {
                Log.i("activity", "24");
                is24Hr = true;
            } else
                is24Hr = false;
        } catch (NullPointerException e) {
            is24Hr = true;
        }
        // Automatic sync on open: the event is posted only when Bluetooth is on and the service
        // reports a connection. A NullPointerException from the service check skips the sync
        // without any message.
        if ((BluetoothAdapter.getDefaultAdapter().isEnabled())) {
            try {
                if (BLEService.isBleServiceConnect())
                    EventBus.getDefault().post(new ShowActivityEvent());
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Builds three fixed groups (time sync, notifications, link), each with one child map.
     * getChildView chooses each child's layout by its position, not by the child text. ringHandler
     * calls this again after every sync so the new views reread the preferences.
     */
    void SetExpandableListView() {
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("group", getResources().getString(R.string.time_setting_title_time_sync));
        Map<String, String> map2 = new HashMap<String, String>();
        map2.put("group", getResources().getString(R.string.mywatch_notification));
        Map<String, String> map3 = new HashMap<String, String>();
        map3.put("group", getResources().getString(R.string.link_title));
        groups.add(map);
        groups.add(map2);
        groups.add(map3);
        List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
        List<Map<String, String>> group1_child = new ArrayList<Map<String, String>>();
        Map<String, String> child_in_group1 = new HashMap<String, String>();
        child_in_group1.put("child", getResources().getString(R.string.notification_daily_alarm));
        group1_child.add(child_in_group1);
        List<Map<String, String>> group2_child = new ArrayList<Map<String, String>>();
        Map<String, String> child_in_group2 = new HashMap<String, String>();
        child_in_group2.put("child", getResources().getString(R.string.notification_daily_alarm));
        group2_child.add(child_in_group2);
        List<Map<String, String>> group3_child = new ArrayList<Map<String, String>>();
        Map<String, String> child_in_group3 = new HashMap<String, String>();
        child_in_group3.put("child", "child3Data1");
        group3_child.add(child_in_group3);
        childs.add(group1_child);
        childs.add(group2_child);
        childs.add(group3_child);
        // A new adapter replaces the old one, and the list view then asks it to draw its groups
        // and any expanded children from scratch.
        viewAdapter = new ExpandableAdapter(MyWatchActivity.this, groups, childs);
        expandableListView.setAdapter(viewAdapter);
    }

    /**
     * The menu icon closes this screen and returns to whatever screen started it.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled java.util.Timer can never schedule again, so each resume creates a fresh one
        // that onPause cancels. The first run comes after 500 ms, then one every 60000 ms.
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, 60000);
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer here means no ticks arrive while the screen is hidden; the next
        // onResume starts a new timer.
        checkDataBaseTimer.cancel();
    }

    /**
     * Runs on the Timer's background thread, so it does not touch views. It only posts code 1 to
     * checkHandler, which updates the views on the main thread.
     */
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Marker event with no data. Posting it on the default EventBus starts a sync through onEvent
     * for as long as this activity is registered.
     */
    public static class ShowActivityEvent {
    }

    class clockTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            clockHandler.sendMessage(msg);
        }
    }

    /**
     * Time of the last finished sync, in whole seconds since the epoch stored as an int. It
     * mirrors the "LastRecordTime" preference and is read back by checkHandler.
     */
    int lastDataBaseRecord = 0;

    /**
     * Runs on the main looper, so callbacks arriving on any thread post here before touching
     * views. Its codes are: 1 after a finished sync, 2 to show the spinner, 3 to start a sync or
     * disconnect, and 4 when the device was not found.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // A sync has just finished, so the label is set straight to the smallest step,
                    // "1 min", without waiting for checkHandler.
                    textViewUpdateDes.setText(getString(R.string.update_time) + " 1 " + getString(R.string.update_time_min));
                    String tempWatchversion = "";
                    SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    // When no version is stored, the default equals the string it is compared
                    // with, so a phone that never read a version gets no prompt. For any other
                    // stored version, checkVersion decides whether the firmware prompt appears.
                    tempWatchversion = mPreferences.getString("watchversion", "KNOT-A06A");
                    if (!tempWatchversion.toLowerCase().equals("KNOT-A06A".toLowerCase()))
                        if (checkVersion(tempWatchversion))
                            checkFirmupdate();
                    // Rebuilding the adapter makes any expanded child reread its alarms and
                    // settings, which may have changed since the list was last built.
                    SetExpandableListView();
                    break;
                case 2:
                    if (kProgressHUD != null)
                        kProgressHUD.dismiss();
                    // A cancellable spinner over a half-dimmed screen, with an empty title and the
                    // loading text as its detail line.
                    kProgressHUD = KProgressHUD.create(MyWatchActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;
                case 3:
                    freebeeManager = FreebeeManager.getInstance(MyWatchActivity.this);
                    // A request that arrives while already connected disconnects instead of
                    // starting a second sync over the open link.
                    if (!freebeeManager.isConnect()) {
                        if (kProgressHUD != null)
                            kProgressHUD.dismiss();
                        kProgressHUD = KProgressHUD.create(MyWatchActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("")
                                .setDetailsLabel(getString(R.string.loading))
                                .setCancellable(true)
                                .setWindowColor(getResources().getColor(R.color.dialog_background))
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f);
                        kProgressHUD.show();
                        MyDBHelper dbHelper = new MyDBHelper(MyWatchActivity.this);
                        // Two lookups: userDeviceId in the user's row is the _id of a row in
                        // spectre_device, and that row's deviceMac is the address to search for.
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        Cursor cr = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
                        cr.moveToFirst();
                        String deviceRowId = cr.getString(0);
                        // deviceId keeps the numeric key of the device row for the rest of this
                        // activity's life.
                        deviceId = Long.valueOf(deviceRowId);
                        Cursor crDevice = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{""+deviceRowId});
                        crDevice.moveToFirst();
                        String tempNameString = crDevice.getString(0);
                        targetDev = tempNameString;
                        // The database handles are closed here. Both strings have already been
                        // read out, so the values used below do not depend on the closed cursors.
                        db.close();
                        dbHelper.close();
                        cr.close();
                        crDevice.close();
                        // The callback is registered before the search starts, so deviceReady or
                        // noDevice report back to this activity.
                        freebeeManager.setCallback(MyWatchActivity.this);
                        freebeeManager.retrieveDevice(tempNameString);
                    } else {
                        // The disconnect ends the existing link; the spinner is neither shown nor
                        // dismissed on this path.
                        freebeeManager.disconnectDevice();
                    }
                    break;
                case 4:
                    // One retry is allowed. The first failure searches again for targetDev and
                    // leaves the spinner up. The second dismisses the spinner, resets the counter
                    // for the next sync and shows a not-found notice.
                    if (bluetoothFailcount == 0) {
                        bluetoothFailcount++;
                        freebeeManager.retrieveDevice(targetDev);
                    } else {
                        if (kProgressHUD != null)
                            kProgressHUD.dismiss();
                        bluetoothFailcount = 0;
                        alertView = new AlertView(getString(R.string.notice),
                                getString(R.string.no_device_find),
                                null,
                                new String[]{getString(R.string.confirm)},
                                null,
                                MyWatchActivity.this,
                                AlertView.Style.Alert, null);
                        alertView.show();
                        // After the notice, the header says disconnected. The stored sync time and
                        // battery level are left unchanged, so the labels keep their previous
                        // values.
                        textViewConnectStatus.setText(getString(R.string.mywatch_disonnected));
                    }
                    break;
            }
        }
    };
    /**
     * True for 3 seconds after a first back press. A second press inside that window sends the
     * whole task to the background instead of finishing the activity.
     */
    private boolean exit = false;

    /**
     * Created without a looper, so it is bound to the thread that builds the activity, which is
     * the main thread; onCreate and DataTask both post here. Code 1 refreshes the elapsed-time
     * label and the battery icon, and any other code is ignored.
     */
    private Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                Calendar cal = Calendar.getInstance();
                int currentTime = (int) (cal.getTimeInMillis() / 1000);
                // When no sync time is stored, the default is the current time, which gives an
                // elapsed time of 0. That value matches none of the branches below, so the label
                // keeps its layout text.
                lastDataBaseRecord = mPreferences.getInt("LastRecordTime", currentTime);
                int updateTime = (currentTime - lastDataBaseRecord);
                // Each branch divides with integer truncation and uses the plural string only when
                // the result is above 1. For example, 90000 s shows 1 day in the singular, 7200 s
                // shows 2 hours, and exactly 3600 s fails the hour test and shows 60 mins.
                if (updateTime > 86400) {
                    updateTime = (updateTime / 86400);
                    if (updateTime > 1)
                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + updateTime + " " + getString(R.string.update_time_days));
                    else
                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + updateTime + " " + getString(R.string.update_time_day));
                } else if (updateTime > 3600) {
                    updateTime = (updateTime / 3600);
                    if (updateTime > 1)
                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + updateTime + " " + getString(R.string.update_time_hours));
                    else
                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + updateTime + " " + getString(R.string.update_time_hour));
                } else if (updateTime > 60) {
                    updateTime = (updateTime / 60);
                    if (updateTime > 1)
                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + updateTime + " " + getString(R.string.update_time_mins));
                    else
                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + updateTime + " " + getString(R.string.update_time_min));
                } else if (updateTime > 0)
                    textViewUpdateDes.setText(getString(R.string.update_time) + " 1 " + getString(R.string.update_time_min));
                // The level comes from the battery field, which readApi updates during a sync, so
                // the next tick shows the newest reading without reading preferences again.
                if (battery > 79) {
                    imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery100));
                    textViewBattery.setText(battery + "%");
                } else if (battery > 59) {
                    imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery75));
                    textViewBattery.setText(battery + "%");
                } else if (battery > 39) {
                    imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery50));
                    textViewBattery.setText(battery + "%");
                } else if (battery > 19) {
                    imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery25));
                    textViewBattery.setText(battery + "%");
                } else {
                    imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery00));
                    textViewBattery.setText(battery + "%");
                }
            }
        }
    };
    Handler clockHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (isTimer) {
                }
            }
        }
    };

    //bluetooth command section
    @Override
    public void deviceReady() {
        // The first step of the exchange, run once FreebeeManager reports the device ready. Each
        // later command is sent from readApi when the reply to the previous one arrives.
        getBattery();
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Forwarded to ringHandler as code 4 so that the retry, the spinner and the alert run on the
     * main thread.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    /**
     * Dispatches on the api id of each reply, in this order: the battery reply leads to the
     * version request, the version reply leads to the time set, and the time-set reply leads to
     * endConnectDevice. A reply with any other id is ignored and the chain stops.
     */
    @Override
    public void readApi(int api_id, byte[] data) {
        if (api_id == FreebeeManager.api_get_battery) {
            // The level is read from fixed offsets in the reply and saved with commit, which
            // writes synchronously before the next command goes out. A later launch then shows
            // this level before any sync.
            battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            Log.i("Battery", "" + battery);
            SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            mPreferences.edit().putInt("BATTERY", battery).commit();
            // Next step, the version request. Its reply comes back into this method with
            // api_check_ver.
            freebeeManager.writeApi(freebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray("BB02005A"));
        } else if (api_id == FreebeeManager.api_check_ver) {
            String tempString = freebeeManager.byteArrayToHexString(data);
            Log.i("tempString length", "" + tempString.length());
            // Removes the first four and last four hex characters, two bytes at each end, and
            // decodes only the middle part as text.
            tempString = tempString.substring(4, tempString.length() - 4);
            StringBuilder builder = new StringBuilder();
            // Each pair of hex digits is parsed as one byte and appended as a char; for example,
            // "41" becomes 'A'. trim then removes spaces and control characters at both ends
            // before the version is logged and stored.
            for (int i = 0; i < tempString.length(); i = i + 2) {
                String str = tempString.substring(i, i + 2);
                builder.append((char) (Integer.parseInt(str, 16)));
            }
            String watchVersion = "";
            watchVersion = builder.toString();
            watchVersion = watchVersion.trim();
            Log.i("watchVersion", watchVersion);
            SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // Saved for ringHandler code 1, which compares it with the bundled version once the
            // sync ends.
            mPreferences.edit().putString("watchversion", watchVersion.trim()).commit();
            // The phone's current local time in the default zone is sent to the device as its new
            // clock.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // The command text is "A0", then the year as four hex digits, then month, day, hour,
            // minute and second as two lowercase hex digits each, then "5A". Calendar.MONTH starts
            // at 0, hence month + 1. For example, 13:05:09 becomes hour "0d", minute "05" and
            // second "09".
            String MenuCommand = "A0" +
                    String.format("%04x", year) +
                    String.format("%02x", (month + 1)) +
                    String.format("%02x", day) +
                    String.format("%02x", hour) +
                    String.format("%02x", minute) +
                    String.format("%02x", second) + "5A";
            Log.i("MenuCommand", MenuCommand);
            freebeeManager.writeApi(freebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(MenuCommand));
        } else if (api_id == FreebeeManager.api_set_time) {
            // The time-set reply is the last step, so the link is closed and the sync is recorded.
            endConnectDevice();
        }
    }

    /**
     * EventBus's default thread mode delivers this on the posting thread, so it only forwards code
     * 3 to ringHandler, which runs on the main looper.
     */
    @Subscribe
    public void onEvent(ShowActivityEvent event) {
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        if (exit)
            moveTaskToBack(true);
        else {
            exit = true;
            // The reset runs on a handler bound to the main thread, the same thread onBackPressed
            // runs on, so exit is only read and written there.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Reads everything it shows from the "SPECTRE" preferences each time a view is built, and
     * never reuses convertView, so a rebuilt view always reflects current settings. The
     * notification child fills the section lists and app flags held in this adapter's fields, and
     * SectionsAdapter reads them when it draws rows.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;
        /**
         * App names for each section letter, A through F. They are replaced with new lists each
         * time the notification child is built, then handed to the six SectionsAdapters.
         */
        ArrayList<String> arrayListA = new ArrayList<String>();
        ArrayList<String> arrayListB = new ArrayList<String>();
        ArrayList<String> arrayListC = new ArrayList<String>();
        ArrayList<String> arrayListD = new ArrayList<String>();
        ArrayList<String> arrayListE = new ArrayList<String>();
        ArrayList<String> arrayListF = new ArrayList<String>();
        /**
         * Per-app enabled flags, refreshed from preferences whenever the notification child is
         * built. SectionsAdapter.getView reads them to grey out apps that are turned off.
         */
        boolean isLine = false;
        boolean isWhatsapp = false;
        boolean isTwitter = false;
        boolean isSkype = false;
        boolean isInstagram = false;
        boolean isFacebook = false;
        boolean isWechat = false;
        boolean isMobile = false;
        boolean isGmail = false;
        boolean isYahoomail = false;
        boolean isPhonecall = false;
        boolean isSms = false;

        public ExpandableAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds returns false, so the list does not rely on
            // ids staying the same across rebuilds.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Each position inflates its own layout. Groups 0–2 get the custom font and show their
            // state: item_on_icon on help_gray when expanded, item_off_icon on white when
            // collapsed. Positions past 2 fall back to watch_group without the font or indicator.
            String group = groups.get(groupPosition).get("group");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (groupPosition == 0) {
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_group1, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(group);
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                textView.setTypeface(font);
                ImageView imageview = (ImageView) linearLayout.findViewById(R.id.group_indicator);
                if (isExpanded) {
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.help_gray));
                } else {
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return linearLayout;
            } else if (groupPosition == 1) {
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_group2, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(group);
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                textView.setTypeface(font);
                ImageView imageview = (ImageView) linearLayout.findViewById(R.id.group_indicator);
                if (isExpanded) {
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.help_gray));
                } else {
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return linearLayout;
            } else if (groupPosition == 2) {
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_group3, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(group);
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                textView.setTypeface(font);
                ImageView imageview = (ImageView) linearLayout.findViewById(R.id.group_indicator);
                if (isExpanded) {
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.help_gray));
                } else {
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return linearLayout;
            }
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_group, null);
            TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
            textView.setText(group);
            return linearLayout;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Only child 0 of groups 0, 1 and 2 has content. Any other pair of positions falls
            // through to the bare watch_child layout at the end.
            String dataString = (String) ((Map) getChild(groupPosition, childPosition)).get("child");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (groupPosition == 0 && childPosition == 0) {
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_child_alarm, null);
                RelativeLayout relativeLayoutAlarmFirst = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutAlarmFirst);
                RelativeLayout relativeLayoutAlarmSecond = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutAlarmSecond);
                RelativeLayout relativeLayoutAlarmThird = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutAlarmThird);
                TextView textView = (TextView) linearLayout.findViewById(R.id.child_tv);
                TextView textView2 = (TextView) linearLayout.findViewById(R.id.textView_timeZone);
                ImageView imageViewRepeatFirst = (ImageView) linearLayout.findViewById(R.id.imageViewRepeatFirst);
                TextView imageViewStatusFirst = (TextView) linearLayout.findViewById(R.id.imageViewStatusFirst);
                TextView textViewAlarmTimeFirst = (TextView) linearLayout.findViewById(R.id.textViewAlarmTimeFirst);
                TextView textViewAlarmTimeAMPMFirst = (TextView) linearLayout.findViewById(R.id.textViewAlarmTimeAMPMFirst);
                TextView textViewAlarmFirst = (TextView) linearLayout.findViewById(R.id.textViewAlarmFirst);
                TextView textViewAlarmDaysFirst = (TextView) linearLayout.findViewById(R.id.textViewAlarmDaysFirst);
                ImageView imageViewRepeatSecond = (ImageView) linearLayout.findViewById(R.id.imageViewRepeatSecond);
                TextView imageViewStatusSecond = (TextView) linearLayout.findViewById(R.id.imageViewStatusSecond);
                TextView textViewAlarmTimeSecond = (TextView) linearLayout.findViewById(R.id.textViewAlarmTimeSecond);
                TextView textViewAlarmTimeAMPMSecond = (TextView) linearLayout.findViewById(R.id.textViewAlarmTimeAMPMSecond);
                TextView textViewAlarmSecond = (TextView) linearLayout.findViewById(R.id.textViewAlarmSecond);
                TextView textViewAlarmDaysSecond = (TextView) linearLayout.findViewById(R.id.textViewAlarmDaysSecond);
                ImageView imageViewRepeatThird = (ImageView) linearLayout.findViewById(R.id.imageViewRepeatThird);
                TextView imageViewStatusThird = (TextView) linearLayout.findViewById(R.id.imageViewStatusThird);
                TextView textViewAlarmTimeThird = (TextView) linearLayout.findViewById(R.id.textViewAlarmTimeThird);
                TextView textViewAlarmTimeAMPMThird = (TextView) linearLayout.findViewById(R.id.textViewAlarmTimeAMPMThird);
                TextView textViewAlarmThird = (TextView) linearLayout.findViewById(R.id.textViewAlarmThird);
                TextView textViewAlarmDaysThird = (TextView) linearLayout.findViewById(R.id.textViewAlarmDaysThird);
                // One font object is created per call and shared by every label in this alarm
                // child, including the second-clock labels further down.
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                textView.setTypeface(font);
                textView2.setTypeface(font);
                textViewAlarmTimeFirst.setTypeface(font);
                textViewAlarmTimeAMPMFirst.setTypeface(font);
                textViewAlarmFirst.setTypeface(font);
                textViewAlarmDaysFirst.setTypeface(font);
                imageViewStatusFirst.setTypeface(font);
                textViewAlarmTimeSecond.setTypeface(font);
                textViewAlarmTimeAMPMSecond.setTypeface(font);
                textViewAlarmSecond.setTypeface(font);
                textViewAlarmDaysSecond.setTypeface(font);
                imageViewStatusSecond.setTypeface(font);
                textViewAlarmTimeThird.setTypeface(font);
                textViewAlarmTimeAMPMThird.setTypeface(font);
                textViewAlarmThird.setTypeface(font);
                textViewAlarmDaysThird.setTypeface(font);
                imageViewStatusThird.setTypeface(font);
                SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // alarmSequence names one alarm slot per character, and each character is the
                // suffix of that alarm's keys. For "21", the first row reads alarm2, hour2, min2
                // and so on, the second row reads the keys ending in 1, and the third row is
                // hidden. The default "Z" or an empty string hides every row.
                String alarmSeq = mPreferences.getString("alarmSequence", "Z");
                if (alarmSeq.equals("Z") || (alarmSeq + "Z").equals("Z")) {
                    relativeLayoutAlarmFirst.setVisibility(View.GONE);
                    relativeLayoutAlarmSecond.setVisibility(View.GONE);
                    relativeLayoutAlarmThird.setVisibility(View.GONE);
                } else {
                    ArrayList<String> array = new ArrayList<String>();
                    for (int i = 0; i < alarmSeq.length(); i = i + 1) {
                        String str = alarmSeq.substring(i, i + 1);
                        array.add(str);
                    }
                    // Rows beyond the length of the sequence are hidden. A sequence of four or
                    // more characters keeps all three rows, and every index from 2 on writes the
                    // third row, so the last character wins there.
                    if (array.size() == 2) {
                        relativeLayoutAlarmThird.setVisibility(View.GONE);
                    } else if (array.size() == 1) {
                        relativeLayoutAlarmSecond.setVisibility(View.GONE);
                        relativeLayoutAlarmThird.setVisibility(View.GONE);
                    } else if (array.size() == 0) {
                        relativeLayoutAlarmFirst.setVisibility(View.GONE);
                        relativeLayoutAlarmSecond.setVisibility(View.GONE);
                        relativeLayoutAlarmThird.setVisibility(View.GONE);
                    }
                    for (int i = 0; i < array.size(); i++) {
                        String strSeq = array.get(i);
                        boolean isAlarmOn = mPreferences.getBoolean("alarm" + strSeq, false);
                        // A missing key defaults to an alarm that is off, set for 09:00, with no
                        // days and no repeat.
                        int hour = mPreferences.getInt("hour" + strSeq, 9);
                        int min = mPreferences.getInt("min" + strSeq, 0);
                        boolean isMon = mPreferences.getBoolean("isMon" + strSeq, false);
                        boolean isTue = mPreferences.getBoolean("isTue" + strSeq, false);
                        boolean isWed = mPreferences.getBoolean("isWed" + strSeq, false);
                        boolean isThu = mPreferences.getBoolean("isThu" + strSeq, false);
                        boolean isFri = mPreferences.getBoolean("isFri" + strSeq, false);
                        boolean isSat = mPreferences.getBoolean("isSat" + strSeq, false);
                        boolean isSun = mPreferences.getBoolean("isSun" + strSeq, false);
                        boolean isRepeat = mPreferences.getBoolean("isRepeat" + strSeq, false);
                        // The row is chosen by index: 0 is the first row, 1 the second, and any
                        // higher index the third.
                        if (is24Hr) {
                            if (i == 0) {
                                textViewAlarmTimeFirst.setText(String.format("%02d:%02d", hour, min));
                                textViewAlarmTimeAMPMFirst.setText("");
                            } else if (i == 1) {
                                textViewAlarmTimeSecond.setText(String.format("%02d:%02d", hour, min));
                                textViewAlarmTimeAMPMSecond.setText("");
                            } else {
                                textViewAlarmTimeThird.setText(String.format("%02d:%02d", hour, min));
                                textViewAlarmTimeAMPMThird.setText("");
                            }
                        } else {
                            // 12-hour display. Hours 0–11 are AM, with 0 shown as "12". 12 shows
                            // as 12 PM. 13–23 have 12 subtracted, so 13 shows as "01" PM.
                            if (hour < 12) {
                                if (i == 0) {
                                    textViewAlarmTimeFirst.setText(String.format("%02d:%02d", hour == 0 ? 12 : hour, min));
                                    textViewAlarmTimeAMPMFirst.setText(getString(R.string.alarm_am));
                                } else if (i == 1) {
                                    textViewAlarmTimeSecond.setText(String.format("%02d:%02d", hour == 0 ? 12 : hour, min));
                                    textViewAlarmTimeAMPMSecond.setText(getString(R.string.alarm_am));
                                } else {
                                    textViewAlarmTimeThird.setText(String.format("%02d:%02d", hour == 0 ? 12 : hour, min));
                                    textViewAlarmTimeAMPMThird.setText(getString(R.string.alarm_am));
                                }
                            } else if (hour == 12) {
                                if (i == 0) {
                                    textViewAlarmTimeFirst.setText(String.format("%02d:%02d", hour, min));
                                    textViewAlarmTimeAMPMFirst.setText(getString(R.string.alarm_pm));
                                } else if (i == 1) {
                                    textViewAlarmTimeSecond.setText(String.format("%02d:%02d", hour, min));
                                    textViewAlarmTimeAMPMSecond.setText(getString(R.string.alarm_pm));
                                } else {
                                    textViewAlarmTimeThird.setText(String.format("%02d:%02d", hour, min));
                                    textViewAlarmTimeAMPMThird.setText(getString(R.string.alarm_pm));
                                }
                            } else {
                                if (i == 0) {
                                    textViewAlarmTimeFirst.setText(String.format("%02d:%02d", (hour - 12), min));
                                    textViewAlarmTimeAMPMFirst.setText(getString(R.string.alarm_pm));
                                } else if (i == 1) {
                                    textViewAlarmTimeSecond.setText(String.format("%02d:%02d", (hour - 12), min));
                                    textViewAlarmTimeAMPMSecond.setText(getString(R.string.alarm_pm));
                                } else {
                                    textViewAlarmTimeThird.setText(String.format("%02d:%02d", (hour - 12), min));
                                    textViewAlarmTimeAMPMThird.setText(getString(R.string.alarm_pm));
                                }
                            }
                        }
                        // The repeat icon is hidden with INVISIBLE rather than GONE, so the row
                        // keeps its layout space either way.
                        if (isRepeat) {
                            if (i == 0)
                                imageViewRepeatFirst.setVisibility(View.VISIBLE);
                            else if (i == 1)
                                imageViewRepeatSecond.setVisibility(View.VISIBLE);
                            else
                                imageViewRepeatThird.setVisibility(View.VISIBLE);
                        } else {
                            if (i == 0)
                                imageViewRepeatFirst.setVisibility(View.INVISIBLE);
                            else if (i == 1)
                                imageViewRepeatSecond.setVisibility(View.INVISIBLE);
                            else
                                imageViewRepeatThird.setVisibility(View.INVISIBLE);
                        }
                        // An alarm that is on only changes the text and keeps the colour from the
                        // layout. An alarm that is off also turns the text dark gray.
                        if (isAlarmOn) {
                            if (i == 0)
                                imageViewStatusFirst.setText(getString(R.string.alarm_on));
                            else if (i == 1)
                                imageViewStatusSecond.setText(getString(R.string.alarm_on));
                            else
                                imageViewStatusThird.setText(getString(R.string.alarm_on));
                        } else {
                            if (i == 0) {
                                imageViewStatusFirst.setText(getString(R.string.alarm_off));
                                imageViewStatusFirst.setTextColor(getResources().getColor(R.color.dark_gray));
                            } else if (i == 1) {
                                imageViewStatusSecond.setText(getString(R.string.alarm_off));
                                imageViewStatusSecond.setTextColor(getResources().getColor(R.color.dark_gray));
                            } else {
                                imageViewStatusThird.setText(getString(R.string.alarm_off));
                                imageViewStatusThird.setTextColor(getResources().getColor(R.color.dark_gray));
                            }
                        }
                        // When no weekday is chosen, the days text is cleared and the row shows as
                        // off, even if the alarm flag is on. This overrides the status set just
                        // above.
                        if (!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat) {
                            if (i == 0) {
                                textViewAlarmDaysFirst.setText("");
                                imageViewStatusFirst.setText(getString(R.string.alarm_off));
                                imageViewStatusFirst.setTextColor(getResources().getColor(R.color.dark_gray));
                            } else if (i == 1) {
                                textViewAlarmDaysSecond.setText("");
                                imageViewStatusSecond.setText(getString(R.string.alarm_off));
                                imageViewStatusSecond.setTextColor(getResources().getColor(R.color.dark_gray));
                            } else {
                                textViewAlarmDaysThird.setText("");
                                imageViewStatusThird.setText(getString(R.string.alarm_off));
                                imageViewStatusThird.setTextColor(getResources().getColor(R.color.dark_gray));
                            }
                        } else {
                            // Days are joined in Sunday-to-Saturday order, with a comma before
                            // each day after the first. Saturday comes last, so it never needs to
                            // set the commas flag. For example, Sunday and Wednesday give the two
                            // localized names with one comma between them.
                            Resources resource = getResources();
                            boolean commas = false;
                            int day = 0;
                            String dayStr = "";
                            if (isSun) {
                                day = day + 1;
                                commas = true;
                                dayStr = dayStr + resource.getString(R.string.sunday);
                            }
                            if (isMon) {
                                day = day + 1;
                                if (commas)
                                    dayStr = dayStr + ",";
                                commas = true;
                                dayStr = dayStr + resource.getString(R.string.monday);
                            }
                            if (isTue) {
                                day = day + 1;
                                if (commas)
                                    dayStr = dayStr + ",";
                                commas = true;
                                dayStr = dayStr + resource.getString(R.string.tuesday);
                            }
                            if (isWed) {
                                day = day + 1;
                                if (commas)
                                    dayStr = dayStr + ",";
                                commas = true;
                                dayStr = dayStr + resource.getString(R.string.wednesday);
                            }
                            if (isThu) {
                                day = day + 1;
                                if (commas)
                                    dayStr = dayStr + ",";
                                commas = true;
                                dayStr = dayStr + resource.getString(R.string.thursday);
                            }
                            if (isFri) {
                                day = day + 1;
                                if (commas)
                                    dayStr = dayStr + ",";
                                commas = true;
                                dayStr = dayStr + resource.getString(R.string.friday);
                            }
                            if (isSat) {
                                day = day + 1;
                                if (commas)
                                    dayStr = dayStr + ",";
                                dayStr = dayStr + resource.getString(R.string.saturday);
                            }
                            // When all seven days are picked, the joined list is replaced by the
                            // single everyday string.
                            if (day == 7)
                                dayStr = "" + resource.getString(R.string.everyday);
                            if (i == 0)
                                textViewAlarmDaysFirst.setText(dayStr);
                            else if (i == 1)
                                textViewAlarmDaysSecond.setText(dayStr);
                            else
                                textViewAlarmDaysThird.setText(dayStr);
                        }
                    }
                }
                LinearLayout linearLayoutTimeZone = (LinearLayout) linearLayout.findViewById(R.id.linearLayoutTimeZone);
                // The second-clock views are stored on the activity, so these fields always point
                // at the alarm child built most recently.
                textViewSecondTimeZone = (TextView) linearLayout.findViewById(R.id.textViewSecondTimeZone);
                textViewSecondTimeZoneGMT = (TextView) linearLayout.findViewById(R.id.textViewSecondTimeZoneGMT);
                textViewSecondDate = (TextView) linearLayout.findViewById(R.id.textViewSecondDate);
                textViewSecondTime = (TextView) linearLayout.findViewById(R.id.textViewSecondTime);
                textViewSecondTimeZone.setTypeface(font);
                textViewSecondTimeZoneGMT.setTypeface(font);
                textViewSecondDate.setTypeface(font);
                textViewSecondTime.setTypeface(font);
                boolean isTimeZoneArea = mPreferences.getBoolean("isTimeZoneArea", false);
                // The second clock appears only when a zone ID is stored and the "isTimeZoneArea"
                // flag is on; otherwise the whole block is hidden.
                if (mPreferences.contains("TimeZoneArea") && isTimeZoneArea) {
                    String defaultTimeZone = TimeZone.getDefault().getID();
                    timezoneArea = mPreferences.getString("TimeZoneArea", "");
                    String tempNameString = mPreferences.getString("DisplayTimeZoneArea", "");
                    // Display names longer than 25 characters break after the first "/", so a
                    // region and city show on two lines.
                    if (tempNameString.length() > 25) {
                        tempNameString = tempNameString.replaceFirst("/", "/\n");
                    }
                    textViewSecondTimeZone.setText(tempNameString);
                    TimeZone tz = TimeZone.getTimeZone(defaultTimeZone);
                    TimeZone tz2 = TimeZone.getTimeZone(timezoneArea);
                    boolean local_isSummerTime = tz.inDaylightTime(new Date());
                    boolean remote_isSummerTime = tz2.inDaylightTime(new Date());
                    // Each raw offset is split into whole hours, truncated toward zero, and
                    // leftover minutes without a sign. For example, -3:30 gives hours -3 and
                    // minutes |−210 − (−180)| = 30, and +5:30 gives 5 and 30. If the zone is in
                    // daylight time now, one hour is added to the hour part.
                    long diff1 = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
                    long diff2 = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(diff1));
                    long time_diff1 = TimeUnit.MILLISECONDS.toHours(tz2.getRawOffset());
                    long time_diff2 = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz2.getRawOffset()) - TimeUnit.HOURS.toMinutes(time_diff1));
                    if (local_isSummerTime) {
                        diff1 = diff1 + 1;
                    }
                    if (remote_isSummerTime) {
                        time_diff1 = time_diff1 + 1;
                    }
                    // Only the hour part carries a sign. Hours 5 and minutes 30 print "GMT
                    // +05:30", while hours -3 and minutes 30 print "GMT -3:30", because "%02d"
                    // already fills its width of two with "-3".
                    if (time_diff1 >= 0)
                        textViewSecondTimeZoneGMT.setText(String.format("GMT +%02d:%02d", time_diff1, time_diff2));
                    else
                        textViewSecondTimeZoneGMT.setText(String.format("GMT %02d:%02d", time_diff1, time_diff2));
                    // The date and time below are the moment the view is built, formatted in the
                    // remote zone. They change only when the child view is built again.
                    Date now = Calendar.getInstance().getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    sdf.setTimeZone(TimeZone.getTimeZone(timezoneArea));
                    textViewSecondDate.setText(sdf.format(now));
                    int timeMinCurrent = 0, timeMinRemote = 0;
                    // Hours and minutes are combined into signed total minutes, and the minutes
                    // are subtracted when the hour part is negative. For example, -3 and 30 give
                    // -210, and 5 and 30 give 330.
                    if (diff1 < 0)
                        timeMinCurrent = (int)diff1 * 60 - (int)diff2;
                    else
                        timeMinCurrent = (int)diff1 * 60 + (int)diff2;
                    if (time_diff1 < 0)
                        timeMinRemote = (int)time_diff1 * 60 - (int)time_diff2;
                    else
                        timeMinRemote = (int)time_diff1 * 60 + (int)time_diff2;
                    isTimer = true;
                    // How far the remote zone is ahead of local time, in minutes. With local +5:30
                    // and remote -3:30, it is -210 − 330 = -540.
                    timeMin = timeMinRemote - timeMinCurrent;
                    Log.i("timeMin",""+timeMin);
                    Date logNow = Calendar.getInstance().getTime();
                    sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone(timezoneArea));
                    Log.i("clockHandler",sdf.format(logNow));
                    // Formatted from now, the same instant used for the date line, so the date and
                    // time shown always agree with each other.
                    textViewSecondTime.setText(sdf.format(now));
                } else {
                    linearLayoutTimeZone.setVisibility(View.GONE);
                }
                return linearLayout;
            } else if (groupPosition == 1 && childPosition == 0) {
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_child_notification, null);
                TextView sA = (TextView) linearLayout.findViewById(R.id.textViewSectionA);
                TextView sB = (TextView) linearLayout.findViewById(R.id.textViewSectionB);
                TextView sC = (TextView) linearLayout.findViewById(R.id.textViewSectionC);
                TextView sD = (TextView) linearLayout.findViewById(R.id.textViewSectionD);
                TextView sE = (TextView) linearLayout.findViewById(R.id.textViewSectionE);
                TextView sF = (TextView) linearLayout.findViewById(R.id.textViewSectionF);
                TextView tv_vibration = (TextView) linearLayout.findViewById(R.id.textViewVibration);
                TextView iv_vibration = (TextView) linearLayout.findViewById(R.id.textViewVibrationStatus);
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                sA.setTypeface(font);
                sB.setTypeface(font);
                sC.setTypeface(font);
                sD.setTypeface(font);
                sE.setTypeface(font);
                sF.setTypeface(font);
                tv_vibration.setTypeface(font);
                iv_vibration.setTypeface(font);
                SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // Each app stores the letter of the section it belongs to, "A" to "F". The default
                // "Z", like any other value, places the app in no section.
                String line = mPreferences.getString("line_section", "Z");
                String whatsapp = mPreferences.getString("whatsapp_section", "Z");
                String twitter = mPreferences.getString("twitter_section", "Z");
                String skype = mPreferences.getString("skype_section", "Z");
                String instagram = mPreferences.getString("instagram_section", "Z");
                String fb = mPreferences.getString("facebook_section", "Z");
                String wechat = mPreferences.getString("wechat_section", "Z");
                String mobileEmail = mPreferences.getString("moblie_email_section", "Z");
                String gmail = mPreferences.getString("g_mail_section", "Z");
                String yahoomail = mPreferences.getString("yahoo_mail_section", "Z");
                String phonecall = mPreferences.getString("phone_call_section", "Z");
                String sms = mPreferences.getString("sms_section", "Z");
                isLine = mPreferences.getBoolean("isLine", false);
                isWhatsapp = mPreferences.getBoolean("isWhatsapp", false);
                isTwitter = mPreferences.getBoolean("isTwitter", false);
                isSkype = mPreferences.getBoolean("isSkype", false);
                isInstagram = mPreferences.getBoolean("isInstagram", false);
                isFacebook = mPreferences.getBoolean("isFacebook", false);
                isWechat = mPreferences.getBoolean("isWechat", false);
                isMobile = mPreferences.getBoolean("isMobile", false);
                isGmail = mPreferences.getBoolean("isGmail", false);
                isYahoomail = mPreferences.getBoolean("isYahoomail", false);
                isPhonecall = mPreferences.getBoolean("isPhonecall", false);
                isSms = mPreferences.getBoolean("isSms", false);
                // Vibration defaults to on. Only the off state changes the status text and its
                // colour.
                boolean isVibration = mPreferences.getBoolean("isVibration", true);
                if (!isVibration) {
                    iv_vibration.setText(getString(R.string.alarm_off));
                    iv_vibration.setTextColor(getResources().getColor(R.color.dark_gray));
                }
                ListView lvA = (ListView) linearLayout.findViewById(R.id.listViewA);
                ListView lvB = (ListView) linearLayout.findViewById(R.id.listViewB);
                ListView lvC = (ListView) linearLayout.findViewById(R.id.listViewC);
                ListView lvD = (ListView) linearLayout.findViewById(R.id.listViewD);
                ListView lvE = (ListView) linearLayout.findViewById(R.id.listViewE);
                ListView lvF = (ListView) linearLayout.findViewById(R.id.listViewF);
                // Fresh lists on every build, so building this child again does not add the same
                // app twice.
                arrayListA = new ArrayList<String>();
                arrayListB = new ArrayList<String>();
                arrayListC = new ArrayList<String>();
                arrayListD = new ArrayList<String>();
                arrayListE = new ArrayList<String>();
                arrayListF = new ArrayList<String>();
                // Apps are added in this fixed call order, so within a section their rows always
                // appear in this order.
                checkSection(getString(R.string.notify_app_line), line);
                checkSection(getString(R.string.notify_app_whatsapp), whatsapp);
                checkSection(getString(R.string.notify_app_twitter), twitter);
                checkSection(getString(R.string.notify_app_skype), skype);
                checkSection(getString(R.string.notify_app_instagram), instagram);
                checkSection(getString(R.string.notify_app_facebook), fb);
                checkSection(getString(R.string.notify_app_wechat), wechat);
                checkSection(getString(R.string.notify_app_mobile_email), mobileEmail);
                checkSection(getString(R.string.notify_app_gmail), gmail);
                checkSection(getString(R.string.notify_app_yahoo_mail), yahoomail);
                checkSection(getString(R.string.notify_app_phonecall), phonecall);
                checkSection(getString(R.string.notify_app_sms), sms);
                // Each section gets its own adapter, and setListViewHeightBasedOnChildren then
                // sets each list's height to the sum of its rows, so every app shows without the
                // inner list scrolling inside the outer one.
                SectionsAdapter sectionsAdapterA = new SectionsAdapter(MyWatchActivity.this, arrayListA);
                lvA.setAdapter(sectionsAdapterA);
                setListViewHeightBasedOnChildren(lvA);
                SectionsAdapter sectionsAdapterB = new SectionsAdapter(MyWatchActivity.this, arrayListB);
                lvB.setAdapter(sectionsAdapterB);
                setListViewHeightBasedOnChildren(lvB);
                SectionsAdapter sectionsAdapterC = new SectionsAdapter(MyWatchActivity.this, arrayListC);
                lvC.setAdapter(sectionsAdapterC);
                setListViewHeightBasedOnChildren(lvC);
                SectionsAdapter sectionsAdapterD = new SectionsAdapter(MyWatchActivity.this, arrayListD);
                lvD.setAdapter(sectionsAdapterD);
                setListViewHeightBasedOnChildren(lvD);
                SectionsAdapter sectionsAdapterE = new SectionsAdapter(MyWatchActivity.this, arrayListE);
                lvE.setAdapter(sectionsAdapterE);
                setListViewHeightBasedOnChildren(lvE);
                SectionsAdapter sectionsAdapterF = new SectionsAdapter(MyWatchActivity.this, arrayListF);
                lvF.setAdapter(sectionsAdapterF);
                setListViewHeightBasedOnChildren(lvF);
                return linearLayout;
            } else if (groupPosition == 2 && childPosition == 0) {
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_child_link, null);
                TextView tv_lost = (TextView) linearLayout.findViewById(R.id.textViewLostLink);
                TextView iv_lost = (TextView) linearLayout.findViewById(R.id.textViewLostLinkStatus);
                TextView tv_finder = (TextView) linearLayout.findViewById(R.id.textViewPhoneFinder);
                TextView iv_finder = (TextView) linearLayout.findViewById(R.id.textViewPhoneFinderStatus);
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                tv_lost.setTypeface(font);
                iv_lost.setTypeface(font);
                tv_finder.setTypeface(font);
                iv_finder.setTypeface(font);
                SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // Both link switches default to off. When a switch is on, its status text keeps
                // the value from the layout.
                boolean isLinkLost = mPreferences.getBoolean("isLinkLost", false);
                boolean isPhoneFinder = mPreferences.getBoolean("isPhoneFinder", false);
                if (!isLinkLost) {
                    iv_lost.setText(getString(R.string.alarm_off));
                    iv_lost.setTextColor(getResources().getColor(R.color.dark_gray));
                }
                if (!isPhoneFinder) {
                    iv_finder.setText(getString(R.string.alarm_off));
                    iv_finder.setTextColor(getResources().getColor(R.color.dark_gray));
                }
                return linearLayout;
            }
            // Fallback for positions that have no content of their own; nothing is filled in.
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.watch_child, null);
            return linearLayout;
        }

        /**
         * Draws one row per app name in its list. mData is the same list object the caller passed
         * in, not a copy.
         */
        private class SectionsAdapter extends BaseAdapter {
            private LayoutInflater mInflater;
            private ArrayList<String> mData = new ArrayList<String>();

            public SectionsAdapter(Context context, ArrayList<String> arrayList) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mData = arrayList;
                Log.d("SectionsAdapter size", mData.size() + " " + arrayList.size());
            }

            public void addItem(final String item) {
                mData.add(item);
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the name; getView reads names straight from mData.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is inflated fresh with the parent supplying layout params, and
                // attachToRoot false leaves adding the row to the ListView.
                View rowView = mInflater.inflate(R.layout.cell_section3, parent, false);
                ImageView section_icon = (ImageView) rowView.findViewById(R.id.imageViewAPP);
                TextView section_name = (TextView) rowView.findViewById(R.id.textViewAppName);
                TextView section_status = (TextView) rowView.findViewById(R.id.textViewLostLinkStatus);
                String sName = mData.get(position);
                section_name.setText(sName);
                Typeface font = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
                section_name.setTypeface(font);
                section_status.setTypeface(font);
                // The row's name is matched against the same localized strings that checkSection
                // received, to pick the icon and the enabled flag. A name that matches none of
                // them keeps the layout's default icon and status.
                if (sName.equals(getString(R.string.notify_app_line))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_line_icon));
                    if (!isLine) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_whatsapp))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_whatsapp_icon));
                    if (!isWhatsapp) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_twitter))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_twitter_icon));
                    if (!isTwitter) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_skype))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_skype_icon));
                    if (!isSkype) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_instagram))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_instagram_icon));
                    if (!isInstagram) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_facebook))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_fb_icon));
                    if (!isFacebook) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_wechat))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_wechat_icon));
                    if (!isWechat) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_mobile_email))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_mbmail_icon));
                    if (!isMobile) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_gmail))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_gmail_icon));
                    if (!isGmail) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_yahoo_mail))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_yahoo_icon));
                    if (!isYahoomail) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_phonecall))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_phone_icon));
                    if (!isPhonecall) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } else if (sName.equals(getString(R.string.notify_app_sms))) {
                    section_icon.setImageDrawable(getResources().getDrawable(R.drawable.n_sms_icon));
                    if (!isSms) {
                        section_status.setText(getString(R.string.alarm_off));
                        section_status.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
                return rowView;
            }
        }

        /**
         * Exact, case-sensitive match on a single letter. Anything else, including "Z", lowercase
         * letters and empty strings, adds the app to no list. Each call adds the app to at most
         * one section.
         */
        private void checkSection(String appName, String section) {
            if (section.equals("A"))
                arrayListA.add(appName);
            else if (section.equals("B"))
                arrayListB.add(appName);
            else if (section.equals("C"))
                arrayListC.add(appName);
            else if (section.equals("D"))
                arrayListD.add(appName);
            else if (section.equals("E"))
                arrayListE.add(appName);
            else if (section.equals("F"))
                arrayListF.add(appName);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children only display settings; returning false makes them unselectable in the list.
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            if (groupPosition == 0) {
                isTimer = false;
            }
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            // Expanding one group collapses the other two, so at most one of the three groups is
            // open at a time.
            if (groupPosition == 0) {
                expandableListView.collapseGroup(1);
                expandableListView.collapseGroup(2);
            } else if (groupPosition == 1) {
                expandableListView.collapseGroup(0);
                expandableListView.collapseGroup(2);
            } else if (groupPosition == 2) {
                expandableListView.collapseGroup(0);
                expandableListView.collapseGroup(1);
            }
            System.gc();
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Returns true only when the lowercased version sorts before "knot-a06a" under
     * String.compareTo, which compares character by character and then by length. For example,
     * "knot-a05z" gives true, while "knot-a10a", "knot-a06b" and an equal string give false.
     */
    private boolean checkVersion(String watchVersion) {
        int tempCheck = watchVersion.toLowerCase().compareTo("KNOT-A06A".toLowerCase());
        Log.d("checkVersion", "" + tempCheck);
        if (tempCheck == 0)
            return false;
        else if (tempCheck > 0) {
            return false;
        } else if (tempCheck < 0)
            return true;
        return false;
    }

    /**
     * Shows a dialog with cancel and confirm buttons; setCancelable(true) lets a tap outside close
     * it as well.
     */
    private void checkFirmupdate() {
        new AlertView(getString(R.string.new_frimware_des_title),
                getString(R.string.new_frimware_des_content),
                getString(R.string.cancel),
                new String[]{getString(R.string.confirm)},
                null,
                MyWatchActivity.this, AlertView.Style.Alert,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {

                        Log.i("alertView POS:", "" + position);
                        // Only position 0 starts DfuActivity. Cancel or any other position just
                        // closes the dialog, and the prompt returns after the next sync if the
                        // version still sorts low.
                        if (position == 0) {
                            Intent intent = new Intent(MyWatchActivity.this, DfuActivity.class);
                            startActivity(intent);
                        }
                    }
                }).setCancelable(true).show();
    }

    private void getBattery() {
        // The reply arrives in readApi tagged api_get_battery, which continues the chain.
        freebeeManager.writeApi(freebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray("42-01-5A"));
    }

    private void endConnectDevice() {
        // The steps run in this order: close the link, dismiss the spinner, store the sync time in
        // seconds, reset the retry counter, then post code 1 so ringHandler shows "1 min", checks
        // the firmware version and rebuilds the list.
        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        if (kProgressHUD != null)
            kProgressHUD.dismiss();
        SharedPreferences mPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        int currentTime = (int) (cal.getTimeInMillis() / 1000);
        // The stored time is what checkHandler measures against on every tick, so the elapsed-time
        // label counts up from this moment.
        mPreferences.edit().putInt("LastRecordTime", currentTime).commit();
        bluetoothFailcount = 0;
        // The field is kept in step with the preference just written; checkHandler reloads it from
        // the preference on each tick anyway.
        lastDataBaseRecord = currentTime;
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Sets the list's height to the sum of its rows' natural heights plus the dividers between
     * them. For example, three rows of 50 px with 2 px dividers give 150 + 2 × 2 = 154.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there are no rows to measure, so the height is left alone.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes MeasureSpec.UNSPECIFIED with size 0 in both directions, so each
            // row reports its natural height.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // The new height takes effect on the next layout pass, which requestLayout asks for.
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    protected void onDestroy() {
        // Closes a link left open by an unfinished sync, then unregisters from EventBus to match
        // the registration in onCreate.
        if (freebeeManager != null) {
            if (freebeeManager.isConnect())
                freebeeManager.disconnectDevice();
        }
        if (EventBus.getDefault().isRegistered(MyWatchActivity.this))
            EventBus.getDefault().unregister(MyWatchActivity.this);
        super.onDestroy();
    }

}
