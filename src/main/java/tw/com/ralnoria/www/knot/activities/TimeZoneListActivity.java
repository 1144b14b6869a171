/*
 * Shows the platform's time zone ids in a plain list. Picking one writes two SPECTRE preferences
 * and closes the screen, so the choice travels through preferences rather than through an activity
 * result.
 */
package tw.com.ralnoria.www.knot.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import tw.com.ralnoria.www.knot.R;

/**
 * Lists the time zones by id. A tap stores the zone as "TimeZoneArea" and its label as
 * "DisplayTimeZoneArea", which TimeZoneActivity reads on return; back changes nothing.
 */
public class TimeZoneListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone_list);

        // The same array backs the adapter and the click handler, so position i in the list is
        // always ids[i].
        final String[] ids = TimeZone.getAvailableIDs();
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ids));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The label only swaps underscores for spaces, so America/New_York gives
                // America/New York. commit writes before finish() runs, so both values are stored
                // by the time the previous screen resumes.
                getSharedPreferences("SPECTRE", MODE_PRIVATE).edit()
                        .putString("TimeZoneArea", ids[i])
                        .putString("DisplayTimeZoneArea", ids[i].replace('_', ' '))
                        .commit();
                finish();
            }
        });
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf"));
    }
}
