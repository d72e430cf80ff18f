/*
 * Thin wrappers that create and delete recording timers for a device address through Record.
 */
package de.zentanor.android.mecaremote.managers;

import de.zentanor.android.library.mecarc.Record;
import de.zentanor.android.mecaremote.models.content.EpgRecordTimer;

public final class EpgRecordTimerManager {
    public static int createRecordTimer(String address, EpgRecordTimer epgRecordTimer, int channel) {
        int startTime = epgRecordTimer.startTime;
        // duration is passed in minutes
        return Record.createTimer(address, channel, startTime, (epgRecordTimer.endTime - startTime) / 60);
    }

    public static boolean deleteTimer(String address, int timerId) {
        // Record's result of 0 is reported as true.
        return Record.deleteTimer(address, timerId) == 0;
    }
}
