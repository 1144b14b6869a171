/*
 * Shows the device's current zone beside a chosen second zone, with live clocks, GMT offsets and
 * an on/off switch, and sends that setting to a Bluetooth device through FreebeeManager. onCreate
 * and onResume read the zone keys from the SPECTRE preferences and call setTimeZoneInformation.
 * That method fills the labels, restarts a one-second timer whose ticks reach clockHandler, and
 * stores in timeMin the minute difference between the two zones. Pressing next looks up the device
 * MAC in SQLite, shows a progress dialog and asks FreebeeManager for the device. Its callbacks
 * then either write the command or report back through loadingHandler.
 */
package tw.com.ralnoria.www.knot.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * The activity registers itself as the FreebeeManager callback only when next is pressed. So
 * deviceReady, noDevice and readApi work with the timeMin, isTimeZoneArea and deviceMac values
 * that are current at that moment.
 */
public class TimeZoneActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    ImageView imageViewBack;
    ImageView imageViewMenu;
    ImageView imageViewAddNew;
    ImageView imageViewFind;
    ImageView imageViewNext;
    ToggleButton timezone_switch;

    RelativeLayout relativeLayoutNoTimeZone;
    RelativeLayout relativeLayoutTimeZone;

    TextView textViewLocalTimeZone;
    TextView textViewLocalTimeZoneGMT;
    TextView textViewLocalDate;
    TextView textViewLocalTime;
    TextView textViewSecondTimeZone;
    TextView textViewSecondTimeZoneGMT;
    TextView textViewSecondDate;
    TextView textViewSecondTime;
    TextView textViewTitle;
    TextView textViewDes1;
    TextView textViewDes2;
    TextView textViewTitle2;
    TextView textViewLocalTimeTitle;
    TextView textViewSecondTimeTitle;
    TextView textViewSet;
    TextView textViewDes;

    Boolean isTimeZoneON = false;
    /**
     * Zone ID read from the TimeZoneArea preference. It drives the second date, the second clock
     * and the offset in timeMin.
     */
    String timezoneArea = "";
    /**
     * Label shown for the second zone. It is read from its own key, DisplayTimeZoneArea, so it may
     * differ from the zone ID.
     */
    String displaytimezoneArea = "";
    /**
     * State of the switch. It starts from preferences and follows the toggle in memory. It is
     * written back to preferences only after the device replies, in loadingHandler case 2.
     */
    Boolean isTimeZoneArea = true;
    /**
     * ID of the device's default zone. It is read again in onResume, so a system zone change made
     * while the screen was hidden is picked up.
     */
    String localTimezoneArea = "";
    /**
     * Replaced on each setTimeZoneInformation call, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    Timer clockTimer;
    static private final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";


    /**
     * Second-zone offset minus local offset, in minutes. For example, second +05:30 (330) and
     * local +08:00 (480) give -150. deviceReady encodes this value into the command.
     */
    int timeMin = 0;
    String deviceMac = "";
    FreebeeManager freebeeManager;
    KProgressHUD kProgressHUD;
    /**
     * Counts failed device searches, so that noDevice triggers one silent retry before any alert
     * appears.
     */
    int bluetoothFailcount = 0;
    AlertView alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(backClickListener);

        imageViewAddNew = (ImageView) findViewById(R.id.imageViewAddNew);
        imageViewAddNew.setOnClickListener(addNewTimezoneClickListener);

        imageViewFind = (ImageView) findViewById(R.id.imageViewFind);
        imageViewFind.setOnClickListener(addNewTimezoneClickListener);

        timezone_switch = (ToggleButton) findViewById(R.id.switch1);

        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);

        relativeLayoutNoTimeZone = (RelativeLayout) findViewById(R.id.relativeLayoutNoTimeZone);
        relativeLayoutTimeZone = (RelativeLayout) findViewById(R.id.relativeLayoutTimeZone);

        textViewLocalTimeZone = (TextView) findViewById(R.id.textViewLocalTimeZone);
        textViewLocalTimeZoneGMT = (TextView) findViewById(R.id.textViewLocalTimeZoneGMT);
        textViewLocalDate = (TextView) findViewById(R.id.textViewLocalDate);
        textViewLocalTime = (TextView) findViewById(R.id.textViewLocalTime);
        textViewSecondTimeZone = (TextView) findViewById(R.id.textViewSecondTimeZone);
        textViewSecondTimeZoneGMT = (TextView) findViewById(R.id.textViewSecondTimeZoneGMT);
        textViewSecondDate = (TextView) findViewById(R.id.textViewSecondDate);
        textViewSecondTime = (TextView) findViewById(R.id.textViewSecondTime);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewDes1 = (TextView) findViewById(R.id.textViewDes1);
        textViewDes2 = (TextView) findViewById(R.id.textViewDes2);
        textViewTitle2 = (TextView) findViewById(R.id.textViewTitle2);
        textViewLocalTimeTitle = (TextView) findViewById(R.id.textViewLocalTimeTitle);
        textViewSecondTimeTitle = (TextView) findViewById(R.id.textViewSecondTimeTitle);
        textViewSet = (TextView) findViewById(R.id.textViewSet);
        textViewDes = (TextView)findViewById(R.id.textViewDes);

        localTimezoneArea = TimeZone.getDefault().getID();
        clockTimer = new Timer();

        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        isTimeZoneON = sharedPreferences.getBoolean("isTimeZoneON",false);

        // Only the TimeZoneArea key decides which panel is visible. The other keys fall back to
        // their defaults if they are absent.
        if (sharedPreferences.contains("TimeZoneArea")){
            relativeLayoutTimeZone.setVisibility(View.VISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.INVISIBLE);

            timezoneArea = sharedPreferences.getString("TimeZoneArea","");
            isTimeZoneArea = sharedPreferences.getBoolean("isTimeZoneArea",true);
            displaytimezoneArea = sharedPreferences.getString("DisplayTimeZoneArea","");
            setTimeZoneInformation();
        }
        else{
            relativeLayoutTimeZone.setVisibility(View.INVISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.VISIBLE);
        }

        final Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");

        textViewTitle.setTypeface(typeface);
        textViewDes1.setTypeface(typeface);
        textViewDes2.setTypeface(typeface);
        textViewTitle2.setTypeface(typeface);
        textViewLocalTimeTitle.setTypeface(typeface);
        textViewLocalTimeZone.setTypeface(typeface);
        textViewLocalTimeZoneGMT.setTypeface(typeface);
        textViewLocalDate.setTypeface(typeface);
        textViewLocalTime.setTypeface(typeface);
        textViewSecondTimeTitle.setTypeface(typeface);
        textViewSecondTimeZone.setTypeface(typeface);
        textViewSecondTimeZoneGMT.setTypeface(typeface);
        textViewSecondDate.setTypeface(typeface);
        textViewSecondTime.setTypeface(typeface);
        textViewSet.setTypeface(typeface);
        textViewDes.setTypeface(typeface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so at start setTimeZoneInformation runs twice.
        // The timer restart inside it keeps only one clock ticking. Re-reading the preferences
        // here also picks up a zone chosen in TimeZoneListActivity.
        localTimezoneArea = TimeZone.getDefault().getID();

        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        if (sharedPreferences.contains("TimeZoneArea")){
            relativeLayoutTimeZone.setVisibility(View.VISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.INVISIBLE);
            timezoneArea = sharedPreferences.getString("TimeZoneArea","");
            isTimeZoneArea = sharedPreferences.getBoolean("isTimeZoneArea",true);
            displaytimezoneArea = sharedPreferences.getString("DisplayTimeZoneArea","");
            setTimeZoneInformation();
        }
        else{
            relativeLayoutTimeZone.setVisibility(View.INVISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills both zone panels and starts the clock. It needs localTimezoneArea, timezoneArea,
     * displaytimezoneArea and isTimeZoneArea to be set first. It leaves timeMin ready for
     * deviceReady.
     */
    void setTimeZoneInformation(){
        textViewLocalTimeZone.setText(localTimezoneArea);
        textViewSecondTimeZone.setText(displaytimezoneArea);
        TimeZone localtz = TimeZone.getTimeZone(localTimezoneArea);
        TimeZone tz = TimeZone.getTimeZone(timezoneArea);

        Date currentDate = new Date();
        // getRawOffset excludes daylight saving, so a zone in daylight time adds its savings.
        int localOffset = localtz.getRawOffset() + (localtz.inDaylightTime(currentDate) ? localtz.getDSTSavings() : 0);

        // Same daylight-aware offset, for the second zone. Both offsets are taken at the same
        // instant, currentDate.
        int secondOffset = tz.getRawOffset() + (tz.inDaylightTime(currentDate) ? tz.getDSTSavings() : 0);

        // toHours truncates toward zero, so -9:30 (-34,200,000 ms) gives hours -9; the next line
        // gives |-570 - (-540)| = 30 minutes.
        long localhours = TimeUnit.MILLISECONDS.toHours(localOffset);
        long localminutes =Math.abs(TimeUnit.MILLISECONDS.toMinutes(localOffset) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localOffset)));

        long hours = TimeUnit.MILLISECONDS.toHours(secondOffset);
        long minutes =Math.abs(TimeUnit.MILLISECONDS.toMinutes(secondOffset) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(secondOffset)));

        // When hours are negative, %02d already prints the minus sign, so only the non-negative
        // branch adds "+". For example, 19,800,000 ms gives hours 5 and minutes |330 - 300| = 30,
        // shown as "GMT +05:30".
        if(localhours>=0)
            textViewLocalTimeZoneGMT.setText(String.format("GMT +%02d:%02d",localhours,localminutes));
        else
            textViewLocalTimeZoneGMT.setText(String.format("GMT %02d:%02d",localhours,localminutes));
        if(hours>=0)
            textViewSecondTimeZoneGMT.setText(String.format("GMT +%02d:%02d",hours,minutes));
        else
            textViewSecondTimeZoneGMT.setText(String.format("GMT %02d:%02d",hours,minutes));

        // Both dates come from the same instant. The local date uses the default zone and the
        // second date uses timezoneArea, so near midnight the two can differ by one day.
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        SimpleDateFormat mDateFormat2 = new SimpleDateFormat ("yyyy/MM/dd");
        mDateFormat2.setTimeZone(TimeZone.getTimeZone(timezoneArea));
        textViewLocalDate.setText(getDateString(date));
        textViewSecondDate.setText(mDateFormat2.format(date));
        // Ticks every second from now; the task only posts to clockHandler because TimerTask runs
        // off the main thread. The ticks of an earlier call are cancelled, so only one runs.
        clockTimer.cancel();
        clockTimer = new Timer();
        clockTimer.schedule(new clockTimerTask(), 0, 1000);

        // Rebuilds signed minute offsets from the hours and the absolute minutes. For -9:30, the
        // negative branch gives -540 - 30 = -570, whereas adding the minutes would give -510.
        int timeOffset1;
        int timeOffset2;
        if( localhours<0)
            timeOffset1 = (int)localhours * 60 -(int)localminutes;
        else
            timeOffset1 = (int)localhours * 60 +(int)localminutes;

        if( hours<0)
            timeOffset2 = (int)hours * 60 - (int)minutes;
        else
            timeOffset2 = (int)hours * 60 + (int)minutes;
        // On the first call, setChecked runs before any listener is attached. On later calls, the
        // attached listener only copies the same value back into isTimeZoneArea.
        timezone_switch.setChecked(isTimeZoneArea);
        timezone_switch.setOnCheckedChangeListener(timezoneSwitchClickListener);
        timeMin = timeOffset2 - timeOffset1;
        Log.i("timeMin",""+timeMin);
    }


    //返回listener
    View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    //新增時區listener
    View.OnClickListener addNewTimezoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(TimeZoneActivity.this, TimeZoneListActivity.class);
            startActivity(intent);
        }
    };

    //儲存與下一步listener
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

            // Only an enabled adapter starts the device flow. Otherwise checkBluetooth offers to
            // open the system Bluetooth settings.
            if (mBtAdapter.isEnabled()) {

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // The stored user ID leads to that user's userDeviceId, which in turn leads to the
                // deviceMac row in spectre_device. Both lookups expect a matching row and read it
                // straight after moveToFirst.
                long userId = settings.getLong("USERID", 0);

                MyDBHelper helper = new MyDBHelper(TimeZoneActivity.this);
                SQLiteDatabase db = helper.getReadableDatabase();

                Cursor userCursor = db.rawQuery("select userDeviceId from spectre_user " +
                        "where _id =?", new String[]{"" + userId});
                userCursor.moveToFirst();
                String deviceID = userCursor.getString(0);
                Long.valueOf(deviceID).longValue();
                userCursor.close();

                Cursor deviceCursor = db.rawQuery("select deviceMac from spectre_device " +
                        "where _id =?", new String[]{"" + deviceID});
                deviceCursor.moveToFirst();

                deviceMac = deviceCursor.getString(0);

                // deviceMac is already held as a String, so closing the database and cursors here
                // does not affect the connection that follows.
                db.close();
                helper.close();

                deviceCursor.close();

                // Message 1 shows the progress dialog before the search starts. setCallback is
                // called before retrieveDevice so that the replies reach this activity.
                freebeeManager = FreebeeManager.getInstance(TimeZoneActivity.this);
                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);

                freebeeManager.setCallback(TimeZoneActivity.this);
                freebeeManager.retrieveDevice(deviceMac);

            } else {
                checkBluetooth();
            }
        }
    };

    //第二時區開關listener(來源ToggleButton)
    CompoundButton.OnCheckedChangeListener timezoneSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        // Changes only the in-memory flag. Nothing is saved or sent until next is pressed and the
        // device replies.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isTimeZoneArea = isChecked;
        }

    };


    /**
     * Message codes: 1 shows the progress dialog, 2 means the device replied (save the switch
     * state and close), 3 means no device was found (retry or alert). The callbacks post here
     * instead of touching dialogs directly.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    // Any earlier dialog is dismissed first, so that repeated presses of next do
                    // not stack dialogs.
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }

                    kProgressHUD = KProgressHUD.create(TimeZoneActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(
                                    R.color.dialog_background)).setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;

                case 2:

                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }

                    Log.i("case 2 ", "after loading Dialog");

                    SharedPreferences settings = getSharedPreferences("SPECTRE",
                            MODE_PRIVATE);

                    // commit writes synchronously, so the switch value is stored before finish
                    // closes the screen.
                    settings.edit()
                            .putBoolean("isTimeZoneArea", isTimeZoneArea)
                            .commit();
                    bluetoothFailcount = 0;

                    // Returns to the screen that started this one; TimeSettingActivity opens it.
                    finish();

                    break;

                case 3:
                    // No BLE device: retry once before showing the alert
                    if (bluetoothFailcount == 0) {
                        // On the first failure, the search is repeated with the same MAC while the
                        // dialog stays up. On the second failure, the dialog is dismissed, the
                        // alert is shown and the count is reset, so the next press again gets one
                        // retry.
                        bluetoothFailcount = bluetoothFailcount + 1;
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {

                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }

                        alertView = new AlertView(getString(R.string.notice),
                                getString(R.string.no_device_find), null, new String[] {
                                getString(R.string.confirm)},
                                null, TimeZoneActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailcount = 0;
                    }

                    break;

            }
        }
    };

    /**
     * Does nothing when the device has no Bluetooth adapter or Bluetooth is already on. Otherwise
     * it shows an alert whose confirm button opens the system Bluetooth settings.
     */
    private void checkBluetooth() {

        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter != null) {
            if (!mBtAdapter.isEnabled())
            {
                new AlertView(getString(R.string.bluetooth_access),
                        getString(R.string.bluetooth_enable), getString(
                        R.string.cancel), new String[]{
                        getString(R.string.confirm)}, null, this,
                        AlertView.Style.Alert,
                        new OnItemClickListener() {

                            @Override
                            public void onItemClick(Object object, int position) {

                                // -1 is the cancel button
                                if (position != -1) {
                                    startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                                }
                            }

                        }).setCancelable(true).show();
            }
        }
    }

    /**
     * Builds the second-zone command from timeMin and the switch state, then writes it. The reply
     * arrives in readApi.
     */
    @Override
    public void deviceReady() {

        int headchecksum = 0;
        int offset;
        // negative offsets are sent as magnitude with the high bit set
        if(timeMin < 0)
            offset = Math.abs(timeMin) + 32768;
        else
            offset = timeMin;

        // The checksum adds the two bytes of the offset, the switch value and 58 (56 + 2), then
        // keeps the low byte. For timeMin -330: offset is 330 + 32768 = 33098 (0x814a), and 129 +
        // 74 + 0 + 58 = 261, which mod 256 gives 5.
        headchecksum = (offset /256) + (offset%256);
        int switch_value = isTimeZoneArea ? 1 : 0;

        headchecksum = headchecksum + switch_value + 56 + 2;
        headchecksum = headchecksum % 256;

        // For timeMin 60 with the switch on: offset is 0x003c and the checksum is 0 + 60 + 1 + 58
        // = 119 (0x77), giving "33060101003c775A". The %x formats give lowercase hex digits.
        String timezoneCmd = "330601" + String.format("%02x", switch_value) + String.format("%04x", offset) + String.format("%02x", headchecksum) + "5A";
        Log.i("timezone Command", timezoneCmd);

        this.freebeeManager.writeApi(FreebeeManager.api_set_second_timezone,
                FreebeeManager.hexStringToByteArray(timezoneCmd));


    }

    /**
     * Left empty, because this screen acts only on deviceReady, noDevice and readApi.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Routes through loadingHandler case 3, which decides between a retry and the alert.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Any reply counts as success. The device is disconnected first, then message 2 saves the
     * switch state and closes the screen.
     */
    @Override
    public void readApi(int apiId, byte[] data) {

        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }

        Log.i("readApi", FreebeeManager.byteArrayToHexString(data));

        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);
    }

    // Clock timer for show second clock////////////////////////////////////////////////////////////////
    Handler clockHandler = new Handler() {
        // Runs on each one-second tick. The local time comes from Calendar fields in the default
        // zone. The second time uses a formatter set to timezoneArea, and a new formatter is built
        // on every tick.
        public void handleMessage(android.os.Message msg) {

            if (msg.what == 1) {

                Calendar c = Calendar.getInstance();
                Date date = c.getTime();
                SimpleDateFormat mDateFormat = new SimpleDateFormat ("HH:mm:ss");

                mDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneArea));

                textViewLocalTime.setText(String.format("%02d:%02d:%02d",c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND)));
                textViewSecondTime.setText(mDateFormat.format(date));
            }

        }
    };

    @Override
    protected void onDestroy() {
        // Stops the timer thread so that ticks stop posting updates to the views of a destroyed
        // activity.
        clockTimer.cancel();
        super.onDestroy();
    }

    private String getDateTimeString(Date date){
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
        return mFormat.format(date);
    }

    /**
     * Formats the date in the default zone and is used only for the local date label.
     */
    private String getDateString(Date date){
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return mFormat.format(date);
    }

    /**
     * Each run only posts message 1 to clockHandler. The TimerTask runs on the Timer's thread, and
     * the handler does the view updates.
     */
    class clockTimerTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            clockHandler.sendMessage(msg);
        }
    }
}
