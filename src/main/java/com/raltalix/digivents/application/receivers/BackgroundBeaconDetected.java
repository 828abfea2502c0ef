/*
 * Turns ranged beacons into one-time messages for the user. beaconDetected matches each detected
 * beacon against the configured beacons in the application data. It skips inactive beacons and
 * those already marked as sent in Preferences, fills the user's name, surname and event name into
 * the message text, marks it sent and passes it to sendNotification. That method shows the message
 * in the app through a local broadcast when the app's process is in the foreground, and otherwise
 * as a system notification that opens MessaggioActivity.
 */
package com.raltalix.digivents.application.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.DeaBeacon;
import com.raltalix.digivents.domain.models.EvtUser;

import java.util.List;
import java.util.regex.Matcher;

public class BackgroundBeaconDetected {

    private Context context;

    public BackgroundBeaconDetected(Context context) {
        this.context = context;
    }

    private ApplicationData_V2 getApplicationData() {
        return ((Digivents) context.getApplicationContext()).getApplicationData();
    }

    public void beaconDetected(BeaconsManager.BeaconList beaconList) {
        for (DeaBeacon deaBeacon : beaconList) {
            // A detected beacon with no configured match (null) is ignored; the match needs UUID,
            // major and minor together.
            Beacon beacon = getApplicationData().findBeacon(deaBeacon.getUdid(), deaBeacon.getMajor(), deaBeacon.getMinor());
            if (beacon != null) {
                if (beacon.isStato()) {
                    // The sent flag is keyed by the beacon's save tag, so once it is set this
                    // beacon is skipped on every later detection.
                    if (!Preferences.instance(context).beaconMessageSent(beacon.getPreferenceSaveTag())) {
                        String message = beacon.getMessaggio();
                        EvtUser user = getApplicationData().USER_FULL();
                        // Without a loaded user nothing is sent and the flag stays unset, so the
                        // same beacon is tried again on its next detection.
                        if (user != null) {
                            // Placeholders are literal triple-bracket tokens; quoteReplacement
                            // stops a $ or backslash in a name from being read as a group
                            // reference. Example: "Ciao [[[name]]]" with name Anna becomes "Ciao
                            // Anna".
                            message = message.replaceAll("\\[\\[\\[name\\]\\]\\]", Matcher.quoteReplacement(user.getNome()));
                            message = message.replaceAll("\\[\\[\\[surname\\]\\]\\]", Matcher.quoteReplacement(user.getCognome()));
                            message = message.replaceAll("\\[\\[\\[event_name\\]\\]\\]", Matcher.quoteReplacement(getApplicationData().evento().getDenominazione()));
                            // Only a text that is empty after substitution falls back to the
                            // beacon's name; a text of spaces is kept as it is.
                            if (message.isEmpty()) {
                                message = beacon.getNome();
                            }
                            // The flag is stored before the message is shown, so a failure while
                            // showing it still leaves the beacon marked as sent.
                            Preferences.instance(context).beaconMessageSent(beacon.getPreferenceSaveTag(), true);
                            sendNotification(beacon, message);
                        }
                    }
                }
            }
        }
    }

    private void sendNotification(Beacon beacon, String message) {

        // A null or blank title falls back to the beacon name. The title travels only in the
        // intent extras, while the notification itself is titled with the app name.
        String title = beacon.getTitolo() == null ? beacon.getNome() :
                beacon.getTitolo().trim().isEmpty() ? beacon.getNome() : beacon.getTitolo();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setWhen(System.currentTimeMillis() + 1000);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentText(message);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        mBuilder.setGroup(context.getString(R.string.app_name));
        mBuilder.setAutoCancel(true);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subject", title);
        intent.putExtra("body", message);
        intent.putExtra("send_required", true);
        intent.putExtra("beacon_id", beacon.getId());
        intent.putExtra("notification_id", 1);

        // In the foreground the same extras go out under the SHOW_DIALOG action through
        // LocalBroadcastManager, which reaches only receivers registered in this process.
        if (isAppOnForeground()) {
            intent.setAction("com.digivents.SHOW_DIALOG");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            intent.setClass(context, MessaggioActivity.class);
            // Every beacon uses notification id 1 and request code 0, so a newer message replaces
            // the one on screen, and FLAG_UPDATE_CURRENT replaces the extras of its pending
            // intent.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mBuilder.build());
        }
    }

    /**
     * The app counts as foreground only when a running process whose name equals the package name
     * exactly has foreground importance; a null process list counts as background.
     */
    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new instance on every call; nothing is cached.
     */
    public static BackgroundBeaconDetected instance(Context context) {
        return new BackgroundBeaconDetected(context);
    }
}
