/*
 * Copies the recording timers programmed on a TV into the local EPG database. Each intent is
 * handled on the IntentService worker thread: it reads the TV host, fetches the TV's timer list,
 * empties the record timers table and rebuilds it. A timer whose event is already known locally
 * just gets a record timer row. For an unknown event, a station, an event and a record timer are
 * all created from the timer's own data.
 */
package de.zentanor.android.mecaremote.network.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.TvTimer;
import de.zentanor.android.mecaremote.models.content.EpgRecordTimer;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;

import java.util.List;

public class TvTimerService extends IntentService{
public static final String EXTRA_TIMER_HOST = "extra_timer_host";


    public TvTimerService() {
        super("TvTimerService");
    }

    /**
     * Creates the rows for a timer whose event is not in the local EPG. The station uid and the
     * event's station are both the timer's program number, which ties the new event to the station
     * inserted here.
     */
    private void createExternRecordTimer(TvTimer timer, EpgDatabase epgDatabase)
    {
        EpgStationsTable epgStationsTable = epgDatabase.getEpgStationsTable();
        EpgEventsTable epgEventsTable = epgDatabase.getEpgEventsTable();
        EpgRecordTimersTable epgRecordTimersTable = epgDatabase.getEpgRecordTimersTable();

        Station extStation = new Station();

        // A null program name becomes an empty byte array; the bytes use the platform default
        // charset.
        extStation.name = (timer.progName == null ? "" : timer.progName).getBytes();
        extStation.uid = timer.progNum;
        epgStationsTable.insert(extStation);

        EpgEvent epgEvent = new EpgEvent();
        epgEvent.eventId = timer.eventId;
        epgEvent.startTime =  timer.startTime;
        epgEvent.endTime =  timer.endTime;
        epgEvent.station = timer.progNum;
        epgEvent.themeCode =  timer.themeCode;
        epgEvent.title =  timer.title;
        epgEvent.shortinfo = timer.shortinfo;
        epgEventsTable.insertSingleEvent(epgEvent);

        // The event id is read back from the stored row through getEvent rather than taken from
        // timer.eventId, so the record timer points at the id the events table actually holds.
        EpgRecordTimer epgRecordTimer = new EpgRecordTimer(epgEventsTable.getEvent(epgEvent).eventId);
        epgRecordTimer.startTime = timer.startTime;
        epgRecordTimer.endTime = timer.endTime;
        epgRecordTimer.timerIdOnTv = timer.timerId;
        // The row id returned by insert is kept on the object.
        epgRecordTimer.id = epgRecordTimersTable.insert(epgRecordTimer);
    }

    private void requestTimerFromTv(String host)
    {
        EpgDatabase epgDatabase = EpgDatabase.getInstance(getBaseContext());
        EpgEventsTable epgEventsTable = epgDatabase.getEpgEventsTable();
        EpgRecordTimersTable epgRecordTimersTable = epgDatabase.getEpgRecordTimersTable();

        List<TvTimer> tvTimerList = TvTimer.requestTimersList(host);

        if(tvTimerList != null && tvTimerList.size() >= 0)
        {
            // clean up record timer list for new inserting, only when the TV sent a list
            epgRecordTimersTable.removeAllRecordTimers();
            int eventId;
            for (int i = 0; i < tvTimerList.size(); i++) {
                TvTimer timer = tvTimerList.get(i);
                // Local events are looked up by the id that createUniqueEventId builds from the
                // program number and the TV's event id, not by the raw TV event id.
                eventId = epgEventsTable.createUniqueEventId(timer.progNum, timer.eventId);

                if (epgEventsTable.getEventForEventId(eventId) != null) {
                    EpgRecordTimer epgRecordTimer = new EpgRecordTimer(eventId);
                    epgRecordTimer.startTime = timer.startTime;
                    epgRecordTimer.endTime = timer.endTime;

                    // The table was emptied just before the loop, so this check only skips
                    // duplicates that occur within the current list.
                    if (!epgRecordTimersTable.contains(epgRecordTimer)) {
                        epgRecordTimer.timerIdOnTv = timer.timerId;
                        epgRecordTimer.id = epgRecordTimersTable.insert(epgRecordTimer);
                    }
                }
                else {
                    // No matching local event exists, so the event and its station are created
                    // from the timer data.
                    createExternRecordTimer(timer, epgDatabase);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // The host extra is passed as is to requestTimersList.
        String host = intent.getStringExtra(EXTRA_TIMER_HOST);
        requestTimerFromTv(host);
    }
}
