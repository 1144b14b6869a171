/*
 * Shows a firmware-done screen with the watch version saved in the "SPECTRE" preferences, and a
 * back button that finishes it.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;

public class FirmwareDoneActivity extends AppCompatActivity {

    ImageView imageViewBack;
    TextView textViewVersionCode;

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_done);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewVersionCode = (TextView) findViewById(R.id.textViewVersionCode);
        SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // The empty default keeps the result non-null, so the substring step below shows nothing
        // when no version has been stored.
        String version = preferences.getString("watchversion", "");
        // Show only the last four characters of the stored version
        String substr = version.length() >= 4 ? version.substring(version.length() - 4, version.length()) : version;
        // For a nine-character stored value the substring runs from index 5 to 9; values shorter
        // than four characters are shown whole.
        textViewVersionCode.setText(substr);

        // All three text views share one font loaded from assets.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView textViewFWDone = (TextView) findViewById(R.id.textViewFWDone);
        textViewTitle.setTypeface(typeface);
        textViewFWDone.setTypeface(typeface);
        textViewVersionCode.setTypeface(typeface);
    }
}
