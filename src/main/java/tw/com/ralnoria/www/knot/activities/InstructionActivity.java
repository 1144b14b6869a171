/*
 * Shows the instruction-manual screen: the back icon finishes it, and the download icon hands a
 * fixed web address to whatever app handles ACTION_VIEW, typically a browser. The four text views
 * get the shared asset font in onCreate.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;

public class InstructionActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewDownload;

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("https://watchmaker.example/instruction-manual/");
            // ACTION_VIEW with an https URI lets the system pick the viewer; startActivity throws
            // ActivityNotFoundException if no installed app can handle it.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewDownload = (ImageView) findViewById(R.id.imageViewDownload);
        imageViewDownload.setOnClickListener(downloadClickListener);

        // Loaded from assets on every creation and set on the title, download, description and
        // website text views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView textViewDownload = (TextView) findViewById(R.id.textViewDownload);
        TextView textViewDownloadDes = (TextView) findViewById(R.id.textViewDownloadDes);
        TextView textViewWebsite = (TextView) findViewById(R.id.textViewWebsite);

        textViewTitle.setTypeface(typeface);
        textViewDownload.setTypeface(typeface);
        textViewDownloadDes.setTypeface(typeface);
        textViewWebsite.setTypeface(typeface);
    }
}
