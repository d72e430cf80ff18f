/*
 * Schedules and cancels exact wall-clock broadcast alarms through AlarmManager; each alarm is
 * identified by its request id together with its intent.
 */
package de.zentanor.android.mecaremote.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class AlarmHelper {
    /**
     * The alarm is found only when the id and the intent match those given to setAlarm. Intents
     * match by action, data, type, component and categories; extras are ignored.
     */
    public static void cancelAlarm(Context context, int id, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.cancel(pendingIntent);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void setAlarm(Context context, int id, long timeInMillis, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same id,
        // so scheduling again with that id replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // timeInMillis is epoch wall-clock time. RTC_WAKEUP wakes the device, and from API 23
            // the alarm also fires while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }

    }
}
