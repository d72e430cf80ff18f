package de.zentanor.android.mecaremote.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StringConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stations are looked up by unique_id. The schema created in truncate has no key constraint, so
 * duplicates are kept out only by the contains checks before each insert.
 */
public class EpgStationsTable implements EpgTable<Station> {

    private EpgDatabase epgDatabase;

    public EpgStationsTable(EpgDatabase epgDatabase) {
        this.epgDatabase = epgDatabase;
    }

    public void deleteTable() {
        this.epgDatabase.getWriteAccess().execSQL("DROP TABLE epgStations");
    }

    @Override
    public List<Integer> getAll() {

        Cursor c = epgDatabase.getReadAccess().query("epgStations",
                new String[]{"unique_id"},
                null, null, null, null, null);
        List<Integer> epgChannels = new ArrayList<Integer>();

        try {
            // Move cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return epgChannels;
        }
        // If the cursor does not have any rows, return.
        if (c.getCount() == 0) {
            c.close();
            return epgChannels;
        }
        // Get the column index of the queried database column.
        final int COLUMN_UNIQUE_ID_INDEX = c.getColumnIndex("unique_id");
        // Insert all the rows into a list.
        while (!c.isAfterLast()) {
            epgChannels.add(c.getInt(COLUMN_UNIQUE_ID_INDEX));
            c.moveToNext();
        }
        c.close();

        return epgChannels;
    }

    @Override
    public int getCount() {
        Cursor c = this.epgDatabase.getReadAccess().query(
                "epgStations",
                new String[]{"unique_id"}
                , null, null, null, null, null, null);

        try {
            // Move cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return 0;
        }
        int count = c.getCount();
        c.close();

        return count;
    }

    @Override
    public void remove(Station channel) {

        // Removing of stations is not supported.
    }

    public boolean tableExists() {

        // Reads sqlite_master, so it works whether or not epgStations has rows. It can be checked
        // before deleteTable or truncate, whose DROP TABLE throws when the table is missing.
        Cursor c = this.epgDatabase.getWriteAccess().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'epgStations'", null);
        int count = c.getCount();
        c.close();

        return (count != 0);
    }

    /**
     * Drops and recreates the epgStations table.
     */
    @Override
    public void truncate() {

        SQLiteDatabase syncAccess = this.epgDatabase.getWriteAccess();
        Log.i("EpgStationsTable: ", "called  truncate...");
        // DROP TABLE without IF EXISTS throws if epgStations does not exist. In that case the
        // table is not recreated.
        syncAccess.execSQL("DROP TABLE epgStations");
        Log.i("EpgStationsTable: ", "first drop...");
        syncAccess.execSQL("CREATE TABLE epgStations"
                + " (unique_id INTEGER, name TEXT)");
        Log.i("EpgStationsTable: ", "than recreate...");
    }

    public void updateStationName(Station station, String stationName) {
        SQLiteDatabase syncAccess = this.epgDatabase.getWriteAccess();
        String selection = "unique_id LIKE ?";
        String[] selectionArgs = {String.valueOf(station.uid)};
        // Create a new map of values, where column names are the keys.
        ContentValues values = new ContentValues();
        values.put("name", stationName);

        syncAccess.update("epgStations",
                values, selection, selectionArgs);
    }

    @Override
    public boolean contains(Station station) {
        // Try to obtain a cursor pointing to a station with the specified id.
        SQLiteDatabase sqLiteDatabase = this.epgDatabase.getReadAccess();
        Cursor c = sqLiteDatabase.query("epgStations",
                new String[]{"unique_id"},
                "unique_id LIKE ?",
                new String[]{String.valueOf(station.uid)}, null, null, null, null);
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

    @Override
    public Station get(int id) {

        // Get the station with the specified id.
        Cursor c = epgDatabase.getReadAccess().query("epgStations",
                new String[]{"unique_id", "name"},
                "unique_id LIKE ?",
                new String[]{Integer.toString(id)}, null, null, null);
        try {
            // Move the cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return null;
        }
        // Return null if the cursor has not been found any station.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        // Get the column indices of the queried database columns.
        final int COLUMN_UNIQUE_ID_INDEX = c.getColumnIndex("unique_id");
        final int COLUMN_NAME_INDEX = c.getColumnIndex("name");
        // Create a station from the queried database columns.
        final Station station = new Station();
        station.uid = c.getInt(COLUMN_UNIQUE_ID_INDEX);
        // The name is converted with the charCode of a freshly built Station. charCode is not
        // stored in this table, so the conversion uses the value a new Station starts with.
        station.name = StringConverter.getBytesOfCharCode(c.getString(COLUMN_NAME_INDEX), station.charCode);
        c.close();
        // Return the requested station.
        return station;
    }


    @Override
    public int insert(Station station) {

        final SQLiteDatabase writeAccess = this.epgDatabase.getWriteAccess();

        // Write-ahead logging is enabled before the duplicate check, so it is switched on even
        // when -1 is returned.
        this.epgDatabase.enableWriteAheadLogging(true);

        // Don't insert the station if it already exists in the database.
        if (contains(station)) {
            return -1;
        }
        // Create a map and fill it with the station values.
        final ContentValues values = new ContentValues();
        values.put("unique_id", station.uid);
        values.put("name", station.getName());
        return (int) writeAccess.insert("epgStations", "null", values);
    }


    @Override
    public boolean insert(List<Station> stations) {

        // A null list returns false. An empty list also returns false, because result stays -1.
        if (stations == null) {
            return false;
        }
        final SQLiteDatabase writeAccess = this.epgDatabase.getWriteAccess();
        int i = 0, j = 0;
        final int SIZE_TO_INSERT = 20;
        long result = -1;

        this.epgDatabase.enableWriteAheadLogging(true);

        // Example: 45 stations are written in three transactions covering indices 0-19, 20-39 and
        // 40-44, and i goes 0, 20, 40, 45. Skipped duplicates still advance j, so each pass
        // consumes up to 20 list entries.
        while (i < stations.size()) {
            // Insert the stations in transactions of up to SIZE_TO_INSERT entries.
            writeAccess.beginTransaction();
            for (j = 0; j < SIZE_TO_INSERT && i + j < stations.size(); j++) {

                // Don't insert the station if it already exists in the database.
                Station station = stations.get(i + j);
                if (contains(station)) {
                    continue;
                }
                // Create a map and fill it with the station values.
                final ContentValues values = new ContentValues();
                values.put("unique_id", station.uid);
                values.put("name", station.getName());
                result = writeAccess.insert("epgStations", "null", values);
            }
            i += j;
            writeAccess.setTransactionSuccessful();
            writeAccess.endTransaction();
        }
        // result holds only the outcome of the last insert actually made. It stays -1, and false
        // is returned, when every station was already present.
        return result > 0;
    }
}
