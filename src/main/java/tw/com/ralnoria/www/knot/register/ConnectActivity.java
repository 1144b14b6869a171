/*
 * Walks the user through finding a watch over Bluetooth, connecting to it, pushing initial
 * settings to it and moving on to the next setup screen. A tap on the next or retry image starts a
 * scan through the FreebeeManager singleton, and a Timer ends that scan after six seconds.
 * scanHandler then shows the no-watch panel, auto-connects a single result, or leaves several
 * results on the list for the user to pick. FreebeeManager reports back through the callback
 * methods: getDevice fills listRowArray, noDevice leads to one retry and then an alert, and
 * deviceReady stores the device in SQLite and starts a command chain. In readApi each reply picks
 * the next write, until the activity opens SyncTimeActivity or EditTimeActivityImp and finishes.
 */
package tw.com.ralnoria.www.knot.register;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.SyncTimeActivity;
import tw.com.ralnoria.www.knot.adapters.ConnectDeviceListAdapterKnot;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * Sets itself as FreebeeManager's callback in initLayout and again in startScan, so the callback
 * methods below run on this instance once a scan or connection is under way.
 */
public class ConnectActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    RelativeLayout relativeLayoutBegin, relativeLayoutSearching, relativeLayoutFound, relativeLayoutNoWatch;
    ImageView imageViewNext, imageViewCancel, imageViewBack, imageViewNowatchRetry,
            imageViewConnect, imageViewConnectSearch, imageViewConnectFound, imageViewNowatch;
    ProgressBar progressBar1, progressBar2;
    TextView textViewHello, textViewNoWatch, textViewCountDown, textViewConnectDes;
    KProgressHUD kProgressHUD;
    AlertView alertView;
    ListView listView;

    ConnectDeviceListAdapterKnot connectDeviceListAdapterKnot;
    FreebeeManager freebeeManager;
    /**
     * isConnected lets only one connectDevice call through per attempt; a new search clears it,
     * and so does a second failed connection in loadingHandler. fromHelp1 and fromRegister come
     * from the launching intent and are passed on to the next screen.
     */
    boolean isConnected = false, fromHelp1, fromRegister;
    /**
     * Shared by the list adapter, scanHandler, the item click listener and the auto_connect
     * thread; entries keep their discovery order, so index 0 is the device chosen by auto-connect.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();
    Timer scanTimer;
    Thread auto_connect_T;

    Timer checkButtonTimer;
    Thread progressDialogCountDownT;
    int timeCount = 0;

    /**
     * Zero means the next noDevice report triggers a retry; any other value means the next report
     * shows the failure alert. Only case 2 of loadingHandler sets it back to zero.
     */
    int bluetoothFailCounter = 0;
    /**
     * Kept so that case 3 of loadingHandler can retry the same device. targetMAC and targetName
     * are written to the device table in deviceReady.
     */
    BluetoothDevice reDevice;
    String targetName;
    String targetMAC;
    String product;

    int total = 0;
    private ProgressDialog checkingDialog;

    //suspend_value
    boolean isSuspendMode = false;
    boolean isV02 = false;

    //third_function_counter
    int third_function_count = 0;
    //alarm_counter
    int alarmCounter = 0;

    /**
     * Intent action that opens the system Bluetooth settings screen, used when the adapter is
     * turned off.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Only the layout and callbacks are set up here; scanning waits until the user taps a next
        // or retry image.
        initLayout();
    }

    /**
     * Does nothing when the device has no Bluetooth adapter or when it is already on. Otherwise it
     * asks the user to open the system settings. It runs from onResume, so coming back from
     * settings checks again.
     */
    private void checkBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {

            } else {
                // Cancel just closes the dialog, and the user stays on this screen with Bluetooth
                // still off.
                new AlertDialog.Builder(ConnectActivity.this).setTitle(getText(R.string.bluetooth_access)).setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intent);
                            }
                        }).setNegativeButton(getText(R.string.cancel), null).show();
            }
        }
    }

    /**
     * Reads the launch flags, binds views and listeners, greets the newest stored user and
     * registers as the manager's callback. listRowArray is handed to the adapter here, so later
     * clears and adds show up after notifyDataSetChanged.
     */
    void initLayout() {
        Bundle bundle = getIntent().getExtras();
        // Both flags default to false when the intent does not carry them.
        fromHelp1 = bundle.getBoolean("fromHelp1", false);
        fromRegister = bundle.getBoolean("fromRegister", false);
        product = getSharedPreferences("SPECTRE", MODE_PRIVATE).getString("ProductC", "Knot");

        relativeLayoutBegin = (RelativeLayout) findViewById(R.id.relativeLayoutBegin);
        relativeLayoutSearching = (RelativeLayout) findViewById(R.id.relativeLayoutSearching);
        relativeLayoutFound = (RelativeLayout) findViewById(R.id.relativeLayoutFound);
        relativeLayoutNoWatch = (RelativeLayout) findViewById(R.id.relativeLayoutNoWatch);

        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(connectClickListener);
        listView = (ListView) findViewById(R.id.listView);

        imageViewCancel = (ImageView) findViewById(R.id.imageViewCancel);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewNowatchRetry = (ImageView) findViewById(R.id.imageViewNowatchRetry);
        imageViewNowatchRetry.setOnClickListener(connectClickListener);
        imageViewCancel.setOnClickListener(backClickListener);
        imageViewBack.setOnClickListener(backClickListener);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar1.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(ConnectActivity.this, R.color.dark_gray),
                PorterDuff.Mode.MULTIPLY);
        textViewHello = (TextView) findViewById(R.id.textViewHello);
        textViewNoWatch = (TextView) findViewById(R.id.textViewNoWatch);

        MyDBHelper myDBHelper = new MyDBHelper(ConnectActivity.this);
        SQLiteDatabase db = myDBHelper.getReadableDatabase();
        // Rows are ordered by _id descending and only the first is read, so the greeting uses the
        // user row added most recently.
        Cursor cursor = db.rawQuery("select userName from spectre_user order by _id DESC", null);
        cursor.moveToFirst();
        String userName = cursor.getString(0);
        db.close();
        myDBHelper.close();
        cursor.close();

        // Commas in the stored name become spaces, so a stored "Ann,Lee" is shown as "Ann Lee".
        textViewHello.setText(getString(R.string.connect_hi) + " " + userName.replace(",", " "));

        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        connectDeviceListAdapterKnot = new ConnectDeviceListAdapterKnot(ConnectActivity.this, listRowArray);
        listView.setAdapter(connectDeviceListAdapterKnot);
        listView.setOnItemClickListener(deviceItemClickListener);

        // Runs last, after all views have been found in the layout.
        setTypeFace();
    }

    /**
     * Applies the bundled font to the fixed text views and highlights part of the connect
     * description with white text on a gray background. The highlighted range is counted from the
     * end of the string, so only the trailing text of connect_des has to keep a fixed length in
     * each language.
     */
    void setTypeFace() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        TextView textViewHello = (TextView) findViewById(R.id.textViewHello);
        TextView textViewConnectDes = (TextView) findViewById(R.id.textViewConnectDes);
        TextView textViewConnect = (TextView) findViewById(R.id.textViewConnect);
        TextView textViewSearch = (TextView) findViewById(R.id.textViewSearch);
        TextView textViewFound = (TextView) findViewById(R.id.textViewFound);
        TextView textViewNoWatch = (TextView) findViewById(R.id.textViewNoWatch);
        TextView textViewRetry = (TextView) findViewById(R.id.textViewRetry);

        textViewHello.setTypeface(typeface);
        textViewConnectDes.setTypeface(typeface);
        textViewConnect.setTypeface(typeface);
        textViewSearch.setTypeface(typeface);
        textViewFound.setTypeface(typeface);
        textViewNoWatch.setTypeface(typeface);
        textViewRetry.setTypeface(typeface);

        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equalsIgnoreCase("ja")) {
            Spannable connectDes = new SpannableString(getResources().getString(R.string.connect_des));
            // Japanese highlights the two characters from length-18 up to length-16 (end
            // exclusive); with a 50-character string that is indices 32 and 33.
            connectDes.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), connectDes.length() - 18, connectDes.length() - 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            connectDes.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_graybackground)), connectDes.length() - 18, connectDes.length() - 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewConnectDes.setText(connectDes);
        } else {
            Spannable connectDes = new SpannableString(getResources().getString(R.string.connect_des));
            // Other languages highlight length-38 up to length-27; with a 100-character string
            // that is indices 62 through 72, eleven characters.
            connectDes.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), connectDes.length() - 38, connectDes.length() - 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            connectDes.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_graybackground)), connectDes.length() - 38, connectDes.length() - 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewConnectDes.setText(connectDes);
        }
    }

    /**
     * Shared by the cancel and back images. It closes any loading HUD before finishing so the HUD
     * is not left attached to a closed activity.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (kProgressHUD != null)
                kProgressHUD.dismiss();
            finish();
        }
    };

    /**
     * Starts a new search from the begin or no-watch panel. It clears the connected flag and the
     * old results first, so a stale device cannot be picked or auto-connected.
     */
    View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isConnected = false;
            relativeLayoutBegin.setVisibility(View.INVISIBLE);
            relativeLayoutSearching.setVisibility(View.VISIBLE);
            relativeLayoutNoWatch.setVisibility(View.INVISIBLE);

            listRowArray.clear();
            connectDeviceListAdapterKnot.notifyDataSetChanged();

            scanTimer = new Timer();
            // First run after 6000 ms. ScanTimerTask calls stopScan, which cancels this timer, so
            // the scan is stopped only once per tap.
            scanTimer.schedule(new ScanTimerTask(), 6000, 6000);
            startScan();
        }
    };

    /**
     * Drops any current connection before scanning so the watch can be found again. Found devices
     * come back one at a time through getDevice.
     */
    void startScan() {
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScan();
    }

    /**
     * Runs on the Timer thread or on the main thread. Either way, the UI change is handed to
     * scanHandler, which was created on the main thread.
     */
    void stopScan() {
        freebeeManager.stopScan();
        scanTimer.cancel();

        Message message = new Message();
        message.what = 1;
        scanHandler.sendMessage(message);
    }

    /**
     * Timer task that ends the scan window opened in connectClickListener.
     */
    class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScan();
        }
    }

    /**
     * Picks the panel from the number of devices found once scanning stops. Zero shows the retry
     * panel; one is shown and connected to automatically; more than one is shown for the user to
     * pick.
     */
    private Handler scanHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listRowArray.size() == 0) {
                        relativeLayoutSearching.setVisibility(View.INVISIBLE);
                        relativeLayoutNoWatch.setVisibility(View.VISIBLE);
                    } else if (listRowArray.size() == 1) {
                        listView.setVisibility(View.VISIBLE);
                        relativeLayoutSearching.setVisibility(View.INVISIBLE);
                        relativeLayoutFound.setVisibility(View.VISIBLE);

                        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                        sharedPreferences.edit().putString("Product", "Knot").commit();
                        sharedPreferences.edit().putBoolean("isChange", true).commit();

                        // Runs on its own thread because auto_connect sleeps 300 ms before
                        // connecting, which would block the main thread.
                        auto_connect_T = new Thread(new auto_connect());
                        auto_connect_T.start();
                    } else if (listRowArray.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        relativeLayoutSearching.setVisibility(View.INVISIBLE);
                        relativeLayoutFound.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Stops the scan and its timer before connecting, so a tap that comes before the six
            // seconds are up ends the search early.
            stopScan();

            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            sharedPreferences.edit().putString("Product", "Knot").commit();
            sharedPreferences.edit().putBoolean("isChange", true).commit();

            //點選裝置時，跳出loading畫面
            Message message = new Message();
            message.what = 1;
            loadingHandler.sendMessage(message);

            // The tapped row is stored in reDevice for the retry in loadingHandler case 3, and its
            // address and name are stored for deviceReady.
            BluetoothDevice device = listRowArray.get(i);
            reDevice = listRowArray.get(i);
            targetMAC = device.getAddress();
            targetName = device.getName();
            // The guard lets only the first tap of an attempt call connectDevice; later taps only
            // show the loading HUD again.
            if (!isConnected) {
                isConnected = true;
                freebeeManager.connectDevice(device);
            }
        }
    };

    /**
     * Runs loading-related UI on the main thread. Case 1 shows a fresh HUD, case 2 hides it after
     * success, and case 3 handles a failed connection.
     */
    private Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Any earlier HUD is dismissed first so that repeated case 1 messages do not
                    // stack several HUDs.
                    if (kProgressHUD != null)
                        kProgressHUD.dismiss();
                    kProgressHUD = KProgressHUD.create(ConnectActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(.5f);
                    kProgressHUD.show();
                }
                break;

                // Sent from goNext2 just before leaving, so a later attempt starts again with one
                // retry allowed.
                case 2: {
                    if (kProgressHUD != null)
                        kProgressHUD.dismiss();
                    bluetoothFailCounter = 0;
                }
                break;
                //如果沒有找到裝置
                case 3: {
                    // On the first failure the same device is connected once more. The flag is
                    // cleared and then set at once, so the guard always lets this retry through.
                    if (bluetoothFailCounter == 0) {
                        Log.i("ConnectActivity", "case 3 cant connect re");
                        bluetoothFailCounter++;
                        isConnected = false;
                        if (!isConnected) {
                            isConnected = true;
                            freebeeManager.connectDevice(reDevice);
                        }
                    } else {
                        // On a later failure the HUD closes, the list empties and an alert is
                        // shown; the user has to start a new search from a next or retry image.
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        isConnected = false;
                        Log.i("ConnectActivity", "case 3 cant connect");
                        listRowArray.clear();
                        connectDeviceListAdapterKnot.notifyDataSetChanged();
                        alertView = new AlertView(getString(R.string.notice),
                                getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, ConnectActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including a return from the Bluetooth settings
        // opened by checkBluetooth.
        checkBluetooth();
    }

    @Override
    public void getDevice(BluetoothDevice device) {
        Log.i("get Divece", device.getName());
        if (!listRowArray.contains(device)) {
            listRowArray.add(device);
        }
        // Runs even when nothing was added, so the adapter redraws after every callback.
        connectDeviceListAdapterKnot.notifyDataSetChanged();
    }


    @Override
    public void deviceReady() {
        Log.i("ready", "ready");
        Bundle bundle = getIntent().getExtras();
        // userId defaults to 0 when the intent does not carry it.
        long userId = bundle.getLong("userId", 0);

        Log.d("USERID", userId + "");

        if (fromHelp1) {
            // When launched from help, the id stored at an earlier registration replaces the
            // intent value.
            userId = getSharedPreferences("SPECTRE", MODE_PRIVATE).getLong("USERID", 0);
        }


        MyDBHelper myDBHelper = new MyDBHelper(this);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("deviceMac", targetMAC);
        contentValues.put("deviceName", targetName);
        contentValues.put("deviceUserId", userId + "");
        // The new row id is saved in the user row below, linking the user to this device.
        long deviceId = db.insert("spectre_device", null, contentValues);

        contentValues.clear();
        contentValues.put("userDeviceId", deviceId + "");
        // The where clause is built by joining the text "_id=" and the numeric userId.
        db.update("spectre_user", contentValues, "_id=" + userId, null);

        db.close();
        myDBHelper.close();

        // Both values are saved in one commit; the help path reads USERID back in a later run.
        getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();

        setPersonalData();
    }

    @Override
    public void noDevice() {
        Message message = new Message();
        message.what = 3;
        loadingHandler.sendMessage(message);
    }

    private void setPersonalData() {
        // First write of the chain; its reply comes back to readApi under api_check_ver.
        freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray("BB02005A"));
    }

    @Override
    public void readApi(int api, byte[] data) {
        if (api == FreebeeManager.api_check_ver) {
            String tempString = FreebeeManager.byteArrayToHexString(data);
            Log.i("tempString length", tempString.length() + "");
            // Hex-encoded ASCII version text between the 2-byte header and 2-byte trailer
            String s = tempString.substring(4, tempString.length() - 4);
            StringBuilder output = new StringBuilder();
            // Two hex characters make one character, so "4142" becomes "AB". The middle part must
            // have an even length.
            for (int i = 0; i < s.length(); i += 2) {
                String str = s.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            String watchVersion = output.toString().trim();
            Log.i("watchVersion", watchVersion);
            // Saved under watchversion before the battery request goes out.
            getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putString("watchversion", watchVersion.trim()).commit();

            getBattery();
        } else if (api == FreebeeManager.api_get_battery) {
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            Log.i("Battery", battery + "");
            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", ConnectActivity.MODE_PRIVATE);
            sharedPreferences.edit().putInt("BATTERY", battery).commit();
            // Saves the time of this battery reading in whole seconds since the epoch, cut down to
            // an int.
            int timeSec = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
            sharedPreferences.edit().putInt("LastRecordTime", timeSec).commit();

            boolean isAlarmA = sharedPreferences.getBoolean("alarmA", false);

            // The first alarm write uses the stored command when alarm A is on and a fixed default
            // command otherwise; alarms B and C below follow the same pattern.
            if (isAlarmA) {
                String a = sharedPreferences.getString("alarmACommand", "69050000006E5A");
                freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(a));
            } else {
                freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray("69050000006E5A"));
            }
        } else if (api == FreebeeManager.api_set_alarm) {
            // alarmCounter starts at 0 and only grows, and it counts replies to alarm writes. The
            // first reply sends alarm B, the second sends alarm C, and later replies move on to
            // the lost-link write.
            alarmCounter++;
            if (alarmCounter == 1) {
                SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", ConnectActivity.MODE_PRIVATE);
                Boolean isAlarmB = sharedPreferences.getBoolean("alarmB", false);
                if (isAlarmB) {
                    String b = sharedPreferences.getString("alarmBCommand", "69150000006F5A");
                    freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(b));
                } else {
                    freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray("69150000006F5A"));
                }
            } else if (alarmCounter == 2) {
                SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", ConnectActivity.MODE_PRIVATE);
                Boolean isAlarmC = sharedPreferences.getBoolean("alarmC", false);
                if (isAlarmC) {
                    String c = sharedPreferences.getString("alarmCCommand", "6925000000705A");
                    freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(c));
                } else {
                    freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray("6925000000705A"));
                }
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                boolean isLostLink = sharedPreferences.getBoolean("isLinkLost", false);
                // The isLinkLost preference chooses between two fixed lost-link commands.
                if (isLostLink) {
                    freebeeManager.writeApi(FreebeeManager.api_set_lost, FreebeeManager.hexStringToByteArray("34050101144F5A"));
                } else {
                    freebeeManager.writeApi(FreebeeManager.api_set_lost, FreebeeManager.hexStringToByteArray("34050100003A5A"));
                }
            }
        } else if (api == FreebeeManager.api_set_lost) {
            // The third-function write is sent three times, ending with the same command it starts
            // with.
            freebeeManager.writeApi(FreebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray("CA02035A"));
        } else if (api == FreebeeManager.api_set_third_function) {
            // Like alarmCounter, this counter only grows within one instance, so the chain relies
            // on one pass per activity.
            third_function_count++;
            if (third_function_count == 1) {
                freebeeManager.writeApi(FreebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray("CA02015A"));
            } else if (third_function_count == 2) {
                freebeeManager.writeApi(FreebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray("CA02035A"));
            } else {
                // After the third reply the chain moves on to the suspend check.
                freebeeManager.writeApi(FreebeeManager.api_check_suspend, FreebeeManager.hexStringToByteArray("C502005A"));
            }
        } else if (api == FreebeeManager.api_check_suspend) {
            String hexSuspendString = FreebeeManager.byteArrayToHexString(data);
            Log.i("hexSuspendString", hexSuspendString);
            // Suspend mode holds only when the whole reply equals this one hex string; any other
            // reply, including an empty one, counts as not suspended.
            if (hexSuspendString.equals("C50301C95A")) {
                isSuspendMode = true;
            } else {
                isSuspendMode = false;
            }
            if (isSuspendMode) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int date = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY); // hour
                int minute = calendar.get(Calendar.MINUTE); // minute
                int second = calendar.get(Calendar.SECOND);
                // Builds 5A, a four-digit hex year, then two hex digits each for month, day, hour,
                // minute and second, then 5A. Calendar months start at zero, hence month + 1. At
                // 13:05:09 the last three fields are "0d", "05" and "09".
                String timeStr = "5A" + String.format("%04x", year) + String.format("%02x", month + 1) + String.format("%02x", date) + String.format("%02x", hour) + String.format("%02x", minute) + String.format("%02x", second) + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(timeStr));
            } else {
                goNext2();
            }
        } else if (api == FreebeeManager.api_set_time) {
            // Last step of the suspend path. The watch is disconnected before the app moves to
            // SyncTimeActivity, with fromHelp1 always set to true.
            freebeeManager.disconnectDevice();

            getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putBoolean("LuanchActivity", true).commit();
            Intent intent = new Intent(ConnectActivity.this, SyncTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            intent.putExtras(bundle);
            // CLEAR_TOP removes activities above an existing SyncTimeActivity in the task, so the
            // user does not stack copies of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.i("ConnectActivity", "fromHelp1");
            startActivity(intent);

            if (kProgressHUD != null)
                kProgressHUD.dismiss();

            finish();
        }
    }

    /**
     * End of the path where the watch is not suspended. It disconnects, sets the LuanchActivity
     * flag, and after three seconds opens EditTimeActivityImp with the launch flags passed on.
     */
    private void goNext2() {
        freebeeManager.disconnectDevice();
        getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putBoolean("LuanchActivity", true).commit();
        // The Handler is created inside runOnUiThread, so it uses the main looper even when
        // readApi is called on another thread.
        runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 2;
                        // Message 2 hides the HUD and resets the retry counter before this screen
                        // finishes.
                        loadingHandler.sendMessage(message);

                        Intent intent = new Intent(ConnectActivity.this, EditTimeActivityImp.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("fromHelp1", fromHelp1);
                        bundle.putBoolean("fromRegister", fromRegister);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        listRowArray.clear();
                        if (kProgressHUD != null)
                            kProgressHUD.dismiss();
                        finish();
                    }
                }, 3000);
            }
        });
    }

    private void getBattery() {
        // A fixed command whose reply comes back to readApi under api_get_battery.
        freebeeManager.writeApi(FreebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray("42-01-5A"));
    }

    /**
     * Set by a first back press and cleared by a timer three seconds later.
     */
    private boolean exit = false;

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
     * Used when a scan finds exactly one device. It reads index 0 of listRowArray from a worker
     * thread and connects using the same guard as the item click.
     */
    public class auto_connect implements Runnable {
        @Override
        public void run() {
            try {
                // A 300 ms pause after the found panel appears and before the loading HUD and
                // connect.
                Thread.sleep(300);
                //自動連線時，跳出loading畫面
                Message message = new Message();
                message.what = 1;
                // The HUD is shown through loadingHandler because this code runs off the main
                // thread.
                loadingHandler.sendMessage(message);

                BluetoothDevice device = listRowArray.get(0);
                reDevice = listRowArray.get(0);
                targetMAC = device.getAddress();
                targetName = device.getName();
                if (!isConnected) {
                    isConnected = true;
                    freebeeManager.connectDevice(device);
                }
            } catch (InterruptedException e) {
                Log.d("ConnectActivity", "Thread error");
            }
        }

    }
}
