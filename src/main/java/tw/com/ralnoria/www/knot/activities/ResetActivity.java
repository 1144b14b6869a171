/*
 * Screen explaining a reset, with a button that opens EditTimeActivityImp marked as coming from a
 * reset. onCreate sets the custom font on three text views and draws the reset_des text with its
 * tail highlighted white on gray. Which characters are highlighted depends on the device language.
 * Back simply finishes the screen.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import tw.com.ralnoria.www.knot.R;

public class ResetActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewReset;
    boolean fromReset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewReset= (ImageView) findViewById(R.id.imageViewReset);
        imageViewReset.setOnClickListener(resetClickListener);

        Bundle bundle = getIntent().getExtras();
        // An intent without extras gives a null bundle here, so callers must pass one.
        fromReset = bundle.getBoolean("fromReset", false);


        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView textViewDes = (TextView)findViewById(R.id.textViewDes);
        TextView textViewReset = (TextView)findViewById(R.id.textViewReset);

        Typeface customType = Typeface.createFromAsset(this.getAssets(), "avenirltstd_book.otf");
        textViewTitle.setTypeface(customType);
        textViewDes.setTypeface(customType);
        textViewReset.setTypeface(customType);

        String currentLanguage = Locale.getDefault().getLanguage();

        // The language is the two-letter code of the default locale, compared without regard to
        // case.
        if (currentLanguage.equalsIgnoreCase("ja")) {
            Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.reset_des));

            // In Japanese the highlight covers 4 characters ending 11 before the end; for a
            // 40-character string that is indices 25 to 28.
            wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), wordtoSpan.length() - 15, wordtoSpan.length() - 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_graybackground)), wordtoSpan.length() - 15, wordtoSpan.length() - 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewDes.setText(wordtoSpan);
        } else {
            Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.reset_des));

            // In any other language the last 5 characters are highlighted; for a 40-character
            // string that is indices 35 to 39. Both offsets assume the localized text is at least
            // that long.
            wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), wordtoSpan.length() - 5, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_graybackground)), wordtoSpan.length() - 5, wordtoSpan.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewDes.setText(wordtoSpan);
        }
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener resetClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent editTimeIntent = new Intent(ResetActivity.this, EditTimeActivityImp.class);

            Bundle bundle = new Bundle();
            // EditTimeActivityImp receives fromReset true through its extras.
            bundle.putBoolean("fromReset", true);
            editTimeIntent.putExtras(bundle);

            // This screen is not finished, so returning from the edit screen comes back here.
            startActivity(editTimeIntent);

        }
    };
}
