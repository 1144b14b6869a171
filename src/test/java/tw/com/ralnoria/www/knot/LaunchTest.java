/*
 * Covers the launch screen. A new user sees the next control only after a delay, and it leads to
 * name registration. A registered user is forwarded to the menu. A granted permission answer with
 * GPS off shows a location dialog, and its settings button opens the system location settings.
 */
package tw.com.ralnoria.www.knot;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralnoria.www.knot.activities.LuanchActivity;
import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.register.RegisterNameActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends KnotTestSupport {

    @Test
    public void newUserGetsNextControlAfterTheDelay() throws Exception {
        LuanchActivity launch = Robolectric.buildActivity(LuanchActivity.class).setup().get();
        View next = launch.findViewById(R.id.relativeLayoutNext);
        assertEquals(View.INVISIBLE, next.getVisibility());
        // 2100 ms runs a little past the screen's delay; idle advances the main looper and also
        // sleeps in real time.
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

    @Test
    public void withGpsOffThePermissionAnswerShowsTheLocationPrompt() throws Exception {
        LuanchActivity launch = Robolectric.buildActivity(LuanchActivity.class).setup().get();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is disabled just before, and both requested permissions come back granted under
        // request code 100.
        launch.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(dialogText().contains(app.getString(R.string.please_open_location)));
        tapDialog(app.getString(R.string.go_settings));
        // The settings intent has no component, so nextScreen moves it to outside and returns
        // null.
        assertNull(nextScreen());
        assertTrue(outside.stream().anyMatch(intent -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction())));
    }
}
