package de.zentanor.android.mecaremote.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.database.EpgDatabaseHelper.EpgAlarms;
import de.zentanor.android.mecaremote.models.database.EpgDatabaseHelper.EpgEvents;
import de.zentanor.android.mecaremote.models.database.EpgDatabaseHelper.EpgStations;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the epgAlarms table, where each row pairs an alarm _ID with an event id.
 * Readers join that event id against epgEvents, and also against epgStations in get(), to build
 * EpgAlarm objects.
 */
public class EpgAlarmsTable implements EpgTable<EpgAlarm>
{
    private EpgDatabase epgDatabase;

    /*
     *
     *
     * C O N S T R U C T O R
     *
     *
     **/
    public EpgAlarmsTable(EpgDatabase epgDatabase)
    {
        this.epgDatabase = epgDatabase;
    }


    /*
     *
     *
     * P U B L I C  M E T H O D S
     *
     *
     **/
    /**
     * Returns true if an alarm for the given event id is stored in this table
     *
     * @param eventId
     * @return boolean
     */
    public boolean containsAlarmForEventId(int eventId)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();

        String[] projection = {
                BaseColumns._ID,
        };
        // The event id is bound as a decimal string with no wildcards, so LIKE only matches rows
        // whose event id has exactly that text.
        String selection = EpgAlarms.COLUMN_NAME_EVENT_ID + " LIKE ?";
        String[] selectioArgs = {String.valueOf(eventId)};

        Cursor cursor = database.query(EpgAlarms.TABLE_NAME, projection, selection, selectioArgs, null, null, null);

        try
        {
            // A SQLiteException while reading the first row is treated as "no alarm" instead of
            // being passed to the caller.
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return false;
        }

        int count = cursor.getCount();

        cursor.close();

        // Several alarms for the same event still give true, because no rule keeps event ids
        // unique.
        return (count > 0);
    }

    /**
     * Returns EpgAlarm object if the alarm is stored in this table or null
     *
     * @param eventId
     * @return EpgAlarm
     */
    public EpgAlarm getAlarmForEventId(int eventId)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();

        String[] projection = {
                BaseColumns._ID,
        };
        String selection = EpgAlarms.COLUMN_NAME_EVENT_ID + " LIKE ?";
        String[] selectioArgs = {String.valueOf(eventId)};

        Cursor cursor = database.query(EpgAlarms.TABLE_NAME, projection, selection, selectioArgs, null, null, null, null);

        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return null;
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        // Get alarm id
        int alarmIdIndex = cursor.getColumnIndex(BaseColumns._ID);
        // With several alarms for one event, only the first row's id is used, and no ORDER BY
        // fixes which row comes first.
        int alarmId = cursor.getInt(alarmIdIndex);
        cursor.close();

        // This can still return null when the alarm row exists but its event or station row is
        // missing, because get() needs all three tables to match.
        return get(alarmId);
    }

    /**
     * Returns a list of IDs of all objects in this table
     *
     * @return ArrayList<Integer>
     */
    @Override
    public List<Integer> getAll()
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();

        // The inner join leaves out alarms whose event is no longer in epgEvents, and sorts the
        // rest by event start time, earliest first. If epgEvents holds several rows with one
        // event_id, the alarm id appears once for each of them.
        String queryWithJoin = "SELECT " +
                "alarms." + BaseColumns._ID + " " +
                "FROM " +
                EpgAlarms.TABLE_NAME + " AS alarms, " +
                EpgEvents.TABLE_NAME + " AS events " +
                "WHERE " +
                "alarms." + EpgAlarms.COLUMN_NAME_EVENT_ID + "=events." + EpgEvents.COLUMN_NAME_EVENT_ID + " " +
                "ORDER BY events." + EpgEvents.COLUMN_NAME_START_TIME;


        Cursor cursor = database.rawQuery(queryWithJoin, null);

        List<Integer> alarmIds = new ArrayList<>();

        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            // Callers must handle both results: null after a read error, and an empty list when
            // nothing matches.
            return null;
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return alarmIds;
        }

        // The cursor is already on the first row here, so the loop reads that row before it
        // advances.
        for (int index = cursor.getColumnIndex(BaseColumns._ID); !cursor.isAfterLast(); cursor.moveToNext())
        {
            alarmIds.add(cursor.getInt(index));
        }

        cursor.close();

        return alarmIds;
    }

    /**
     * Returns the total count of objects in this table.
     *
     * @return int
     */
    @Override
    public int getCount()
    {
        // All columns of all rows are loaded just to count them. A read error counts as 0.
        Cursor cursor = epgDatabase.getReadAccess().query(EpgAlarms.TABLE_NAME, null, null, null, null, null, null);

        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return 0;
        }

        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * Returns event id for the alarm id
     *
     * @param alarmId
     * @return int
     */
    public int getEventIdForAlarmId(int alarmId)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();

        String[] projection = {
                EpgAlarms.COLUMN_NAME_EVENT_ID,
        };
        String selection = BaseColumns._ID + " LIKE ?";
        String[] selectioArgs = {String.valueOf(alarmId)};

        Cursor cursor = database.query(EpgAlarms.TABLE_NAME, projection, selection, selectioArgs, null, null, null, null);

        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            // -1 stands for both "not found" and "read error".
            return -1;
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return -1;
        }

        // Get event id
        int eventIdIndex = cursor.getColumnIndex(EpgAlarms.COLUMN_NAME_EVENT_ID);
        int eventId = cursor.getInt(eventIdIndex);
        cursor.close();

        return eventId;
    }

    /**
     * Inserting a list of objects is not supported by this table; always returns false.
     *
     * @param content
     * @return boolean
     */
    @Override
    public boolean insert(List<EpgAlarm> content)
    {
        return false;
    }

    /**
     * Removes the alarm for event id
     *
     * @param eventId
     */
    public void removeAlarmForEventId(int eventId)
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();

        String whereClause = EpgAlarms.COLUMN_NAME_EVENT_ID + " LIKE ?";
        String[] whereArgs = new String[]{Integer.toString(eventId)};

        // Every alarm for this event is removed, not only the first one.
        database.delete(EpgAlarms.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Remove all rows in this table
     */
    @Override
    public void truncate()
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();

        // Dropping the table also removes its AUTOINCREMENT counter, so new alarm ids start again
        // from the bottom. The recreate uses the same statement as onCreate so the schema stays
        // the same.
        database.execSQL("DROP TABLE " + EpgAlarms.TABLE_NAME);
        database.execSQL(EpgDatabaseHelper.SQL_CREATE_EPG_ALARMS);
    }


    /**
     * Returns true if an alarm with the id of the given object is stored in this table
     *
     * @param content
     * @return boolean
     */
    @Override
    public boolean contains(EpgAlarm content)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();

        String[] projection = {
                BaseColumns._ID,
        };
        String selection = BaseColumns._ID + " LIKE ?";
        // The match is on the object's alarm id, not its event id. content must not be null.
        String[] selectioArgs = {String.valueOf(content.id)};

        Cursor cursor = database.query(EpgAlarms.TABLE_NAME, projection, selection, selectioArgs, null, null, null, null);

        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return false;
        }

        int count = cursor.getCount();

        cursor.close();

        return (count > 0);
    }

    /**
     * Returns an object identified by Id or null
     *
     * @param alarmId
     * @return EpgAlarm
     */
    @Override
    public EpgAlarm get(int alarmId)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();

        String queryWithJoin = "SELECT " +
                "alarms." + EpgAlarms.COLUMN_NAME_EVENT_ID + ", " +
                "events." + EpgEvents.COLUMN_NAME_START_TIME + ", " +
                "events." + EpgEvents.COLUMN_NAME_TITLE + ", " +
                "stations." + EpgStations.COLUMN_NAME_NAME + " " +
                "FROM " +
                EpgEvents.TABLE_NAME + " AS events, " +
                EpgStations.TABLE_NAME + " AS stations, " +
                EpgAlarms.TABLE_NAME + " AS alarms " +
                "WHERE " +
                "events." + EpgEvents.COLUMN_NAME_UNIQUE_ID + "=stations." + EpgStations.COLUMN_NAME_UNIQUE_ID + " " +
                "AND events." + EpgEvents.COLUMN_NAME_EVENT_ID + "=alarms." + EpgAlarms.COLUMN_NAME_EVENT_ID + " " +
                "AND alarms." + BaseColumns._ID + "=?";


        // The select order must stay event id, start time, title, station name, because the title
        // is read at index 2.
        Cursor cursor = database.rawQuery(queryWithJoin, new String[]{Integer.toString(alarmId)});

        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return null;
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        int eventIdIndex = cursor.getColumnIndex(EpgAlarms.COLUMN_NAME_EVENT_ID);
        int startTimeIndex = cursor.getColumnIndex(EpgEvents.COLUMN_NAME_START_TIME);
        int stationNameIndex = cursor.getColumnIndex(EpgStations.COLUMN_NAME_NAME);

        // Event title and station name share the column name, so the title is read by position
        EpgAlarm alarm = new EpgAlarm(alarmId,
                cursor.getInt(eventIdIndex),
                cursor.getInt(startTimeIndex),
                cursor.getString(2),
                cursor.getString(stationNameIndex));

        cursor.close();

        return alarm;
    }

    /**
     * Remove given object from this table.
     *
     * @param content
     */
    @Override
    public void remove(EpgAlarm content)
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();

        String whereClause = BaseColumns._ID + " LIKE ?";
        String[] whereArgs = new String[]{Integer.toString(content.id)};

        database.delete(EpgAlarms.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Insert a single object in this table.
     *
     * @param content
     * @return int
     */
    @Override
    public int insert(EpgAlarm content)
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();

        // This duplicate check looks at content.id only. The new row gets a fresh auto id, so a
        // second alarm for the same event is not rejected here. -1 means the alarm id is already
        // present.
        if (contains(content))
        {
            return -1;
        }

        // A failure to switch on write-ahead logging is caught inside EpgDatabase, so the insert
        // goes ahead either way.
        epgDatabase.enableWriteAheadLogging(true);

        ContentValues values = new ContentValues();
        values.put(EpgAlarms.COLUMN_NAME_EVENT_ID, content.eventId);

        // The null-column hack is only used for an empty ContentValues, and values always holds
        // the event id.
        long newRowId = database.insert(EpgAlarms.TABLE_NAME, "null", values);

        // SQLiteDatabase.insert returns -1 on failure. Row ids above Integer.MAX_VALUE would not
        // survive this cast.
        return (int) newRowId;
    }
}
