/*
 * Defines the schema of the EPG database and lets Android's SQLiteOpenHelper create or upgrade the
 * file. Each nested class holds one table's name and column names, and the matching SQL_CREATE_
 * string builds that table from them. onCreate runs all five create statements for a new file,
 * while onUpgrade adds only what a version-1 file lacks. EpgAlarmsTable reuses
 * SQL_CREATE_EPG_ALARMS to recreate its table after dropping it.
 */
package de.zentanor.android.mecaremote.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class EpgDatabaseHelper extends SQLiteOpenHelper
{
    /*
     *
     *
     * BUILDER STATEMENTS
     *
     *
    **/
    private static final String CREATE_TABLE = "CREATE TABLE ";
    /**
     * Type and separator fragments begin with a space so they append straight after a column name;
     * for example, EpgEvents.COLUMN_NAME_START_TIME + INT_TYPE + COMMA_SEP yields "start_time
     * INTEGER, ".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE  = " INTEGER";
    private static final String COMMA_SEP = ", ";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String AUTOINCREMENT = " AUTOINCREMENT";

    // If you change the database schema, you must increment the database version.
    public static final int DB_VERSION = 2;
    /**
     * File name handed to SQLiteOpenHelper, which creates the file in the app's database directory
     * on first open.
     */
    public static final String DB_NAME = "EpgDataNew.db";

    /**
     * A null factory makes SQLite use its default cursor factory.
     */
    public EpgDatabaseHelper(Context context)
    {
        // context, name, factory, version
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; the new file is then stamped with
     * DB_VERSION, so onUpgrade does not run for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Creating epgTvSets table
        db.execSQL(SQL_CREATE_EPG_TV_SETS);
        Log.i("EpgDatabseHelper: ", "-->Create table : " + EpgTvSets.TABLE_NAME);

        // Creating epgEvents table
        db.execSQL(SQL_CREATE_EPG_EVENTS);
        Log.i("EpgDatabseHelper: ", "-->Create table : " + EpgEvents.TABLE_NAME);

        // Creating epgStations table
        db.execSQL(SQL_CREATE_EPG_STATIONS);
        Log.i("EpgDatabseHelper: ", "-->Create table : " + EpgStations.TABLE_NAME);

        // Create epgAlarms
        db.execSQL(SQL_CREATE_EPG_ALARMS);
        Log.i("EpgDatabseHelper: ", "-->Create table : " + EpgAlarms.TABLE_NAME);

        // Create epgRecordTimers
        db.execSQL(SQL_CREATE_EPG_RECORD_TIMERS);
        Log.i("EpgDatabseHelper: ", "-->Create table : " + EpgRecordTimers.TABLE_NAME);
    }

	// incremental upgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version-1 files lack the record-timers table, which fresh installs get from onCreate.
        // This step creates the table once when such a file is opened. A later version needs its
        // own guarded step here, placed in ascending order, so that a file several versions behind
        // gets every step.
        if (oldVersion < 2 && newVersion >= 2)
        {
            // Create epgRecordTimers
            db.execSQL(SQL_CREATE_EPG_RECORD_TIMERS);
        }
	}


    /*
     *
     *
     * TABLE DEFINITIONS
     *
     *
    **/
    /* Tv Sets holds information about known TV sets MeCa. */
    public abstract class EpgTvSets implements BaseColumns
    {
        /**
         * BaseColumns supplies the _ID name "_id" that the create statements use as the
         * autoincrement key.
         */
        public static final String TABLE_NAME = "epgTvSets";
        public static final String COLUMN_NAME_UDN  = "udn";
    }
    public static final String SQL_CREATE_EPG_TV_SETS =
            "CREATE TABLE " + EpgTvSets.TABLE_NAME + " (" +
                    EpgTvSets._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
                    EpgTvSets.COLUMN_NAME_UDN + " TEXT" +
                    ")";

    /* Epg Event Data holds every event. */
    public abstract class EpgEvents implements BaseColumns
    {
        public static final String TABLE_NAME = "epgEvents";
        /**
         * unique_id links an event to its station row, and event_id is the value alarms store to
         * point at an event.
         */
        public static final String COLUMN_NAME_UNIQUE_ID  = "unique_id";
        public static final String COLUMN_NAME_EVENT_ID  = "event_id";
        public static final String COLUMN_NAME_START_TIME = "start_time";
        public static final String COLUMN_NAME_END_TIME = "end_time";
        public static final String COLUMN_NAME_ASPECT_RATIO_16_TO_9  = "acpectRatio16To9";
        public static final String COLUMN_NAME_SUBTITLE = "subtitle";
        public static final String COLUMN_NAME_STEREO_TONE = "stereo_tone";
        public static final String COLUMN_NAME_SURROUND_TONE = "surround_tone";
        public static final String COLUMN_NAME_AC3_TONE = "ac3_tone";
        public static final String COLUMN_NAME_GENRE = "genre";
        /**
         * The title column is named "name", the same as EpgStations.COLUMN_NAME_NAME. A join that
         * selects both therefore returns two columns called "name", and getColumnIndex cannot tell
         * them apart, which is why EpgAlarmsTable.get reads the title by position.
         */
        public static final String COLUMN_NAME_TITLE = "name";
        public static final String COLUMN_NAME_SHORTINFO = "shortinfo";
        public static final String COLUMN_NAME_LONGINFO = "longinfo";
    }
    /**
     * Events have no _id column; rows are found by unique_id and event_id, and neither column has
     * a key or uniqueness constraint.
     */
    public static final String SQL_CREATE_EPG_EVENTS =
            "CREATE TABLE " + EpgEvents.TABLE_NAME + " (" +
                    EpgEvents.COLUMN_NAME_UNIQUE_ID + " INTEGER" + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_EVENT_ID + " INTEGER" + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_START_TIME + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_END_TIME + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_ASPECT_RATIO_16_TO_9 + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_SUBTITLE + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_STEREO_TONE + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_SURROUND_TONE + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_AC3_TONE + INT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_GENRE + TEXT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_SHORTINFO + TEXT_TYPE + COMMA_SEP +
                    EpgEvents.COLUMN_NAME_LONGINFO + TEXT_TYPE +
                    ")";

    /* Epg Station Data holds any station with a station code, station name mapping. */
    public abstract class EpgStations implements BaseColumns
    {
        public static final String TABLE_NAME = "epgStations";
        public static final String COLUMN_NAME_UNIQUE_ID  = "unique_id";
        public static final String COLUMN_NAME_NAME = "name";
    }
    /**
     * Stations have no key either, so a join of events to stations on unique_id returns one row
     * for each matching station row.
     */
    public static final String SQL_CREATE_EPG_STATIONS =
            "CREATE TABLE " + EpgStations.TABLE_NAME + " (" +
                    EpgStations.COLUMN_NAME_UNIQUE_ID + " INTEGER" + COMMA_SEP +
                    EpgStations.COLUMN_NAME_NAME + TEXT_TYPE +
            ")";

    /* Schedules user epg alarms. */
    public abstract class EpgAlarms implements BaseColumns
    {
        public static final String TABLE_NAME = "epgAlarms";
        public static final String COLUMN_NAME_EVENT_ID = "event_id";
    }
    /**
     * AUTOINCREMENT stops SQLite from reusing the _id of a deleted alarm while the table exists.
     * event_id is the only data column, so the title, time and station come from joins.
     */
    public static final String SQL_CREATE_EPG_ALARMS =
            "CREATE TABLE " + EpgAlarms.TABLE_NAME + " (" +
                    EpgAlarms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    EpgAlarms.COLUMN_NAME_EVENT_ID + INT_TYPE +
            ")";

    /* Schedules user epg record-timers. */
    public abstract class EpgRecordTimers implements BaseColumns
    {
        public static final String TABLE_NAME = "epgRecordTimers";
        public static final String COLUMN_NAME_EVENT_ID = "event_id";
        public static final String COLUMN_NAME_SYNCED_WITH_TV = "synced_with_tv";
        public static final String COLUMN_NAME_TIMER_TV_ID = "timer_tv_id";
    }
    /**
     * SQLite has no boolean type, so synced_with_tv holds a plain integer value.
     */
    public static final String SQL_CREATE_EPG_RECORD_TIMERS =
            "CREATE TABLE " + EpgRecordTimers.TABLE_NAME + " (" +
                    EpgRecordTimers._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    EpgRecordTimers.COLUMN_NAME_EVENT_ID + INT_TYPE + COMMA_SEP +
                    EpgRecordTimers.COLUMN_NAME_SYNCED_WITH_TV + INT_TYPE + COMMA_SEP +
                    EpgRecordTimers.COLUMN_NAME_TIMER_TV_ID + INT_TYPE +
                    ")";
}
