/*
 * Re-registers stored EPG alarms after the device boots. It reads every alarm id from the alarm
 * table and hands each loaded alarm to EpgAlarmManager. Its static helpers read and set this
 * receiver's enabled state in the package manager, and EpgAlarmReceiver uses them to switch the
 * receiver off once the table is empty.
 */
package de.zentanor.android.mecaremote.network.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import de.zentanor.android.mecaremote.managers.EpgAlarmManager;
import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;

/**
 *  Epg Alarms are lost after a reboot.
 *  This Broadcast Receiver reschedules the alarms again.
 *  It will be disabled in an @EpgAlarmReceiver if all Alarms have been triggered.
 */
public class EpgBootReceiver extends BroadcastReceiver {

    /**
     * Each id from getAll is looked up again with get, so the alarm that gets registered is the
     * stored row. An empty table registers nothing.
     */
    private void initAlarms(Context context) {
        EpgAlarmsTable epgAlarmsTable = EpgDatabase.getInstance(context).getEpgAlarmsTable();
        for (Integer alarmId : epgAlarmsTable.getAll()){
            EpgAlarm epgAlarm = epgAlarmsTable.get(alarmId);
            EpgAlarmManager.registerAlarm(context, epgAlarm);
        }
    }

    /**
     * Only the explicit ENABLED state counts. The default state from the manifest and the DISABLED
     * state both give false.
     */
    public static boolean isComponentEnabled(Context context){
        ComponentName receiver = new ComponentName(context, EpgBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        return pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * DONT_KILL_APP keeps the running app process alive while the component state changes.
     */
    public static void setComponentEnabled(Context context, boolean enabled){
        ComponentName receiver = new ComponentName(context, EpgBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)){
            initAlarms(context);
        }
    }
}
