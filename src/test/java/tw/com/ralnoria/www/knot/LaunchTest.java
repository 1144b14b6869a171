package tw.com.ralnoria.www.knot;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.LuanchActivity;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.register.RegisterNameActivity;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends KnotTestSupport {

    @Test
    public void newUserGetsNextControlAfterTheDelay() throws Exception {
        LuanchActivity launch = Robolectric.buildActivity(LuanchActivity.class).setup().get();
        View next = launch.findViewById(R.id.relativeLayoutNext);
        assertEquals(View.INVISIBLE, next.getVisibility());
        idle(2100);
        assertEquals(View.VISIBLE, next.getVisibility());
        click(launch, R.id.relativeLayoutNext);
        follow(RegisterNameActivity.class);
    }

    @Test
    public void registeredUserGoesOnToTheMenu() throws Exception {
        registered("AA:BB:CC:DD:EE:01");
        Robolectric.buildActivity(LuanchActivity.class).setup();
        follow(MenuActivity.class);
    }
}
