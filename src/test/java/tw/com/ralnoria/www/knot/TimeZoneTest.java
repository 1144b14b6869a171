/*
 * Checks the second time zone under UTC as the phone zone. A zone picked from the list shows its
 * name and GMT offset, goes to the watch as a 33 command on confirm, sets isTimeZoneArea and
 * appears in My Watch. A stored zone in daylight time shows and sends its summer offset.
 */
package tw.com.ralnoria.www.knot;

import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.activities.MyWatchActivity;
import tw.com.ralnoria.www.knot.activities.TimeSettingActivity;
import tw.com.ralnoria.www.knot.activities.TimeZoneActivity;
import tw.com.ralnoria.www.knot.activities.TimeZoneListActivity;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimeZoneTest extends KnotTestSupport {
    /**
     * JUnit makes a new instance for each test, so this holds the default zone from before that
     * test changed it.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Puts it back so the UTC a test sets doesn't carry into later tests.
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void aPickedSecondZoneReachesTheWatchAndMyWatch() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu, R.id.relativeLayoutTimeSetting);
        TimeSettingActivity timeSetting = follow(TimeSettingActivity.class);
        click(timeSetting, R.id.relativeLayoutTimeZone);
        TimeZoneActivity timeZone = follow(TimeZoneActivity.class);
        click(timeZone, R.id.imageViewAddNew);
        TimeZoneListActivity list = follow(TimeZoneListActivity.class);
        ListView zones = (ListView) list.findViewById(R.id.listView);
        // The list is expected to show zones in TimeZone.getAvailableIDs order, so Tokyo's index
        // there is the row tapped.
        shadowOf(zones).performItemClick(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo"));
        assertTrue(list.isFinishing());
        // The labels are read only after resume, so the screen is expected to fill them in when it
        // comes back to the front.
        resume(timeZone);
        assertEquals("Asia/Tokyo", text(timeZone, R.id.textViewSecondTimeZone));
        assertEquals("GMT +09:00", text(timeZone, R.id.textViewSecondTimeZoneGMT));

        click(timeZone, R.id.imageViewNext);
        waitFor("the zone sent", 5, timeZone::isFinishing);
        // +540 min: offset 021C, checksum 02 + 1C + switch 01 + 38 + 02 = 59
        assertEquals("33060101021C595A", watch.last("33"));
        assertTrue(app.getSharedPreferences("SPECTRE", 0).getBoolean("isTimeZoneArea", false));

        click(menu, R.id.relativeLayoutMyWatch);
        MyWatchActivity myWatch = follow(MyWatchActivity.class);
        ((ExpandableListView) myWatch.findViewById(R.id.expandableListView)).expandGroup(0);
        idle(100);
        assertTrue(texts(myWatch.getWindow().getDecorView()).contains("Asia/Tokyo\nGMT +09:00"));
    }

    @Test
    public void aZoneInDaylightTimeShowsAndSendsItsSummerOffset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // On any day one of the two keeps daylight time.
        String zone = TimeZone.getTimeZone("Australia/Sydney").inDaylightTime(new Date()) ? "Australia/Sydney" : "Europe/Berlin";
        // The offset with daylight time included, e.g. 660 minutes for Sydney at +11:00 or 120 for
        // Berlin at +02:00.
        int minutes = TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 60000;
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        app.getSharedPreferences("SPECTRE", 0).edit().putString("TimeZoneArea", zone).putString("DisplayTimeZoneArea", zone).commit();
        TimeZoneActivity timeZone = Robolectric.buildActivity(TimeZoneActivity.class).setup().get();
        started.add(timeZone);
        // 660 / 60 gives 11, shown as GMT +11:00; the format takes a positive whole-hour offset,
        // which both zones have.
        assertEquals(String.format("GMT +%02d:00", minutes / 60), text(timeZone, R.id.textViewSecondTimeZoneGMT));
        click(timeZone, R.id.imageViewNext);
        waitFor("the zone sent", 5, timeZone::isFinishing);
        // Characters 8 to 12 of the 33 frame hold the offset in minutes, as 021C above; 660 would
        // give 0294.
        assertEquals(String.format("%04X", minutes), watch.last("33").substring(8, 12));
    }
}
