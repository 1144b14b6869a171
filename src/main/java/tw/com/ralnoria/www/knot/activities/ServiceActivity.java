/*
 * Support screen that greets the user by name and links to a feedback page and a website. onCreate
 * reads the newest user name from the spectre_user table through MyDBHelper and shows it after the
 * connect_hi greeting. It sets the custom font on every text view and wires three image buttons.
 * Back finishes the screen, and the other two open web pages in whatever app handles ACTION_VIEW.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

public class ServiceActivity extends AppCompatActivity {

    ImageView imageViewBack;
    TextView textViewHi;
    ImageView imageViewFeedback;
    ImageView imageViewWebsite;
    long userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service);
        SharedPreferences appSharedPrefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // USERID defaults to 0 when no id was stored.
        userId = appSharedPrefs.getLong("USERID", 0);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewHi = (TextView) findViewById(R.id.textViewHi);
        MyDBHelper myDBHelper = new MyDBHelper(this);
        final SQLiteDatabase myDBlite = myDBHelper.getReadableDatabase();
        // Descending _id puts the most recently inserted user first, and only that row is read.
        String sql = "select userName from spectre_user order by _id DESC";
        Cursor cursor = myDBlite.rawQuery(sql, null);
        // The table needs at least one row, since column 0 of the first row is read without
        // checking the result of moveToFirst.
        cursor.moveToFirst();
        String userName = cursor.getString(0);
        myDBlite.close();
        myDBHelper.close();
        cursor.close();
        // Commas in the stored name become spaces, so "First,Last" shows as "First Last" after the
        // greeting and one space.
        textViewHi.setText(getString(R.string.connect_hi) + " " + userName.replace(",", " "));

        imageViewFeedback = (ImageView) findViewById(R.id.imageViewFeedback);
        imageViewWebsite = (ImageView) findViewById(R.id.imageViewWebsite);

        imageViewFeedback.setOnClickListener(feedbackClickListener);
        imageViewWebsite.setOnClickListener(websiteListener);

        // The font is loaded from assets once and shared by all ten text views.
        Typeface customType = Typeface.createFromAsset(this.getAssets(), "avenirltstd_book.otf");
        TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        TextView textViewJoin = (TextView)findViewById(R.id.textViewJoin);
        TextView textViewContact = (TextView)findViewById(R.id.textViewContact);
        TextView textViewContactDes1 = (TextView)findViewById(R.id.textViewContactDes1);
        TextView textViewContactDes2 = (TextView)findViewById(R.id.textViewContactDes2);
        TextView textViewFeedback = (TextView)findViewById(R.id.textViewFeedback);
        TextView textViewWebsite = (TextView)findViewById(R.id.textViewWebsite);
        TextView textViewWebsiteDes = (TextView)findViewById(R.id.textViewWebsiteDes);
        TextView textViewWebsiteBtn = (TextView)findViewById(R.id.textViewWebsiteBtn);

        textViewTitle.setTypeface(customType);
        textViewHi.setTypeface(customType);
        textViewJoin.setTypeface(customType);
        textViewContact.setTypeface(customType);
        textViewContactDes1.setTypeface(customType);
        textViewContactDes2.setTypeface(customType);
        textViewFeedback.setTypeface(customType);
        textViewWebsite.setTypeface(customType);
        textViewWebsiteDes.setTypeface(customType);
        textViewWebsiteBtn.setTypeface(customType);
    }

    View.OnClickListener backClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener feedbackClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse("http://vendor.example/fs/app/c/contact");
            // ACTION_VIEW with a web Uri hands the page to a browser, and this activity stays on
            // the back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    View.OnClickListener websiteListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse("https://vendor.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };
}
