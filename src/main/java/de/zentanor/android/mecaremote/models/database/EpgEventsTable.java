package de.zentanor.android.mecaremote.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.models.content.EpgEventItem;
import de.zentanor.android.mecaremote.models.content.EpgListItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Wraps the epgEvents table. Every read through getEpgEvent or getEpgEvents uses
 * epgEventProjection. Change notifications go to listeners on the thread that built this object.
 */
public class EpgEventsTable implements EpgTable<EpgEvent>
{
    /**
     * Listener for notifying about inserted EPG events.
     * The index of the inserted event (present) and the total number of events (total) is submitted from the method.
     */
    public interface OnEpgEventInsertedListener
    {
        /**
         * present is the 0-based index of the event in the list passed to insert(List), and total
         * is that list's size. Skipped duplicates produce no call, so present can jump, e.g. 0, 1,
         * 4 for a list of 5.
         */
        public void epgEventInserted(int present, int total);
    }

    /**
     * Listener for notifying about changed or inserted/updated data of epg events.
     */
    public interface OnEpgEventsChangedListener
    {
        public void onEpgEventsChanged();
    }

    /**
     * Column names must match the CREATE TABLE in truncate exactly, including the spelling
     * "acpectRatio16To9". The order here does not matter, because rows are read through
     * EpgEventIndexHolder by name.
     */
    private static String[] epgEventProjection =
        {
            "unique_id",
            "event_id",
            "start_time",
            "end_time",
            "name",
            "shortinfo",
            "longinfo",
            "genre",
            "acpectRatio16To9",
            "subtitle",
            "stereo_tone",
            "surround_tone",
            "ac3_tone",
        };
    private EpgDatabase epgDatabase;
    private List<OnEpgEventsChangedListener> dataChangedListeners;
    private Handler handler;
    private OnEpgEventInsertedListener epgEventInsertedListener;
    private EpgEventIndexHolder indexHolder;

    /**
     * Custom {@link Runnable} to notify all {@link OnEpgEventsChangedListener}s of this table have changes.
     */
    private Runnable epgDataChangedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Indexed get() on a LinkedList walks the list on each call. This is acceptable only
            // while the listener count stays small.
            for (int i = 0; i < dataChangedListeners.size(); i++)
            {
                dataChangedListeners.get(i).onEpgEventsChanged();
            }
        }
    };

    @SuppressWarnings({"CanBeFinal", "AssignmentToCollectionOrArrayFieldFromParameter"})
    public EpgEventsTable(EpgDatabase epgDatabase)
    {
        this.epgDatabase = epgDatabase;
        this.dataChangedListeners = new LinkedList<>();
        // Handler() binds to the calling thread's Looper, so the constructor must run on a Looper
        // thread. Every epgDataChangedRunnable post then runs there, not on the thread that wrote
        // the data.
        this.handler = new Handler();
    }

    /**
     * Convenient method to parse the integer array which represents the event theme codes to
     * a string with the event theme codes separated by ','
     *
     * @param themeCode The theme code object to convert
     * @return The converted theme codes, separated by ','
     */
    private String eventThemeCodeToGenreString(int[] themeCode)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < themeCode.length; i++)
        {
            builder.append(themeCode[i]);
            if (i < (themeCode.length - 1))
                builder.append(",");
        }
        return builder.toString();
    }

    /**
     * Convenient method to parse the event theme codes represented as string to
     * {@link EpgEvent} specific object
     *
     * @param genre The string representing the event theme codes
     * @return An int array of 8 entries which represents the event theme codes of the given string parameter
     */
    private int[] genreStringToEventThemeCode(String genre)
    {
        int[] result = new int[8];
        StringTokenizer tokenizer = new StringTokenizer(genre, ",");
        int i = 0;
        while (tokenizer.hasMoreTokens() && i < result.length)
        {
            try
            {
                result[i] = Integer.valueOf(tokenizer.nextToken());
            }
            catch (NumberFormatException e)
            {
                result[i] = 0;
            }
            i++;
        }
        return result;
    }

    /**
     * Gets an epg event from the database with the given selection and selection arguments
     *
     * @param selection  The selection used to find the correct epg event
     * @param selectArgs The selection arguments for the given selection
     * @return Returns the first event which matched the search or null if no one was found
     */
    private EpgEvent getEpgEvent(String selection, String[] selectArgs)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();
        Cursor epgEventsCursor = database.query("epgEvents", epgEventProjection, selection, selectArgs, null, null, "start_time");
        try
        {
            epgEventsCursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            epgEventsCursor.close();
            return null;
        }
        // Returns null both on a query error and on no match. When several rows match, only the
        // cursor's first row is used, the one that starts first.
        if (epgEventsCursor.getCount() == 0)
        {
            epgEventsCursor.close();
            return null;
        }
        // The indexes are cached from the first cursor and reused for every later query. This only
        // holds while getEpgEvent and getEpgEvents both query exactly epgEventProjection. A
        // different column list would make these indexes point at the wrong columns.
        if (indexHolder == null)
            indexHolder = EpgEventIndexHolder.from(epgEventsCursor);

        EpgEvent event = new EpgEvent();
        event.station = epgEventsCursor.getInt(indexHolder.uidIndex);
        event.eventId = epgEventsCursor.getInt(indexHolder.eventIdIndex);
        event.startTime = epgEventsCursor.getInt(indexHolder.startTimeIndex);
        event.endTime = epgEventsCursor.getInt(indexHolder.endTimeIndex);
        event.title = epgEventsCursor.getString(indexHolder.titleIndex);
        event.shortinfo = epgEventsCursor.getString(indexHolder.shortinfoIndex);
        event.longinfo = epgEventsCursor.getString(indexHolder.longinfoIndex);
        event.themeCode = genreStringToEventThemeCode(epgEventsCursor.getString(indexHolder.genreIndex));
        event.aspectRatio16To9 = (epgEventsCursor.getInt(indexHolder.aspectRatio16To9Index) != 0);
        event.subtitles = (epgEventsCursor.getInt(indexHolder.subtitleIndex) != 0);
        event.stereoSound = (epgEventsCursor.getInt(indexHolder.stereoToneIndex) != 0);
        event.surroundSound = (epgEventsCursor.getInt(indexHolder.surroundToneIndex) != 0);
        event.ac3Sound = (epgEventsCursor.getInt(indexHolder.ac3ToneIndex) != 0);
        epgEventsCursor.close();

        return event;
    }

    /**
     * Gets all matching epg events for the given selection from the database, ordered by start time
     *
     * @param selection  The selection used to find the epg events
     * @param selectArgs The selection arguments for the given selection
     * @return Returns a {@link List} of the epg events which match the search or null if none was found
     */
    private List<EpgEvent> getEpgEvents(String selection, String[] selectArgs)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();
        // The query is DISTINCT and ordered by start_time. On no match it returns null rather than
        // an empty list, so callers must check for null.
        Cursor epgEventsCursor = database.query(true, "epgEvents", epgEventProjection, selection, selectArgs, null, null, "start_time", null);
        try
        {
            epgEventsCursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            epgEventsCursor.close();
            return null;
        }
        if (epgEventsCursor.getCount() == 0)
        {
            epgEventsCursor.close();
            return null;
        }
        // Shares the cached indexes with getEpgEvent, so this query must keep the same projection.
        if (indexHolder == null)
            indexHolder = EpgEventIndexHolder.from(epgEventsCursor);

        List<EpgEvent> resultList = new LinkedList<>();
        while (!epgEventsCursor.isAfterLast())
        {
            EpgEvent event = new EpgEvent();
            event.station = epgEventsCursor.getInt(indexHolder.uidIndex);
            event.eventId = epgEventsCursor.getInt(indexHolder.eventIdIndex);
            event.startTime = epgEventsCursor.getInt(indexHolder.startTimeIndex);
            event.endTime = epgEventsCursor.getInt(indexHolder.endTimeIndex);
            event.title = epgEventsCursor.getString(indexHolder.titleIndex);
            event.shortinfo = epgEventsCursor.getString(indexHolder.shortinfoIndex);
            event.longinfo = epgEventsCursor.getString(indexHolder.longinfoIndex);
            event.themeCode = genreStringToEventThemeCode(epgEventsCursor.getString(indexHolder.genreIndex));
            event.aspectRatio16To9 = (epgEventsCursor.getInt(indexHolder.aspectRatio16To9Index) != 0);
            event.subtitles = (epgEventsCursor.getInt(indexHolder.subtitleIndex) != 0);
            event.stereoSound = (epgEventsCursor.getInt(indexHolder.stereoToneIndex) != 0);
            event.surroundSound = (epgEventsCursor.getInt(indexHolder.surroundToneIndex) != 0);
            event.ac3Sound = (epgEventsCursor.getInt(indexHolder.ac3ToneIndex) != 0);
            resultList.add(event);
            epgEventsCursor.moveToNext();
        }
        epgEventsCursor.close();

        return resultList;

    }

    /**
     * Adds a new {@link OnEpgEventsChangedListener} to the {@link EpgEventsTable}
     *
     * @param onEpgEventsChangedListener an instance of {@link OnEpgEventsChangedListener} to add
     */
    public void addOnEpgEventsChangedListener(OnEpgEventsChangedListener onEpgEventsChangedListener)
    {
        // The same listener is never added twice. Listeners are called in the order they were
        // added.
        if (!dataChangedListeners.contains(onEpgEventsChangedListener))
            dataChangedListeners.add(onEpgEventsChangedListener);
    }

    /**
     * Checks if an event with the start time and station of the given {@link EpgEvent} already exists in the database
     *
     * @param event The event to search
     * @return A flag whether the event already exists or not
     */
    public boolean containsEventFromDB(EpgEvent event)
    {
        SQLiteDatabase db = epgDatabase.getReadAccess();
        String[] projection =
            {
                "event_id"
            };

        // Matches by start time and station, not by event id. Two events of one station with the
        // same start time count as the same event.
        Cursor epgEventsCursor = db.query("epgEvents", projection, "start_time LIKE ? AND unique_id LIKE ?",
                                          new String[]
                                              {
                                                  String.valueOf(event.startTime), String.valueOf(event.station)
                                              }, null, null, null, null);
        try
        {
            epgEventsCursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            epgEventsCursor.close();
            return false;
        }

        int count = epgEventsCursor.getCount();
        epgEventsCursor.close();
        return (count > 0);
    }

    /**
     * Converts internal {@link EpgEvent} informations to a single id
     *
     * @param uid     The unique id of a {@link EpgEvent}
     * @param eventId The event id of a {@link EpgEvent}
     * @return The id which represents the {@link EpgEvent} by using the parameters
     */
    public int createUniqueEventId(int uid, int eventId)
    {
        return uid * 65536 + eventId;
    }

    @Override
    public void remove(EpgEvent object)
    {

    }

    /**
     * Removes an {@link OnEpgEventsChangedListener} from the list.
     * The update listener will not be notified anymore about changed data of the epg events.
     *
     * @param onEpgEventsChangedListener the {@link OnEpgEventsChangedListener} to remove its notifying
     */
    public void removeOnEpgEventsChangedListener(OnEpgEventsChangedListener onEpgEventsChangedListener)
    {
        dataChangedListeners.remove(onEpgEventsChangedListener);
    }

    /**
     * Removes all outdated events from the database. Such outdated events are epg events which already finished.
     * Meaning that the parameter {@link EpgEvent#endTime} is before the current time.
     */
    public void removeOutdatedEvents()
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();
        String[] selectArgs = new String[]{Long.toString(System.currentTimeMillis() / 1000)};

        // Find possible alarms and record timers of outdated events and remove them
        List<EpgEvent> outdatedEpgEvents = getEpgEvents("end_time < ?", selectArgs);
        // When no event has ended, nothing is deleted and no notification is sent.
        if (outdatedEpgEvents == null)
            return;
        for (EpgEvent outdatedEpgEvent : outdatedEpgEvents)
        {
            epgDatabase.getEpgAlarmsTable().removeAlarmForEventId(outdatedEpgEvent.eventId);
            epgDatabase.getEpgRecordTimersTable().removeRecordTimerForEventId(outdatedEpgEvent.eventId);
        }

        // Remove outdated epg events
        int deletedOutdatedEpgEvents = database.delete("epgEvents",
                                                       "end_time < ?",
                                                       selectArgs);
        // Listeners are only notified when at least one row was actually deleted.
        if (deletedOutdatedEpgEvents > 0)
            handler.post(epgDataChangedRunnable);
    }

    /**
     * Sets the {@link OnEpgEventInsertedListener} listener
     *
     * @param listener an instance of {@link OnEpgEventInsertedListener} to get notified about insertions in the database
     */
    public void setOnEpgEventInsertedListener(OnEpgEventInsertedListener listener)
    {
        this.epgEventInsertedListener = listener;
    }

    @Override
    public void truncate()
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();
        // Drops and recreates the table instead of deleting rows. The column set here must stay in
        // step with epgEventProjection and EpgEventIndexHolder.
        database.execSQL("DROP TABLE epgEvents");
        database.execSQL("CREATE TABLE epgEvents (unique_id INTEGER, " +
                             "event_id INTEGER, " +
                             "start_time INTEGER, " +
                             "end_time INTEGER, " +
                             "acpectRatio16To9 INTEGER, " +
                             "subtitle INTEGER, " +
                             "stereo_tone INTEGER, " +
                             "surround_tone INTEGER, " +
                             "ac3_tone INTEGER, " +
                             "genre TEXT, " +
                             "name TEXT, " +
                             "shortinfo TEXT, " +
                             "longinfo TEXT)");
        handler.post(epgDataChangedRunnable);
    }

    /**
     * Rewrites the stored event_id of every matching row. No change notification is posted.
     */
    public void updateEventId(int oldEventId, long newEventId)
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();
        String[] selectArgs = new String[]{
            String.valueOf(oldEventId)
        };
        ContentValues values = new ContentValues();
        values.put("event_id", newEventId);
        database.update("epgEvents", values, "event_id LIKE ?", selectArgs);
    }

    @Override
    public boolean contains(EpgEvent object)
    {
        SQLiteDatabase db = epgDatabase.getReadAccess();
        String[] projection =
            {
                "event_id"
            };

        // The stored event_id holds the combined value from createUniqueEventId, so object.eventId
        // must already be in that form to match.
        Cursor epgEventsCursor = db.query("epgEvents", projection, "event_id LIKE ? AND unique_id LIKE ?",
                                          new String[]
                                              {
                                                  String.valueOf(object.eventId), String.valueOf(object.station)
                                              }, null, null, null, null);
        try
        {
            epgEventsCursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            epgEventsCursor.close();
            return false;
        }

        int count = epgEventsCursor.getCount();
        epgEventsCursor.close();
        return (count > 0);
    }

    @Override
    public EpgEvent get(int id)
    {
        // The id is matched against the stored event_id, which holds the combined value from
        // createUniqueEventId.
        return getEpgEvent("event_id LIKE ?", new String[]{Integer.toString(id)});
    }

    /**
     * Gets the maximum event end time entry of all {@link EpgEvent}'s.
     *
     * @return Return -1 if error occurred while reading from the database, otherwise the end time (start of the epoch)
     * of the {@link EpgEvent} which has the maximum end time entry in the {@link EpgEvent#endTime} column
     */
    public int getMaximumEventEndTime()
    {
        return getMaximumEventEndTime(null, null);
    }

    /**
     * Gets the maximum event end time entry of all {@link EpgEvent}'s from a specific station.
     *
     * @param serviceStation The service station identifier to get the maximum event end time entry
     * @return Return -1 if error occurred while reading from the database, otherwise the end time (start of the epoch)
     * of the {@link EpgEvent} which has the maximum end time entry in the {@link EpgEvent#endTime} column.
     * <br><br>If an {@link EpgEvent} with the given parameter {@code serviceStation} is not present,
     * this method will return -1 as well.
     */
    public int getMaximumEventEndTime(int serviceStation)
    {
        // LIKE with a purely numeric argument has no wildcards, so it matches the station's text
        // form exactly.
        return getMaximumEventEndTime("unique_id LIKE ?", new String[]{Integer.toString(serviceStation)});
    }

    /**
     * Gets the maximum event start time entry of all {@link EpgEvent}'s.
     *
     * @return Return -1 if error occurred while reading from the database, otherwise the start time (start of the epoch)
     * of the {@link EpgEvent} which has the maximum start time entry in the {@link EpgEvent#startTime} column
     */
    public int getMaximumEventStartTime()
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();
        Cursor cursor = database.query("epgEvents",
                                       new String[]
                                           {
                                               "MAX(start_time) AS max_start_time"
                                           }, null, null, null, null, null);
        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return -1;
        }
        if (cursor.getCount() == 0 || cursor.isNull(0))
        {
            cursor.close();
            return -1;
        }
        int startTime = cursor.getInt(cursor.getColumnIndex("max_start_time"));
        cursor.close();
        return startTime;
    }

    @Override
    public int insert(EpgEvent object)
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();
        // A duplicate by start time and station returns -1 without writing. Otherwise the new row
        // id is returned, cast to int.
        if (containsEventFromDB(object))
            return -1;
        int event_id = createUniqueEventId(object.station, object.eventId);
        ContentValues values = new ContentValues();
        values.put("unique_id", object.station);
        values.put("event_id", event_id);
        values.put("start_time", object.startTime);
        values.put("end_time", object.endTime);
        values.put("name", object.title);
        values.put("shortinfo", object.shortinfo);
        values.put("longinfo", object.longinfo);
        // Genre and the flag columns are written as 0 here, whatever the event holds. When read
        // back, the genre "0" becomes an all-zero theme code and every flag becomes false.
        values.put("genre", 0);
        values.put("acpectRatio16To9", 0);
        values.put("subtitle", 0);
        values.put("stereo_tone", 0);
        values.put("surround_tone", 0);
        values.put("ac3_tone", 0);
        int insert = (int) database.insert("epgEvents", "null", values);
        if (insert > 0)
            handler.post(epgDataChangedRunnable);
        return insert;
    }

    /**
     * Gets the maximum event end time entry of all {@link EpgEvent}'s which matches the given {@code selection} and {@code selectionArgs}.
     *
     * @param selection     The selection to distinguish the {@link EpgEvent}'s
     * @param selectionArgs The arguments for the given {@code selection}
     * @return Return -1 if error occurred while reading from the database, otherwise the end time (start of the epoch)
     * of the {@link EpgEvent} which has the maximum end time entry in the {@link EpgEvent#endTime} column
     * which matches the given {@code selection} and {@code selectionArgs}.
     */
    private int getMaximumEventEndTime(String selection, String[] selectionArgs)
    {
        SQLiteDatabase database = epgDatabase.getReadAccess();
        Cursor cursor = database.query("epgEvents",
                                       new String[]
                                           {
                                               "MAX(end_time) AS max_end_time"
                                           }, selection, selectionArgs, null, null, null);
        try
        {
            cursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            cursor.close();
            return -1;
        }
        // With no matching event MAX gives one row holding NULL, which getInt would read as 0.
        if (cursor.getCount() == 0 || cursor.isNull(0))
        {
            cursor.close();
            return -1;
        }
        int endTime = cursor.getInt(cursor.getColumnIndex("max_end_time"));
        cursor.close();
        return endTime;
    }

    @Override
    public boolean insert(List<EpgEvent> data)
    {
        if (data == null)
            return false;
        SQLiteDatabase database = epgDatabase.getWriteAccess();
        // WAL is switched on before the transaction starts, because journal mode cannot be changed
        // inside a transaction.
        epgDatabase.enableWriteAheadLogging(true);
        // All rows go in as one transaction. The duplicate check below runs on the same
        // connection, so it also sees rows added earlier in this call. A list with the same event
        // twice inserts it once.
        database.beginTransaction();
        long insert = -1;
        // The outer step of 20 and the inner loop of 20 still visit every index exactly once, in
        // list order. For size 45: i = 0, 20, 40, and the break stops the last chunk at 44.
        for (int i = 0; i < data.size(); i += 20)
        {
            for (int j = 0; j < 20; j++)
            {
                if ((i + j) >= data.size())
                    break;
                EpgEvent object = data.get(i + j);

                int event_id = createUniqueEventId(object.station, object.eventId);
                // Duplicates are detected here by the combined id from createUniqueEventId. The
                // single-row inserts check start_time and station instead.
                Cursor cursor = database.rawQuery("Select * from epgEvents where event_id = " + event_id, null);
                if (cursor.getCount() > 0)
                    cursor.close();
                else
                {
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.put("unique_id", object.station);
                    values.put("event_id", event_id);
                    values.put("start_time", object.startTime);
                    values.put("end_time", object.endTime);
                    values.put("name", object.title);
                    values.put("shortinfo", object.shortinfo);
                    values.put("longinfo", object.longinfo);
                    values.put("genre", eventThemeCodeToGenreString(object.themeCode));
                    values.put("acpectRatio16To9", object.aspectRatio16To9);
                    values.put("subtitle", object.subtitles);
                    values.put("stereo_tone", object.stereoSound);
                    values.put("surround_tone", object.surroundSound);
                    values.put("ac3_tone", object.ac3Sound);
                    insert = database.insert("epgEvents", "null", values);
                    if (epgEventInsertedListener != null)
                        epgEventInsertedListener.epgEventInserted(i + j, data.size());
                }
            }

        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Listeners are notified whenever the list is non-empty, even if every event was a
        // duplicate and nothing was written.
        if (data.size() > 0)
        {
            handler.post(epgDataChangedRunnable);
        }
        // Only the row id of the last actual insert decides the result. If no new rows were
        // written, it stays -1 and false is returned. An empty list returns false without
        // notifying.
        return (insert > 0);
    }

    @Override
    public List<Integer> getAll()
    {
        SQLiteDatabase db = epgDatabase.getReadAccess();
        Cursor epgEventsCursor = db.query("epgEvents", new String[]
            {
                "event_id"
            }, null, null, null, null, null);
        // Unlike the other readers, this one returns an empty list, never null, on error or when
        // the table is empty.
        List<Integer> data = new ArrayList<>();
        try
        {
            epgEventsCursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            epgEventsCursor.close();
            return data;
        }

        if (epgEventsCursor.getCount() == 0)
        {
            epgEventsCursor.close();
            return data;
        }
        int eventIdIndex = epgEventsCursor.getColumnIndex("event_id");
        while (!epgEventsCursor.isAfterLast())
        {
            data.add(epgEventsCursor.getInt(eventIdIndex));
            epgEventsCursor.moveToNext();
        }
        epgEventsCursor.close();

        return data;
    }

    /**
     * Gets the count of the stored {@link EpgEvent} objects in this table.
     *
     * @return The count of the objects of the table
     */
    @Override
    public int getCount()
    {
        SQLiteDatabase db = epgDatabase.getReadAccess();
        // All columns are fetched only to count the rows. A query error yields 0.
        Cursor epgEventsCursor = db.query("epgEvents", null, null, null, null, null, null);
        try
        {
            epgEventsCursor.moveToFirst();
        }
        catch (SQLiteException e)
        {
            epgEventsCursor.close();
            return 0;
        }
        int count = epgEventsCursor.getCount();
        epgEventsCursor.close();
        return count;
    }

    /**
     * Gets the stored {@link EpgEvent} objects for the specified station and interval start and end.
     *
     * @param station  The station to get the {@link EpgEvent} objects
     * @param epochs   The start time since epochs (in seconds) to choose the {@link EpgEvent} objects
     * @param interval The interval (in seconds) from {@code epochs} to get the {@link EpgEvent} objects
     * @return A {@link List} of stored {@link EpgEvent} for a specific {@code station}. Can be null.
     */
    public List<EpgEvent> getEventsForInterval(int station, int epochs, int interval)
    {
        // Selects events still running at epochs, or starting in [epochs, epochs + interval).
        // Example: epochs 1000 and interval 600 match an event from 900 to 1100 and one starting
        // at 1599. They do not match one ending exactly at 1000 or one starting at 1600.
        return getEpgEvents("unique_id LIKE ? AND ((start_time < ? AND end_time > ?) OR (start_time >= ? AND start_time < ?))", new String[]
            {
                Integer.toString(station), Integer.toString(epochs), Integer.toString(epochs), Integer.toString(epochs), Integer.toString(epochs + interval)
            });
    }

    /**
     * Gets the now and next {@link EpgEvent} objects from a specific station indicated by the identifier {@code station}.
     * <br><br>
     * The index {@code 0} represents the current {@link EpgEvent} starting from the system time. The index {@code 1} represents
     * the next {@link EpgEvent} of the current one.
     *
     * @param station The station to get the current and next {@link EpgEvent}
     * @return A {@link List} with the current {@link EpgEvent} at index {@code 0} and
     * the next {@link EpgEvent} at index {@code 1}. If the next {@link EpgEvent} is not available, this method will return
     * a {@link List} with a size of {@code 1} which contains only the current {@link EpgEvent}. If the current {@link EpgEvent}
     * is also not available, the caller will get {@code null} instead.
     */
    public List<EpgEvent> getNowAndNextEvents(int station)
    {
        // Time is in epoch seconds, matching the stored start_time and end_time.
        long now = System.currentTimeMillis() / 1000;
        List<EpgEvent> results = new LinkedList<>();

        // Both bounds are strict, so an event starting exactly at now does not count as the
        // current one.
        EpgEvent event = getEpgEvent("unique_id LIKE ? AND start_time < ? AND end_time > ?",
                                     new String[]{Integer.toString(station), Long.toString(now), Long.toString(now)});
        if (event == null)
            return null;
        results.add(event);

        // The next event is the earliest event of the station starting at or after the current
        // event's end.
        event = getEpgEvent("unique_id LIKE ? AND start_time >= ?",
                            new String[]{Integer.toString(station), Integer.toString(event.endTime)});
        if (event == null)
            return results;
        results.add(event);
        return results;
    }

    /**
     * Gets the stored {@link EpgEvent} objects for the specified station which are running at or start after {@code epochs}.
     *
     * @param station The station to get the {@link EpgEvent} objects
     * @param epochs  The time since epochs (in seconds) from which on the {@link EpgEvent} objects are chosen
     * @return A {@link List} of stored {@link EpgEvent} for a specific {@code station}. Can be null.
     */
    public List<EpgEvent> getEventsForUniqueId(int station, int epochs)
    {
        // Matches events running at epochs plus all later ones of the station, with no upper
        // bound.
        return getEpgEvents("unique_id LIKE ? AND ((start_time < ? AND end_time > ? ) OR (start_time >= ?))", new String[]
            {
                Integer.toString(station), Integer.toString(epochs), Integer.toString(epochs), Integer.toString(epochs)
            });
    }

    /**
     * Gets the stored {@link EpgEvent} objects with the given event id.
     *
     * @param eventId The event id to get the {@link EpgEvent} objects for
     * @return The matching {@link EpgEvent}s or {@code null} if no data is available
     */
    public List<EpgEvent> getExternEvents(int eventId)
    {
        String[] selectArgs = new String[]{Integer.toString(eventId)};
        return getEpgEvents("event_id LIKE ?  ", selectArgs);
    }

    /**
     * Gets list items for all {@link EpgEvent}s whose name contains the given query.
     *
     * @param name The text to search for in the event names
     * @return A {@link List} of list items for the matching events. Can be null.
     */
    public List<EpgListItem> getEpgListItemsForSearchQuery(String name)
    {
        // LIKE in SQLite ignores case for ASCII. A % or _ inside name also acts as a wildcard.
        String selection = "name LIKE ?";
        String[] selectionArgs = new String[]{
            String.format("%%%s%%", name)
        };
        List<EpgEvent> events = getEpgEvents(selection, selectionArgs);
        if (events == null)
            return null;
        List<EpgListItem> items = new ArrayList<>();
        for (EpgEvent event : events)
            items.add(new EpgEventItem(event));
        return items;
    }

    /**
     * Gets list items of the stored {@link EpgEvent} objects for the specified station.
     *
     * @param station The station to get the {@link EpgEvent} objects
     * @param epochs  The time since epochs (in seconds) from which on the {@link EpgEvent} objects are chosen
     * @return A {@link List} of list items for a specific {@code station}. Can be null.
     */
    public List<EpgListItem> getEpgListItemsForUniqueId(int station, int epochs)
    {
        List<EpgEvent> epgEvents = getEventsForUniqueId(station, epochs);
        if (epgEvents == null)
            return null;
        List<EpgListItem> items = new ArrayList<>();
        for (EpgEvent event : epgEvents)
            items.add(new EpgEventItem(event));
        return items;
    }

    /**
     * Gets the stored {@link EpgEvent} with the specified event id.
     *
     * @param id The event id to get the {@link EpgEvent} object from
     * @return The first {@link EpgEvent} which matches the {@code id}. Can be null.
     */
    public EpgEvent getEventForEventId(int id)
    {
        return getEpgEvent("event_id LIKE ?", new String[]{Integer.toString(id)});
    }

    /**
     * Gets the stored {@link EpgEvent} with the same start time and station as the given one.
     *
     * @param epgEvent The event to get from the database
     * @return The first {@link EpgEvent} which matches the start_time and unique_id (service station). Can be null.
     */
    public EpgEvent getEvent(EpgEvent epgEvent)
    {
        return getEpgEvent("start_time LIKE ? AND unique_id LIKE ?", new String[]
            {
                Integer.toString(epgEvent.startTime), Integer.toString(epgEvent.station)
            });
    }

    /**
     * Inserts a single {@link EpgEvent} into the database table.
     * <br><br>
     * This methods checks on its own if the {@link EpgEvent} is already in the database.<br>
     * <strong>Caution: </strong>this method just converts the {@link EpgEvent#eventId} together
     * with {@link EpgEvent#station} to a unique id
     *
     * @param epgEvent The {@link EpgEvent} to insert
     * @return Whether the event was successfully inserted or not
     */
    public boolean insertSingleEvent(EpgEvent epgEvent)
    {
        SQLiteDatabase database = epgDatabase.getWriteAccess();
        if (containsEventFromDB(epgEvent))
            return false;
        int event_id = createUniqueEventId(epgEvent.station, epgEvent.eventId);
        ContentValues values = new ContentValues();
        values.put("unique_id", epgEvent.station);
        values.put("event_id", event_id);
        values.put("start_time", epgEvent.startTime);
        values.put("end_time", epgEvent.endTime);
        values.put("name", epgEvent.title);
        values.put("shortinfo", epgEvent.shortinfo);
        values.put("longinfo", epgEvent.longinfo);
        // As in insert(EpgEvent), genre and flags are stored as 0. Only id, times and texts come
        // from the event.
        values.put("genre", 0);
        values.put("acpectRatio16To9", 0);
        values.put("subtitle", 0);
        values.put("stereo_tone", 0);
        values.put("surround_tone", 0);
        values.put("ac3_tone", 0);
        int insert = (int) database.insert("epgEvents", "null", values);
        if (insert > 0)
            handler.post(epgDataChangedRunnable);
        return (insert > 0);
    }

    /**
     * Convenient {@code class} to hold index of {@link EpgEvent} specific table values
     */
    private static class EpgEventIndexHolder
    {
        int uidIndex;
        int eventIdIndex;
        int startTimeIndex;
        int endTimeIndex;
        int titleIndex;
        int shortinfoIndex;
        int longinfoIndex;
        int genreIndex;
        int aspectRatio16To9Index;
        int subtitleIndex;
        int stereoToneIndex;
        int surroundToneIndex;
        int ac3ToneIndex;

        /**
         * Each index comes from the column name and is -1 if the cursor lacks that column.
         */
        public static EpgEventIndexHolder from(Cursor cursor)
        {
            EpgEventIndexHolder holder = new EpgEventIndexHolder();
            holder.uidIndex = cursor.getColumnIndex("unique_id");
            holder.eventIdIndex = cursor.getColumnIndex("event_id");
            holder.startTimeIndex = cursor.getColumnIndex("start_time");
            holder.endTimeIndex = cursor.getColumnIndex("end_time");
            holder.titleIndex = cursor.getColumnIndex("name");
            holder.shortinfoIndex = cursor.getColumnIndex("shortinfo");
            holder.longinfoIndex = cursor.getColumnIndex("longinfo");
            holder.genreIndex = cursor.getColumnIndex("genre");
            holder.aspectRatio16To9Index = cursor.getColumnIndex("acpectRatio16To9");
            holder.subtitleIndex = cursor.getColumnIndex("subtitle");
            holder.stereoToneIndex = cursor.getColumnIndex("stereo_tone");
            holder.surroundToneIndex = cursor.getColumnIndex("surround_tone");
            holder.ac3ToneIndex = cursor.getColumnIndex("ac3_tone");
            return holder;
        }
    }
}
