/*
 * Takes a TV id from the intent on the IntentService worker thread and resolves it to a host. Only
 * when both the id and the host are non-null does it run syncEpgRecordTimers. That method sets the
 * static isRunning flag for the length of its pass over the stored record timer ids, so other
 * components can poll it through isRunning().
 */
package de.zentanor.android.mecaremote.network.service;

import android.app.IntentService;
import android.content.Intent;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;

public class EpgRecordTimerSyncService extends IntentService {

    public static final String EXTRA_TV_SET = "extra_host";
    private static boolean isRunning;

    public EpgRecordTimerSyncService() {
        super("EpgRecordTimerSyncService");
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private void syncEpgRecordTimers(String host){
        isRunning = true;
        EpgDatabase db = EpgDatabase.getInstance(getBaseContext());
        EpgRecordTimersTable epgRecordTimersTable = db.getEpgRecordTimersTable();
        db.getEpgEventsTable();

        for (int eventId : epgRecordTimersTable.getAll()){
        }
        isRunning = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String primaryUdn = intent.getStringExtra(EXTRA_TV_SET);
        if (primaryUdn != null) {
            // From here the variable holds the host returned by getHost, not the original id.
            primaryUdn = MecaRemoteControl.getHost(primaryUdn);

            if (primaryUdn != null) {
                syncEpgRecordTimers(primaryUdn);
            }
        }
    }
}
