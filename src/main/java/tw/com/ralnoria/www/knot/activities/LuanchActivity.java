/*
 * Start screen that sends a registered user to the menu and an unregistered one to registration.
 * onCreate sets the font and, on API 23 and up, asks for coarse location and external storage
 * write when either is missing. It then reads ISREGISTER from the SPECTRE preferences. A
 * registered user is taken to MenuActivity after 2 seconds; otherwise the hidden next layout
 * appears after 2 seconds and a tap opens RegisterNameActivity. The permission answer leads to a
 * GPS check that can open the location settings, and Back must be pressed twice within 3 seconds
 * to send the task to the background.
 */
package tw.com.ralnoria.www.knot.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.register.RegisterNameActivity;

public class LuanchActivity extends AppCompatActivity {

    RelativeLayout relativeLayoutNext;
    TextView textViewStart;

    /**
     * Set by the first Back press and cleared by a delayed runnable 3 seconds later; only a second
     * press while it is true leaves the screen.
     */
    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luanch);
        relativeLayoutNext = (RelativeLayout)findViewById(R.id.relativeLayoutNext);
        textViewStart = (TextView) findViewById(R.id.textViewStart);
        Typeface customType = Typeface.createFromAsset(this.getAssets(), "avenirltstd_book.otf");
        textViewStart.setTypeface(customType);

        // Runtime permissions exist from API 23, so older versions skip the request;
        // requirePermission is marked for that level as well.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int hasStoragePermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // One missing permission is enough to ask for both at once under request code 100.
            if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED || hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requirePermission();
            }
        }

        final SharedPreferences appSharedPrefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean isregister = appSharedPrefs.getBoolean("ISREGISTER", false);
        // A missing key counts as not registered, so a fresh install takes the else branch.
        if(isregister) {
            SharedPreferences.Editor editor = appSharedPrefs.edit();
            // commit writes synchronously, before the menu is scheduled.
            editor.putBoolean("isFirstLuanch", true).commit();

            // The Handler is created on the main thread here, so the intent is started on the UI
            // thread 2000 ms after onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(LuanchActivity.this, MenuActivity.class);
                    startActivity(intent);
                }
            }, 2000);
        }

        else {
            // The next control is only revealed after the same 2 second delay, but its click
            // listener is attached at once below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    relativeLayoutNext.setVisibility(View.VISIBLE);
                }
            }, 2000);

            relativeLayoutNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(LuanchActivity.this, RegisterNameActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requirePermission(){
        //請求設定相關權限
        requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // after the permission request, ask the user to turn on GPS if it is off
        if (requestCode == 100) {
            // Runs for request code 100 whatever the grant results are, so the GPS prompt appears
            // even if the user denied location.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;

            // An exception leaves gps_enabled false, so a failed check is treated as GPS off and
            // the dialog is shown.
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            if (!gps_enabled) {
                AlertView dialog = new AlertView(null, getString(R.string.please_open_location) , getString(R.string.cancel),new String[]{getString(R.string.go_settings)}, null, LuanchActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Position 0 is the single entry of the other-buttons array, the
                        // go-settings button; any other position only closes the dialog.
                        if (position == 0){
                            // 转跳到系统设置页
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
                dialog.setCancelable(true).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (exit) {
            // moveTaskToBack keeps the activity alive in the background instead of finishing it.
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
