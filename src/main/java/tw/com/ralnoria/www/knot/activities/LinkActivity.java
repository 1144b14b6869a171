/*
 * Lets the user toggle lost-link and phone-finder options and writes the lost-link setting to the
 * watch over Bluetooth. The confirm button looks up the paired watch's MAC address in the local
 * database, shows a progress dialog and asks the shared FreebeeManager to reconnect to it; the
 * manager then calls back through deviceReady, readApi or noDevice. Those callbacks post numbered
 * messages to loadingHandler, which shows the spinner (1), saves both toggles and finishes after a
 * successful write (2), or retries once and then alerts (3). Toggle changes are only persisted to
 * the "SPECTRE" preferences in step 2.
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
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

public class LinkActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    TextView textViewTitle;
    TextView textViewLostLink;
    TextView textViewLostLinkDes;
    TextView textViewPhoneFinder;
    TextView textViewPhoneFinderDes;
    TextView textViewSet;

    ToggleButton switchLinkLost;
    ToggleButton switchPhoneFinder;

    ImageView buttonSet;
    ImageView imageViewMenu;

    /**
     * Boxed flags mirroring the two toggles; loaded from preferences in onCreate and written back
     * only when the watch acknowledges the write.
     */
    Boolean isLinkLost = false;
    Boolean isPhoneFinder = false;

    KProgressHUD kProgressHUD;
    FreebeeManager freebeeManager;
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    AlertView alertView;
    /**
     * Counts retries after noDevice: 0 means the next failure triggers one retry, and 1 means the
     * next failure shows the alert; both success and the alert reset it to 0.
     */
    int bluetoothFailcount = 0;
    /**
     * Keeps the MAC address found by the confirm click so the retry in message 3 can reconnect
     * without querying the database again.
     */
    String devMac2 = "";

    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The click starts the lookup and reconnection only when Bluetooth is on; otherwise
            // checkBluetooth offers to open the Bluetooth settings.
            if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                Message message = new Message();
                message.what = 1;
                loadingHandler.sendMessage(message);

                Long userId = preferences.getLong("USERID", 0);
                MyDBHelper helper = new MyDBHelper(LinkActivity.this);
                SQLiteDatabase db = helper.getReadableDatabase();

                // Two lookups: the user row keyed by the USERID preference gives userDeviceId,
                // which is then the key of the device row holding deviceMac; both queries expect a
                // matching row, because the first column is read right after moveToFirst.
                Cursor user = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                user.moveToFirst();
                String userDeviceId = user.getString(0);
                Long.valueOf(userDeviceId);
                Cursor device = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{userDeviceId + ""});
                device.moveToFirst();
                String deviceMac = device.getString(0);

                helper.close();
                db.close();
                user.close();
                device.close();
                devMac2 = deviceMac;

                freebeeManager = FreebeeManager.getInstance(LinkActivity.this);
                freebeeManager.setCallback(LinkActivity.this);
                // The callback is set before any connection work so that deviceReady, readApi and
                // noDevice from this attempt reach this activity; the existing connection is
                // dropped before the device is retrieved by MAC.
                freebeeManager.disconnectDevice();
                freebeeManager.retrieveDevice(deviceMac);
            }else{
                checkBluetooth();
            }
        }
    };

    /**
     * Manager callbacks post here instead of touching the UI directly, so dialogs, preference
     * writes and finish run on the main thread this Handler was created on.
     */
    private Handler loadingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Any earlier dialog is dismissed first, so a repeated confirm click never
                    // stacks two spinners.
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(LinkActivity.this)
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
                    bluetoothFailcount = 0;
                    SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    // commit writes synchronously, so both toggle values are on disk before finish
                    // closes the screen.
                    preferences.edit().putBoolean("isLinkLost", isLinkLost).putBoolean("isPhoneFinder", isPhoneFinder).commit();
                    finish();
                    break;
                case 3:
                    // Retry once before reporting that no device was found
                    if (bluetoothFailcount==0){
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager.getInstance(LinkActivity.this);
                        freebeeManager.setCallback(LinkActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    }else{
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        alertView = new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, LinkActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        // Reset so that the next confirm click again gets one automatic retry.
                        bluetoothFailcount = 0;
                    }
                    break;
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewLostLinkDes = (TextView) findViewById(R.id.textViewLostLinkDes);
        textViewLostLink = (TextView) findViewById(R.id.textViewLostLink);
        textViewPhoneFinderDes = (TextView) findViewById(R.id.textViewPhoneFinderDes);
        textViewPhoneFinder = (TextView) findViewById(R.id.textViewPhoneFinder);
        textViewSet = (TextView) findViewById(R.id.textViewSet);
        buttonSet = (ImageView) findViewById(R.id.buttonSet);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        textViewTitle.setTypeface(typeface);
        textViewLostLinkDes.setTypeface(typeface);
        textViewLostLink.setTypeface(typeface);
        textViewPhoneFinderDes.setTypeface(typeface);
        textViewPhoneFinder.setTypeface(typeface);
        textViewSet.setTypeface(typeface);

        SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        isLinkLost = preferences.getBoolean("isLinkLost", false);
        isPhoneFinder = preferences.getBoolean("isPhoneFinder", false);

        switchLinkLost = (ToggleButton) findViewById(R.id.switchLinkLost);
        switchPhoneFinder = (ToggleButton) findViewById(R.id.switchPhoneFinder);

        switchLinkLost.setChecked(isLinkLost);
        switchPhoneFinder.setChecked(isPhoneFinder);

        switchLinkLost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isLinkLost = isChecked;
            }
        });

        switchPhoneFinder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPhoneFinder = isChecked;
            }
        });

        buttonSet.setOnClickListener(confirmClickListener);
        imageViewMenu.setOnClickListener(menuClickListener);
    }

    private void checkBluetooth() {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Check device has Bluetooth and that it is turned on
        if (adapter != null)
            if (!adapter.isEnabled()) {
                new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Any position other than -1, which this code treats as the cancel choice,
                        // opens the system Bluetooth settings screen through the settings action
                        // string.
                        if (position != -1) {
                            startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                        }
                    }

                }).setCancelable(true).show();
            }
    }

    @Override
    public void deviceReady() {
        // Runs once the manager reports the watch ready; the payload sent under api_set_lost is
        // one of two fixed byte strings chosen by the lost-link toggle, and the phone-finder
        // toggle is not sent here.
        if (isLinkLost){
            freebeeManager.writeApi(FreebeeManager.api_set_lost, FreebeeManager.hexStringToByteArray("340501010F4A5A"));
        }else{
            freebeeManager.writeApi(FreebeeManager.api_set_lost, FreebeeManager.hexStringToByteArray("34050100003A5A"));
        }
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void noDevice() {
        // Sends message 3 so the retry-or-alert decision runs on the Handler's thread.
        Message message = new Message();
        message.what = 3;
        loadingHandler.sendMessage(message);
    }

    @Override
    public void readApi(int num, byte[] data) {
        // Only the acknowledgement for api_set_lost ends the flow: the link is dropped, and
        // message 2 saves the toggles and closes the screen; other API numbers are ignored.
        if (num == FreebeeManager.api_set_lost) {
            freebeeManager.disconnectDevice();
            Message message = new Message();
            message.what = 2;
            loadingHandler.sendMessage(message);
        }
    }
}
