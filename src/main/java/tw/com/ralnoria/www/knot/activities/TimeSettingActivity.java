/*
 * Shows a settings menu of three rows, and each row starts another screen: EditTimeActivityImp,
 * TimeZoneActivity or DailyAlarmActivity. The menu icon closes this screen. onCreate finds the
 * views, attaches the four click listeners, and applies one typeface loaded from the app assets to
 * the three row labels.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;

/**
 * The listeners are fields that are set up while the activity is constructed, before onCreate
 * runs. That is why onCreate can attach them straight after finding each view.
 */
public class TimeSettingActivity extends AppCompatActivity {

    ImageView imageViewMenu;
    TextView textViewTimeSetting;
    TextView textViewTimeZone;
    TextView textViewDailyAlarm;
    RelativeLayout relativeLayoutTimeSetting;
    RelativeLayout relativeLayoutTimeZone;
    RelativeLayout relativeLayoutDailyAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);

        //find view
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        textViewTimeSetting = (TextView) findViewById(R.id.textViewTimeSetting);
        textViewTimeZone = (TextView) findViewById(R.id.textViewTimeZone);
        textViewDailyAlarm = (TextView) findViewById(R.id.textViewDailyAlarm);

        relativeLayoutTimeSetting = (RelativeLayout) findViewById(R.id.relativeLayoutTimeSetting);
        relativeLayoutTimeSetting.setOnClickListener(timeSettingClickListener);
        relativeLayoutTimeZone = (RelativeLayout) findViewById(R.id.relativeLayoutTimeZone);
        relativeLayoutTimeZone.setOnClickListener(timezoneClickListener);
        relativeLayoutDailyAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutDailyAlarm);
        relativeLayoutDailyAlarm.setOnClickListener(dailyAlarmClickListener);

        // createFromAsset reads the font file from assets every time the screen is created. If the
        // file is missing, the call throws and the screen fails to open.
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");

        textViewTimeSetting.setTypeface(typeface);
        textViewTimeZone.setTypeface(typeface);
        textViewDailyAlarm.setTypeface(typeface);
    }

    //打開選單listener
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Closes this activity, which returns to whichever screen lies beneath it in the back
            // stack; it does not open a menu.
            finish();
        }
    };

    //前往時間校正listener
    View.OnClickListener timeSettingClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Nothing is put into the bundle, so the started screen receives an empty extras set.
            Bundle bundle = new Bundle();

            // launch EditTimeActivityImp
            final Intent intent = new Intent(TimeSettingActivity.this,
                    EditTimeActivityImp.class);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    //前往時區設定listener
    View.OnClickListener timezoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(TimeSettingActivity.this, TimeZoneActivity.class);
            startActivity(intent);
        }
    };

    //前往每日提醒設定listener
    View.OnClickListener dailyAlarmClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(TimeSettingActivity.this, DailyAlarmActivity.class);
            startActivity(intent);
        }
    };
}
