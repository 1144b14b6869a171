/*
 * Checks the two name fields, saves them as one user row and opens watch selection with that row's
 * id, so that the pairing screens know which user they belong to.
 */
package tw.com.ralnoria.www.knot.register;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.utilities.DBConstants;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * First registration step: asks for the first and the last name, stores the user row with the
 * name as "first,last", then goes on to select and pair the watch.
 */
public class RegisterNameActivity extends AppCompatActivity {

    EditText editTextFirstName;
    EditText editTextLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_name);

        editTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
        editTextLastName = (EditText) findViewById(R.id.editTextLastName);
        // Next does all the work. The screen stores nothing until both names pass the check.
        findViewById(R.id.imageViewNext).setOnClickListener(nextClickListener);
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(typeface);
        ((TextView) findViewById(R.id.textViewDes)).setTypeface(typeface);
    }

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed first, so a field holding only spaces counts as empty, and "  Ann " is
            // stored as "Ann".
            String firstName = editTextFirstName.getText().toString().trim();
            String lastName = editTextLastName.getText().toString().trim();
            if (firstName.isEmpty() || lastName.isEmpty()) {
                // A missing name only shows the notice and returns, leaving the fields as typed.
                new AlertView(getString(R.string.notice), getString(R.string.register_name_missing), null,
                        new String[]{getString(R.string.confirm)}, null, RegisterNameActivity.this, AlertView.Style.Alert, null).show();
                return;
            }

            MyDBHelper myDBHelper = new MyDBHelper(RegisterNameActivity.this);
            SQLiteDatabase db = myDBHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // Both names go into one column joined by a comma, so Ann and Lee give "Ann,Lee".
            contentValues.put(DBConstants.USER_NAME, firstName + "," + lastName);
            // insert returns the new row id, or -1 if the insert fails. That value is what goes on
            // as userId.
            long userId = db.insert(DBConstants.USER_TABLE_NAME, null, contentValues);
            db.close();
            myDBHelper.close();

            Intent intent = new Intent(RegisterNameActivity.this, SelectWatchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            // fromRegister marks the registration path for the next screens. This screen is not
            // finished, so back returns here.
            bundle.putBoolean("fromRegister", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
}
