/*
 * Shows the terms of use with a back button that finishes the screen. The terms_of_use string is
 * parsed with Html.fromHtml so its markup shows as styled text, and the title and body get the
 * custom asset font.
 */
package tw.com.ralnoria.www.knot.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;

public class TermOfUseActivity extends AppCompatActivity {

    ImageView imageViewBack;
    TextView textViewDes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use);
        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        Typeface customType = Typeface.createFromAsset(this.getAssets(), "avenirltstd_book.otf");
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        // fromHtml turns tags in the resource into spans, and plain text passes through unchanged.
        textViewDes.setText(Html.fromHtml(getString(R.string.terms_of_use)));
        textViewTitle.setTypeface(customType);
        textViewDes.setTypeface(customType);

    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
}
