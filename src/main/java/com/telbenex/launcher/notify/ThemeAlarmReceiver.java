/*
 * Schedules a repeating alarm and answers it by posting a notification that opens this app.
 * scheduleAlarm wraps the intent, normally the one from createAlarmIntent, in a broadcast
 * PendingIntent and hands it to AlarmManager. When the alarm fires, onReceive builds the
 * notification from the app's icon and label and the reminder string, and a tap on it starts the
 * package's launch activity.
 */
package com.telbenex.launcher.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.telbenex.launcher.theme.base.R;

/** The daily reminder to apply the theme. */
public class ThemeAlarmReceiver extends BroadcastReceiver {

    public Intent createAlarmIntent(Context context) {
        return new Intent(context, ThemeAlarmReceiver.class);
    }

    public void scheduleAlarm(Context context, Intent intent, long startTime, long interval) {
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so
        // scheduling again replaces the earlier alarm instead of adding a second one.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, startTime, interval, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationInfo app = context.getApplicationInfo();
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The notification id is fixed at 1, so each new reminder replaces one that is still
        // showing; auto-cancel removes it when it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(app.icon)
                .setContentTitle(app.loadLabel(context.getPackageManager()))
                .setContentText(context.getString(R.string.reminder))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
    }
}
