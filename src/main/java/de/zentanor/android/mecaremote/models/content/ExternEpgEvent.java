/*
 * Turns an EPG event received from outside into a stored event and station, then schedules a
 * recording timer for it on the TV. createRecordTimerForExternEvent resolves the host from the
 * UDN, inserts the event and the station, and then picks one of three paths. An event insert
 * result of -1 means the event already exists and is looked up; a placeholder id is renumbered to
 * its row id; any other event is read back from the table. Every path ends in insertInRecordTimer,
 * whose background task checks for an existing timer, creates the timer on the TV and stores the
 * returned id.
 */
package de.zentanor.android.mecaremote.models.content;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.mecaremote.managers.EpgRecordTimerManager;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;

public class ExternEpgEvent {
    EpgEvent epgEvent;
    String udnActive;
    String stationName;
    String host;
    /**
     * Placeholder event id: new events that carry it go through processNowAndNextEvent instead of
     * a lookup.
     */
    final int TEMP_EVENT_ID = 99999;
    /**
     * These codes are what createRecordTimerForExternEvent returns; they reflect only the insert
     * outcome, because the timer itself is created later on a background thread.
     */
    final int RESULT_OK = 0;
    final int RESULT_STATION_ALREADY_IN_DATABASE = 2;


    public ExternEpgEvent(EpgEvent epgEvent, String udnActive, String stationName) {
        this.epgEvent = epgEvent;
        this.udnActive = udnActive;
        this.stationName = stationName;
    }


    /**
     * Builds the timer from the event's id, times and title on a background thread, and passes the
     * station uid to the TV call separately; the inner result constants shadow the outer ones of
     * the same name.
     */
    private void insertInRecordTimer(final EpgEvent epgEvent, final EpgDatabase db) {
        new AsyncTask<Void, Void, Integer>() {

            private static final int RESULT_OK = 0;
            private static final int RESULT_ALREADY_SET = 1;
            private static final int RESULT_FAILED = 2;
            private static final int RESULT_INVALID_UDN = 3;

            @Override
            protected Integer doInBackground(Void... params) {
                EpgRecordTimersTable recordTimersTable = db.getEpgRecordTimersTable();
                EpgRecordTimer epgRecordTimer = new EpgRecordTimer(epgEvent.eventId);
                epgRecordTimer.startTime = epgEvent.startTime;
                epgRecordTimer.endTime = epgEvent.endTime;
                epgRecordTimer.title = epgEvent.title;
                // Skips the TV call if an equal timer, or any timer for the same event id, is
                // already stored, so a repeated request ends as RESULT_ALREADY_SET.
                if (!recordTimersTable.contains(epgRecordTimer) && !recordTimersTable.containsRecordTimerForEventId(epgEvent.eventId)) {
                    // host is the field filled in createRecordTimerForExternEvent; when it is null
                    // no TV call is made.
                    if (host != null) {

                        // A return of -1 means the TV created no timer, and nothing is stored;
                        // otherwise the TV's id is kept on the row that gets inserted.
                        int timerIdOnServer = EpgRecordTimerManager.createRecordTimer(host, epgRecordTimer, epgEvent.station);
                        if (timerIdOnServer == -1) {
                            return RESULT_FAILED;
                        } else {
                            epgRecordTimer.timerIdOnTv = timerIdOnServer;
                            epgRecordTimer.id = recordTimersTable.insert(epgRecordTimer);
                        }
                    } else {
                        return RESULT_INVALID_UDN;
                    }
                } else {
                    return RESULT_ALREADY_SET;
                }
                return RESULT_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == RESULT_ALREADY_SET) {
                    Log.i("Timer set already", "");
                }
            }
        }.execute();
    }



    private void processExistingEvent(EpgDatabase database, EpgEvent epgEvent) {
        EpgEvent event = findEventInDB(epgEvent, database);

        insertInRecordTimer(event, database);
    }

    /**
     * Returns the events table's stored match for the given event; the timer is built from this
     * stored copy.
     */
    EpgEvent findEventInDB(EpgEvent epgEvent, EpgDatabase database){
        return database.getEpgEventsTable().getEvent(epgEvent);
    }
    private void processNewEvent(long eventRowId, int stationRowId, EpgDatabase database, Station station, EpgEvent epgEvent, String stationName) {
        EpgEventsTable epgEventsTable = database.getEpgEventsTable();
        EpgStationsTable epgStationsTable = database.getEpgStationsTable();
        // With stationRowId -1 the station row was not inserted, so the event takes the uid of the
        // station already stored.
        if (stationRowId == -1) {
            epgEvent.station = epgStationsTable.get(station.uid).uid;
            if (epgEvent.eventId == TEMP_EVENT_ID) {
                processNowAndNextEvent(eventRowId, database);
            } else {
                insertInRecordTimer(findEventInDB(epgEvent, database), database);
            }
        } else {
            // Only a newly inserted station gets its name updated from the external stationName.
            epgStationsTable.updateStationName(station, stationName);
            if (epgEvent.eventId == TEMP_EVENT_ID) {
                processNowAndNextEvent(eventRowId, database);
            } else {
                insertInRecordTimer(findEventInDB(epgEvent, database), database);
            }
            epgEventsTable.setOnEpgEventInsertedListener(null);
        }
    }

    /**
     * Takes the station and the placeholder id from this instance's epgEvent field, not from an
     * argument.
     */
    private void processNowAndNextEvent(long eventRowId, EpgDatabase database) {
        EpgEventsTable epgEventsTable = database.getEpgEventsTable();
        // Rewrites the placeholder id (stored combined with the station) to eventRowId, then reads
        // the row back by that id; the int cast truncates eventRowId values above Integer.MAX_VALUE.
        epgEventsTable.updateEventId(epgEventsTable.createUniqueEventId(epgEvent.station, TEMP_EVENT_ID), eventRowId);
        EpgEvent event = epgEventsTable.get((int) eventRowId);
        insertInRecordTimer(event, database);
    }

    public int createRecordTimerForExternEvent(ExternEpgEvent externEvent, Context context) {
        // Stores the host on this instance; the background task reads it later, so it has to be
        // set before any insertInRecordTimer call.
        host = MecaRemoteControl.getHost(externEvent.udnActive);
        EpgDatabase database = EpgDatabase.getInstance(context);
        EpgEventsTable epgEventsTable = database.getEpgEventsTable();
        EpgStationsTable epgStationsTable = database.getEpgStationsTable();
        EpgEvent event = externEvent.epgEvent;
        // Empties the theme codes of the caller's event before it is stored, so the stored event
        // has no genres.
        event.themeCode = new int[0];
        Station station = new Station();
        station.uid = event.station;
        String stationName = externEvent.stationName;
        // Encodes the name to bytes with the new station's charCode.
        station.name = StringConverter.getBytesOfCharCode(stationName, station.charCode);
        // Both inserts run before any branch, and an event row id of -1 selects the existing-event
        // path even when the station row is new.
        long eventRowId = epgEventsTable.insert(event);
        int stationRowId = epgStationsTable.insert(station);
        if (eventRowId == -1) {
            processExistingEvent(database, event);
            return RESULT_STATION_ALREADY_IN_DATABASE;
        } else {
            processNewEvent(eventRowId, stationRowId, database, station, event, stationName);
        }
        return RESULT_OK;
    }

}
