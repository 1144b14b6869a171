package tw.com.ralnoria.www.knot;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.activities.TimeSettingActivity;
import tw.com.ralnoria.www.knot.helpers.PhoneBroadcastReceiver;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.manager.FreebeeManager2;
import tw.com.ralnoria.www.knot.services.BLENotificationService;
import tw.com.ralnoria.www.knot.services.BLEService;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;
import tw.com.ralnoria.www.knot.watch.KnotWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would join it: each activity or service that the app starts is created
 * from the app's own intent. Waits run on real time (the app's timers and threads) while the main
 * looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KnotTestSupport {
    protected Application app;
    protected final List<Object> started = new ArrayList<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * Intents for other apps and the system (permission requests, settings, web pages).
     */
    protected final List<Intent> outside = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives one test in the sandbox.
        reset(FreebeeManager.class, "instance", null);
        reset(FreebeeManager2.class, "instance", null);
        reset(MyDBHelper.class, "mInstance", null);
        reset(BLEService.class, "freebeeManager", null);
        reset(BLEService.class, "isStart", false);
        reset(BLENotificationService.class, "bLENotificationService", null);
        reset(BLENotificationService.class, "freebeeManager", null);
        for (String flag : new String[]{"isStart", "haveCall", "haveSMS", "haveSNSA", "haveSNSB", "haveSNSC",
                "haveSNSD", "haveSNSE", "haveSNSF", "isSendingBLE"}) {
            reset(BLENotificationService.class, flag, false);
        }
        PhoneBroadcastReceiver.isIncoming = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone's default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    /**
     * The app's timers run on threads of their own, which outlive a test: they are stopped here.
     */
    @After
    public void tearDownHost() throws Exception {
        for (Object component : started) {
            for (Class<?> type = component.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == Timer.class && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(component);
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        }
        ((Timer) read(BLENotificationService.class, "timer")).cancel();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object read(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Idles the main looper in real time until the condition holds.
     */
    protected void waitFor(String what, long seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(100);
        }
    }

    /**
     * Lets the app run for the given real time, handling on the main looper what its threads post
     * meanwhile.
     */
    protected void keepRunning(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            idle(100);
        }
    }

    protected void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /**
     * Waits for the app to start an activity, checks it is the expected one and creates it from
     * the app's intent.
     */
    protected <T extends Activity> T follow(Class<T> screen, long seconds) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("start of " + screen.getSimpleName(), seconds, () -> (next[0] = nextScreen()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next[0]).setup();
        controllers.put(controller.get(), controller);
        started.add(controller.get());
        return controller.get();
    }

    /**
     * The next screen of this app that was started, or null; other intents go to outside.
     */
    protected Intent nextScreen() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() == null) {
            outside.add(next);
        }
        return next;
    }

    protected <T extends Activity> T follow(Class<T> screen) throws Exception {
        return follow(screen, 5);
    }

    /**
     * Opens the time setting hub and taps one of its rows.
     */
    protected <T extends Activity> T fromTimeSetting(int row, Class<T> screen) throws Exception {
        TimeSettingActivity timeSetting = Robolectric.buildActivity(TimeSettingActivity.class).setup().get();
        click(timeSetting, row);
        return follow(screen);
    }

    /**
     * The user comes back to a screen that the app followed, as when the screen above finishes.
     */
    protected void resume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /**
     * The user leaves a screen that the app followed, as with the Home key, and later comes back.
     */
    protected void leave(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    protected void comeBack(Activity activity) {
        controllers.get(activity).restart().resume();
    }

    /**
     * Hour step, minute step, then the time: the watch gets each turn and the time, and the sync
     * screen follows.
     */
    protected void calibrate(EditTimeActivityImp edit, KnotWatch watch) throws Exception {
        waitFor("the hands unlocked", 15, () -> edit.findViewById(R.id.turnRight).getVisibility() == View.VISIBLE);
        click(edit, R.id.turnRight);
        assertEquals("736268303031", watch.last("73"));
        click(edit, R.id.buttonSet);
        click(edit, R.id.turnLeft);
        assertEquals("73636D303031", watch.last("73"));
        click(edit, R.id.buttonSet);
        waitFor("the time", 5, () -> watch.last("5A") != null);
        assertTrue(watch.last("5A").matches("5A[0-9A-F]{14}5A"));
    }

    /**
     * Creates and starts each service the app has asked for so far.
     */
    protected void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the services the app asked for (the menu asks for BLEService) and waits until the
     * background link to the watch is up.
     */
    protected void linkUp() throws Exception {
        startServices();
        waitFor("the background link", 40, BLEService::isBleServiceConnect);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the button with the given word in the latest dialog.
     */
    protected void tapDialog(String word) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), word);
        if (button == null) {
            fail("no " + word + " in the dialog");
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    protected static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    private static View find(View view, String word) {
        if (view instanceof TextView && word.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A registered user paired with the watch, as registration leaves them.
     */
    protected KnotWatch registered(String address) {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("userName", "Ann,Lee");
        long userId = db.insert("spectre_user", null, user);
        ContentValues device = new ContentValues();
        device.put("deviceMac", address);
        device.put("deviceUserId", userId + "");
        long deviceId = db.insert("spectre_device", null, device);
        user.clear();
        user.put("userDeviceId", deviceId + "");
        db.update("spectre_user", user, "_id=?", new String[]{userId + ""});
        db.close();
        app.getSharedPreferences("SPECTRE", 0).edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();
        return new KnotWatch(address);
    }
}
