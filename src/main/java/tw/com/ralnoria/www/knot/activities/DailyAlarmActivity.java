/*
 * Lists the device's daily alarms, up to three slots lettered A, B and C, and pushes each on/off
 * change to the Bluetooth device. The SharedPreferences file "SPECTRE" holds all the state:
 * "alarmSequence" lists the slots in use, and per-slot keys hold the time, weekdays, repeat flag,
 * on flag and device command. setAlarmList rebuilds the list from these keys, and
 * ListAdapter.getView draws one row per slot letter. A switch change or a delete records the slot
 * and requested state, then setAlarm connects through FreebeeManager. Its callbacks post messages
 * to loadingHandler, which shows progress, saves the state once the write is acknowledged, or
 * retries once before alerting.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * Receives the FreebeeManager callbacks: deviceReady, readApi, noDevice and getDevice. The
 * Bluetooth ones hand their results to the UI thread through loadingHandler rather than touching
 * views directly.
 */
public class DailyAlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback  {

    ImageView imageViewBack;
    ImageView imageViewAddAlarm;
    ImageView imageViewAddNew;
    ImageView imageViewMenu;
    TextView textViewTitle;
    TextView textViewDes1;
    TextView textViewDes;
    TextView textViewTitle2;
    TextView textViewDes2;
    RelativeLayout              relativeLayoutNoAlarm;
    RelativeLayout              relativeLayoutAlarm;
    /**
     * Letters of the slots in use, in display order, for example "AC". It is "Z" when the key was
     * never written and becomes empty once every slot has been deleted.
     */
    String                      alarmSequence;
    ListView                    listViewAlarm;
    ListAdapter                 mListAdapter;
    /**
     * One single-letter entry per character of alarmSequence; ListAdapter.getView reads this field
     * directly, so it must be replaced together with the adapter.
     */
    ArrayList<String>           arrayList = new ArrayList<String>();
    FreebeeManager freebeeManager;
    /**
     * Filled from the database by setAlarm and reused by loadingHandler case 3 for the single
     * retry.
     */
    String deviceMac = "";

    /**
     * Counts consecutive noDevice reports: 0 allows one retry, 1 means the next failure raises the
     * alert and resets it to 0.
     */
    int bluetoothFailcount = 0;
    AlertView alertView;
    /**
     * Requested on/off state for each slot while a write is pending; case 2 of loadingHandler
     * copies it to the "alarmA"/"alarmB"/"alarmC" keys only after the device answers.
     */
    Boolean isAlarmA =false;
    Boolean isAlarmB =false;
    Boolean isAlarmC =false;
    /**
     * Slot the pending write concerns, read by deviceReady to choose the command and by
     * loadingHandler case 2 to choose the key to save.
     */
    String setTargetAlarm = "";
    /**
     * True while getView binds a row, so the switch listeners ignore setChecked calls made while
     * drawing and only real user taps start a Bluetooth write.
     */
    Boolean isDrawing = false;
    /**
     * Set by setAlarmList from the system time format and read by getView when formatting each
     * row's time.
     */
    Boolean is24Hr = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_alarm);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(backClickListener);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewDes1 = (TextView) findViewById(R.id.textViewDes1);
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        textViewTitle2 = (TextView) findViewById(R.id.textViewTitle2);
        textViewDes2 = (TextView) findViewById(R.id.textViewDes2);

        imageViewAddNew = (ImageView) findViewById(R.id.imageViewAddNew);
        imageViewAddNew.setOnClickListener(addNewAlarmClickListener);

        imageViewAddAlarm = (ImageView) findViewById(R.id.imageViewAddAlarm);
        imageViewAddAlarm.setOnClickListener(addNewAlarm2ClickListener);

        // "Z" is the fallback for a missing sequence and selects the empty-state layout below.
        SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        alarmSequence = sp.getString("alarmSequence", "Z");
        Log.i("alarmSequence", alarmSequence);

        relativeLayoutNoAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutNoAlarm);
        relativeLayoutAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutAlarm);

        listViewAlarm = (ListView) findViewById(R.id.listViewAlarm);

        // Only "Z" is tested here; onResume runs right after onCreate and calls setAlarmList,
        // which also treats an empty sequence as having no alarms.
        if(alarmSequence.equals("Z")){
            relativeLayoutNoAlarm.setVisibility(View.VISIBLE);
            relativeLayoutAlarm.setVisibility(View.INVISIBLE);
        }
        else{
            relativeLayoutNoAlarm.setVisibility(View.INVISIBLE);
            relativeLayoutAlarm.setVisibility(View.VISIBLE);
            setAlarmList();
        }

        Typeface typeface = Typeface.createFromAsset(getAssets(),"avenirltstd_book.otf");
        textViewTitle.setTypeface(typeface);
        textViewDes1.setTypeface(typeface);
        textViewDes.setTypeface(typeface);
        textViewTitle2.setTypeface(typeface);
        textViewDes2.setTypeface(typeface);
   }

    /**
     * Opens the editor with "New" rather than a slot letter; 777 is the request code
     * onActivityResult checks before refreshing.
     */
    View.OnClickListener addNewAlarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){

            Bundle bundle = new Bundle();
            bundle.putString("Alarm", "New");
            Intent intent = new Intent(DailyAlarmActivity.this, AlarmActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener addNewAlarm2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            String nowAlarm;
            // Picks the first free slot: sequence "AC" gives "B", and "AB" gives "C". With all
            // three used the button is hidden by setAlarmList, so "C" is only a fallback.
            if(!alarmSequence.contains("A"))
                nowAlarm = "A";
            else if(!alarmSequence.contains("B"))
                nowAlarm = "B";
            else
                nowAlarm = "C";

            Bundle bundle = new Bundle();
            bundle.putString("Alarm", nowAlarm);
            Intent intent = new Intent(DailyAlarmActivity.this, AlarmActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };

    /**
     * Shared by the back arrow and the menu icon; both just close this screen.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            finish();
        }
    };

    CompoundButton.OnCheckedChangeListener  alarmSwitchAClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // When a real tap turns slot A on or off, the requested state is recorded, the target
            // is set to "A", and setAlarm starts the device write; nothing is saved until the
            // device replies.
            if(!isDrawing){
                if(isChecked)
                    isAlarmA = true;
                else
                    isAlarmA = false;
                setTargetAlarm = "A";
                setAlarm();
            }
        }
    };

    /**
     * Same flow as slot A, for slot B: record the requested state, target "B", then start the
     * write.
     */
    CompoundButton.OnCheckedChangeListener  alarmSwitchBClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!isDrawing){
                if(isChecked)
                    isAlarmB = true;
                else
                    isAlarmB = false;
                setTargetAlarm = "B";
                setAlarm();
            }
        }
    };

    /**
     * Same flow for slot C; deviceReady's final branch sends slot C's command.
     */
    CompoundButton.OnCheckedChangeListener  alarmSwitchCClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!isDrawing){
                if(isChecked)
                    isAlarmC = true;
                else
                    isAlarmC = false;
                setTargetAlarm = "C";
                setAlarm();
            }
        }
    };

    /**
     * Each row's time label opens the editor for that row's slot, with the same request code 777
     * as the add buttons.
     */
    View.OnClickListener  editAlarmA = new View.OnClickListener() {
        @Override
        public void onClick(View v){

            Bundle bundle = new Bundle();
            bundle.putString("Alarm", "A");
            Intent intent = new Intent(DailyAlarmActivity.this, AlarmActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener  editAlarmB = new View.OnClickListener() {
        @Override
        public void onClick(View v){

            Bundle bundle = new Bundle();
            bundle.putString("Alarm", "B");
            Intent intent = new Intent(DailyAlarmActivity.this, AlarmActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener  editAlarmC = new View.OnClickListener() {
        @Override
        public void onClick(View v){

            Bundle bundle = new Bundle();
            bundle.putString("Alarm", "C");
            Intent intent = new Intent(DailyAlarmActivity.this, AlarmActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };

    /**
     * Deletes slot A: it removes the letter, resets every A key to the defaults getView falls back
     * on (09:00, no days, off), and sends slot A's off command to the device.
     */
    View.OnClickListener deleteAlarmA = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Removes the letter from the current sequence, for example "ABC" becomes "BC";
            // deleting the last slot leaves "", which setAlarmList shows as the empty state.
            String newSequence = alarmSequence.replaceAll("A", "");
            SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // commit writes synchronously, so the setAlarmList call right after reads the
            // shortened sequence.
            sp.edit()
                    .putBoolean("isMonA", false)
                    .putBoolean("isTueA", false)
                    .putBoolean("isWedA", false)
                    .putBoolean("isThuA", false)
                    .putBoolean("isFriA", false)
                    .putBoolean("isSatA", false)
                    .putBoolean("isSunA", false)
                    .putInt("hourA", 9)
                    .putInt("minA", 0)
                    .putBoolean("isRepeatA", false)
                    .putBoolean("alarmA", false)
                    .putBoolean("showAlarmA", false)
                    .putString("alarmSequence", newSequence)
                    .commit();
            setAlarmList();
            // setAlarmList only ever hides this button (at three slots), so the delete path must
            // show it again now that a slot is free.
            imageViewAddAlarm.setVisibility(View.VISIBLE);
            isAlarmA = false;
            setTargetAlarm = "A";
            // With isAlarmA false, deviceReady writes the fixed command for slot A, so the device
            // drops the alarm too. If Bluetooth is off, only the local reset happens.
            setAlarm();
        }
    };

    /**
     * Mirror of deleteAlarmA for slot B: remove "B", reset its keys, re-show the add button and
     * send B's off command.
     */
    View.OnClickListener deleteAlarmB = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            String newSequence = alarmSequence.replaceAll("B", "");
            SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            sp.edit()
                    .putBoolean("isMonB", false)
                    .putBoolean("isTueB", false)
                    .putBoolean("isWedB", false)
                    .putBoolean("isThuB", false)
                    .putBoolean("isFriB", false)
                    .putBoolean("isSatB", false)
                    .putBoolean("isSunB", false)
                    .putInt("hourB", 9)
                    .putInt("minB", 0)
                    .putBoolean("isRepeatB", false)
                    .putBoolean("alarmB", false)
                    .putBoolean("showAlarmB", false)
                    .putString("alarmSequence", newSequence)
                    .commit();
            setAlarmList();
            imageViewAddAlarm.setVisibility(View.VISIBLE);
            isAlarmB = false;
            setTargetAlarm = "B";
            setAlarm();
        }
    };

    /**
     * Mirror of deleteAlarmA for slot C: remove "C", reset its keys, re-show the add button and
     * send C's off command.
     */
    View.OnClickListener deleteAlarmC = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            String newSequence = alarmSequence.replaceAll("C", "");
            SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            sp.edit()
                    .putBoolean("isMonC", false)
                    .putBoolean("isTueC", false)
                    .putBoolean("isWedC", false)
                    .putBoolean("isThuC", false)
                    .putBoolean("isFriC", false)
                    .putBoolean("isSatC", false)
                    .putBoolean("isSunC", false)
                    .putInt("hourC", 9)
                    .putInt("minC", 0)
                    .putBoolean("isRepeatC", false)
                    .putBoolean("alarmC", false)
                    .putBoolean("showAlarmC", false)
                    .putString("alarmSequence", newSequence)
                    .commit();
            setAlarmList();
            imageViewAddAlarm.setVisibility(View.VISIBLE);
            isAlarmC = false;
            setTargetAlarm = "C";
            setAlarm();
        }
    };


    /**
     * Re-reads the time format and slot sequence, switches between the empty and list layouts, and
     * rebuilds the adapter. It runs from onResume, after the editor returns, after deletes and
     * after every device exchange.
     */
    private void setAlarmList(){
        try {
            // Settings.System.getString returns null when the setting was never stored; equals
            // then throws, and the catch below treats that as 24-hour.
            if (android.provider.Settings.System.getString(getContentResolver(),
                    android.provider.Settings.System.TIME_12_24).equals("24")) {

                Log.i("activity", "24");
                is24Hr = true;
            }
            else{
                is24Hr = false;
            }
        }
        catch(NullPointerException e){
            is24Hr = true;
        }
        Log.i("activity is24Hr", is24Hr.toString());


        // The sequence is re-read from storage, not taken from the field, so changes saved by the
        // editor or a delete are picked up.
        SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        alarmSequence = sp.getString("alarmSequence", "Z");

        Log.i("alarmSequence", alarmSequence);
        // The second test is true only for an empty sequence: "" + "Z" equals "Z". So both a
        // never-used store and one whose slots were all deleted show the empty layout.
        if(alarmSequence.equals("Z") || (alarmSequence+"Z").equals("Z") ){
            relativeLayoutNoAlarm.setVisibility(View.VISIBLE);
            relativeLayoutAlarm.setVisibility(View.INVISIBLE);
        }
        else{
            relativeLayoutNoAlarm.setVisibility(View.INVISIBLE);
            relativeLayoutAlarm.setVisibility(View.VISIBLE);


            // A fresh list and adapter are built each time, so the rows, and the arrayList that
            // getView reads, always match the stored sequence.
            arrayList = new ArrayList<String>();

            // Splits the sequence into one-letter items, for example "BA" gives ["B","A"], so rows
            // appear in the stored order rather than alphabetically.
            for(int i=0; i < alarmSequence.length(); i++){
                arrayList.add(alarmSequence.substring(i, i+1));
            }

            mListAdapter = new ListAdapter(this, arrayList);
            listViewAlarm.setAdapter(mListAdapter);
            listViewAlarm.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_line)));
            listViewAlarm.setDividerHeight(3);

            // With three slots there is nothing left to add, so the add button is hidden; the
            // delete handlers make it visible again.
            if(arrayList.size() >= 3)
                imageViewAddAlarm.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is refreshed only when the editor finishes with RESULT_OK for request 777;
        // onResume refreshes it in any case when this screen returns.
        if (resultCode == RESULT_OK) {
            if (requestCode == 777) {
                setAlarmList();
            }
        }
    }

    /**
     * Starts a write for the slot in setTargetAlarm. It looks up the device address in the local
     * database, shows the progress dialog, registers this activity as callback and asks
     * FreebeeManager to find the device; the command itself is sent later from deviceReady.
     */
    private void setAlarm(){

        // If Bluetooth is off, no lookup or connection is tried; the user is offered the Bluetooth
        // settings instead, and no preference changes.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            SharedPreferences sp2 = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // The stored user id selects a spectre_user row, whose userDeviceId is then used as
            // the _id of the spectre_device row holding the MAC address.
            long sharedUserID = sp2.getLong("USERID", 0);
            MyDBHelper dbHelper = new MyDBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            //讀取資料庫使用者資料
            Cursor cursor = db.rawQuery("select " + "userDeviceId from spectre_user where " + "_id =?", new String[]{sharedUserID + ""});
            // moveToFirst is not checked, so a user id or device id with no row makes getString
            // fail here.
            cursor.moveToFirst();
            String deviceID = cursor.getString(0);
            long userDeviceId = Long.valueOf(deviceID);
            Cursor cursor2 = db.rawQuery("select " + "deviceMac from spectre_device where " + "_id =?", new String[]{deviceID + ""});
            cursor2.moveToFirst();
            deviceMac = cursor2.getString(0);
            // The MAC is copied out as a String before the database and cursors are closed.
            db.close();
            dbHelper.close();
            cursor.close();
            cursor2.close();

            freebeeManager = FreebeeManager.getInstance(this);

            // Message 1 is handled on the thread that owns loadingHandler, where the progress
            // dialog is shown before the connection attempt begins.
            Message message = new Message();
            message.what = 1;
            loadingHandler.sendMessage(message);
            // The callback must be set before retrieveDevice so that deviceReady, noDevice and
            // readApi reach this activity.
            freebeeManager.setCallback(this);
            freebeeManager.retrieveDevice(deviceMac);
        }
        else
            checkBluetooth();
    }

    /**
     * Offers the system Bluetooth settings when an adapter exists but is disabled; if the device
     * has no adapter, nothing is shown.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertView alertView = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null, DailyAlarmActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Any button other than cancel, here only the confirm button, opens the
                        // settings screen.
                        if (position != AlertView.CANCELPOSITION) {
                            startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                        }
                    }
                });
                alertView.setCancelable(true).show();
            }
        }
    }

    /**
     * Intent action used by checkBluetooth to open the system Bluetooth settings page.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    /**
     * Called once the device is found. It picks the command for setTargetAlarm and sends it
     * through api_set_alarm; the reply arrives in readApi.
     */
    @Override
    public void deviceReady() {


        // Any target other than "A" or "B" falls to the final branch and sends slot C's command.
        if(setTargetAlarm.equals("A")){
            if(isAlarmA) {
                SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // When turning on, the command stored for slot A is sent; when it is missing, the
                // same fixed string as the off branch below is used, so a slot with no stored
                // command sends the same bytes either way.
                String alarmA_str = sp.getString("alarmACommand", "69050000006E5A");
                // The hex text becomes raw bytes through hexStringToByteArray before it is
                // written.
                freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray(alarmA_str));
            }
            else
                freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray("69050000006E5A"));
        }
        else  if(setTargetAlarm.equals("B")){
            // Same choice for slot B: the stored "alarmBCommand" when turning on, otherwise B's
            // fixed string.
            if(isAlarmB) {
                SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                String alarmB_str = sp.getString("alarmBCommand", "69150000006F5A");
                freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray(alarmB_str));
            }
            else
                freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray("69150000006F5A"));
        }
        else{
            // Same choice for slot C, using "alarmCCommand" or C's fixed string.
            if(isAlarmC) {
                SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                String alarmC_str = sp.getString("alarmCCommand", "6925000000705A");
                freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray(alarmC_str));
            }
            else
                freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray("6925000000705A"));
        }
    }

    /**
     * Created when the activity is built on the main thread, so the Bluetooth callbacks can post
     * here and the cases can safely update dialogs and the list.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Message codes: 1 shows the progress dialog, 2 means the device answered, 3 means no
            // device was found.
            switch(msg.what) {
                // Any dialog already showing is dismissed before a new one is created, so repeated
                // writes never stack dialogs.
                case 1: {
                    if (kProgressHUD != null)
                        kProgressHUD.dismiss();

                    kProgressHUD = KProgressHUD.create(DailyAlarmActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);

                    kProgressHUD.show();
                    break;
                }
                // Success path: only here is the requested on/off state saved for the target slot.
                // The list is then redrawn from storage, so each switch shows the saved state.
                case 2:{

                    if (kProgressHUD != null)
                        kProgressHUD.dismiss();
                    Log.i("case 2 ", "after loading Dialog");
                    SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    if(setTargetAlarm.equals("A")){
                        sp.edit().putBoolean("alarmA", isAlarmA).commit();
                    }
                    else if(setTargetAlarm.equals("B")){
                        sp.edit().putBoolean("alarmB", isAlarmB).commit();
                    }
                    else if(setTargetAlarm.equals("C")){

                        sp.edit().putBoolean("alarmC", isAlarmC).commit();
                    }

                    // A success clears the retry budget so the next write again gets one retry.
                    bluetoothFailcount = 0;
                    setAlarmList();
                    break;
                }

                // First failure: the count becomes 1 and the device is searched for once more with
                // the same MAC. Second failure: the dialog closes, an alert is shown and the count
                // returns to 0.
                case 3:{
                    if(bluetoothFailcount == 0) {
                        bluetoothFailcount = bluetoothFailcount + 1;
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    else{
                        if (kProgressHUD != null)
                            kProgressHUD.dismiss();

                        alertView = new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, DailyAlarmActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailcount = 0;
                        // The alarm flag was not saved, so redrawing puts the switch back to the
                        // stored state; for example, a failed attempt to turn A on shows A as off
                        // again.
                        setAlarmList();
                    }
                    break;
                }

            }
        }
    };

    /**
     * Refreshes the list whenever this screen becomes visible, including right after onCreate and
     * after returning from the editor.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setAlarmList();
    }

    /**
     * FreebeeManager's report that the device was not found, passed to the UI thread as message 3
     * for the retry-or-alert step.
     */
    @Override
    public void noDevice() {
        Message message = new Message();
        message.what = 3;
        loadingHandler.sendMessage(message);
    }

    /**
     * Any read reply is taken as the end of the exchange: the connection is dropped and message 2
     * saves the state. The index and bytes are not inspected.
     */
    @Override
    public void readApi(int index, byte[] value) {
        if(freebeeManager != null)
            freebeeManager.disconnectDevice();

        Log.i("NotificationListAdapter", "readApi");
        Message message = new Message();
        message.what = 2;
        loadingHandler.sendMessage(message);
    }

    /**
     * Discovered devices are ignored here; this screen always connects by the stored MAC.
     */
    @Override
    public void getDevice(BluetoothDevice bluetoothDevice) {

    }

    KProgressHUD kProgressHUD;

    /**
     * The first back press sets this flag, and a Runnable clears it after 3000 ms.
     */
    private boolean exit = false;
    @Override
    public void onBackPressed() {
        // A second press within 3 seconds moves the whole task to the background instead of
        // finishing; a single press does nothing else, since super is never called.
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
     * Draws one row per slot letter from that slot's stored keys and connects the row's time
     * label, delete icon and switch to the slot's handlers.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mLayInf;
        /**
         * Holds the same list as the activity's arrayList; getCount uses it, while getView reads
         * the outer field.
         */
        ArrayList mItemList;

        public ListAdapter(Context con, ArrayList itemList){
            mLayInf = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = itemList;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        /**
         * Returns the position itself rather than the slot letter; callers wanting the letter must
         * use arrayList.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so listeners
            // from an earlier row cannot carry over.
            convertView = mLayInf.inflate(R.layout.list_view_alarm,parent,false);

            final TextView textViewTime = (TextView) convertView.findViewById(R.id.textViewAlarmTime);
            final TextView textViewAlarm = (TextView) convertView.findViewById(R.id.textViewAlarm);
            final TextView textViewDays = (TextView) convertView.findViewById(R.id.textViewAlarmDays);
            final TextView textViewAmPm = (TextView) convertView.findViewById(R.id.textViewAlarmTimeAMPM);
            // Set before any switch is bound and cleared at the end, so the setChecked calls in
            // this method do not start a Bluetooth write.
            isDrawing = true;
            Typeface typeface = Typeface.createFromAsset(getAssets(),"avenirltstd_book.otf");
            textViewTime.setTypeface(typeface);
            textViewAlarm.setTypeface(typeface);
            textViewDays.setTypeface(typeface);
            textViewAmPm.setTypeface(typeface);



            ImageView imageViewRepeat = (ImageView) convertView.findViewById(R.id.imageViewRepeat);
            ImageView imageViewCancel = (ImageView) convertView.findViewById(R.id.imageViewCancel);
            // alarmSet, daysOfWeek and daysCount start empty for each row and are filled by
            // whichever slot branch matches.
            final ToggleButton switchAlarm = (ToggleButton) convertView.findViewById(R.id.switchAlarm);
            Boolean alarmSet = false;
            String daysOfWeek = "";
            int daysCount = 0;

            Log.i("is24Hr", is24Hr.toString());
            if (arrayList.get(position).equals("A")) {
                SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                alarmSet = sp.getBoolean("alarmA", false);
                int alarmHour = sp.getInt("hourA", 9);
                int alarmMin = sp.getInt("minA", 0);

                Boolean mon = sp.getBoolean("isMonA", false);
                Boolean tue = sp.getBoolean("isTueA", false);
                Boolean wed = sp.getBoolean("isWedA", false);
                Boolean thu = sp.getBoolean("isThuA", false);
                Boolean fri = sp.getBoolean("isFriA", false);
                Boolean sat = sp.getBoolean("isSatA", false);
                Boolean sun = sp.getBoolean("isSunA", false);
                Boolean isRepeat = sp.getBoolean("isRepeatA", false);

                textViewTime.setOnClickListener(editAlarmA);
                imageViewCancel.setOnClickListener(deleteAlarmA);

                // In 24-hour mode the stored hour is shown as is, for example 18:30, and the AM/PM
                // label is cleared.
                if (is24Hr) {
                    textViewTime.setText(String.format("%02d:%02d", alarmHour, alarmMin));
                    textViewAmPm.setText("");
                } else {
                    // 12-hour mode keeps hours 1 to 11 as they are, with an AM label, e.g. 09:00
                    // shows "09:00 AM"; the midnight hour shows as 12, e.g. "12:15 AM".
                    if (alarmHour < 12) {
                        textViewTime.setText(String.format("%02d:%02d", alarmHour == 0 ? 12 : alarmHour, alarmMin));
                        textViewAmPm.setText(getString(R.string.alarm_am));
                    } else {
                        // Noon stays 12 with the PM label, for example 12:05 shows "12:05 PM".
                        if (alarmHour == 12) {
                            textViewTime.setText(String.format("%02d:%02d", alarmHour, alarmMin));
                            textViewAmPm.setText(getString(R.string.alarm_pm));
                        } else {
                            // Afternoon hours lose 12, for example 18:30 shows "06:30 PM".
                            textViewTime.setText(String.format("%02d:%02d", alarmHour - 12, alarmMin));
                            textViewAmPm.setText(getString(R.string.alarm_pm));
                        }
                    }
                }


                if (isRepeat)
                    imageViewRepeat.setVisibility(View.VISIBLE);
                else
                    imageViewRepeat.setVisibility(View.INVISIBLE);


                // The stored flag is applied before the listener is attached; this call cannot
                // reach the switch's handler.
                switchAlarm.setChecked(alarmSet);
                switchAlarm.setOnCheckedChangeListener(alarmSwitchAClickListener);

                Resources res = getResources();
                // Builds a comma-separated list in Sunday-to-Saturday order, adding a comma only
                // after the first day; for example, Monday and Wednesday give the monday and
                // wednesday labels joined by ",".
                if (sun || mon || tue || wed || thu || fri || sat) {
                    if (sun) {
                        daysOfWeek += res.getString(R.string.sunday);
                        daysCount++;
                    }

                    if (mon) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.monday);
                        daysCount++;
                    }

                    if (tue) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.tuesday);
                        daysCount++;
                    }

                    if (wed) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.wednesday);
                        daysCount++;
                    }

                    if (thu) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.thursday);
                        daysCount++;
                    }

                    if (fri) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.friday);
                        daysCount++;
                    }

                    if (sat) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.saturday);
                        daysCount++;
                    }

                    // All seven days together are replaced by the single everyday label.
                    if (daysCount == 7) {
                        daysOfWeek = "";
                        daysOfWeek += res.getString(R.string.everyday);
                    }
                    textViewDays.setText(daysOfWeek);
                } else {
                    textViewDays.setText(daysOfWeek);
                    // With no day selected the switch is shown off; the listener is attached by
                    // now, but isDrawing keeps the change from reaching the device or storage.
                    switchAlarm.setChecked(false);
                }
            } else if (arrayList.get(position).equals("B")) {

                // Slot B reads the same keys as slot A with the suffix B, with the same defaults
                // (off, 09:00, no days).
                SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                alarmSet = sp.getBoolean("alarmB", false);
                int alarmHour = sp.getInt("hourB", 9);
                int alarmMin = sp.getInt("minB", 0);
                Boolean mon = sp.getBoolean("isMonB", false);
                Boolean tue = sp.getBoolean("isTueB", false);
                Boolean wed = sp.getBoolean("isWedB", false);
                Boolean thu = sp.getBoolean("isThuB", false);
                Boolean fri = sp.getBoolean("isFriB", false);
                Boolean sat = sp.getBoolean("isSatB", false);
                Boolean sun = sp.getBoolean("isSunB", false);
                Boolean isRepeat = sp.getBoolean("isRepeatB", false);


                textViewTime.setOnClickListener(editAlarmB);
                imageViewCancel.setOnClickListener(deleteAlarmB);

                if (is24Hr) {
                    textViewTime.setText(String.format("%02d:%02d", alarmHour, alarmMin));
                    textViewAmPm.setText("");
                } else {
                    // Same 12-hour conversion as slot A: 0 shows as 12 AM, 1 to 11 AM unchanged,
                    // 12 PM unchanged, and 13 to 23 minus 12 with PM.
                    if (alarmHour < 12) {
                        textViewTime.setText(String.format("%02d:%02d", alarmHour == 0 ? 12 : alarmHour, alarmMin));
                        textViewAmPm.setText(getString(R.string.alarm_am));
                    } else {
                        if (alarmHour == 12) {
                            textViewTime.setText(String.format("%02d:%02d", alarmHour, alarmMin));
                            textViewAmPm.setText(getString(R.string.alarm_pm));
                        } else {
                            textViewTime.setText(String.format("%02d:%02d", alarmHour - 12, alarmMin));
                            textViewAmPm.setText(getString(R.string.alarm_pm));
                        }
                    }
                }

                if (isRepeat)
                    imageViewRepeat.setVisibility(View.VISIBLE);
                else
                    imageViewRepeat.setVisibility(View.INVISIBLE);

                // As for slot A, the switch is set from storage before B's listener is attached.
                switchAlarm.setChecked(alarmSet);
                switchAlarm.setOnCheckedChangeListener(alarmSwitchBClickListener);

                Resources res = getResources();
                // Same Sunday-first day list as slot A, built from B's weekday flags.
                if (sun || mon || tue || wed ||   thu || fri || sat) {
                    if (sun) {
                        daysOfWeek += res.getString(R.string.sunday);
                        daysCount++;
                    }

                    if (mon) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.monday);
                        daysCount++;
                    }

                    if (tue) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.tuesday);
                        daysCount++;
                    }

                    if (wed) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.wednesday);
                        daysCount++;
                    }

                    if (thu) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.thursday);
                        daysCount++;
                    }

                    if (fri) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.friday);
                        daysCount++;
                    }

                    if (sat) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.saturday);
                        daysCount++;
                    }

                    // Seven selected days collapse to the everyday label, as for slot A.
                    if (daysCount == 7) {
                        daysOfWeek = "";
                        daysOfWeek += res.getString(R.string.everyday);
                    }
                    textViewDays.setText(daysOfWeek);
                } else {
                    // No days selected for B: the day text stays empty and the switch is shown off
                    // without triggering a write.
                    textViewDays.setText(daysOfWeek);
                    switchAlarm.setChecked(false);
                }
            } else if (arrayList.get(position).equals("C")) {

                // Slot C reads the same keys with the suffix C and the same defaults.
                SharedPreferences sp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                alarmSet = sp.getBoolean("alarmC", false);
                int alarmHour = sp.getInt("hourC", 9);
                int alarmMin = sp.getInt("minC", 0);
                Boolean mon = sp.getBoolean("isMonC", false);
                Boolean tue = sp.getBoolean("isTueC", false);
                Boolean wed = sp.getBoolean("isWedC", false);
                Boolean thu = sp.getBoolean("isThuC", false);
                Boolean fri = sp.getBoolean("isFriC", false);
                Boolean sat = sp.getBoolean("isSatC", false);
                Boolean sun = sp.getBoolean("isSunC", false);
                Boolean isRepeat = sp.getBoolean("isRepeatC", false);


                textViewTime.setOnClickListener(editAlarmC);
                imageViewCancel.setOnClickListener(deleteAlarmC);

                if (is24Hr) {
                    textViewTime.setText(String.format("%02d:%02d", alarmHour, alarmMin));
                    textViewAmPm.setText("");
                } else {

                    // Same 12-hour conversion as the other slots, for example 0:15 shows "12:15"
                    // with AM.
                    if (alarmHour < 12) {
                        textViewTime.setText(String.format("%02d:%02d", alarmHour == 0 ? 12 : alarmHour, alarmMin));
                        textViewAmPm.setText(getString(R.string.alarm_am));
                    } else {
                        if (alarmHour == 12) {
                            textViewTime.setText(String.format("%02d:%02d", alarmHour, alarmMin));
                            textViewAmPm.setText(getString(R.string.alarm_pm));
                        } else {
                            // For example 23:45 shows "11:45" with the PM label.
                            textViewTime.setText(String.format("%02d:%02d", alarmHour - 12, alarmMin));
                            textViewAmPm.setText(getString(R.string.alarm_pm));
                        }
                    }
                }

                if (isRepeat)
                    imageViewRepeat.setVisibility(View.VISIBLE);
                else
                    imageViewRepeat.setVisibility(View.INVISIBLE);


                // As for the other slots, the switch is set from storage before C's listener is
                // attached.
                switchAlarm.setChecked(alarmSet);
                switchAlarm.setOnCheckedChangeListener(alarmSwitchCClickListener);

                Resources res = getResources();
                // Same Sunday-first day list, built from C's weekday flags.
                if (sun || mon || tue || wed ||   thu || fri || sat) {
                    if (sun) {
                        daysOfWeek += res.getString(R.string.sunday);
                        daysCount++;
                    }

                    if (mon) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.monday);
                        daysCount++;
                    }

                    if (tue) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.tuesday);
                        daysCount++;
                    }

                    if (wed) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.wednesday);
                        daysCount++;
                    }

                    if (thu) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.thursday);
                        daysCount++;
                    }

                    if (fri) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.friday);
                        daysCount++;
                    }

                    if (sat) {
                        if (daysCount > 0)
                            daysOfWeek += ",";
                        daysOfWeek += res.getString(R.string.saturday);
                        daysCount++;
                    }

                    // Seven selected days collapse to the everyday label.
                    if (daysCount == 7) {
                        daysOfWeek = "";
                        daysOfWeek += res.getString(R.string.everyday);
                    }
                    textViewDays.setText(daysOfWeek);
                } else {
                    // No days selected for C: the day text stays empty and the switch is shown off
                    // without triggering a write.
                    textViewDays.setText(daysOfWeek);
                    switchAlarm.setChecked(false);
                }
            }
            // Switch listeners react again only after the row is fully bound; a letter other than
            // A, B or C leaves the row unfilled but still clears the flag.
            isDrawing = false;


            return convertView;
        }
    }
}
