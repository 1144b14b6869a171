/*
 * Shows two spinning coils during a fixed time-sync wait, then either goes to the menu or returns
 * to the caller. onCreate sets autoTimeSynFlag to 1, reads where the screen was opened from and
 * calls initLayout. initLayout builds the animations and starts one countdown thread chosen by
 * those flags. Each countdown posts startCoils and cancelCoils to the UI thread around a 10 second
 * sleep, then after 0.5 seconds opens MenuActivity or just finishes, depending on the Runnable.
 * onStop interrupts running countdowns, onRestart runs initLayout again, and an edit result with
 * request code 777 can start one more countdown.
 */
package tw.com.ralnoria.www.knot.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import tw.com.ralnoria.www.knot.R;

public class SyncTimeActivity extends AppCompatActivity {

    ImageView imageViewOrangeCoil, imageViewWhiteCoil ;
    RotateAnimation rotateAnimOrange;
    RotateAnimation rotateAnimWhite;
    Boolean from_EditTime = false;
    Boolean from_Help = false;
    Boolean from_Help1 = false;
    Boolean fromRegister = false;
    private boolean isFirst = true;
    private boolean isSetStepGoal = false;
    private long userId, deviceId;
    public static boolean needLoadData = false;

    private ProgressDialog loadingDialog;
    /**
     * Set to 1 when a countdown is started, and nothing here sets it back to 0; a countdown only
     * navigates when one of the two flags is 1.
     */
    int flag_BTM1 = 0;
    int flag_BTM2 = 0;
    Thread backtomenu1;
    Thread backtomenu2;
    int bluetoothFailCounter = 0;
    Boolean fromDFU = false;
    Boolean fromReset = false;

    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_time);

        SharedPreferences appSharedPrefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = appSharedPrefs.getLong("USERID", 0);

        SharedPreferences.Editor editor = appSharedPrefs.edit();
        // commit stores the flag synchronously before the rest of setup runs.
        editor.putInt("autoTimeSynFlag", 1).commit();

        int autoTimeSynFlagDFU = appSharedPrefs.getInt("autoTimeSynFlagDFU", 0);

        // The opening intent is expected to carry extras, or the bundle here is null.
        Bundle bundle = getIntent().getExtras();
        from_Help = bundle.getBoolean("fromHelp", false);
        from_Help1 = bundle.getBoolean("fromHelp1", false);
        fromRegister = bundle.getBoolean("fromRegister", false);
        fromDFU = bundle.getBoolean("fromDFU", false);
        fromReset = bundle.getBoolean("fromReset", false);

        Log.i("autoTimeSynFlagDFU", autoTimeSynFlagDFU + " ");

        initLayout();

    }

    /**
     * The checks run in the order fromHelp, fromHelp1, fromRegister, fromDFU, fromReset, and only
     * the first true flag starts a thread. With none true, no countdown starts and the screen
     * stays open.
     */
    void initLayout(){
        imageViewOrangeCoil= (ImageView)findViewById(R.id.imageViewOrangeCoil);
        imageViewWhiteCoil= (ImageView)findViewById(R.id.imageViewWhiteCoil);

        startConnectAnimation();

        // This runs again on every onRestart with the same extras, so the same branch is taken;
        // fromReset is not re-read and keeps its value from onCreate.
        Bundle bundle = getIntent().getExtras();
        from_Help = bundle.getBoolean("fromHelp", false);
        from_Help1 = bundle.getBoolean("fromHelp1", false);
        fromRegister = bundle.getBoolean("fromRegister", false);
        fromDFU = bundle.getBoolean("fromDFU", false);

        if (from_Help == true) {
            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;

        } else if (from_Help1 == true) {
            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;

        } else if (fromRegister == true) {
            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;
        } else if(fromDFU == true) {
            // After a firmware update the ending depends on fromLuanchFlag: 1 goes to the menu
            // through stop_circle2, and any other value, including a missing key, only finishes
            // through stop_circle.
            SharedPreferences appSharedPrefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            int fromLuanchFlag = appSharedPrefs.getInt("fromLuanchFlag", 0);
            if (fromLuanchFlag == 1) {
                backtomenu2 = new Thread(new stop_circle2());
                backtomenu2.start();
            }
            else{
                backtomenu2 = new Thread(new stop_circle());
                backtomenu2.start();
            }
            flag_BTM2 = 1;
        }else if(fromReset == true) {
            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 777; the returned data must carry extras with "fromEdit".
        if (requestCode == 777) {
            from_EditTime = data.getExtras().getBoolean("fromEdit");
            Log.d("kufu", ">_<"+from_EditTime.toString());

            // Only a true fromEdit starts the finishing countdown and sets flag_BTM1.
            if (from_EditTime == true) {
                backtomenu1 = new Thread(new stop_circle());
                backtomenu1.start();
                flag_BTM1 = 1;
            }
        }
    }



    /**
     * A countdown stops with the screen, so it can't open the menu over another app; it starts
     * again from the beginning when the screen comes back.
     */
    @Override
    protected void onStop() {
        // Interrupting a sleeping countdown raises InterruptedException in it, so it logs and
        // skips navigation.
        if (backtomenu1 != null) {
            backtomenu1.interrupt();
        }
        if (backtomenu2 != null) {
            backtomenu2.interrupt();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the animations and starts a fresh countdown with the full 10 second wait.
        initLayout();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * The animations belong to the UI thread, so the countdown threads post these.
     */
    private final Runnable startCoils = new Runnable() {
        @Override
        public void run() {
            rotateAnimOrange.start();
            rotateAnimWhite.start();
        }
    };

    private final Runnable cancelCoils = new Runnable() {
        @Override
        public void run() {
            rotateAnimOrange.cancel();
            rotateAnimWhite.cancel();
        }
    };

    /**
     * Countdown that ends by opening MenuActivity, about 10.5 seconds after it starts.
     */
    public class stop_circle2 implements Runnable {
        @Override
        public void run() {
            try {
                Log.d("SynTimeActivity", "stop_circle2");

                runOnUiThread(startCoils);

                Thread.sleep(10000);

                runOnUiThread(cancelCoils);

                Thread.sleep(500);
                Log.i("SynTimActivity", "777");
                if(flag_BTM1 ==1 || flag_BTM2 ==1) {
                    Intent intent = new Intent(SyncTimeActivity.this, MenuActivity.class);
                    // CLEAR_TOP removes activities above an existing MenuActivity in the task so
                    // that the menu comes back on top, and finish then drops this screen too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } catch (InterruptedException e) {
                Log.d("SynTimeActivity", "Thread error");
            }
        }
    }


    /**
     * Same timing as stop_circle2, but it only finishes, returning to whatever screen opened this
     * one.
     */
    public class stop_circle implements Runnable {
        @Override
        public void run() {

            Log.d("SynTimeActivity", "stop_circle");
            try {

                runOnUiThread(startCoils);

                Thread.sleep(10000);

                runOnUiThread(cancelCoils);

                Thread.sleep(500);

                if(flag_BTM1 ==1 || flag_BTM2 ==1) {
                    finish();
                }
            } catch (InterruptedException e) {
                Log.d("SynTimeActivity", "Thread error");
            }

        }
    }


    /**
     * Creates both coil animations and attaches them to their views, then cancels them so the
     * coils stay still until a countdown posts startCoils.
     */
    void startConnectAnimation(){

        //GV1
        rotateAnimOrange = new RotateAnimation(0.0f, -360.0f * 1200 , Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        // The orange coil turns -360 × 1200 = -432000 degrees over 3600000 ms, one
        // counterclockwise turn every 3 seconds around the center of its parent. The linear
        // interpolator keeps the speed even.
        rotateAnimOrange.setInterpolator(new LinearInterpolator());
        rotateAnimOrange.setDuration(3600000);
        rotateAnimOrange.setFillAfter(true);
        imageViewOrangeCoil.setAnimation(rotateAnimOrange);
        rotateAnimOrange.start();

        //WV1
        rotateAnimWhite = new RotateAnimation(0.0f, 360.0f * 3600, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        // The white coil turns 360 × 3600 degrees in the same hour, one clockwise turn per second,
        // pivoting on the parent's top-left corner.
        rotateAnimWhite.setInterpolator(new LinearInterpolator());
        rotateAnimWhite.setDuration(3600000);
        rotateAnimWhite.setFillAfter(true);

        imageViewWhiteCoil.setAnimation(rotateAnimWhite);
        rotateAnimWhite.start();

        // Cancelled at once, so building the animations leaves the coils idle until a countdown
        // restarts them.
        rotateAnimOrange.cancel();
        rotateAnimWhite.cancel();

    }

    @Override
    public void onBackPressed() {
        if (exit) {
            // Same double-press rule as the launch screen: a second Back within 3 seconds moves
            // the task to the background.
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
}
