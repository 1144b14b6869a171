package tw.com.ralnoria.www.knot;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.activities.SyncTimeActivity;
import tw.com.ralnoria.www.knot.activities.TimeSettingActivity;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;

public class CalibrationTest extends KnotTestSupport {

    @Test
    public void handsAndTimeFromTimeSettingThenTheSyncScreen() throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        TimeSettingActivity timeSetting = Robolectric.buildActivity(TimeSettingActivity.class).setup().get();
        click(timeSetting, R.id.relativeLayoutTimeSetting);
        EditTimeActivityImp edit = follow(EditTimeActivityImp.class);
        calibrate(edit, watch);
        assertEquals("6E03FF705A", watch.received.get(0));
        follow(SyncTimeActivity.class);
        follow(MenuActivity.class, 15);
    }
}
