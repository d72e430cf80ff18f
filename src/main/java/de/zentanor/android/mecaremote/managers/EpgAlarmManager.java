/*
 * Schedules and cancels EPG reminder alarms through AlarmHelper, keyed by each alarm's id. Both
 * paths build the same intent aimed at EpgAlarmReceiver, so a cancel matches what registerAlarm
 * set.
 */
package de.zentanor.android.mecaremote.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.receiver.EpgAlarmReceiver;
import de.zentanor.android.mecaremote.network.receiver.EpgBootReceiver;
import de.zentanor.android.mecaremote.utils.AlarmHelper;

public final class EpgAlarmManager {
    public static void cancelAlarm(Context context, EpgAlarm epgAlarm) {
        AlarmHelper.cancelAlarm(context, epgAlarm.id, createAlarmIntent(epgAlarm, context));
    }

    private static Intent createAlarmIntent(EpgAlarm epgAlarm, Context context) {
        Intent alarmIntent = new Intent("de.zentanor.android.mecarc.EPG_ALARM");
        // The id extra tells the receiver which alarm fired.
        alarmIntent.putExtra("extra_id", epgAlarm.id);
        alarmIntent.setComponent(new ComponentName(context, EpgAlarmReceiver.class));
        return alarmIntent;
    }

    public static void registerAlarm(Context context, EpgAlarm epgAlarm) {
        if (!EpgBootReceiver.isComponentEnabled(context)) {
            // The boot receiver is switched on when an alarm is first registered.
            EpgBootReceiver.setComponentEnabled(context, true);
        }
        // startTime is in seconds and is cast to long before the multiplication by 1000 so the
        // milliseconds cannot overflow an int; the lead time is subtracted after the conversion,
        // e.g. 1000 s gives 1,000,000 ms minus the lead time.
        AlarmHelper.setAlarm(context, epgAlarm.id, ((long) epgAlarm.startTime) * 1000 - Preferences.getEpgAlarmLeadTime(context), createAlarmIntent(epgAlarm, context));
    }
}
