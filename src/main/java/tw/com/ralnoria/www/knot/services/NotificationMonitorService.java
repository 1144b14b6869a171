/*
 * Watches posted status-bar notifications and, for a fixed set of sender packages, calls one of
 * six methods, receiveNotificationA to receiveNotificationF, on the static BLENotificationService
 * instance. Each posted notification first makes sure BLENotificationService and BLEService are
 * started. It then checks that Bluetooth is on and that this app is still listed as an enabled
 * notification listener. Next it reads a per-sender on/off flag and a section letter from the
 * private "SPECTRE" preferences, and the letter picks the method to call. The service goes to the
 * foreground in onCreate. When its task is removed, it schedules its own restart through
 * AlarmManager and counts the removals in the same preferences file.
 */
package tw.com.ralnoria.www.knot.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

/**
 * The system calls onNotificationPosted only while the user has granted this listener notification
 * access, and isNotifacationEnabled checks that grant again for each notification.
 */
public class NotificationMonitorService extends NotificationListenerService {
    /**
     * Secure settings key whose value lists the enabled notification listeners as flattened
     * component names separated by colons. Only isNotifacationEnabled reads it.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Package names compared with StatusBarNotification.getPackageName() in onNotificationPosted.
     * The match must be exact, so a sender whose package differs even slightly falls through every
     * branch.
     */
    static final String FACEBOOKPKGNAME = "com.facebook.katana";
    static final String FACEBOOKMSGPKGNAME = "com.facebook.orca";
    static final String TWITTERPKGNAME = "com.twitter.android";
    static final String WHATSAPPPKGNAME = "com.whatsapp";
    static final String WECHATPKGNAME = "com.tencent.mm";
    static final String SKYPEPKGNAME = "com.skype.raider";
    static final String LINEPKGNAME = "jp.naver.line.android";
    static final String INSTAGRAMPKGNAME = "com.instagram.android";
    static final String QQPKGNAME = "com.tencent.mobileqq";
    static final String QQIPKGNAME = "com.tencent.mobileqqi";
    static final String VIBERPKGNAME = "com.viber.voip";
    static final String SNAPCHATPKGNAME = "com.snapchat.android";
    static final String GEMAILPKGNAME = "com.google.android.gm";
    static final String ZALOPKGNAME = "com.zing.zalo";
    static final String TELEGRAMPKGNAME = "org.telegram.messenger";

    static final String HANGOUTPKGNAME = "com.google.android.talk";
    static final String KAKAOPKGNAME = "com.kakao.talk";
    static final String VKPKGNAME = "com.vkontakte.android";
    static final String BBMPKGNAME = "com.bbm";
    static final String LINKEDINPKGNAME = "com.linkedin.android";
    static final String YOUTUBEPKGNAME = "com.google.android.youtube";
    static final String IMOPKGNAME = "com.imo.android.imoim";
    static final String ASKFMPKGNAME = "com.askfm";
    static final String YAHOOMAIL = "com.yahoo.mobile.client.android.mail";
    static final String RUOKPKGNAME = "ru.ok.android";
    static final String PINTERESTPKGNAME = "com.pinterest";
    static final String FLICKRPKGNAME = "com.yahoo.mobile.client.android.flickr";
    static final String GOOGLEPLUSPKGNAME = "com.google.android.apps.plus";
    static final String RUMAIL = "ru.mail.mailapp";
    static final String ASUSMAIL = "com.asus.email";
    static final String INBOXMAIL = "com.google.android.apps.inbox";
    static final String REDDITPKGNAME = "com.reddit.frontpage";

    static final String MSMAIL = "com.microsoft.office.outlook";
    static final String SAMSUNGMAIL = "com.samsung.android.email.provider";
    static final String EMAILPKGNAME = "com.android.email";
    static final String NINEMAIL = "com.ninefolders.hd3";
    static final String MYMAIL = "com.my.mail";
    /**
     * Static, so it is shared by every instance in the process and starts as false.
     */
    static boolean isStart;

    /**
     * For each branch, the isX flag defaults to false, so a sender stays silent until enabled. Its
     * section letter defaults to "Z", which matches none of A to F. Example: isMobile true and
     * moblie_email_section "D" calls receiveNotificationD(). isMobile true with the section unset
     * calls nothing.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Log.i("SevenNLS", "Notification getPackageName " + sbn.getPackageName());
        // Logs the Notification object's string form, not its text fields.
        Log.i("SevenNLS", "Notification getNotification " + sbn.getNotification());
        // startService on a service that is already running only delivers another onStartCommand.
        // If a static isStart flag is out of date, the cost is a repeat start request, not a
        // second instance.
        if (!BLENotificationService.isStart) {
            startService(new Intent(this, BLENotificationService.class));
        }
        // BLEService is started here but never called below; only BLENotificationService receives
        // the dispatch.
        if (!BLEService.isStart) {
            startService(new Intent(this, BLEService.class));
        }
        // Second check against the system's list of running services. It starts
        // BLENotificationService even when its static flag already reads true.
        if (!isMyServiceRunning(BLENotificationService.class)) {
            startService(new Intent(this, BLENotificationService.class));
        }


        // While the adapter is off nothing is dispatched, but the service start requests above
        // have still run.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Same private preferences file that onTaskRemoved uses for its removal counter.
            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // Reads the secure setting for every notification, so revoking listener access stops
            // dispatch at once.
            if (isNotifacationEnabled()) {
                // Packages are compared in branch order and the first match wins. A package with
                // no branch reaches the end of the chain and makes no call.
                if (sbn.getPackageName().equals(LINEPKGNAME)) {
                    Boolean isLine = sharedPreferences.getBoolean("isLine", false);


                    Log.i("isLine", isLine.toString());
                    if (isLine) {
                        // If no letter has been stored, the default "Z" leaves every comparison
                        // below false, so no method runs.
                        String atypeLine = sharedPreferences.getString("line_section", "Z");
                        Log.i("LineSection", atypeLine);
                        try {
                            // The letter is compared case-sensitively, so "a" counts as no match,
                            // just like "Z".
                            if (atypeLine.equals("A")) {
                                Log.i("LineSection", "AAAAAAAAAAAA");

                                // If the static bLENotificationService field is null, this call
                                // throws NullPointerException. The catch below turns that into a
                                // start request.
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeLine.equals("B")) {
                                Log.i("LineSection", "BBBBBBBBBBBB");
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeLine.equals("C")) {
                                Log.i("LineSection", "CCCCCCCCCCCC");

                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeLine.equals("D")) {
                                Log.i("LineSection", "DDDDDDDDDDDD");
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeLine.equals("E")) {
                                Log.i("LineSection", "EEEEEEEEEEEE");
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeLine.equals("F")) {
                                Log.i("LineSection", "FFFFFFFFFFFF");
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            // Starting the service does not send this notification again, so the
                            // current notification produces no call. Only this branch also logs
                            // the exception.
                            startService(new Intent(this, BLENotificationService.class));
                            Log.i("NullPointerException", e.toString());
                        }

                    }
                } else if (sbn.getPackageName().equals(WHATSAPPPKGNAME)) {
                    // Each sender has its own flag and section keys, so two senders can be set to
                    // the same letter or to different letters.
                    Boolean isWhatsapp = sharedPreferences.getBoolean("isWhatsapp", false);
                    if (isWhatsapp) {
                        String atypeWhatsapp = sharedPreferences.getString("whatsapp_section", "Z");
                        try {
                            if (atypeWhatsapp.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeWhatsapp.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeWhatsapp.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeWhatsapp.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeWhatsapp.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeWhatsapp.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            // Same recovery as the first branch, without the log line.
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(TWITTERPKGNAME)) {
                    Boolean isTwitter = sharedPreferences.getBoolean("isTwitter", false);
                    if (isTwitter) {
                        String atypeTwitter = sharedPreferences.getString("twitter_section", "Z");
                        try {
                            if (atypeTwitter.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeTwitter.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeTwitter.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeTwitter.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeTwitter.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeTwitter.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(SKYPEPKGNAME)) {
                    Boolean isSkype = sharedPreferences.getBoolean("isSkype", false);
                    if (isSkype) {
                        String atypeSkype = sharedPreferences.getString("skype_section", "Z");
                        try {
                            if (atypeSkype.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeSkype.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeSkype.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeSkype.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeSkype.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeSkype.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(INSTAGRAMPKGNAME)) {
                    Boolean isInstagram = sharedPreferences.getBoolean("isInstagram", false);
                    if (isInstagram) {
                        String atypeInstagram = sharedPreferences.getString("instagram_section", "Z");
                        try {
                            if (atypeInstagram.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeInstagram.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeInstagram.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeInstagram.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeInstagram.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeInstagram.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(FACEBOOKMSGPKGNAME) ||
                        sbn.getPackageName().equals(FACEBOOKPKGNAME)

                        ) {
                    Boolean isFacebook = sharedPreferences.getBoolean("isFacebook", false);
                    if (isFacebook) {
                        String atypeFacebook = sharedPreferences.getString("facebook_section", "Z");
                        try {
                            if (atypeFacebook.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeFacebook.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeFacebook.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeFacebook.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeFacebook.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeFacebook.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(WECHATPKGNAME)) {
                    Boolean isWechat = sharedPreferences.getBoolean("isWechat", false);
                    if (isWechat) {
                        String atypeWechat = sharedPreferences.getString("wechat_section", "Z");
                        try {
                            if (atypeWechat.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeWechat.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeWechat.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeWechat.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeWechat.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeWechat.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(EMAILPKGNAME)
                        || sbn.getPackageName().equals(SAMSUNGMAIL)
                        || sbn.getPackageName().equals(NINEMAIL)
                        || sbn.getPackageName().equals(MYMAIL)
                        || sbn.getPackageName().equals(RUMAIL)
                        || sbn.getPackageName().equals(ASUSMAIL)
                        || sbn.getPackageName().equals(INBOXMAIL)
                        || sbn.getPackageName().equals(MSMAIL)
                        ) {
                    Boolean isMobile = sharedPreferences.getBoolean("isMobile", false);
                    if (isMobile) {
                        // An unset key gives "Z", which, as in the other branches, skips all six
                        // calls.
                        String atypeMobile = sharedPreferences.getString("moblie_email_section", "Z");
                        try {
                            if (atypeMobile.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeMobile.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeMobile.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeMobile.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeMobile.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeMobile.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(GEMAILPKGNAME)) {
                    Boolean isGmail = sharedPreferences.getBoolean("isGmail", false);
                    if (isGmail) {
                        String atypeGmail = sharedPreferences.getString("g_mail_section", "Z");
                        try {
                            if (atypeGmail.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeGmail.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeGmail.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeGmail.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeGmail.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeGmail.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                } else if (sbn.getPackageName().equals(YAHOOMAIL)) {
                    Boolean isYahoomail = sharedPreferences.getBoolean("isYahoomail", false);
                    if (isYahoomail) {
                        String atypeYahoomail = sharedPreferences.getString("yahoo_mail_section", "Z");
                        try {
                            if (atypeYahoomail.equals("A")) {
                                BLENotificationService.bLENotificationService.receiveNotificationA();
                            } else if (atypeYahoomail.equals("B")) {
                                BLENotificationService.bLENotificationService.receiveNotificationB();
                            } else if (atypeYahoomail.equals("C")) {
                                BLENotificationService.bLENotificationService.receiveNotificationC();
                            } else if (atypeYahoomail.equals("D")) {
                                BLENotificationService.bLENotificationService.receiveNotificationD();
                            } else if (atypeYahoomail.equals("E")) {
                                BLENotificationService.bLENotificationService.receiveNotificationE();
                            } else if (atypeYahoomail.equals("F")) {
                                BLENotificationService.bLENotificationService.receiveNotificationF();
                            }
                        } catch (NullPointerException e) {
                            startService(new Intent(this, BLENotificationService.class));
                        }
                    }
                }


        }

        }


    }

    /**
     * Makes the listener a foreground service as soon as it is created, with notification id 2.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a foreground notification needs a channel; the id must not be 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel uses high importance. Creating a channel whose id already exists does
            // not add a second channel, so every onCreate can repeat this call.
            manager.createNotificationChannel(new NotificationChannel("knot_channel_01", "Knot", NotificationManager.IMPORTANCE_HIGH));
            // The notification is built with no content set; only the channel id is given.
            startForeground(2, new NotificationCompat.Builder(this, "knot_channel_01").build());
        } else {
            // Before Android O no channel exists, so a bare Notification is passed.
            startForeground(2, new Notification());
        }
    }

    /**
     * Compares the fully qualified class name with the class name of each running service and
     * returns true on the first match. An empty list returns false. The Integer.MAX_VALUE limit
     * puts no cap on the list. From Android O the list holds only the caller's own services, and
     * the services checked here belong to this app.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removal is only logged; nothing is sent to the BLE services.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("SevenNLS", "Notification removed");
    }


    /**
     * Returns true when any entry in the enabled listener setting belongs to this app's package.
     * Only the package is compared, so any listener component of this app counts. Example:
     * "a.b/.X:my.pkg/.Y" splits into two entries, and the second returns true when
     * getPackageName() is "my.pkg". A null or empty setting returns false before any split.
     */
    private boolean isNotifacationEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);

        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");

            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);

                // unflattenFromString returns null for an entry with no slash. Such entries are
                // skipped and the loop goes on to the next one.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Called when the user removes the app's task while this service runs. It arms a wake-up alarm
     * that starts this same service class again, increments a removal counter, and then calls the
     * superclass.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Request code for the PendingIntent. With FLAG_ONE_SHOT the pending intent can be sent
        // only once.
        int notice = 1;
        // Schedule a restart of this service shortly after the task is removed
        Intent i = new Intent(getApplicationContext(), this.getClass());
        // The intent names the component class and the package, so the restart resolves only to
        // this app's service.
        i.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), notice, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The trigger time uses the elapsed-realtime clock, which keeps counting during deep
        // sleep, and the WAKEUP type wakes the device to deliver the alarm. Example:
        // elapsedRealtime 50000 sets the trigger at 51000 ms. From API 19, set() is inexact, so
        // the system may deliver the alarm later.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);
        SharedPreferences sharedPreferences1 = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Counter of task removals, read as 0 when absent. The first removal stores 1 and the next
        // stores 2.
        int onTaskRemoved = sharedPreferences1.getInt("onTaskRemoved", 0);
        // commit() writes synchronously, so the new count is stored before the superclass call
        // runs.
        sharedPreferences1.edit().putInt("onTaskRemoved", onTaskRemoved + 1).commit();
        super.onTaskRemoved(rootIntent);
    }
}
