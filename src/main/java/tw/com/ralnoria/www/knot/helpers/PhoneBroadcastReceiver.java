package tw.com.ralnoria.www.knot.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import tw.com.ralnoria.www.knot.services.BLENotificationService;

/**
 * Receives the phone-state and SMS-received broadcasts. isIncoming is true while the phone rings.
 * A ringing call with "isPhonecall" on, or an SMS with "isSms" on, is handed to the running
 * BLENotificationService in its section A to F, as NotificationMonitorService does for an app.
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {

    public static boolean isIncoming = false;

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        BLENotificationService service = BLENotificationService.bLENotificationService;
        if (SMS_RECEIVED.equals(intent.getAction())) {
            if (preferences.getBoolean("isSms", false) && service != null) {
                service.receiveSMS();
                receiveSection(service, preferences.getString("sms_section", "Z"));
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                isIncoming = true;
                if (preferences.getBoolean("isPhonecall", false) && service != null) {
                    service.receiveCall();
                    receiveSection(service, preferences.getString("phone_call_section", "Z"));
                }
            } else {
                // Idle or off-hook: the call is no longer ringing.
                isIncoming = false;
            }
        }
    }

    /**
     * Only "A" to "F" send; any other letter matches no section, as in NotificationMonitorService.
     */
    private void receiveSection(BLENotificationService service, String section) {
        if (section.equals("A")) {
            service.receiveNotificationA();
        } else if (section.equals("B")) {
            service.receiveNotificationB();
        } else if (section.equals("C")) {
            service.receiveNotificationC();
        } else if (section.equals("D")) {
            service.receiveNotificationD();
        } else if (section.equals("E")) {
            service.receiveNotificationE();
        } else if (section.equals("F")) {
            service.receiveNotificationF();
        }
    }
}
