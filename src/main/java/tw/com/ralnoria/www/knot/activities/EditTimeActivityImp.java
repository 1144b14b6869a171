/*
 * Guides the user through lining up a Bluetooth watch's hour hand and then its minute hand by
 * sending turn commands through FreebeeManager, and finally writes the phone's current date and
 * time to the watch. On start it either reuses a live link or looks up the stored device address
 * in SQLite and asks the manager to find it. The manager answers through deviceReady, noDevice and
 * readApi. Those callbacks and a 500 ms timer post to main-thread Handlers, which show or hide
 * spinners, rebind the arrow buttons, and retry or abandon the connection. The fields
 * editTimeCount and check_status carry the current step and command state between these paths, and
 * the launch extras decide which screen follows once the watch answers the time command.
 */
package tw.com.ralnoria.www.knot.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * Implements the manager's callback so that setCallback(this) routes connection and reply events
 * here; registration has to happen before any retrieveDevice call for the first answer to arrive.
 */
public class EditTimeActivityImp extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Same value as the platform's Settings.ACTION_BLUETOOTH_SETTINGS, opened from the Bluetooth
     * prompt.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    ImageView imageViewOrangeCoil, imageViewWhiteCoil, imageViewWatch, backButton, turnLeft, turnRight, setButton;
    View mNumberPickerLayout;
    NumberPicker mNumberPickerView;
    /**
     * Latest number picker value, updated on every change; starts at 0.
     */
    int mNumberTmpStorage = 0;
    RelativeLayout relativeLayoutEditTime;
    /**
     * Two spinners: kProgressHUD covers connecting and waiting for replies, kProgressHUDSuspend
     * covers the reset flow; each handler dismisses the old instance before creating a new one.
     */
    KProgressHUD kProgressHUD;
    KProgressHUD kProgressHUDSuspend;
    TextView textViewTitle, textViewSet, textViewEditTimeWord;
    /**
     * check_status: 0 means the stopwatch command has not been sent on the current link, 1 means
     * it has, 2 means the time command has gone out and the next non-turn reply ends the flow.
     */
    int mHour = 0, mMin = 0, mSec = 0, check_status = 0;
    /**
     * Counts noDevice retries; it is reset to 0 by deviceReady and when the no-device alert
     * appears.
     */
    int bluetoothFailcount = 0;
    FreebeeManager freebeeManager;
    /**
     * Device address read from spectre_device; it is loaded only when no link exists at start.
     */
    String targetDev = "";
    /**
     * Current step: 1 moves the hour hand, 2 the minute hand. The long-press runnables also handle
     * 3, which no method of this class assigns.
     */
    int editTimeCount = 1;
    RotateAnimation rotateAnimOrange, rotateAnimWhite;
    Button stopRight, stopLeft;
    /**
     * True while a long press on that arrow is held; set by the long-click listeners and cleared
     * on ACTION_UP, it ends the repeat loops.
     */
    boolean longPressRight = false, longPressLeft = false;
    /**
     * Connection poll. A cancelled Timer cannot be scheduled again, so each restart of the poll
     * builds a new Timer.
     */
    Timer checkConnectTimer;
    /**
     * 1 while reconnecting after the reset flow, so that deviceReady sends the final command and
     * closes the screen instead of starting the hour step.
     */
    int supendCommand = 0;
    /**
     * Counts lost links found by the poll; it is only ever incremented, so the third loss during
     * the activity's life closes the screen.
     */
    int checkConnectFailCounter = 0;
    boolean isReconnect = false;
    AlertView alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time_imp);

        initLayout();
    }

    private void checkBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth, in which case no prompt
        // appears.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            AlertView mAlertViewExt = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    // Only the confirm button opens settings; the cancel button reports position
                    // -1.
                    if (position != -1) {
                        Intent intent = new Intent(ACTION_BLUETOOTH_SETTINGS); // Go directly to system Bluetooth settings page
                        startActivity(intent);
                    }
                }
            });
            mAlertViewExt.setCancelable(true).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning from the settings page with Bluetooth still off
        // shows the prompt again.
        checkBluetooth();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Drops the link when the screen leaves view, and stops the poll so it does not take
        // that for a lost link. onDestroy disconnects again without the isConnect check.
        checkConnectTimer.cancel();
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The poll starts again and finds the link that onStop dropped, so it reconnects.
        checkConnectTimer = new Timer();
        // First tick after 500 ms, then one every 500 ms.
        checkConnectTimer.schedule(new DataTask(), 500, 500);
    }

    /**
     * Runs once from onCreate. The loading spinner is requested before the connection starts, so
     * the dismiss message from deviceReady, whether sent at once or later, is handled after the
     * show: both pass through loadingHandler's queue in order.
     */
    void initLayout() {

        // commit writes the flag synchronously before setup continues.
        getSharedPreferences("SPECTRE", Context.MODE_PRIVATE).edit().putBoolean("LuanchActivity", false).commit();

        relativeLayoutEditTime = (RelativeLayout) findViewById(R.id.relativeLayoutEditTime);

        setButton = (ImageView) findViewById(R.id.buttonSet);
        setButton.setOnClickListener(setClickListener);

        textViewSet = (TextView) findViewById(R.id.textViewSet);
        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);

        // finding activity source
        Bundle bundle = getIntent().getExtras();

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        checkConnectTimer = new Timer();

        mHour = 10;
        mMin = 10;
        mSec = 30;

        // Precondition: the launching intent carries extras, since the bundle is used without a
        // null check.
        boolean fromDFU = bundle.getBoolean("fromDFU", false);

        freebeeManager = FreebeeManager.getInstance(this);
        // Registered before any connect attempt so every callback from the manager reaches this
        // screen.
        freebeeManager.setCallback(this);
        Message message = new Message();
        message.what = 1;
        // The spinner stays until loadingHandler receives message 2, sent when the device is ready
        // or a reply arrives.
        loadingHandler.sendMessage(message);

        textViewEditTimeWord = (TextView) findViewById(R.id.textViewEditTimeWord);
        textViewEditTimeWord.setText(R.string.edit_hour);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {

            Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.edit_hour));
            // The blue range is a fixed pair of character offsets into the localized string, one
            // pair for Japanese and one for other languages; setSpan throws
            // IndexOutOfBoundsException if a translation becomes shorter than the end offset.
            WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewEditTimeWord.setText(WordtoSpan);

        } else {

            Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.edit_hour));
            WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 9, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewEditTimeWord.setText(WordtoSpan);
        }

        turnRight = (ImageView) findViewById(R.id.turnRight);
        turnLeft = (ImageView) findViewById(R.id.turnLeft);
        stopRight = (Button) findViewById(R.id.stopRight);
        stopLeft = (Button) findViewById(R.id.stopLeft);
        // Arrows stay hidden until loadingHandler case 2 shows them and binds their listeners, so
        // no turn command is sent before the link is ready.
        turnRight.setVisibility(View.INVISIBLE);
        turnLeft.setVisibility(View.INVISIBLE);
        textViewSet.setText(R.string.btn_next);

        if (!freebeeManager.isConnect()) {

            Log.i("ku", "should be here");

            // Hidden until deviceReady shows it through uikHandler.
            setButton.setVisibility(View.INVISIBLE);
            SharedPreferences preferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            long userId = preferences.getLong("USERID", 0);
            Log.d("userId", String.valueOf(userId));
            MyDBHelper dbHelper = new MyDBHelper(EditTimeActivityImp.this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Two lookups: the saved user's userDeviceId, then that device's deviceMac. Each
            // expects a matching row, since the result of moveToFirst is not checked; USERID falls
            // back to 0 when it was never stored.
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{String.valueOf(userId)});
            cursor.moveToFirst();
            Cursor deviceCursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{String.valueOf(cursor.getString(0))});
            deviceCursor.moveToFirst();
            targetDev = deviceCursor.getString(0);
            dbHelper.close();
            db.close();
            cursor.close();
            deviceCursor.close();

            // After a firmware update, dfu_edit gives the watch 4 s before the connect attempt;
            // otherwise the attempt starts right away.
            if (fromDFU) {
                Log.i("EditTimeActivity", "sleep");
                Thread dfu_edit = new Thread(new dfu_edit());
                dfu_edit.start();
            } else {
                freebeeManager.retrieveDevice(targetDev);
            }
        } else {

            Log.i("ku", "dont be here");
            // Already linked: the database lookup is skipped, so targetDev is not loaded on this
            // path.
            deviceReady();
        }

        backButton = (ImageView) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        // Coming from a firmware update, back is hidden so the user must finish setting the time.
        if (fromDFU) {
            backButton.setVisibility(View.INVISIBLE);
        }

        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        textViewTitle.setTypeface(typeface);
        textViewEditTimeWord.setTypeface(typeface);
        textViewSet.setTypeface(typeface);

        initNumberPickerView();
    }

    /**
     * On-screen back: in the minute step it returns to the hour step; in the hour step it leaves
     * the screen, first sending a back command if the link is up.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //back to last pick
            if (editTimeCount == 2) {

                // Returning to step 1 repeats initLayout's hour text and the hour bindings that
                // loadingHandler case 2 makes.
                textViewSet.setText(R.string.btn_next);
                textViewEditTimeWord.setText(R.string.edit_hour);

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {

                    Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.edit_hour));
                    WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textViewEditTimeWord.setText(WordtoSpan);

                } else {

                    Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.edit_hour));
                    WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 9, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textViewEditTimeWord.setText(WordtoSpan);

                }


                turnRight.setOnClickListener(clickRightHour);
                turnLeft.setOnClickListener(clickLeftHour);
                editTimeCount = 1;
                turnRight.setOnLongClickListener(clickRightHourLong);
                turnRight.setOnTouchListener(touchRightHourLong);
                turnLeft.setOnLongClickListener(clickLeftHourLong);
                turnLeft.setOnTouchListener(touchLeftHourLong);
                // The image shows which hand is being moved.
                imageViewWatch.setImageResource(R.drawable.mec3_hr_hand);

            } else {

                if (freebeeManager.isConnect()) {

                    Log.i("command", "6E0302735A"); // back command
                    // Sent only while linked; on a dropped link the write is skipped and the
                    // screen closes either way.
                    freebeeManager.writeApi(freebeeManager.api_set_time_stopWatch2, FreebeeManager.hexStringToByteArray("6E0302735A"));
                    // The poll stops before finish so it does not try to reconnect a screen that
                    // is closing.
                    checkConnectTimer.cancel();
                    finish();
                } else {

                    checkConnectTimer.cancel();
                    finish();
                }
            }
        }
    };

    /**
     * Starts one repeat thread per press; the flag keeps a second long-click event from starting
     * another thread. Returning true consumes the event, so no single-step click follows the
     * press.
     */
    View.OnLongClickListener clickRightHourLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longPressRight == false) {
                longPressRight = true;
                Thread longClickRight = new Thread(new longClickRight());
                longClickRight.start();
            }
            return true;
        }
    };

    /**
     * Reacts only to ACTION_UP and returns false, so the view still handles every event, which its
     * click and long-click detection need. The stop thread runs only if a long press was active,
     * so a short tap sends just its single-step command.
     */
    View.OnTouchListener touchRightHourLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            final int action = ev.getAction();

            if(action == MotionEvent.ACTION_UP){
                if(longPressRight){
                    longPressRight = false;
                    Log.i("touchRightHourLong","release");
                    Thread longClickRight = new Thread(new longClickRightStop());
                    longClickRight.start();
                }
            }
            return false;
        }
    };

    /**
     * Swapped in by longClickRight for one performClick on each 200 ms tick while the right arrow
     * is held in the hour step, then replaced again by clickRightHour.
     */
    View.OnClickListener clickRightHourPlus = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("736268303330"));
        }
    };

    /**
     * Sent once by longClickRightStop when an hour-step hold on the right arrow ends.
     */
    View.OnClickListener clickRightHourStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("736268303030"));
        }
    };

    /**
     * Left-arrow counterparts of the hour long-press, release, repeat and stop listeners above;
     * they drive longClickleft and longClickLeftStop and write to api_turn_left.
     */
    View.OnLongClickListener clickLeftHourLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longPressLeft == false) {
                longPressLeft = true;
                Thread longClickleft = new Thread(new longClickleft());
                longClickleft.start();
            }
            return true;
        }
    };

    View.OnTouchListener touchLeftHourLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            final int action = ev.getAction();

            if(action == MotionEvent.ACTION_UP){
                if(longPressLeft){
                    longPressLeft = false;
                    Log.i("touchLeftHourLong","release");
                    Thread longClickLeft = new Thread(new longClickLeftStop());
                    longClickLeft.start();
                }
            }

            return false;
        }
    };

    View.OnClickListener clickLeftHourPlus = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("736368303330"));
        }
    };

    View.OnClickListener clickLeftHourStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("736368303030"));
        }
    };

    /**
     * Minute-step versions share the same flags and threads as the hour step; the runnables choose
     * the minute commands by checking editTimeCount == 2 on each tick.
     */
    View.OnLongClickListener clickRightMinLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longPressRight == false) {
                longPressRight = true;
                Thread longClickRight = new Thread(new longClickRight());
                longClickRight.start();
            }
            return true;
        }
    };

    View.OnTouchListener touchRightMinLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            final int action = ev.getAction();

            if(action == MotionEvent.ACTION_UP){
                if(longPressRight){
                    longPressRight = false;
                    Log.i("touchRightMinLong","release");
                    Thread longClickRight = new Thread(new longClickRightStop());
                    longClickRight.start();
                }
            }
            return false;
        }
    };


    /**
     * Sent by longClickRightStop when a minute-step hold on the right arrow ends.
     */
    View.OnClickListener clickRightMinStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("73626D303030"));
        }
    };

    /**
     * Repeat pulse for a held right arrow in the minute step.
     */
    View.OnClickListener clickRightMinPlus = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("73626D303330"));
        }
    };

    /**
     * Left-arrow minute long press, mirroring clickRightMinLong with longPressLeft.
     */
    View.OnLongClickListener clickLeftMinLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longPressLeft == false) {
                longPressLeft = true;
                Thread longClickleft = new Thread(new longClickleft());
                longClickleft.start();
            }
            return true;
        }
    };

    View.OnTouchListener touchLeftMinLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            final int action = ev.getAction();

            if(action == MotionEvent.ACTION_UP){
                if(longPressLeft){
                    longPressLeft = false;
                    Log.i("touchLeftMinLong","release");
                    Thread longClickLeft = new Thread(new longClickLeftStop());
                    longClickLeft.start();
                }
            }
            return false;
        }
    };


    /**
     * Repeat pulse for a held left arrow in the minute step.
     */
    View.OnClickListener clickLeftMinPlus = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("73636D303330"));
        }
    };

    /**
     * Sent by longClickLeftStop when a minute-step hold on the left arrow ends.
     */
    View.OnClickListener clickLeftMinStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("73636D303030"));
        }
    };


    /**
     * Step-3 variants; the runnables swap in clickRightSubPlus, clickLeftSubPlus and the Sub stop
     * listeners when editTimeCount is 3.
     */
    View.OnLongClickListener clickRightSubLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longPressRight == false) {
                longPressRight = true;
                Thread longClickRight = new Thread(new longClickRight());
                longClickRight.start();
            }
            return true;
        }
    };

    View.OnTouchListener touchRightSubLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            final int action = ev.getAction();

            if(action == MotionEvent.ACTION_UP){
                if(longPressRight){
                    longPressRight = false;
                    Log.i("touchRightSubLong","release");
                    Thread longClickRight = new Thread(new longClickRightStop());
                    longClickRight.start();
                }
            }
            return false;
        }
    };


    View.OnClickListener clickRightSubPlus = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("736273303330"));
        }
    };

    View.OnClickListener clickRightSubStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("736273303030"));
        }
    };

    View.OnLongClickListener clickLeftSubLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longPressLeft == false) {
                longPressLeft = true;
                Thread longClickleft = new Thread(new longClickleft());
                longClickleft.start();
            }
            return true;
        }
    };

    View.OnTouchListener touchLeftSubLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            final int action = ev.getAction();

            if(action == MotionEvent.ACTION_UP){
                if(longPressLeft){
                    longPressLeft = false;
                    Log.i("touchLeftSubLong","release");
                    Thread longClickLeft = new Thread(new longClickLeftStop());
                    longClickLeft.start();
                }
            }
            return false;
        }
    };

    View.OnClickListener clickLeftSubStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("736373303030"));
        }
    };

    View.OnClickListener clickLeftSubPlus = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("736373303330"));
        }
    };


    /**
     * Single tap in the hour step sends one command to api_turn_right; it is also the resting
     * listener that the repeat loop restores after each pulse.
     */
    View.OnClickListener clickRightHour = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("736268303031"));
        }
    };


    /**
     * Single tap of the left arrow in the hour step, also restored by longClickleft after each
     * pulse.
     */
    View.OnClickListener clickLeftHour = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("736368303031"));
        }
    };


    /**
     * Single tap of the right arrow in the minute step.
     */
    View.OnClickListener clickRightMin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("73626D303031"));
        }
    };


    /**
     * Single tap of the left arrow in the minute step.
     */
    View.OnClickListener clickLeftMin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("73636D303031"));
        }
    };


    /**
     * Single tap for step 3, restored by longClickRight when editTimeCount is 3.
     */
    View.OnClickListener clickRightSub = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_right, FreebeeManager.hexStringToByteArray("736273303031"));
        }
    };


    /**
     * Left-arrow single tap for step 3.
     */
    View.OnClickListener clickLeftSub = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            freebeeManager.writeApi(freebeeManager.api_turn_left, FreebeeManager.hexStringToByteArray("736373303031"));
        }
    };


    /**
     * Set button: the first press moves from the hour step to the minute step; the second press
     * sends the phone's clock to the watch. The watch's reply then arrives in readApi, where
     * check_status == 2 selects the next screen.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (editTimeCount == 1) {

                textViewSet.setText(R.string.btn_next);
                textViewEditTimeWord.setText(R.string.edit_min);

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {

                    Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.edit_min));
                    WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textViewEditTimeWord.setText(WordtoSpan);

                } else {

                    Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.edit_min));
                    // Same fixed-offset rule as the hour text, with an end offset of 17 for
                    // languages other than Japanese.
                    WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 9, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textViewEditTimeWord.setText(WordtoSpan);

                }


                turnRight.setOnClickListener(clickRightMin);
                turnLeft.setOnClickListener(clickLeftMin);
                // The long-press runnables read editTimeCount on every tick, so from here on they
                // send minute commands, even during a hold that began in the hour step.
                editTimeCount = 2;
                turnRight.setOnLongClickListener(clickRightMinLong);
                turnRight.setOnTouchListener(touchRightMinLong);
                turnLeft.setOnLongClickListener(clickLeftMinLong);
                turnLeft.setOnTouchListener(touchLeftMinLong);
                imageViewWatch.setImageResource(R.drawable.mec3_min_hand);

            } else {

                // Marks the time command as sent, so readApi finishes the flow on the next
                // non-turn reply and loadingHandler case 2 does not send the stopwatch command
                // again.
                check_status = 2;
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence month + 1 when the message is built.
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DATE);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);

                // Frame: 5A, the year in 4 hex digits, then month, day, hour, minute and second in
                // 2 hex digits each, then 5A, 18 hex characters or 9 bytes in all. For hour 14,
                // minute 5 and second 59 the end reads 0e053b5A; String.format produces lowercase
                // hex.
                String msg = "5A" + String.format("%04x", year) + String.format("%02x", month + 1) + String.format("%02x", day) + String.format("%02x", hour) + String.format("%02x", minute) + String.format("%02x", second) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(msg));
            }
        }
    };

    /**
     * Message 1 shows the set button. The handler is built with the no-argument constructor while
     * the activity is created on the main thread, so its messages run there.
     */
    Handler uikHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                setButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Orange coil: -360 × 1200 degrees over 3,600,000 ms, one turn every 3 s about the parent's
     * centre. White coil: 360 × 3600 degrees in the same hour, one turn per second about the
     * parent's top-left corner. Both are cancelled right after they start, leaving the objects for
     * stop_circle2 to start again.
     */
    void startConnectAnimation() {

        rotateAnimOrange = new RotateAnimation(0.0f, -360 * 1200.0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimOrange.setInterpolator(lin);
        rotateAnimOrange.setDuration(60 * 60 * 1000);
        rotateAnimOrange.setFillAfter(true);

        imageViewOrangeCoil.setAnimation(rotateAnimOrange);
        rotateAnimOrange.start();

        rotateAnimWhite = new RotateAnimation(0.0f, 360 * 3600.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        LinearInterpolator linWhite = new LinearInterpolator();
        rotateAnimWhite.setInterpolator(linWhite);
        rotateAnimWhite.setDuration(60 * 60 * 1000);
        rotateAnimWhite.setFillAfter(true);

        imageViewWhiteCoil.setAnimation(rotateAnimWhite);
        rotateAnimWhite.start();

        rotateAnimOrange.cancel();
        rotateAnimWhite.cancel();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
    }

    /**
     * Inflates the picker with a null parent, so this method does not attach it to any view; its
     * listener keeps the latest value in mNumberTmpStorage.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);

        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                mNumberTmpStorage = newValue;
            }
        });
    }

    /**
     * Called once the manager has a link. On the normal path it shows the set button, has
     * loadingHandler case 2 reveal and bind the arrows and send the stopwatch command, and starts
     * polling. When supendCommand is 1, the reconnect after the reset flow, it instead sends the
     * final command, drops the suspend spinner and closes the screen.
     */
    @Override
    public void deviceReady() {

        // A working link clears the find-retry count.
        bluetoothFailcount = 0;
        Message message1 = new Message();
        message1.what = 1;
        uikHandler.sendMessage(message1);

        Message message2 = new Message();
        message2.what = 2;
        loadingHandler.sendMessage(message2);
        checkConnectTimer = new Timer();
        // A fresh Timer is needed because the previous one may have been cancelled; the first tick
        // comes after 500 ms.
        checkConnectTimer.schedule(new DataTask(), 500, 500);

        if (supendCommand == 1) {
            Log.i("fa", "sgcode");
            // Final command of the reset flow, written before the screen closes.
            freebeeManager.writeApi(freebeeManager.api_set_sgcode, FreebeeManager.hexStringToByteArray("736731323334"));
            supendCommand = 0;
            Message SuspendMessage = new Message();
            SuspendMessage.what = 2;
            supendHandler.sendMessage(SuspendMessage);
            // Polling stops before finish, since this exit is intended.
            checkConnectTimer.cancel();
            finish();
        }
    }

    @Override
    public void getDevice(BluetoothDevice bluetoothDevice) {

    }

    /**
     * Each failed find goes to loadingHandler case 3, which retries or gives up.
     */
    @Override
    public void noDevice() {

        Message message = new Message();
        message.what = 3;
        loadingHandler.sendMessage(message);
    }

    /**
     * Runs on the Timer's background thread and only posts to checkConnectHandler, so the link
     * check and all UI work happen on the main thread.
     */
    private class DataTask extends TimerTask {

        public void run() {

            Message message1 = new Message();
            message1.what = 1;
            checkConnectHandler.sendMessage(message1);
        }
    }

    /**
     * Dialog button listener that only cancels its dialog.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {

            dialog.cancel();
        }
    };

    /**
     * On each tick, a lost link (isConnect2 false) shows the spinner, stops polling and starts
     * dfu_edit to reconnect after 4 s; deviceReady then starts a new poll. Resetting check_status
     * to 0 makes loadingHandler case 2 send the stopwatch command again on the new link. Trace:
     * losses 1 and 2 reconnect while the counter goes 0→1→2; loss 3 finds 2 and closes the screen.
     */
    private Handler checkConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case 1:
                    Log.i("check connect", "begin");
                    if (freebeeManager.isConnect2() == false) {
                        if (checkConnectFailCounter < 2) {
                            Log.i("check connect", "no connect");

                            Message message2 = new Message();
                            message2.what = 1;
                            loadingHandler.sendMessage(message2);

                            Thread dfu_edit = new Thread(new dfu_edit());
                            dfu_edit.start();
                            check_status = 0;
                            // Cancelling stops further ticks while the single reconnect attempt
                            // runs.
                            checkConnectTimer.cancel();

                            checkConnectFailCounter++;
                        } else {

                            checkConnectTimer.cancel();
                            // Third lost link: polling stops and the screen closes.
                            finish();
                        }
                    }
                    Log.i("check connect", "over");
                    break;
            }
        }
    };

    /**
     * Spinner for the reset flow, kept apart from kProgressHUD: message 1 replaces any open one
     * with a new one, message 2 dismisses it.
     */
    private Handler supendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (kProgressHUDSuspend != null) {
                        kProgressHUDSuspend.dismiss();
                    }

                    // Show a dialog of spinner loading
                    kProgressHUDSuspend = KProgressHUD.create(EditTimeActivityImp.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUDSuspend.show();
                    break;

                case 2:
                    if (kProgressHUDSuspend != null) {
                        kProgressHUDSuspend.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Main UI state handler. 1: replace the loading spinner with a new one. 2: link ready or reply
     * received, so show the arrows, bind the hour commands in step 1 and dismiss the spinner. 3: a
     * find attempt failed, so retry or report.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }

                    // Show a dialog of spinner loading
                    kProgressHUD = KProgressHUD.create(EditTimeActivityImp.this)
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
                    // dismissing screen

                    turnRight.setVisibility(View.VISIBLE);
                    turnLeft.setVisibility(View.VISIBLE);
                    // In the minute step the arrows keep their minute commands.
                    if (editTimeCount == 1) {
                        turnRight.setOnClickListener(clickRightHour);
                        turnLeft.setOnClickListener(clickLeftHour);
                        turnRight.setOnLongClickListener(clickRightHourLong);
                        turnRight.setOnTouchListener(touchRightHourLong);
                        turnLeft.setOnLongClickListener(clickLeftHourLong);
                        turnLeft.setOnTouchListener(touchLeftHourLong);
                    }

                    if (kProgressHUD != null) {

                        // The stopwatch command goes out only on the first ready state of a link
                        // (check_status 0) and not in the reset flow; setting check_status to 1
                        // keeps later replies from sending it again. It also depends on
                        // kProgressHUD, which case 1 creates before any ready message.
                        if (check_status == 0 && supendCommand == 0) {

                            check_status = 1;
                            freebeeManager.writeApi(freebeeManager.api_set_time_stopWatch, FreebeeManager.hexStringToByteArray("6E03FF705A"));
                        }

                        kProgressHUD.dismiss();
                    }
                    break;
                case 3:
                    // after four failed reconnect attempts, report that no device was found
                    if (bluetoothFailcount == 4) {

                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }

                        // Reset so that a later round of failures counts from zero.
                        bluetoothFailcount = 0;
                        alertView = new AlertView(getString(R.string.notice),
                                getString(R.string.no_device_find),
                                null,
                                new String[]{getString(R.string.confirm)},
                                null,
                                EditTimeActivityImp.this,
                                AlertView.Style.Alert, null);
                        // No further retry follows this alert.
                        alertView.show();
                        break;
                    }

                    // here is connecting to a bluetooth device

                    Log.i("EditTimeActivity", "reconnect to bluetooth " + bluetoothFailcount);
                    // Trace: the first noDevice finds 0 and retries with the count at 1; the fifth
                    // finds 4 and shows the alert instead. Each retry repeats the same find for
                    // targetDev.
                    bluetoothFailcount++;
                    // Hidden during the retry; deviceReady shows it again.
                    setButton.setVisibility(View.INVISIBLE);
                    freebeeManager.retrieveDevice(targetDev);
                    break;
            }
        }
    };

    /**
     * Reset flow, started after the time reply: it waits 2 s after the disconnect, flags
     * supendCommand, reconnects, and shows the suspend spinner on the main thread through
     * supendHandler.
     */
    public class supend_Thread implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(2000);
                Log.d("EditTimeActivity", "supend");
                // Set before retrieveDevice so that deviceReady already sees it, however quickly
                // the link comes up.
                supendCommand = 1;
                freebeeManager.retrieveDevice(targetDev);

                Message message1 = new Message();
                message1.what = 1;
                supendHandler.sendMessage(message1);

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }

        }
    }

    /**
     * Background reconnect with a 4 s wait, used after a firmware update and after the poll finds
     * a lost link; sleeping off the main thread keeps the UI responsive. The result arrives
     * through deviceReady or noDevice.
     */
    public class dfu_edit implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(4000);
                Log.d("EditTimeActivity", "dfu_edit");
                isReconnect = true;
                freebeeManager.retrieveDevice(targetDev);

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }

        }
    }

    /**
     * Repeat loop for a held left arrow. Every 200 ms it posts to the UI thread, which swaps in
     * the step's repeat listener, clicks once if the press is still held, and restores the
     * single-step listener. Because the flag is checked again on the UI thread, a release during
     * the sleep adds no extra pulse; a 1 s hold gives about five pulses. An interrupt ends the
     * loop.
     */
    public class longClickleft implements Runnable {

        @Override
        public void run() {
            try {
                Log.d("EditTimeActivity", "longClickLeft");
                while (longPressLeft) {
                    Thread.sleep(200);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editTimeCount == 1) {
                                turnLeft.setOnClickListener(clickLeftHourPlus);
                                if (longPressLeft) {
                                    turnLeft.performClick();
                                }
                                turnLeft.setOnClickListener(clickLeftHour);
                            } else if (editTimeCount == 2) {
                                turnLeft.setOnClickListener(clickLeftMinPlus);
                                if (longPressLeft) {
                                    turnLeft.performClick();
                                }
                                turnLeft.setOnClickListener(clickLeftMin);
                            } else if (editTimeCount == 3) {
                                turnLeft.setOnClickListener(clickLeftSubPlus);
                                if (longPressLeft) {
                                    turnLeft.performClick();
                                }
                                turnLeft.setOnClickListener(clickLeftSub);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "longClickLeft error");
            }

        }
    }

    /**
     * On release it posts to the UI thread and sends the current step's stop command by binding
     * the stop listener to stopLeft and calling performClick.
     */
    public class longClickLeftStop implements Runnable {
        @Override
        public void run() {
            Log.d("EditTimeActivity", "longClickLeftStop");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (editTimeCount == 1) {
                        stopLeft.setOnClickListener(clickLeftHourStop);
                        stopLeft.performClick();
                        stopLeft.setOnClickListener(clickRightHour);
                    } else if (editTimeCount == 2) {
                        stopLeft.setOnClickListener(clickLeftMinStop);
                        stopLeft.performClick();
                        stopLeft.setOnClickListener(clickRightMin);
                    } else if (editTimeCount == 3) {
                        stopLeft.setOnClickListener(clickLeftSubStop);
                        stopLeft.performClick();
                        stopLeft.setOnClickListener(clickRightSub);
                    }
                }
            });
        }
    }

    /**
     * Right-arrow counterpart of longClickLeftStop, using stopRight and the right stop commands.
     */
    public class longClickRightStop implements Runnable {
        @Override
        public void run() {
            Log.d("EditTimeActivity", "longClickRightStop");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (editTimeCount == 1) {
                        stopRight.setOnClickListener(clickRightHourStop);
                        stopRight.performClick();
                        stopRight.setOnClickListener(clickRightHour);
                    } else if (editTimeCount == 2) {
                        stopRight.setOnClickListener(clickRightMinStop);
                        stopRight.performClick();
                        stopRight.setOnClickListener(clickRightMin);
                    } else if (editTimeCount == 3) {
                        stopRight.setOnClickListener(clickRightSubStop);
                        stopRight.performClick();
                        stopRight.setOnClickListener(clickRightSub);
                    }
                }
            });
        }
    }

    /**
     * Right-arrow counterpart of longClickleft, driven by longPressRight and writing the repeat
     * commands to api_turn_right.
     */
    public class longClickRight implements Runnable {
        @Override
        public void run() {
            try {
                Log.d("EditTimeActivity", "longClickRight");
                while (longPressRight) {
                    Thread.sleep(200);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editTimeCount == 1) {
                                turnRight.setOnClickListener(clickRightHourPlus);
                                if (longPressRight) {
                                    turnRight.performClick();
                                }
                                turnRight.setOnClickListener(clickRightHour);
                            } else if (editTimeCount == 2) {
                                turnRight.setOnClickListener(clickRightMinPlus);
                                if (longPressRight) {
                                    turnRight.performClick();
                                }
                                turnRight.setOnClickListener(clickRightMin);
                            } else if (editTimeCount == 3) {
                                turnRight.setOnClickListener(clickRightSubPlus);
                                if (longPressRight) {
                                    turnRight.performClick();
                                }
                                turnRight.setOnClickListener(clickRightSub);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "longClickRight error");
            }

        }
    }

    /**
     * Plays both coil animations for 3.5 s, stops them, waits another 0.5 s, then returns
     * RESULT_OK with edit=editTime to the caller and finishes; the 4 s of sleeping needs a
     * background thread. It requires startConnectAnimation to have created both animations.
     */
    public class stop_circle2 implements Runnable {

        @Override
        public void run() {
            try {
                Log.d("SynTimeActivity", "stop_circle2");

                rotateAnimOrange.start();
                rotateAnimWhite.start();
                Thread.sleep(3500);

                rotateAnimOrange.cancel();
                rotateAnimWhite.cancel();
                Thread.sleep(500);
                Log.i("SynTimActivity", "777");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("edit", "editTime");
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();

            } catch (InterruptedException e) {
                Log.d("SynTimeActivity", "Thread error");
            }

        }
    }

    /**
     * Armed by the first system back press and cleared 3 s later by a delayed task.
     */
    private boolean exit = false;

    /**
     * System back never finishes this screen: a second press within 3 s sends the whole task to
     * the background and the activity stays, though onStop then drops the link. The on-screen back
     * button is the way to leave.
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
     * Handles every reply from the watch. Turn replies are only logged. Any other reply counts as
     * the watch being ready again. If the time command was the last one sent, the screen
     * disconnects and picks the next step from the launch extras: fromReset runs the reset flow,
     * fromDFU returns to SyncTimeActivity marked fromDFU, and anything else returns there marked
     * fromHelp.
     */
    @Override
    public void readApi(int apiID, byte[] value) {

        Log.i("readApi", apiID + " " + freebeeManager.byteArrayToHexString(value));

        if (apiID == freebeeManager.api_turn_right) {
            Log.i("api_turn_right", "YA");
        } else if (apiID == freebeeManager.api_turn_left) {
            Log.i("api_turn_left", "YA");
        } else {

            Message message = new Message();
            message.what = 2;
            // Posted before the check_status test, so the spinner clears and the arrows show even
            // when the screen is about to leave.
            loadingHandler.sendMessage(message);

            if (check_status == 2)
            {

                // Disconnects before leaving; in the reset flow supend_Thread reconnects 2 s
                // later.
                freebeeManager.disconnectDevice();

                Bundle bundle = getIntent().getExtras();
                // Extras are read again from the launching intent, under the same precondition as
                // in initLayout.
                boolean fromDFU = bundle.getBoolean("fromDFU", false);

                boolean fromReset = bundle.getBoolean("fromReset", false);

                // While supendCommand is 1 the reset flow is already under way, so a reply in that
                // window does not start it a second time.
                if (fromReset && supendCommand == 0) {
                    // The link was dropped on purpose, so the poll stops; deviceReady starts a new
                    // one after supend_Thread reconnects.
                    checkConnectTimer.cancel();
                    Thread supend = new Thread(new supend_Thread());
                    supend.start();
                }

                else if (fromDFU)
                {

                    //back to SyncTimeActivity
                    Intent newintent = new Intent(EditTimeActivityImp.this, SyncTimeActivity.class);
                    // CLEAR_TOP removes the activities above an existing SyncTimeActivity in the
                    // task instead of stacking another one on top.
                    newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle newbundle = new Bundle();
                    newbundle.putBoolean("fromDFU", true);
                    newintent.putExtras(newbundle);

                    Log.i("EditTimeActivity", "fromDFU");
                    // Polling stops before leaving so it does not react to the disconnect just
                    // made.
                    checkConnectTimer.cancel();
                    startActivity(newintent);
                    finish();

                }

                else {

                    // Same return as the firmware-update case, but flagged fromHelp.
                    Intent newintent = new Intent(EditTimeActivityImp.this, SyncTimeActivity.class);
                    Bundle newbundle = new Bundle();
                    newbundle.putBoolean("fromHelp", true);
                    newintent.putExtras(newbundle);
                    newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Log.i("EditTimeActivity", "fromHelp");
                    checkConnectTimer.cancel();
                    startActivity(newintent);
                    finish();
                }
            }
        }
    }
}
