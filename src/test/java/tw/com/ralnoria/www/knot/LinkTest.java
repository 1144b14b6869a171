/*
 * Drives the link screen, opened from the menu, against a KnotWatch registered at one address. It
 * checks the 34 command the watch receives and the SPECTRE preferences, and how long the no-device
 * alert takes when the watch is out of range.
 */
package tw.com.ralnoria.www.knot;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.LinkActivity;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LinkTest extends KnotTestSupport {

    private LinkActivity openLink(MenuActivity menu) throws Exception {
        click(menu, R.id.relativeLayoutLink);
        return follow(LinkActivity.class);
    }

    /**
     * Setting counts as done once the screen starts finishing; waitFor gets a label, the limit 5
     * and that condition.
     */
    private void set(LinkActivity link) throws Exception {
        click(link, R.id.buttonSet);
        waitFor("the setting sent", 5, link::isFinishing);
    }

    @Test
    public void lostLinkReachesTheWatchAndPhoneFinderIsSaved() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        LinkActivity link = openLink(menu);
        click(link, R.id.switchLinkLost);
        click(link, R.id.switchPhoneFinder);
        set(link);
        // The byte before the closing 5A is the sum of the bytes ahead of it: 34+05+01+01+0F = 4A.
        assertEquals("340501010F4A5A", watch.last("34"));
        assertTrue(app.getSharedPreferences("SPECTRE", 0).getBoolean("isLinkLost", false));
        assertTrue(app.getSharedPreferences("SPECTRE", 0).getBoolean("isPhoneFinder", false));

        link = openLink(menu);
        click(link, R.id.switchLinkLost);
        set(link);
        // Switching link-lost off again turns the body 01 01 0F into 01 00 00, so the sum becomes
        // 34+05+01 = 3A.
        assertEquals("34050100003A5A", watch.last("34"));
        assertFalse(app.getSharedPreferences("SPECTRE", 0).getBoolean("isLinkLost", true));
    }

    @Test
    public void withTheWatchOutOfRangeOneSilentRetryThenTheAlert() throws Exception {
        registered("AA:BB:CC:DD:EE:01").inRange = false;
        LinkActivity link = openLink(Robolectric.buildActivity(MenuActivity.class).setup().get());
        click(link, R.id.buttonSet);
        idle(11000);
        // After 11000 ms of idling the alert must not show yet: one silent retry comes first, the
        // alert only after it, and the screen stays open throughout.
        assertFalse(dialogText().contains(app.getString(R.string.no_device_find)));
        waitFor("the no-device alert", 12, () -> dialogText().contains(app.getString(R.string.no_device_find)));
        assertFalse(link.isFinishing());
    }
}
