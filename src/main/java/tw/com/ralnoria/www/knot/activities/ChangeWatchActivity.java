/*
 * Shows a help screen for switching to another watch, with part of its description shaded, and
 * offers two actions: going back, which finishes the screen, and changing the watch, which starts
 * the watch-selection screen with the "fromHelp1" flag set. It expects to be started with extras,
 * since onCreate reads "fromHelp1" from the launching intent's extras into fromHelp. The layout,
 * the locale-dependent highlight and a shared asset font are all set up once in onCreate.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.register.SelectWatchActivity;

public class ChangeWatchActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewChange;
    TextView textView;
    /**
     * Set from the launching intent in onCreate; false when the extra is absent.
     */
    boolean fromHelp = false;

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes fromHelp1 = true on to the selection screen, the same key HelpActivity uses
            // when it opens this screen.
            Intent i = new Intent(ChangeWatchActivity.this, SelectWatchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            i.putExtras(bundle);
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_watch);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewChange = (ImageView) findViewById(R.id.imageViewChange);
        imageViewChange.setOnClickListener(changeClickListener);

        textView = (TextView) findViewById(R.id.textView);

        fromHelp = getIntent().getExtras().getBoolean("fromHelp1", false);

        // Highlight the leading words in Japanese, the trailing words otherwise
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.change_watch_des2));
            // Both spans cover characters 0 to 5 with exclusive bounds, so text typed at either
            // edge would not take on the colors; the resource must have at least five characters
            // or setSpan throws.
            WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_graybackground)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(WordtoSpan);
        } else {
            Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.change_watch_des2));
            // The range is the last 12 characters: for a 40-character string the spans run from 28
            // to 40. A string shorter than 12 characters would give a negative start, which
            // setSpan rejects.
            WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), WordtoSpan.length() - 12, WordtoSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_graybackground)), WordtoSpan.length() - 12, WordtoSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(WordtoSpan);
        }

        // Loads the font from the app's assets each time the screen is created and applies it to
        // the six text views below.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView textViewHey = (TextView) findViewById(R.id.textViewHey);
        TextView textViewChange = (TextView) findViewById(R.id.textViewChange);
        TextView textView1 = (TextView) findViewById(R.id.textView1);
        TextView textView2 = (TextView) findViewById(R.id.textView2);

        textView.setTypeface(typeface);
        textViewTitle.setTypeface(typeface);
        textViewHey.setTypeface(typeface);
        textViewChange.setTypeface(typeface);
        textView1.setTypeface(typeface);
        textView2.setTypeface(typeface);
    }
}
