/*
 * Robolectric tests of the daily alarm screens, run against a KnotWatch from registered(). The
 * watch's received list and last(prefix) expose the commands the app sent, as hex strings. Each
 * test walks the screens with the KnotTestSupport helpers, checks the command bytes, then reads
 * back what DailyAlarmActivity and My watch display.
 */
package tw.com.ralnoria.www.knot;

import android.content.ContentValues;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.AlarmActivity;
import tw.com.ralnoria.www.knot.activities.DailyAlarmActivity;
import tw.com.ralnoria.www.knot.activities.MyWatchActivity;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlarmTest extends KnotTestSupport {

    /**
     * Sets the time on the picker, taps each given weekday button, taps Set, then waits until the
     * screen finishes as the sign that the alarm was saved.
     */
    private void setAlarm(AlarmActivity alarm, int hour, int minute, int... days) throws Exception {
        TimePicker picker = (TimePicker) alarm.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        for (int day : days) {
            click(alarm, day);
        }
        click(alarm, R.id.imageViewSet);
        waitFor("the alarm saved", 5, alarm::isFinishing);
    }

    private View row(DailyAlarmActivity daily, int position) {
        ListView list = (ListView) daily.findViewById(R.id.listViewAlarm);
        // Builds a new row view for the position from the adapter, with no convertView, instead of
        // reading the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * What My watch shows with its alarm section open.
     */
    private String myWatchAlarms() throws Exception {
        // Built fresh, with its first group expanded so the rows exist before the window's texts
        // are collected.
        MyWatchActivity myWatch = Robolectric.buildActivity(MyWatchActivity.class).setup().get();
        ((ExpandableListView) myWatch.findViewById(R.id.expandableListView)).expandGroup(0);
        idle(100);
        return texts(myWatch.getWindow().getDecorView());
    }

    @Test
    public void alarmsAreAddedEditedSwitchedAndDeletedOnTheWatch() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        DailyAlarmActivity daily = fromTimeSetting(R.id.relativeLayoutDailyAlarm, DailyAlarmActivity.class);
        assertEquals(View.VISIBLE, daily.findViewById(R.id.relativeLayoutNoAlarm).getVisibility());

        click(daily, R.id.imageViewAddNew);
        // The first alarm added goes to the 6905 slot and shows as row 0.
        setAlarm(follow(AlarmActivity.class), 7, 30, R.id.buttonM);
        // repeat 02 (Monday), 07:30, checksum 110 + 2 + 7 + 30 = 0x95
        assertEquals("690502071E955A", watch.last("6905"));
        // Resumed so that the list shows the saved alarm before row 0 is read.
        resume(daily);
        assertEquals("07:30", ((android.widget.TextView) row(daily, 0).findViewById(R.id.textViewAlarmTime)).getText().toString());

        click(daily, R.id.imageViewAddAlarm);
        setAlarm(follow(AlarmActivity.class), 9, 0, R.id.buttonTue);
        // Tuesday gives repeat 04. The checksum is the byte sum 0x69 + 0x15 + 4 + 9 + 0 = 139 =
        // 0x8B, the same rule as 110 = 0x69 + 0x05 above.
        assertEquals("69150409008B5A", watch.last("6915"));
        resume(daily);

        row(daily, 0).findViewById(R.id.textViewAlarmTime).performClick();
        AlarmActivity edit = follow(AlarmActivity.class);
        // switch1 adds the 01 bit to the repeat byte checked below.
        click(edit, R.id.switch1);
        setAlarm(edit, 8, 15, R.id.buttonW);
        // repeat 01 + 02 + 08 = 0B, 08:15, checksum 110 + 11 + 8 + 15 = 0x90
        assertEquals("69050B080F905A", watch.last("6905"));
        resume(daily);

        ((ToggleButton) row(daily, 1).findViewById(R.id.switchAlarm)).setChecked(false);
        // Row 1 is the 09:00 alarm. Turning its switch off must both send the cleared 6915 command
        // and store alarmB as false; because the default is true, the second check fails until the
        // value is written.
        waitFor("alarm B off", 5, () -> "69150000006F5A".equals(watch.last("6915")));
        waitFor("alarm B saved off", 5, () -> !app.getSharedPreferences("SPECTRE", 0).getBoolean("alarmB", true));

        // Deleting row 0 clears the 6905 slot and leaves one row.
        row(daily, 0).findViewById(R.id.imageViewCancel).performClick();
        waitFor("alarm A deleted", 5, () -> "69050000006E5A".equals(watch.last("6905")));
        assertEquals(1, ((ListView) daily.findViewById(R.id.listViewAlarm)).getAdapter().getCount());

        String shown = myWatchAlarms();
        // My watch still lists the 09:00 alarm with its weekday and Off, and no longer shows the
        // deleted 08:15.
        assertTrue(shown, shown.contains("09:00\n\nAlarm\nTue\nOff"));
        assertFalse(shown.contains("08:15"));
    }

    @Test
    public void aMidnightAlarmShowsAsTwelveAmOnTheTwelveHourClock() throws Exception {
        // "12" switches the system to the 12-hour clock, so 00:15 must show as 12:15 with the AM
        // label.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        registered("AA:BB:CC:DD:EE:01");
        DailyAlarmActivity daily = fromTimeSetting(R.id.relativeLayoutDailyAlarm, DailyAlarmActivity.class);
        click(daily, R.id.imageViewAddNew);
        setAlarm(follow(AlarmActivity.class), 0, 15, R.id.buttonM);
        resume(daily);
        assertEquals("12:15", ((TextView) row(daily, 0).findViewById(R.id.textViewAlarmTime)).getText().toString());
        assertEquals(app.getString(R.string.alarm_am), ((TextView) row(daily, 0).findViewById(R.id.textViewAlarmTimeAMPM)).getText().toString());

        String shown = myWatchAlarms();
        assertTrue(shown, shown.contains("12:15"));
        // My watch follows the same clock setting.
        assertFalse(shown.contains("00:15"));
    }

    @Test
    public void savingWithNoStoredWatchShowsTheNotice() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        ContentValues user = new ContentValues();
        // Every user row loses its device id, so no watch address is found when saving.
        user.put("userDeviceId", "");
        new MyDBHelper(app).getWritableDatabase().update("spectre_user", user, null, null);
        DailyAlarmActivity daily = Robolectric.buildActivity(DailyAlarmActivity.class).setup().get();
        click(daily, R.id.imageViewAddNew);
        AlarmActivity alarm = follow(AlarmActivity.class);
        click(alarm, R.id.buttonM);
        // Saving then shows no_device_find, keeps the screen open and sends nothing to the watch.
        click(alarm, R.id.imageViewSet);
        assertTrue(dialogText().contains(app.getString(R.string.no_device_find)));
        assertFalse(alarm.isFinishing());
        assertTrue(watch.received.isEmpty());
    }

    @Test
    public void savingWithNoWeekdayShowsTheNotice() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        DailyAlarmActivity daily = Robolectric.buildActivity(DailyAlarmActivity.class).setup().get();
        click(daily, R.id.imageViewAddNew);
        AlarmActivity alarm = follow(AlarmActivity.class);
        // No weekday button is tapped, so Set must be refused with the daily_alarm_des notice.
        click(alarm, R.id.imageViewSet);
        assertTrue(dialogText().contains(app.getString(R.string.daily_alarm_des)));
        assertFalse(alarm.isFinishing());
        assertTrue(watch.received.isEmpty());
    }
}
