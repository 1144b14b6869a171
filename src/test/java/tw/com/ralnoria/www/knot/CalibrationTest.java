/*
 * Robolectric tests of hand calibration in EditTimeActivityImp and of the sync screen, run against
 * a KnotWatch that records commands and can be rebooted. opened() counts the 6E03FF705A command
 * that calibration sends first, so a count of two marks a link that came back.
 */
package tw.com.ralnoria.www.knot;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.activities.SyncTimeActivity;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CalibrationTest extends KnotTestSupport {

    @Test
    public void handsAndTimeFromTimeSettingThenTheSyncScreen() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        calibrate(unlocked(), watch);
        // Calibration sends 6E03FF705A before any other command.
        assertEquals("6E03FF705A", watch.received.get(0));
        follow(SyncTimeActivity.class);
        follow(MenuActivity.class, 15);
    }

    private EditTimeActivityImp unlocked() throws Exception {
        EditTimeActivityImp edit = fromTimeSetting(R.id.relativeLayoutTimeSetting, EditTimeActivityImp.class);
        // Calibration counts as ready once the turnRight arrow is visible.
        waitFor("the hands unlocked", 15, () -> edit.findViewById(R.id.turnRight).getVisibility() == View.VISIBLE);
        return edit;
    }

    private static int opened(KnotWatch watch) {
        // Counts on a copy, so the count does not walk the watch's own list.
        return Collections.frequency(new ArrayList<>(watch.received), "6E03FF705A");
    }

    @Test
    public void afterTheLinkComesBackTheArrowsStillTurnTheMinuteHand() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        EditTimeActivityImp edit = unlocked();
        click(edit, R.id.buttonSet);
        watch.reboot();
        // The reboot drops the link, and a second open command shows that it was set up again.
        waitFor("the link back", 15, () -> opened(watch) == 2);
        click(edit, R.id.turnRight);
        // A turn after reconnecting must still send the 73-prefixed command.
        assertEquals("73626D303031", watch.last("73"));
    }

    @Test
    public void backWhileTheLinkIsDownClosesTheScreen() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        EditTimeActivityImp edit = unlocked();
        watch.reboot();
        // Back must close the screen even while isConnect2 reports no link.
        waitFor("the link lost", 5, () -> !FreebeeManager.getInstance(edit).isConnect2());
        click(edit, R.id.imageButtonBack);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void leavingCalibrationDropsTheLinkUntilTheUserComesBack() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        EditTimeActivityImp edit = unlocked();
        leave(edit);
        // While the screen is away the link stays down: six seconds pass with no second open
        // command, and the screen stays open.
        keepRunning(6000);
        assertEquals(1, opened(watch));
        assertFalse(edit.isFinishing());
        comeBack(edit);
        waitFor("the link back", 15, () -> opened(watch) == 2);
    }

    @Test
    public void leavingTheSyncScreenHoldsTheMenuUntilTheUserComesBack() throws Exception {
        registered("AA:BB:CC:DD:EE:01");
        ActivityController<SyncTimeActivity> sync = Robolectric.buildActivity(SyncTimeActivity.class,
                new Intent(app, SyncTimeActivity.class).putExtra("fromHelp", true)).setup();
        sync.pause().stop();
        // With the sync screen stopped, 12 seconds pass without it moving on. After restart it
        // reaches the menu.
        keepRunning(12000);
        assertNull(nextScreen());
        sync.restart().resume();
        follow(MenuActivity.class, 15);
    }
}
