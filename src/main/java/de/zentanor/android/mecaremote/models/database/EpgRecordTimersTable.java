package de.zentanor.android.mecaremote.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.zentanor.android.mecaremote.models.content.EpgRecordTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of epgRecordTimers link a record timer to an event by event_id. Most reads return null, -1,
 * false or an empty list instead of throwing when the first row cannot be fetched.
 */
public class EpgRecordTimersTable implements EpgTable<EpgRecordTimer> {

    private EpgDatabase epgDatabase;

    public EpgRecordTimersTable(EpgDatabase epgDatabase) {
        this.epgDatabase = epgDatabase;
    }

    /**
     * Checks if for the specified event a timer exists.
     *
     * @return Whether or not a record timer exists for the given event.
     */
    public boolean containsRecordTimerForEventId(int eventId) {

        // Try to obtain a cursor pointing to a record timer for the specified event id.
        SQLiteDatabase sqLiteDatabase = epgDatabase.getReadAccess();
        // The event id is bound as text against LIKE. A decimal number holds no wildcard
        // characters, so only rows whose event_id equals it match.
        Cursor c = sqLiteDatabase.query("epgRecordTimers", new String[]{"_id"},
                "event_id LIKE ?", new String[]{String.valueOf(eventId)}, null, null, null);

        // An SQLiteException while fetching the first row is treated the same as finding no timer.
        try {
            // Move the cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return false;
        }
        // Return whether the cursor has any rows or not.
        int count = c.getCount();
        c.close();

        return count > 0;
    }

    /**
     * Returns all timers ordered by their event's start time.
     */
    @Override
    public List<Integer> getAll() {

        // This is an inner join, so a timer whose event_id has no row in epgEvents is left out.
        // getAll can therefore return fewer ids than getCount counts.
        Cursor c = this.epgDatabase.getReadAccess().rawQuery(
                "SELECT record_timers._id"
                        + " FROM"
                        + " epgRecordTimers AS record_timers,"
                        + " epgEvents AS events"
                        + " WHERE record_timers.event_id"
                        + "=events.event_id"
                        + " ORDER BY events.start_time",
                null);

        List<Integer> epgRecordTimers = new ArrayList<Integer>();
        try {
            // Move cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return epgRecordTimers;
        }

        // If the cursor does not have any rows, return.
        if (c.getCount() == 0) {
            c.close();
            return epgRecordTimers;
        }

        // Get the column indices of the queried database columns.
        final int COLUMN_ID_INDEX = c.getColumnIndex("_id");

        // Insert all the rows into a list.
        while (!c.isAfterLast()) {
            epgRecordTimers.add(c.getInt(COLUMN_ID_INDEX));
            c.moveToNext();
        }
        c.close();

        return epgRecordTimers;
    }

    @Override
    public int getCount() {


        // All columns are queried only to count the rows. Every timer counts, whether or not its
        // event is still in epgEvents.
        Cursor c = this.epgDatabase.getReadAccess().query("epgRecordTimers", null, null, null, null, null, null);

        try {
            // Move cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return 0;
        }
        final int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * Finds the event id of a specified record timer id in the epgRecordTimers table.
     *
     * @param recordTimerId The record timer id to look up in the epgRecordTimers table to find the according event id.
     * @return The event id of the specified record timer id. The method returns -1 if the record timer was not found.
     */
    public int getEventIdForRecordTimerId(int recordTimerId) {


        Cursor c = this.epgDatabase.getReadAccess().query("epgRecordTimers",
                new String[]{"event_id"},
                "_id LIKE ?",
                new String[]{String.valueOf(recordTimerId)},
                null, null, null, null);

        try {
            // Move the cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return -1;
        }
        // Return -1 if the cursor has not found any record timer.
        if (c.getCount() == 0) {
            c.close();
            return -1;
        }
        // Get the column indices of the queried database columns.
        final int COLUMN_EVENT_ID_INDEX = c.getColumnIndex("event_id");
        // Only the first matching row is read, and the cursor already sits on it after
        // moveToFirst.
        final int eventId = c.getInt(COLUMN_EVENT_ID_INDEX);
        c.close();
        // Return the event Id of the specified record timer,
        return eventId;
    }

    /**
     * Returns null when no timer exists for the event. It also returns null when get cannot join
     * the timer to its event and station.
     */
    public EpgRecordTimer getRecordTimerForEventId(int eventId) {


        Cursor c = this.epgDatabase.getReadAccess().query("epgRecordTimers",
                new String[]{"_id"},
                "event_id LIKE ?",
                new String[]{String.valueOf(eventId)},
                null, null, null, null);
        try {
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        // Get the column indices of the queried database columns.
        final int COLUMN_ID_INDEX = c.getColumnIndex("_id");
        final int id = c.getInt(COLUMN_ID_INDEX);
        c.close();

        // If several timers share the event id, only the first one the query returns is used.
        return get(id);
    }

    @Override
    public boolean insert(List<EpgRecordTimer> epgRecordTimers) {
        // Inserting lists is not supported.
        return false;
    }

    /**
     * Removes all record timers from the record timer table.
     */
    public void removeAllRecordTimers() {


        this.epgDatabase.getWriteAccess().delete("epgRecordTimers", null, null);
    }

    /**
     * Removes a record timer for a specific event (specified by the event id) from the epgRecordTimers table.
     *
     * @param eventId The id of the event the record timer is to delete set for.
     */
    public void removeRecordTimerForEventId(int eventId) {

        // Deletes every timer carrying this event id, not only the first one.
        this.epgDatabase.getWriteAccess().delete("epgRecordTimers",
                "event_id LIKE ?",
                new String[]{Integer.toString(eventId)});
    }

    /**
     * Drops the epgRecordTimers table and creates it again, empty.
     */
    @Override
    public void truncate() {

        final SQLiteDatabase writeAccess = this.epgDatabase.getWriteAccess();
        // DROP TABLE without IF EXISTS throws if epgRecordTimers does not exist.
        writeAccess.execSQL("DROP TABLE epgRecordTimers");
        writeAccess.execSQL(EpgDatabaseHelper.SQL_CREATE_EPG_RECORD_TIMERS);
    }

    /**
     * Updates the sync state of a specific record timer.
     *
     * @param recordTimerId The id of the record timer to update the sync state for.
     * @param syncedWithTv  The new flag whether the specified record timer was synced with the tv or not.
     */
    public void updateRecordTimerSyncState(int recordTimerId, boolean syncedWithTv) {

        final SQLiteDatabase writeAccess = this.epgDatabase.getWriteAccess();
        final String selection = "_id LIKE ?";
        final String[] selectionArgs = {String.valueOf(recordTimerId)};
        // Create a new map of values, where column names are the keys.
        final ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0, and get reads any non-zero value as true.
        values.put("synced_with_tv", syncedWithTv ? 1 : 0);

        writeAccess.update("epgRecordTimers", values, selection, selectionArgs);
    }

    @Override
    public boolean contains(EpgRecordTimer recordTimer) {

        // Try to obtain a cursor pointing to a record timer with the specified id.
        final SQLiteDatabase sqLiteDatabase = this.epgDatabase.getReadAccess();
        final Cursor c = sqLiteDatabase.query(
                "epgRecordTimers",
                new String[]{"_id"},
                "_id LIKE ?",
                new String[]{String.valueOf(recordTimer.id)},
                null, null, null, null);
        try {
            // Move the cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return false;
        }
        // Return whether the cursor has any rows or not.
        final int count = c.getCount();
        c.close();

        return count > 0;
    }

    @Override
    public EpgRecordTimer get(int id) {


        // This is a three-way inner join. It returns nothing unless the timer's event exists in
        // epgEvents and that event's unique_id has a row in epgStations. The station name is
        // aliased so it does not clash with the event's name column.
        final String QUERY = "SELECT"
                + " record_timers.event_id,"
                + " record_timers.synced_with_tv,"
                + " record_timers.timer_tv_id,"
                + " events.start_time,"
                + " events.end_time,"
                + " events.name,"
                + " stations.name AS station_name"
                + " FROM"
                + " epgEvents AS events,"
                + " epgStations AS stations,"
                + " epgRecordTimers AS record_timers"
                + " WHERE"
                + " events.unique_id=stations.unique_id"
                + " AND events.event_id=record_timers.event_id"
                + " AND record_timers._id=?";
        final Cursor cursor = epgDatabase.getReadAccess().rawQuery(QUERY, new String[]{Integer.toString(id)});
        try {
            // Move cursor to first row.
            cursor.moveToFirst();
        } catch (SQLiteException e) {
            cursor.close();
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // Get the column indices of the queried database columns.
        final int COLUMN_EVENT_ID_INDEX = cursor.getColumnIndex("event_id");
        final int COLUMN_SYNCED_WITH_TV_INDEX = cursor.getColumnIndex("synced_with_tv");
        final int COLUMN_TIMER_ID_INDEX = cursor.getColumnIndex("timer_tv_id");
        // start_time and end_time are read with getInt, so the stored values must fit in an int.
        final int COLUMN_STARTTIME_INDEX = cursor.getColumnIndex("start_time");
        final int COLUMN_ENDTIME_INDEX = cursor.getColumnIndex("end_time");
        final int COLUMN_EVENT_NAME_INDEX = cursor.getColumnIndex("name");
        final int COLUMN_STATION_NAME_INDEX = cursor.getColumnIndex("station_name");
        // Create a record timer from the queried database columns.
        final EpgRecordTimer epgRecordTimer = new EpgRecordTimer(id,
                cursor.getInt(COLUMN_EVENT_ID_INDEX),
                cursor.getInt(COLUMN_STARTTIME_INDEX),
                cursor.getInt(COLUMN_ENDTIME_INDEX),
                cursor.getInt(COLUMN_TIMER_ID_INDEX),
                cursor.getString(COLUMN_EVENT_NAME_INDEX),
                cursor.getString(COLUMN_STATION_NAME_INDEX),
                cursor.getInt(COLUMN_SYNCED_WITH_TV_INDEX) != 0);
        cursor.close();

        return epgRecordTimer;
    }

    @Override
    public void remove(EpgRecordTimer recordTimer) {
        this.epgDatabase.getWriteAccess().delete("epgRecordTimers",
                "_id LIKE ?",
                new String[]{Integer.toString(recordTimer.id)});
    }

    @Override
    public int insert(EpgRecordTimer recordTimer) {


        final SQLiteDatabase writeAccess = this.epgDatabase.getWriteAccess();
        // Don't insert the record timer if it already exists in the database.
        if (contains(recordTimer)) {
            return -1;
        }

        // Write-ahead logging is switched on only when a row is actually about to be inserted.
        this.epgDatabase.enableWriteAheadLogging(true);
        // Create a map and fill it with the record timer values.
        final ContentValues values = new ContentValues();
        values.put("event_id", recordTimer.eventId);
        values.put("timer_tv_id", recordTimer.timerIdOnTv);
        values.put("synced_with_tv", recordTimer.syncedWithTv ? 1 : 0);
        // values carry no _id, so recordTimer.id is not stored. Returns the new row id cast to
        // int, or -1 when the insert fails, which callers cannot tell apart from the
        // already-present -1.
        return (int) writeAccess.insert("epgRecordTimers", "null", values);
    }
}
