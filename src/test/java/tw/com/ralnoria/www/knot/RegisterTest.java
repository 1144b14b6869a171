/*
 * Walks a new user from the launch screen through name entry, product choice and connecting, with
 * KnotWatch objects created at fixed addresses. It checks what pairing leaves behind: the
 * preferences, the user's device row in MyDBHelper's database, and the commands the watch
 * received, in order. Other tests cover three cases: stored alarms B and C reaching the watch,
 * tapping one of two listed watches, and retrying after the watch is switched on. One more covers
 * refusing a missing last name.
 */
package tw.com.ralnoria.www.knot;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.LuanchActivity;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.activities.SyncTimeActivity;
import tw.com.ralnoria.www.knot.register.ConnectActivity;
import tw.com.ralnoria.www.knot.register.RegisterNameActivity;
import tw.com.ralnoria.www.knot.register.SelectWatchActivity;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends KnotTestSupport {

    private RegisterNameActivity openRegistration() throws Exception {
        LuanchActivity launch = Robolectric.buildActivity(LuanchActivity.class).setup().get();
        // The launch screen idles for 2100 ms before Next is clicked; the test relies on Next
        // working after that wait.
        idle(2100);
        click(launch, R.id.relativeLayoutNext);
        return follow(RegisterNameActivity.class);
    }

    private ConnectActivity registerAs(String first, String last) throws Exception {
        RegisterNameActivity register = openRegistration();
        ((EditText) register.findViewById(R.id.editTextFirstName)).setText(first);
        ((EditText) register.findViewById(R.id.editTextLastName)).setText(last);
        click(register, R.id.imageViewNext);
        SelectWatchActivity select = follow(SelectWatchActivity.class);
        assertEquals("Knot", text(select, R.id.textViewProduct));
        click(select, R.id.relativeLayoutProduct);
        return follow(ConnectActivity.class);
    }

    @Test
    public void newUserRegistersPairsTheWatchAndReachesTheMenu() throws Exception {
        KnotWatch watch = new KnotWatch("AA:BB:CC:DD:EE:01");
        watch.version = "KNOT-A05B";
        ConnectActivity connect = registerAs("Ann", "Lee");
        assertEquals("Hi Ann Lee", text(connect, R.id.textViewHello));
        click(connect, R.id.imageViewNext);
        // follow gets 25 here, since scanning, connecting and the pairing commands all run before
        // this screen opens.
        EditTimeActivityImp edit = follow(EditTimeActivityImp.class, 25);

        SharedPreferences prefs = app.getSharedPreferences("SPECTRE", 0);
        assertEquals("KNOT-A05B", prefs.getString("watchversion", ""));
        // 80 is the battery a KnotWatch reports unless a test sets another.
        assertEquals(80, prefs.getInt("BATTERY", 0));
        assertTrue(prefs.getBoolean("ISREGISTER", false));
        // The user row saved under USERID must point, through userDeviceId, at a device row
        // holding the watch's address.
        Cursor device = new MyDBHelper(app).getReadableDatabase().rawQuery(
                "select deviceMac from spectre_device, spectre_user where spectre_user.userDeviceId = spectre_device._id and spectre_user._id = ?",
                new String[]{prefs.getLong("USERID", 0) + ""});
        assertTrue(device.moveToFirst());
        assertEquals("AA:BB:CC:DD:EE:01", device.getString(0));
        // The first ten commands in order; the replacement cuts each 42 frame down to 42, so its
        // body is not compared.
        assertEquals("[BB02005A, 42, 69050000006E5A, 69150000006F5A, 6925000000705A, 34050100003A5A, CA02035A, CA02015A, CA02035A, C502005A]",
                watch.received.subList(0, 10).toString().replaceAll("42[0-9A-F]+", "42"));

        calibrate(edit, watch);
        follow(SyncTimeActivity.class);
        follow(MenuActivity.class, 15);
    }

    @Test
    public void alarmsBAndCThatAreOnReachTheWatchWhenPairing() throws Exception {
        app.getSharedPreferences("SPECTRE", 0).edit().putBoolean("alarmB", true).putString("alarmBCommand", "691503080A9B5A")
                .putBoolean("alarmC", true).putString("alarmCCommand", "692503090BAD5A").commit();
        KnotWatch watch = new KnotWatch("AA:BB:CC:DD:EE:01");
        ConnectActivity connect = registerAs("Ann", "Lee");
        click(connect, R.id.imageViewNext);
        follow(EditTimeActivityImp.class, 25);
        assertTrue(watch.received.contains("691503080A9B5A"));
        assertTrue(watch.received.contains("692503090BAD5A"));
    }

    @Test
    public void withTwoWatchesInRangeATapPairsTheOneTapped() throws Exception {
        new KnotWatch("AA:BB:CC:DD:EE:01");
        KnotWatch second = new KnotWatch("AA:BB:CC:DD:EE:02");
        ConnectActivity connect = registerAs("Ann", "Lee");
        click(connect, R.id.imageViewNext);
        ListView list = (ListView) connect.findViewById(R.id.listView);
        waitFor("the list", 10, () -> connect.findViewById(R.id.relativeLayoutFound).getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the adapter's order, so it looks up the second watch's position
        // before tapping.
        int tapped = list.getAdapter().getItem(0).equals(second.device) ? 0 : 1;
        shadowOf(list).performItemClick(tapped);
        follow(EditTimeActivityImp.class, 15);
        // The tapped watch's first command is BB02005A, the first in the pairing order checked
        // above.
        assertEquals("BB02005A", second.received.get(0));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        RegisterNameActivity register = openRegistration();
        ((EditText) register.findViewById(R.id.editTextFirstName)).setText("Ann");
        click(register, R.id.imageViewNext);
        // The last name is left empty: the dialog shows, and nextScreen gives null since no screen
        // started.
        assertTrue(dialogText().contains(app.getString(R.string.register_name_missing)));
        assertNull(nextScreen());
    }

    @Test
    public void withNoWatchInRangeRetryFindsOneSwitchedOnSince() throws Exception {
        KnotWatch watch = new KnotWatch("AA:BB:CC:DD:EE:01");
        // Switched off, the watch neither advertises nor accepts a connection, so the scan finds
        // nothing.
        watch.switchedOn = false;
        ConnectActivity connect = registerAs("Ann", "Lee");
        click(connect, R.id.imageViewNext);
        waitFor("the no-watch view", 10, () -> connect.findViewById(R.id.relativeLayoutNoWatch).getVisibility() == View.VISIBLE);
        // Switched on before the retry tap, so the next scan sees the advertising KnotWatch
        // repeats every 500 ms.
        watch.switchedOn = true;
        click(connect, R.id.imageViewNowatchRetry);
        follow(EditTimeActivityImp.class, 25);
    }
}
