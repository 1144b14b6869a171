/*
 * Acts as the help menu: each row starts another screen, and the menu icon finishes this one. The
 * firmware row reads the stored watch version from the "SPECTRE" preferences and uses checkVersion
 * to choose between the firmware update screen and the firmware-done screen. The change-watch and
 * reset rows pass boolean extras that the target screens read. Back presses are tracked through
 * the exit flag and a delayed Handler callback, so a second press within three seconds sends the
 * task to the background.
 */
package tw.com.ralnoria.www.knot.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.dfu.DfuActivity;

public class HelpActivity extends AppCompatActivity {

    ImageView imageViewMenu;
    RelativeLayout relativeLayoutService;
    RelativeLayout relativeLayoutInstruction;
    RelativeLayout relativeLayoutFirmware;
    RelativeLayout relativeLayoutChange;
    RelativeLayout relativeLayoutReset;
    RelativeLayout relativeLayoutTerms;
    RelativeLayout relativeLayoutPrivacy;

    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener serviceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(HelpActivity.this, ServiceActivity.class);
            startActivity(i);
        }
    };

    View.OnClickListener imClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(HelpActivity.this, InstructionActivity.class);
            startActivity(i);
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // ChangeWatchActivity reads fromHelp1 from its extras in onCreate, so this bundle must
            // be attached before starting it.
            Intent i = new Intent(HelpActivity.this, ChangeWatchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            i.putExtras(bundle);
            startActivity(i);
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(HelpActivity.this, ResetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromReset", true);
            i.putExtras(bundle);
            startActivity(i);
        }
    };

    View.OnClickListener fwClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // When no version has been stored, the default equals the compared constant, so the
            // flow goes to the firmware-done screen.
            String watchVersion = preferences.getString("watchversion", "KNOT-A06A");

            Log.i("watchVersion", watchVersion + "!");
            // A case-insensitive match with the constant means the watch is already current, so no
            // update is offered.
            if (watchVersion.toLowerCase().equals("KNOT-A06A".toLowerCase())) {
                Intent i = new Intent(HelpActivity.this, FirmwareDoneActivity.class);
                startActivity(i);
            } else {
                // Any other version opens the update screen only if it sorts lower than the
                // constant; higher or unrelated strings fall through to the done screen.
                if (checkVersion(watchVersion)) {
                    Intent i = new Intent(HelpActivity.this, DfuActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(HelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(i);
                }
            }
        }
    };

    View.OnClickListener termsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(HelpActivity.this, TermOfUseActivity.class);
            startActivity(i);
        }
    };

    /**
     * Armed by the first back press and cleared three seconds later by the posted Runnable.
     */
    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        relativeLayoutService = (RelativeLayout) findViewById(R.id.relativeLayoutService);
        relativeLayoutInstruction = (RelativeLayout) findViewById(R.id.relativeLayoutInstruction);
        relativeLayoutFirmware = (RelativeLayout) findViewById(R.id.relativeLayoutFirmware);
        relativeLayoutChange = (RelativeLayout) findViewById(R.id.relativeLayoutChange);
        relativeLayoutReset = (RelativeLayout) findViewById(R.id.relativeLayoutReset);
        relativeLayoutTerms = (RelativeLayout) findViewById(R.id.relativeLayoutTerms);
        relativeLayoutPrivacy = (RelativeLayout) findViewById(R.id.relativeLayoutPrivacy);

        relativeLayoutService.setOnClickListener(serviceClickListener);
        relativeLayoutInstruction.setOnClickListener(imClickListener);
        relativeLayoutFirmware.setOnClickListener(fwClickListener);
        relativeLayoutChange.setOnClickListener(changeClickListener);
        relativeLayoutReset.setOnClickListener(resetClickListener);
        relativeLayoutTerms.setOnClickListener(termsClickListener);


        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        TextView textViewService = (TextView) findViewById(R.id.textViewService);
        TextView textViewInstruction = (TextView) findViewById(R.id.textViewInstruction);
        TextView textViewFirmware = (TextView) findViewById(R.id.textViewFirmware);
        TextView textViewChange = (TextView) findViewById(R.id.textViewChange);
        TextView textViewReset = (TextView) findViewById(R.id.textViewReset);
        TextView textViewTerms = (TextView) findViewById(R.id.textViewTerms);

        textViewTitle.setTypeface(typeface);

        textViewService.setTypeface(typeface);
        textViewInstruction.setTypeface(typeface);
        textViewFirmware.setTypeface(typeface);
        textViewChange.setTypeface(typeface);
        textViewReset.setTypeface(typeface);
        textViewTerms.setTypeface(typeface);
    }

    // True when the watch version sorts before the current firmware version
    private boolean checkVersion(String version) {
        // Compares the lowercase strings character by character, so the order is lexicographic
        // rather than numeric: "knot-a05z" against "knot-a06a" first differs at '5' versus '6',
        // gives a negative value and returns true, while "knot-a10a" differs at '1' versus '0',
        // gives a positive value and returns false.
        int c = version.toLowerCase().compareTo("KNOT-A06A".toLowerCase());
        if (c == 0) {
            return false;
        } else if (c <= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // A second press while exit is still true moves the whole task behind other apps instead
        // of finishing this activity.
        if (exit) {
            moveTaskToBack(true);
        } else {
            // The first press does not call super, so it never closes the screen; it only arms the
            // flag.
            exit = true;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            };
            // The Handler is bound to the main looper here, so the reset runs on the UI thread
            // after 3000 ms; each press that arms the flag posts its own Runnable.
            handler.postDelayed(runnable, 3000);
        }
    }
}
