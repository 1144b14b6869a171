/*
 * Walks the help screen's rows: service, instructions, terms, firmware, changing the watch and
 * reset. Links to outside pages are checked through the intents the app starts without a
 * component, which nextScreen moves into outside. Changing the watch is checked by the first
 * command the new watch receives and by the device row now joined to the stored user. Reset is
 * checked by the reset code arriving after calibration and staying the last command sent.
 */
package tw.com.ralnoria.www.knot;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.ChangeWatchActivity;
import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.FirmwareDoneActivity;
import tw.com.ralnoria.www.knot.activities.HelpActivity;
import tw.com.ralnoria.www.knot.activities.InstructionActivity;
import tw.com.ralnoria.www.knot.activities.ResetActivity;
import tw.com.ralnoria.www.knot.activities.ServiceActivity;
import tw.com.ralnoria.www.knot.activities.TermOfUseActivity;
import tw.com.ralnoria.www.knot.register.ConnectActivity;
import tw.com.ralnoria.www.knot.register.SelectWatchActivity;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HelpTest extends KnotTestSupport {

    private HelpActivity help() {
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    /**
     * Drains the started activities first so that any intent without a component lands in outside.
     * The newest of these must be a view action, and its data string is returned.
     */
    private String lastOutside() throws Exception {
        nextScreen();
        Intent intent = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void theHelpPagesShowTheirTextsAndLinks() throws Exception {
        registered("AA:BB:CC:DD:EE:01");
        // With a version stored, the firmware row opens the done screen instead of the update.
        app.getSharedPreferences("SPECTRE", 0).edit().putString("watchversion", "KNOT-A06A").commit();
        HelpActivity help = help();

        click(help, R.id.relativeLayoutService);
        ServiceActivity service = follow(ServiceActivity.class);
        // The greeting shows the user name that registered stores, with its comma replaced by a
        // space.
        assertEquals("Hi Ann Lee", text(service, R.id.textViewHi));
        click(service, R.id.imageViewFeedback);
        assertEquals("http://vendor.example/fs/app/c/contact", lastOutside());
        click(service, R.id.imageViewWebsite);
        assertEquals("https://vendor.example/", lastOutside());

        click(help, R.id.relativeLayoutInstruction);
        click(follow(InstructionActivity.class), R.id.imageViewDownload);
        assertEquals("https://watchmaker.example/instruction-manual/", lastOutside());

        click(help, R.id.relativeLayoutTerms);
        assertEquals(app.getString(R.string.terms_of_use), text(follow(TermOfUseActivity.class), R.id.textViewDes));

        click(help, R.id.relativeLayoutFirmware);
        assertEquals("A06A", text(follow(FirmwareDoneActivity.class), R.id.textViewVersionCode));
    }

    @Test
    public void changeWatchPairsAnotherWatch() throws Exception {
        // Switching the registered watch off leaves the second address as the watch the pairing
        // flow reaches.
        registered("AA:BB:CC:DD:EE:01").switchedOn = false;
        KnotWatch other = new KnotWatch("AA:BB:CC:DD:EE:02");
        click(help(), R.id.relativeLayoutChange);
        click(follow(ChangeWatchActivity.class), R.id.imageViewChange);
        click(follow(SelectWatchActivity.class), R.id.relativeLayoutProduct);
        ConnectActivity connect = follow(ConnectActivity.class);
        click(connect, R.id.imageViewNext);
        // Pairing and unlocking the hands take longer than the default five seconds, so the wait
        // is 25.
        follow(EditTimeActivityImp.class, 25);
        assertEquals("BB02005A", other.received.get(0));
        // The query joins the user to the device through userDeviceId, so the address checks that
        // the stored user now points at the new watch rather than the old one.
        long userId = app.getSharedPreferences("SPECTRE", 0).getLong("USERID", 0);
        Cursor device = new MyDBHelper(app).getReadableDatabase().rawQuery(
                "select deviceMac from spectre_device, spectre_user where spectre_user.userDeviceId = spectre_device._id and spectre_user._id = ?",
                new String[]{userId + ""});
        assertTrue(device.moveToFirst());
        assertEquals("AA:BB:CC:DD:EE:02", device.getString(0));
    }

    @Test
    public void resetCalibratesThenSendsTheResetCode() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        click(help(), R.id.relativeLayoutReset);
        click(follow(ResetActivity.class), R.id.imageViewReset);
        EditTimeActivityImp edit = follow(EditTimeActivityImp.class);
        calibrate(edit, watch);
        // The reset code is sent only after calibration has finished.
        waitFor("the reset code", 10, () -> watch.last("7367") != null);
        assertEquals("736731323334", watch.last("7367"));
        waitFor("the screen closed", 5, edit::isFinishing);
        // No further screen starts, and after five more seconds of running the reset code is still
        // the last command the watch received.
        assertNull(nextScreen());
        keepRunning(5000);
        assertEquals("736731323334", watch.received.get(watch.received.size() - 1));
    }
}
