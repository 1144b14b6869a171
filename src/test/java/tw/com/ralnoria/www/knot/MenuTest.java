/*
 * Opens the menu for a watch registered at one address and checks four things. Each row starts its
 * screen. The watch's find-phone notice rings the phone only while isPhoneFinder is stored true.
 * Opening My Watch syncs with the watch and stores its version. It also offers a firmware update
 * that leads to the DFU screen.
 */
package tw.com.ralnoria.www.knot;

import android.media.Ringtone;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.HelpActivity;
import tw.com.ralnoria.www.knot.activities.LinkActivity;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.activities.MyWatchActivity;
import tw.com.ralnoria.www.knot.activities.TimeSettingActivity;
import tw.com.ralnoria.www.knot.dfu.DfuActivity;
import tw.com.ralnoria.www.knot.services.BLEService;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends KnotTestSupport {

    /**
     * Opens the menu for the registered user and lets the background link come up.
     */
    private MenuActivity menuWithLink() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        linkUp();
        return menu;
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        registered("AA:BB:CC:DD:EE:01");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu, R.id.relativeLayoutMyWatch);
        follow(MyWatchActivity.class);
        click(menu, R.id.relativeLayoutTimeSetting);
        follow(TimeSettingActivity.class);
        click(menu, R.id.relativeLayoutLink);
        follow(LinkActivity.class);
        click(menu, R.id.relativeLayoutHelp);
        follow(HelpActivity.class);
    }

    /**
     * Stores the phone-finder choice before the menu opens, then has the watch send its notice and
     * reads the ringtone field of BLEService; KnotWatch posts the notice to the main looper, so
     * the 200 ms of idling gives it time to arrive.
     */
    private boolean ringsWhenTheWatchAsks(boolean phoneFinder) throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        app.getSharedPreferences("SPECTRE", 0).edit().putBoolean("isPhoneFinder", phoneFinder).commit();
        menuWithLink();
        watch.findPhone();
        idle(200);
        return ((Ringtone) read(BLEService.class, "ringtone")).isPlaying();
    }

    @Test
    public void theMenuLinksTheWatchAndPhoneFinderRingsThePhone() throws Exception {
        assertTrue(ringsWhenTheWatchAsks(true));
    }

    @Test
    public void withPhoneFinderOffTheWatchDoesNotRingThePhone() throws Exception {
        assertFalse(ringsWhenTheWatchAsks(false));
    }

    @Test
    public void myWatchSyncsOnOpenAndOffersTheFirmwareUpdate() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        // Set below the KnotWatch default KNOT-A06A; the test expects the update prompt for this
        // version.
        watch.version = "KNOT-A05B";
        watch.battery = 55;
        MenuActivity menu = menuWithLink();
        click(menu, R.id.relativeLayoutMyWatch);
        follow(MyWatchActivity.class);
        waitFor("the firmware prompt", 15, () -> dialogText().contains(app.getString(R.string.new_frimware_des_title)));
        // The sync shows on the watch side as a 42 command, which KnotWatch answers with its
        // battery, and BB02005A, which it answers with its version.
        assertNotNull(watch.last("42"));
        assertNotNull(watch.last("BB02005A"));
        // An eight-byte A0 frame ending in 5A; its middle bytes vary, so only their form is
        // matched.
        assertTrue(watch.last("A0").matches("A0[0-9A-F]{14}5A"));
        assertEquals("KNOT-A05B", app.getSharedPreferences("SPECTRE", 0).getString("watchversion", ""));
        tapDialog(app.getString(R.string.confirm));
        follow(DfuActivity.class);
        // The battery read by the sync shows from the next opening (and the next minute's refresh).
        click(menu, R.id.relativeLayoutMyWatch);
        assertEquals("55%", text(follow(MyWatchActivity.class), R.id.textViewBattery));
    }
}
