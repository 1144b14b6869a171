/*
 * Lets the user edit one of three alarm slots (A, B or C) and writes it to a Bluetooth device.
 * onResume picks the slot from the "Alarm" extra and loads its saved weekday flags, time and
 * repeat flag from the "SPECTRE" preferences into fields; the day buttons, time picker and repeat
 * toggle then edit those fields. Tapping the set icon looks up the device MAC in the local
 * database and asks FreebeeManager to connect. Its callbacks deviceReady, noDevice and readApi
 * build and write the alarm command or report failure. They post codes 1, 2 and 3 to ringHandler
 * on the main thread, which shows the progress HUD, saves the slot and finishes with RESULT_OK, or
 * retries once before showing a notice.
 */
package tw.com.ralnoria.www.knot.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.reflect.Field;
import java.util.Calendar;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * Implements FreebeeManager.FreebeeManagerCallback so it can be passed to setCallback and receive
 * getDevice, noDevice, deviceReady and readApi.
 */
public class AlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Weekday selections for the slot being edited. getSharedPreferencesData loads them,
     * dayClickListener toggles them, and deviceReady encodes them as bits 1 to 7 of the repeat
     * byte.
     */
    Boolean isMon = false;
    Boolean isTue = false;
    Boolean isWed = false;
    Boolean isThu = false;
    Boolean isFri = false;
    Boolean isSat = false;
    Boolean isSun = false;
    /**
     * Alarm time in 24-hour form. 9:00 is the default here and also when the slot has no saved
     * hourX/minX keys; once the picker is shown, only timeChangedListener updates it.
     */
    int hour = 9;
    int min = 0;
    /**
     * Repeat flag, sent as bit 0 of the repeat byte.
     */
    Boolean isRepeat = false;
    TimePicker timePicker;
    Button buttonSun;
    Button buttonMon;
    Button buttonTue;
    Button buttonWed;
    Button buttonThu;
    Button buttonFri;
    Button buttonSat;
    ToggleButton switchRepeat;
    FreebeeManager freebeeManager;
    private long userId;
    /**
     * Raw value of the system 12/24-hour setting, used only to choose the picker mode.
     */
    String strTimeFormat = "";
    private ProgressDialog loadingDialog;
     /**
      * Intent action that opens the system Bluetooth settings screen.
      */
     private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    /**
     * MAC address read from spectre_device when the set icon is tapped; the single retry in
     * ringHandler case 3 uses it again.
     */
    String devMac2 ="";
    /**
     * Failed connection attempts: 0 means the next failure triggers one retry, and 1 means the
     * next failure shows the notice. Success and the notice both reset it to 0.
     */
    int bluetoothFailCounter =0;
    /**
     * Slot being edited, always "A", "B" or "C"; it selects the preference key suffix and the
     * command header bytes.
     */
    String alarmTarget = "A";
    KProgressHUD kProgressHUD;
    AlertView alertView;
    ImageView imageViewBack;
    ImageView imageViewSet;
    /**
     * Letters of slots in the order they were first saved. Loading appends the slot's letter while
     * its showAlarmX flag is still false, and the string is written back only when the device
     * replies, so an abandoned edit leaves the stored order as it was.
     */
    String alarmSequence = "";
    public AlarmCallback callback;
    Resources system;
    /**
     * The picker colours are set once here; onResume looks the views up again on every return and
     * reapplies the state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        set_timepicker_text_colour();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so returning from the Bluetooth settings screen checks the adapter
        // again.
        checkBluetooth();
        freebeeManager = FreebeeManager.getInstance(this);
        imageViewSet = (ImageView)findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        buttonSun = (Button) findViewById(R.id.buttonSun);
        buttonSun.setOnClickListener(dayClickListener);
        buttonMon = (Button) findViewById(R.id.buttonM);
        buttonMon.setOnClickListener(dayClickListener);
        buttonTue = (Button) findViewById(R.id.buttonTue);
        buttonTue.setOnClickListener(dayClickListener);
        buttonWed = (Button) findViewById(R.id.buttonW);
        buttonWed.setOnClickListener(dayClickListener);
        buttonThu = (Button) findViewById(R.id.buttonThu);
        buttonThu.setOnClickListener(dayClickListener);
        buttonFri = (Button) findViewById(R.id.buttonF);
        buttonFri.setOnClickListener(dayClickListener);
        buttonSat = (Button) findViewById(R.id.buttonSat);
        buttonSat.setOnClickListener(dayClickListener);
        switchRepeat = (ToggleButton) findViewById(R.id.switch1);
        Bundle bundle = this.getIntent().getExtras();
        // A missing extra yields "New"; that value and any other unknown value fall through to
        // slot A.
        String alarmSlot = bundle.getString("Alarm","New");
        if (alarmSlot.equals("A")){
            alarmTarget = "A";
        }else if(alarmSlot.equals("B")){
            alarmTarget = "B";
        }else if(alarmSlot.equals("C")){
            alarmTarget = "C";
        }else {
            alarmTarget = "A";
        }
        // Must run after alarmTarget is set, because the slot letter decides which keys are read.
        getSharedPreferencesData();

        Log.i("hour and min", String.valueOf(hour)+ " " + String.valueOf(min));
        // The time listener is attached only further down, so these calls do not go through
        // timeChangedListener; the fields already hold the same values.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);

        try {
            // TIME_12_24 may be unset. A null result makes equals throw, and the catch falls back
            // to 24-hour view; any value other than "24" gives the AM/PM view.
            strTimeFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
            if (strTimeFormat.equals("24")){
                Log.i("activity", "24");
                timePicker.setIs24HourView(true);
            }else {
                timePicker.setIs24HourView(false);
            }
        } catch (NullPointerException ex) {
            timePicker.setIs24HourView(true);
        }

        // Dark gray marks a selected day and light gray an unselected one; dayClickListener
        // toggles between the same two colours.
        if (isSun){
            buttonSun.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonSun.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if (isMon){
            buttonMon.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonMon.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if (isTue){
            buttonTue.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonTue.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if (isWed){
            buttonWed.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonWed.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if (isThu){
            buttonThu.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonThu.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if (isFri){
            buttonFri.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonFri.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if (isSat){
            buttonSat.setTextColor(getResources().getColor(R.color.dark_gray));
        }else{
            buttonSat.setTextColor(getResources().getColor(R.color.light_gray));
        }


        timePicker.setOnTimeChangedListener(timeChangedListener);

        // The listener is attached before setChecked, so the restored state also passes through
        // it; it just copies the checked state into isRepeat.
        switchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRepeat = isChecked;
            }
        });

        switchRepeat.setChecked(isRepeat);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

    }

    /**
     * Loads the stored settings for alarmTarget from keys made of a name plus the slot letter, for
     * example hourB or isMonB. Missing keys give no days, 9:00 and no repeat.
     */
    void getSharedPreferencesData(){
        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Read before the slot branches so the slot letter can be appended to the stored order.
        alarmSequence = sharedPreferences.getString("alarmSequence","");
        if (alarmTarget.equals("A")){
            isMon = sharedPreferences.getBoolean("isMonA",false);
            isTue =sharedPreferences.getBoolean("isTueA",false);
            isWed=sharedPreferences.getBoolean("isWedA",false);
            isThu=sharedPreferences.getBoolean("isThuA",false);
            isFri=sharedPreferences.getBoolean("isFriA",false);
            isSat=sharedPreferences.getBoolean("isSatA",false);
            isSun=sharedPreferences.getBoolean("isSunA",false);
            hour = sharedPreferences.getInt("hourA",9);
            min = sharedPreferences.getInt("minA",0);
            isRepeat = sharedPreferences.getBoolean("isRepeatA",false);
            Boolean isShow = sharedPreferences.getBoolean("showAlarmA",false);
            // An unshown slot is appended in memory only; for example, a stored "A" while editing
            // new slot C becomes "AC" until success saves it.
            if (!isShow){
                alarmSequence = alarmSequence + "A";
            }
            Log.i("alarmSequence",alarmSequence + "!");
        }else if (alarmTarget.equals("B")){
            isMon = sharedPreferences.getBoolean("isMonB",false);
            isTue =sharedPreferences.getBoolean("isTueB",false);
            isWed=sharedPreferences.getBoolean("isWedB",false);
            isThu=sharedPreferences.getBoolean("isThuB",false);
            isFri=sharedPreferences.getBoolean("isFriB",false);
            isSat=sharedPreferences.getBoolean("isSatB",false);
            isSun=sharedPreferences.getBoolean("isSunB",false);
            hour = sharedPreferences.getInt("hourB",9);
            min = sharedPreferences.getInt("minB",0);
            isRepeat = sharedPreferences.getBoolean("isRepeatB",false);
            Boolean isShow = sharedPreferences.getBoolean("showAlarmB",false);
            if (!isShow){
                alarmSequence = alarmSequence + "B";
            }
        }
        if (alarmTarget.equals("C")){
            isMon = sharedPreferences.getBoolean("isMonC",false);
            isTue =sharedPreferences.getBoolean("isTueC",false);
            isWed=sharedPreferences.getBoolean("isWedC",false);
            isThu=sharedPreferences.getBoolean("isThuC",false);
            isFri=sharedPreferences.getBoolean("isFriC",false);
            isSat=sharedPreferences.getBoolean("isSatC",false);
            isSun=sharedPreferences.getBoolean("isSunC",false);
            hour = sharedPreferences.getInt("hourC",9);
            min = sharedPreferences.getInt("minC",0);
            isRepeat = sharedPreferences.getBoolean("isRepeatC",false);
            Boolean isShow = sharedPreferences.getBoolean("showAlarmC",false);
            if (!isShow){
                alarmSequence = alarmSequence + "C";
            }
        }
    }


    View.OnClickListener backClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes without saving and without setting a result, so the caller sees the default
            // canceled result and the edits are dropped.
            AlarmActivity.this.finish();
        }
    };

    /**
     * Prompts only when a Bluetooth adapter exists and is off, so devices without an adapter get
     * no prompt. Confirm opens the system Bluetooth settings, and cancel just closes the dialog.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertView al = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel),
                        new String[]{getString(R.string.confirm)},
                        null,
                        this, AlertView.Style.Alert,
                        new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o,int position){
                                if(position!=AlertView.CANCELPOSITION){
                                    startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                                }
                            }
                        });
                al.setCancelable(true);
                al.show();
            }
        }
    }

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no weekday chosen, nothing is sent and only the daily_alarm_des notice appears.
            if (!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat){
                String message = getString(R.string.daily_alarm_des);
                alertView = new AlertView(" ", message, null, new String[]{getString(R.string.confirm)}, null, AlarmActivity.this, AlertView.Style.Alert, null);
                alertView.show();
            }else {
                // With Bluetooth off, the enable prompt is shown again instead of connecting.
                if (mBluetoothAdapter.isEnabled()) {
                    // USERID falls back to 0 when nothing is stored.
                    userId = sharedPreferences.getLong("USERID", 0);

                    // Code 1 shows the progress HUD before the database lookup and the connection
                    // start.
                    Message message1 = new Message();
                    message1.what = 1;
                    ringHandler.sendMessage(message1);
                    MyDBHelper myDBHelper = new MyDBHelper(AlarmActivity.this);
                    SQLiteDatabase db = myDBHelper.getReadableDatabase();
                    // Two-step lookup: the user row gives userDeviceId, and that id gives the
                    // device MAC in spectre_device.
                    Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                    try {
                        cursor.moveToFirst();
                        String userDeviceId = cursor.getString(0);
                        // Parses the id only to check that it is numeric; a null or non-numeric
                        // value throws NumberFormatException and is handled like a missing row.
                        Long.valueOf(userDeviceId);
                        cursor.close();

                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{userDeviceId + ""});

                        // On an empty result, moveToFirst leaves the cursor without a row, so
                        // getString throws CursorIndexOutOfBoundsException, which the catch
                        // handles.
                        cursor.moveToFirst();

                        devMac2 = cursor.getString(0);
                    } catch (CursorIndexOutOfBoundsException | NumberFormatException e) {
                        // No stored watch: the notice is shown at once, without the retry.
                        bluetoothFailCounter = 1;
                        ringHandler.sendEmptyMessage(3);
                        return;
                    } finally {
                        // The finally block closes the second cursor; the try closed the first one
                        // before replacing it.
                        myDBHelper.close();
                        db.close();
                        cursor.close();
                    }

                    // Registering this activity before retrieveDevice routes the outcome to
                    // deviceReady, noDevice or readApi.
                    freebeeManager = FreebeeManager.getInstance(AlarmActivity.this);
                    freebeeManager.setCallback(AlarmActivity.this);
                    freebeeManager.retrieveDevice(devMac2);
                }else{
                    checkBluetooth();
                }
            }
        }
    };

    TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Always 0 to 23 and 0 to 59, whether the picker shows 12-hour or 24-hour time.
            hour = hourOfDay;
            min = minute;
        }
    };

    /**
     * True for 3 seconds after a first back press.
     */
    private boolean exit = false;
 /**
  * A first back press only arms the flag and does not leave the screen. A second press within 3
  * seconds sends the whole task to the background instead of finishing this activity, and the flag
  * clears itself after the delay.
  */
 @Override
    public void onBackPressed() {
     if (exit) {
         moveTaskToBack(true);
     } else {
         exit = true;
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                 exit = false;
             }
         }, 3000);
     }
 }


    /**
     * Toggles the tapped day's flag and repaints its text. Reference identity with the stored
     * buttons decides which day, so other views change nothing.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button)v;
            if (button == buttonSun){
                if (isSun){
                    isSun = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isSun = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }else if (button == buttonMon){
                if (isMon){
                    isMon = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isMon = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }else if(button == buttonTue){
                if (isTue){
                    isTue = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isTue = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }else if(button == buttonWed){
                if (isWed){
                    isWed = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isWed = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }else if(button == buttonThu){
                if (isThu){
                    isThu = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isThu = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }else if(button == buttonFri){
                if (isFri){
                    isFri = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isFri = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }else if(button == buttonSat){
                if (isSat){
                    isSat = false;
                    button.setTextColor(getResources().getColor(R.color.light_gray));
                }else {
                    isSat = true;
                    button.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }
    };


    /**
     * Not used by this screen, which waits for deviceReady or noDevice instead.
     */
    @Override
    public void getDevice(BluetoothDevice device){}

    /**
     * Posts failure code 3 so the retry or notice runs on the main thread.
     */
    @Override
    public void noDevice(){
        Message message = new Message();
        message.what = 3;
        ringHandler.sendMessage(message);
    }

    /**
     * Builds the repeat byte with bit 0 for repeat and bits 1 to 7 (values 2 to 128) for Monday
     * through Sunday. For example, repeat on with Monday and Wednesday gives 1 + 2 + 8 = 11. The
     * slot then picks the header and the preference key.
     */
    @Override
    public void deviceReady() {
        int repeat = 0;
        if (isRepeat){
            repeat = 1;
        }
        if (isMon){
            repeat = repeat + 2;
        }

        if (isTue){
            repeat = repeat + 4;
        }

        if (isWed){
            repeat = repeat + 8;
        }
        if (isThu){
            repeat = repeat + 16;
        }
        if (isFri){
            repeat = repeat + 32;
        }
        if (isSat){
            repeat = repeat + 64;
        }
        if (isSun){
            repeat = repeat + 128;
        }
      SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
    // checksum: sum of all command bytes (header bytes included) modulo 256
    if (alarmTarget.equals("A")){
        // Each value becomes two lowercase hex digits; every value fits in one byte because repeat
        // is at most 255, hour at most 23 and minute at most 59.
        String strRepeat = String.format("%02x", repeat);
        String strHour = String.format("%02x", hour);
        String strMin = String.format("%02x",min);
        // 110 is 0x69 + 0x05, the two header bytes of slot A. For example, repeat 11 at 7:30 gives
        // 110 + 11 + 7 + 30 = 158, checksum 9e and command 69050b071e9e5A; the trailing 5A is not
        // summed.
        int command_total = 110 +  repeat + hour + min;
        int checksum = command_total % 256;
        String strCheckSum = String.format("%02x",checksum);
        String writeCommand = "6905" +  strRepeat + strHour + strMin + strCheckSum +"5A";
        // The command string is stored under alarmACommand before the write, while the day and
        // time settings are saved only after readApi reports a reply.
        sharedPreferences.edit().putString("alarmACommand",writeCommand).commit();
        freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(writeCommand));
    }else if(alarmTarget.equals("B")){
        String strRepeat = String.format("%02x", repeat);
        String strHour = String.format("%02x", hour);
        String strMin = String.format("%02x",min);
        // 126 is 0x69 + 0x15 for slot B. The modulo keeps large sums within a byte, so 126 + 255 +
        // 23 + 59 = 463 gives 463 % 256 = 207, written as cf.
        int command_total = 126 +  repeat + hour + min;
        int checksum = command_total % 256;
        String strCheckSum = String.format("%02x",checksum);
        String writeCommand = "6915" +  strRepeat + strHour + strMin + strCheckSum +"5A";
        sharedPreferences.edit().putString("alarmBCommand",writeCommand).commit();
        freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(writeCommand));
    }
    else if(alarmTarget.equals("C")){
        String strRepeat = String.format("%02x", repeat);
        String strHour = String.format("%02x", hour);
        String strMin = String.format("%02x",min);
        // 142 is 0x69 + 0x25 for slot C; only the header, base sum and key differ from slots A and
        // B.
        int command_total = 142 +  repeat + hour + min;
        int checksum = command_total % 256;
        String strCheckSum = String.format("%02x",checksum);
        String writeCommand = "6925" +  strRepeat + strHour + strMin + strCheckSum +"5A";
        sharedPreferences.edit().putString("alarmCCommand",writeCommand).commit();
        freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(writeCommand));
    }
    }

    /**
     * Any reply counts as success, because api and data are not inspected. The device is
     * disconnected, then code 2 is posted to save the slot and close.
     */
    @Override
    public void readApi(int api, byte[] data) {
        if (freebeeManager != null) freebeeManager.disconnectDevice();
        Message message = new Message();
        message.what = 2;
        ringHandler.sendMessage(message);
        Log.i("AlarmActivity", "readApi");
    }

    /**
     * Bound to the main looper, so HUD, dialogs, preference writes and finish run on the UI thread
     * whichever thread posts. Codes: 1 starts the spinner, 2 means success, 3 means failure.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Dismisses any earlier HUD so that only one spinner shows.
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(AlarmActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;
                case 2:
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    // Success clears the failure count.
                    bluetoothFailCounter =0;
                    SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    // Saves the edited fields under the slot's keys and marks the slot active
                    // (alarmX) and shown (showAlarmX). It also writes back alarmSequence, which
                    // may now contain the slot letter; commit completes synchronously before
                    // finish.
                    if (alarmTarget.equals("A")){
                        sharedPreferences.edit()
                                .putBoolean("isMonA",isMon)
                                .putBoolean("isTueA",isTue)
                                .putBoolean("isWedA",isWed)
                                .putBoolean("isThuA",isThu)
                                .putBoolean("isFriA",isFri)
                                .putBoolean("isSatA",isSat)
                                .putBoolean("isSunA",isSun)
                                .putInt("hourA",hour)
                                .putInt("minA",min)
                                .putBoolean("isRepeatA",isRepeat)
                                .putBoolean("alarmA", true)
                                .putBoolean("showAlarmA", true)
                                .putString("alarmSequence",alarmSequence)
                                .commit();
                    }else if (alarmTarget.equals("B")){
                        sharedPreferences.edit()
                                .putBoolean("isMonB",isMon)
                                .putBoolean("isTueB",isTue)
                                .putBoolean("isWedB",isWed)
                                .putBoolean("isThuB",isThu)
                                .putBoolean("isFriB",isFri)
                                .putBoolean("isSatB",isSat)
                                .putBoolean("isSunB",isSun)
                                .putInt("hourB",hour)
                                .putInt("minB",min)
                                .putBoolean("isRepeatB",isRepeat)
                                .putBoolean("alarmB", true)
                                .putBoolean("showAlarmB", true)
                                .putString("alarmSequence",alarmSequence)
                                .commit();
                    }else if (alarmTarget.equals("C")){
                        sharedPreferences.edit()
                                .putBoolean("isMonC",isMon)
                                .putBoolean("isTueC",isTue)
                                .putBoolean("isWedC",isWed)
                                .putBoolean("isThuC",isThu)
                                .putBoolean("isFriC",isFri)
                                .putBoolean("isSatC",isSat)
                                .putBoolean("isSunC",isSun)
                                .putInt("hourC",hour)
                                .putInt("minC",min)
                                .putBoolean("isRepeatC",isRepeat)
                                .putBoolean("alarmC", true)
                                .putBoolean("showAlarmC", true)
                                .putString("alarmSequence",alarmSequence)
                                .commit();
                    }

                    // Seconds since the epoch when this alarm save succeeded.
                    long time = (Calendar.getInstance().getTimeInMillis()) / 1000;
                    Log.i("alarmSequence",alarmSequence + ",");
                    sharedPreferences.edit().putLong("alarmRecord", time).commit();
                    Intent intent1 = new Intent();
                    // RESULT_OK tells the caller that the slot was written to the device and
                    // saved.
                    AlarmActivity.this.setResult(RESULT_OK,intent1);
                    AlarmActivity.this.finish();
                    break;
                case 3:
                    // First failure: retry once by disconnecting and retrieving the same MAC
                    // again, with this activity as callback and the HUD still showing.
                    if (bluetoothFailCounter == 0) {
                        bluetoothFailCounter++;
                        freebeeManager = FreebeeManager.getInstance(AlarmActivity.this);
                        freebeeManager.setCallback(AlarmActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    } else {
                        // Second failure, or a failure after the database lookup preset the
                        // counter to 1: hide the HUD, show the no_device_find notice and reset the
                        // counter for the next tap.
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        String message2 = getString(R.string.no_device_find);
                        String title2 = getString(R.string.notice);
                        String[] button3 = {getString(R.string.confirm)};
                        alertView = new AlertView(title2, message2, null, button3, null, AlarmActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailCounter = 0;
                    }
                    break;
            }
        }
    };

    /**
     * Finds the hour, minute and AM/PM NumberPickers inside the TimePicker through the platform's
     * internal id names, then recolours each one.
     */
    private void set_timepicker_text_colour(){
        system = Resources.getSystem();
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        int ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android");
        NumberPicker hour_numberpicker = (NumberPicker) timePicker.findViewById(hour_numberpicker_id);
        NumberPicker minute_numberpicker = (NumberPicker) timePicker.findViewById(minute_numberpicker_id);
        NumberPicker ampm_numberpicker = (NumberPicker) timePicker.findViewById(ampm_numberpicker_id);
        set_numberpicker_text_colour(hour_numberpicker);
        set_numberpicker_text_colour(minute_numberpicker);
        set_numberpicker_text_colour(ampm_numberpicker);
    }

    /**
     * Reads the private mSelectorWheelPaint through reflection, sets it and each child's text to
     * dark gray, and invalidates to redraw. A reflection failure is logged and leaves that step's
     * colours unchanged.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker){
        final int count = number_picker.getChildCount();
        final int color = getResources().getColor(R.color.dark_gray);
        for(int i = 0; i < count; i++){
            View child = number_picker.getChildAt(i);
            try{
                Field selectorwheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorwheelpaint_field.setAccessible(true);
                ((Paint)selectorwheelpaint_field.get(number_picker)).setColor(color);
                ((EditText)child).setTextColor(color);
                number_picker.invalidate();
            }
            catch(NoSuchFieldException noSuchFieldException){
                Log.w("setNumberPickerColor", noSuchFieldException);
            }
            catch(IllegalAccessException illegalAccessException){
                Log.w("setNumberPickerColor", illegalAccessException);
            }
            catch(IllegalArgumentException illegalArgumentException){
                Log.w("setNumberPickerColor", illegalArgumentException);
            }
        }
    }

    /**
     * Single-method callback type; the public callback field holds an implementation of it.
     */
    public interface AlarmCallback {
        void openSwitch();
    }
}
