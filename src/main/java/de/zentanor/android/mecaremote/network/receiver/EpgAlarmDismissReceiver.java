/*
 * Closes the EPG alarm notification when a broadcast with the dismiss action arrives; broadcasts
 * with any other action are ignored.
 */
package de.zentanor.android.mecaremote.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zentanor.android.mecaremote.views.notifications.EpgAlarmNotification;

public class EpgAlarmDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The action is matched against this literal string, so the dismiss intent must carry
        // exactly this value.
        if (intentAction.equals("de.zentanor.android.mecaRemote.epg_main.EPG_ALARM_DISMISSED")){
            EpgAlarmNotification.getInstance(context).cancel();
        }
    }
}
