/*
 * Gives the app one shared entry point to its EPG SQLite database. getInstance creates the single
 * instance on its first call and returns that same object afterwards. The constructor builds one
 * EpgDatabaseHelper and five table objects, each handed this instance. The table classes, as
 * EpgAlarmsTable shows, call back into getReadAccess and getWriteAccess, which delegate to the
 * helper, so they all share one helper.
 */
package de.zentanor.android.mecaremote.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class EpgDatabase
{
    private static EpgDatabase instance;

    private EpgDatabaseHelper dbHelper;

    /**
     * Field initializers run before the constructor body, so these three tables are built while
     * dbHelper is still null; their constructors must not open the database.
     */
    private EpgTvSetsTable epgTvSetsTable = new EpgTvSetsTable(this);
    private EpgEventsTable epgEventsTable = new EpgEventsTable(this);
    private EpgStationsTable epgStationsTable = new EpgStationsTable(this);
    private EpgAlarmsTable epgAlarmsTable;
    private EpgRecordTimersTable epgRecordTimersTable;


    /*
     *
     *
     * C O N S T R U C T O R
     *
     *
    **/
    /**
     * EpgDatabase
     *
     * @param context
     */
    private EpgDatabase(Context context)
    {
        Log.i("EpgDatabase: ", "create new EpgStationsTable instance...");

        epgAlarmsTable = new EpgAlarmsTable(this);
        epgRecordTimersTable = new EpgRecordTimersTable(this);

        dbHelper = new EpgDatabaseHelper(context);
    }

    public static EpgDatabase getInstance(Context context)
    {
        // The instance, and with it the context from the first call, is kept for the rest of the
        // process; context arguments on later calls are ignored.
        if (instance == null)
        {
            instance = new EpgDatabase(context);
        }

        return instance;
    }




    /*
     *
     *
     * P U B L I C  M E T H O D S
     *
     *
    **/
    /**
     * Enables or disables write ahead logging on the database.
     *
     * @param enable boolean
     */
    public void enableWriteAheadLogging(boolean enable) {

        // An IllegalStateException from the helper is printed and then swallowed, so callers
        // cannot tell whether the setting took effect.
        try {
            dbHelper.setWriteAheadLoggingEnabled(enable);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    public EpgAlarmsTable getEpgAlarmsTable()
    {
        return epgAlarmsTable;
    }

    public EpgEventsTable getEpgEventsTable()
    {
        return epgEventsTable;
    }

    public EpgRecordTimersTable getEpgRecordTimersTable()
    {
        return epgRecordTimersTable;
    }

	public EpgStationsTable getEpgStationsTable()
    {
        return epgStationsTable;
    }

    public EpgTvSetsTable getEpgTvSetsTable()
    {
        return epgTvSetsTable;
    }

    /**
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getReadAccess()
    {
        // SQLiteOpenHelper opens the database lazily here, running onCreate or onUpgrade on the
        // first open.
        return dbHelper.getReadableDatabase();
    }

    /**
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getWriteAccess()
    {
        return dbHelper.getWritableDatabase();
    }
}
