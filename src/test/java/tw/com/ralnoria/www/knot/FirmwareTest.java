/*
 * Drives the firmware update from the menu through the help screen's firmware row to the update
 * screen, using a KnotWatch object for the watch. The first test checks that a completed update
 * changes the watch's version and needs hand calibration. After the next background sync stores
 * that version, the firmware row opens the done screen instead. The second test takes the watch
 * out of range and waits for the failure text.
 */
package tw.com.ralnoria.www.knot;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.FirmwareDoneActivity;
import tw.com.ralnoria.www.knot.activities.HelpActivity;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.activities.MyWatchActivity;
import tw.com.ralnoria.www.knot.activities.SyncTimeActivity;
import tw.com.ralnoria.www.knot.dfu.DfuActivity;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;

public class FirmwareTest extends KnotTestSupport {

    /**
     * Gives the registered watch its version and writes the same value to the "watchversion"
     * preference, so the app's stored version matches the watch before the update.
     */
    private KnotWatch olderWatch() {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        watch.version = "KNOT-A05B";
        app.getSharedPreferences("SPECTRE", 0).edit().putString("watchversion", watch.version).commit();
        return watch;
    }

    /**
     * Each follow waits up to five seconds for the app to start a screen, and fails if it is not
     * the expected one.
     */
    private DfuActivity openUpdate(MenuActivity menu) throws Exception {
        click(menu, R.id.relativeLayoutHelp);
        HelpActivity help = follow(HelpActivity.class);
        click(help, R.id.relativeLayoutFirmware);
        return follow(DfuActivity.class);
    }

    @Test
    public void theUpdateReachesTheWatchThenTheHandsAreCalibrated() throws Exception {
        KnotWatch watch = olderWatch();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        openUpdate(menu);
        // The wait is stretched to 20 seconds because the update runs before the time-editing
        // screen starts; the watch's version must have changed by then.
        EditTimeActivityImp edit = follow(EditTimeActivityImp.class, 20);
        assertEquals("KNOT-A06A", watch.version);
        calibrate(edit, watch);
        follow(SyncTimeActivity.class);

        // The next sync stores the new version: the firmware row then shows the done screen.
        linkUp();
        click(menu, R.id.relativeLayoutMyWatch);
        follow(MyWatchActivity.class);
        // Polls the preference because the version is written in the background; waitFor fails the
        // test after 10 seconds.
        waitFor("the new version", 10, () -> "KNOT-A06A".equals(app.getSharedPreferences("SPECTRE", 0).getString("watchversion", "")));
        click(menu, R.id.relativeLayoutHelp);
        HelpActivity help = follow(HelpActivity.class);
        click(help, R.id.relativeLayoutFirmware);
        // The done screen shows the version without its "KNOT-" part, so KNOT-A06A appears as
        // A06A.
        assertEquals("A06A", text(follow(FirmwareDoneActivity.class), R.id.textViewVersionCode));
    }

    @Test
    public void withTheWatchOutOfRangeTheUpdateShowsItsFailure() throws Exception {
        // With inRange false the update cannot reach the watch, so the description text must
        // switch to the dfu_failed string within 15 seconds.
        olderWatch().inRange = false;
        DfuActivity update = openUpdate(Robolectric.buildActivity(MenuActivity.class).setup().get());
        waitFor("the failure", 15, () -> text(update, R.id.textViewDes).equals(app.getString(R.string.dfu_failed)));
    }
}
