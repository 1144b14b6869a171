/*
 * Checks that phone events reach the watch as alert commands: a ringing-call broadcast, an SMS
 * broadcast and app notifications posted to the notification listener. Each test registers a
 * watch, stores the section letter for each event type and sets its switch, then opens the menu
 * and brings the background link up. It then reads the commands the KnotWatch recorded, picking
 * them out by prefix. Tests that send several events wait for BLENotificationService's
 * isSendingBLE flag to clear between them, so one event's alerts finish before the next begins.
 * The file also checks that both alert services run in the foreground with a registered channel.
 */
package tw.com.ralnoria.www.knot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.ralnoria.www.knot.activities.MenuActivity;
import tw.com.ralnoria.www.knot.services.BLENotificationService;
import tw.com.ralnoria.www.knot.services.NotificationMonitorService;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ForwardTest extends KnotTestSupport {

    /**
     * A registered user with the menu opened and the background link up.
     */
    private KnotWatch linked(String... settings) throws Exception {
        KnotWatch watch = registered("AA:BB:CC:DD:EE:01");
        // Settings come in key/value pairs, so an odd count throws at settings[i + 1]; for example
        // ("sms_section", "E", "phone_call_section", "F") stores two strings.
        for (int i = 0; i < settings.length; i += 2) {
            app.getSharedPreferences("SPECTRE", 0).edit().putString(settings[i], settings[i + 1]).commit();
        }
        // The menu must be built before linkUp, because linkUp only starts the services the app
        // has already asked for.
        Robolectric.buildActivity(MenuActivity.class).setup();
        linkUp();
        return watch;
    }

    /**
     * The switches are booleans in the same preference file where the section letters are stored
     * as strings.
     */
    private void setSwitch(String key, boolean on) {
        app.getSharedPreferences("SPECTRE", 0).edit().putBoolean(key, on).commit();
    }

    private void ring() {
        // The broadcast carries only the ringing state and no caller number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void aRingingCallReachesTheWatch() throws Exception {
        KnotWatch watch = linked("phone_call_section", "A");
        setSwitch("isPhonecall", true);
        ring();
        // The call alert is awaited first, then the section alert; a null from last means nothing
        // with that prefix has arrived yet.
        waitFor("the call alert", 10, () -> watch.last("70") != null);
        assertEquals("70058F001E225A", watch.last("70"));
        waitFor("section A's alert", 10, () -> watch.last("6C") != null);
        assertEquals("6C040101725A", watch.last("6C"));
    }

    @Test
    public void aCallWithTheSwitchOffDoesNotReachTheWatch() throws Exception {
        KnotWatch watch = linked("phone_call_section", "A");
        setSwitch("isPhonecall", false);
        // Counts every received command, not only alerts, so any command the call causes within
        // the three seconds fails the check.
        int before = watch.received.size();
        ring();
        idle(3000);
        assertEquals(before, watch.received.size());
    }

    @Test
    public void anSmsReachesTheWatchInItsSection() throws Exception {
        KnotWatch watch = linked("sms_section", "C");
        setSwitch("isSms", true);
        // The broadcast carries no message contents; only its action is sent.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        waitFor("section C's alert", 10, () -> watch.last("6C") != null);
        assertEquals("6C040301745A", watch.last("6C"));
    }

    /**
     * The alerts (70… and 6C…) the watch received from the given index on.
     */
    private static List<String> alertsFrom(KnotWatch watch, int from) {
        List<String> alerts = new ArrayList<>();
        // Iterates over a copy, so commands the app's threads append during the loop do not touch
        // the iteration.
        for (String command : new ArrayList<>(watch.received).subList(from, watch.received.size())) {
            if (command.startsWith("70") || command.startsWith("6C")) {
                alerts.add(command);
            }
        }
        return alerts;
    }

    private void waitForTheLinkClosed() throws Exception {
        // Reads the static flag by reflection; setUpHost resets it to false before each test.
        waitFor("the alert link closed", 10, () -> !(Boolean) read(BLENotificationService.class, "isSendingBLE"));
    }

    @Test
    public void anSmsAlertFollowsTheNextCallOnly() throws Exception {
        KnotWatch watch = linked("sms_section", "E", "phone_call_section", "F");
        setSwitch("isSms", true);
        setSwitch("isPhonecall", true);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        waitFor("section E's alert", 10, () -> watch.last("6C") != null);
        assertEquals("6C040501765A", watch.last("6C"));
        // Waiting for the link to close keeps the SMS alert apart from the call that follows.
        waitForTheLinkClosed();

        int first = watch.received.size();
        ring();
        waitFor("the first call's alerts", 10, () -> alertsFrom(watch, first).size() >= 3);
        waitForTheLinkClosed();
        // Compared with the second call below, the first call after the SMS gets one extra 70
        // command between the call alert and section F's alert.
        assertEquals(Arrays.asList("70058F001E225A", "70059FFF1E315A", "6C040601775A"), alertsFrom(watch, first));

        int second = watch.received.size();
        ring();
        waitFor("the second call's alerts", 10, () -> alertsFrom(watch, second).size() >= 2);
        waitForTheLinkClosed();
        assertEquals(Arrays.asList("70058F001E225A", "6C040601775A"), alertsFrom(watch, second));
    }

    /**
     * The apps post their notifications one right after another.
     */
    private void post(String... packageNames) {
        // Lists NotificationMonitorService, in ComponentName's flattened form, as an enabled
        // notification listener in secure settings, as the system would after the user grants
        // access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationMonitorService.class).flattenToString());
        NotificationMonitorService listener = Robolectric.buildService(NotificationMonitorService.class).create().get();
        for (String packageName : packageNames) {
            // Each post uses the package name as both package and op package, id 1, no tag, uid
            // 10001, an empty Notification and the current time, so only the package differs
            // between posts.
            listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 10001, 0,
                    new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
        }
    }

    @Test
    public void anAppNotificationReachesTheWatchInItsSection() throws Exception {
        KnotWatch watch = linked("line_section", "B");
        setSwitch("isLine", true);
        post("jp.naver.line.android");
        waitFor("section B's alert", 10, () -> watch.last("6C") != null);
        assertEquals("6C040201735A", watch.last("6C"));
    }

    @Test
    public void pendingAppAlertsFollowEachOther() throws Exception {
        // Three apps are put in sections B, D and F; their alerts are expected in posting order.
        KnotWatch watch = linked("line_section", "B", "whatsapp_section", "D", "twitter_section", "F");
        setSwitch("isLine", true);
        setSwitch("isWhatsapp", true);
        setSwitch("isTwitter", true);
        int from = watch.received.size();
        post("jp.naver.line.android", "com.whatsapp", "com.twitter.android");
        waitFor("three alerts", 10, () -> alertsFrom(watch, from).size() >= 3);
        waitForTheLinkClosed();
        assertEquals(Arrays.asList("6C040201735A", "6C040401755A", "6C040601775A"), alertsFrom(watch, from));
    }

    @Test
    public void theAlertServicesRunInTheForeground() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Class<? extends Service> type : Arrays.asList(BLENotificationService.class, NotificationMonitorService.class)) {
            ShadowService service = shadowOf(Robolectric.buildService(type).create().get());
            // A foreground id of 0 would mean startForeground was never called; creating the
            // service alone must bring it to the foreground.
            assertNotEquals(0, service.getLastForegroundNotificationId());
            String channel = service.getLastForegroundNotification().getChannelId();
            // A notification with no channel id passes null and fails; otherwise the channel must
            // be registered with NotificationManager.
            assertNotNull(channel == null ? null : notifications.getNotificationChannel(channel));
        }
    }

    @Test
    public void anAppSwitchedOffOrBluetoothOffSendsNothing() throws Exception {
        KnotWatch watch = linked("line_section", "B");
        setSwitch("isLine", false);
        post("jp.naver.line.android");
        idle(3000);
        assertNull(watch.last("6C"));

        setSwitch("isLine", true);
        // The switch is turned back on first, so the missing alert in this second case can only
        // come from Bluetooth being off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        post("jp.naver.line.android");
        idle(3000);
        assertNull(watch.last("6C"));
    }
}
