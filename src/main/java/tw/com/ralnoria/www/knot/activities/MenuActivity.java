package tw.com.ralnoria.www.knot.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.services.BLENotificationService;
import tw.com.ralnoria.www.knot.services.BLEService;

/**
 * Main menu with one row each for My watch, Time setting, Link and Help. For a registered user it
 * starts the background link (BLEService) and the alert forwarding (BLENotificationService) when
 * they are not running yet.
 */
public class MenuActivity extends AppCompatActivity {

    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.relativeLayoutMyWatch).setOnClickListener(open(MyWatchActivity.class));
        findViewById(R.id.relativeLayoutTimeSetting).setOnClickListener(open(TimeSettingActivity.class));
        findViewById(R.id.relativeLayoutLink).setOnClickListener(open(LinkActivity.class));
        findViewById(R.id.relativeLayoutHelp).setOnClickListener(open(HelpActivity.class));

        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        for (int id : new int[]{R.id.textViewTitle, R.id.textViewMyWatch, R.id.textViewTimeSetting, R.id.textViewLink, R.id.textViewHelp}) {
            ((TextView) findViewById(id)).setTypeface(typeface);
        }

        if (getSharedPreferences("SPECTRE", MODE_PRIVATE).getBoolean("ISREGISTER", false)) {
            if (!BLEService.isStart) {
                startService(new Intent(this, BLEService.class));
            }
            if (!BLENotificationService.isStart) {
                startService(new Intent(this, BLENotificationService.class));
            }
        }
    }

    private View.OnClickListener open(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this, screen));
            }
        };
    }

    /**
     * A second back press within 3000 ms moves the task to the background, as on the other top
     * screens.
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
}
