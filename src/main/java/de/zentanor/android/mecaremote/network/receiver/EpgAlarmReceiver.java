/*
 * Handles the alarm broadcast for one stored EPG alarm. It loads the alarm by the id in the
 * intent, shows its notification and deletes it from the alarm table. When that deletion leaves
 * the table empty, the boot receiver is switched off, because no alarms remain to be rescheduled
 * after a restart.
 */
package de.zentanor.android.mecaremote.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.views.notifications.EpgAlarmNotification;

public class EpgAlarmReceiver extends BroadcastReceiver {

    public static final String EPG_ALARM = "de.zentanor.android.mecarc.EPG_ALARM";
    public static final String EXTRA_ID = "extra_id";

    /**
     * The alarm is read before it is removed, because the notification needs its data. Removing it
     * afterwards keeps EpgBootReceiver from registering it again at the next boot, since that
     * receiver registers every row left in the table.
     */
    private void showAlarmNotification(Context context, int alarmId){
        EpgAlarmsTable epgAlarmsTable = EpgDatabase.getInstance(context).getEpgAlarmsTable();
        EpgAlarm alarm = epgAlarmsTable.get(alarmId);
        EpgAlarmNotification.getInstance(context).showAlarm(alarm);
        epgAlarmsTable.remove(alarm);

        // If all alarms have been triggered, EpgBootReceiver can be disabled again.
        if (epgAlarmsTable.getCount() == 0){
            // The state is checked first, so the package manager is only asked to change it when
            // the receiver is actually enabled.
            if (EpgBootReceiver.isComponentEnabled(context)){
                EpgBootReceiver.setComponentEnabled(context, false);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction.equals(EPG_ALARM)){
            // A missing id extra gives -1, which is passed on to the table lookup unchanged.
            int alarmId = intent.getIntExtra(EXTRA_ID, -1);
            showAlarmNotification(context, alarmId);
        }
    }
}
