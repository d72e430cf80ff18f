package de.zentanor.android.mecaremote.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Each tv set is stored as a udn string. get and getAll work with the generated _id instead of the
 * udn.
 */
public class EpgTvSetsTable implements EpgTable<String> {

    private EpgDatabase epgDatabase;

    public EpgTvSetsTable(EpgDatabase epgDatabase) {
        this.epgDatabase = epgDatabase;
    }

    @Override
    public List<Integer> getAll() {
        Cursor c = this.epgDatabase.getReadAccess().query("epgTvSets",
                new String[]{"_id"},
                null, null, null, null, null, null);
        List<Integer> epgTvSets = new ArrayList<Integer>();

        try {
            // Move cursor to the first row.
            c.moveToFirst();
        } catch (SQLiteException e) {
            c.close();
            return epgTvSets;
        }
        // If the cursor does not have any rows, return.
        if (c.getCount() == 0) {
            c.close();
            return epgTvSets;
        }
        // Get the column index of the queried database column.
        final int COLUMN_ID_INDEX = c.getColumnIndex("_id");
        // Insert all the rows into a list.
        while (!c.isAfterLast()) {
            epgTvSets.add(c.getInt(COLUMN_ID_INDEX));
            c.moveToNext();
        }
        c.close();
        return epgTvSets;
    }

    @Override
    public int getCount() {
        Cursor c = this.epgDatabase.getReadAccess().query(
                "epgTvSets", null, null, null, null, null, null, null);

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
    public boolean insert(List<String> udns) {

        // Inserting lists is not supported.
        return false;
    }

    @Override
    public void truncate() {
        final SQLiteDatabase syncAccess = this.epgDatabase.getWriteAccess();
        // DROP TABLE without IF EXISTS throws if epgTvSets does not exist.
        syncAccess.execSQL("DROP TABLE epgTvSets");
        syncAccess.execSQL("CREATE TABLE epgTvSets (_id INTEGER PRIMARY KEY AUTOINCREMENT, udn TEXT)");
    }

    @Override
    public boolean contains(String udn) {
        // Try to obtain a cursor pointing to a tv set with the specified udn.
        SQLiteDatabase sqLiteDatabase = this.epgDatabase.getReadAccess();
        // SQLite LIKE ignores ASCII letter case by default. So udns that differ only in case count
        // as the same tv set here and in remove.
        Cursor c = sqLiteDatabase.query("epgTvSets",
                new String[]{"_id"},
                "udn LIKE ?",
                new String[]{udn}, null, null, null, null);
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
    public String get(int id) {

        // Get the tv set with the specified id.
        Cursor c = this.epgDatabase.getReadAccess().query("epgTvSets",
                new String[]{"udn"},
                "_id LIKE ?",
                new String[]{Integer.toString(id)}, null, null, null, null);

        try {
            // Move the cursor to the first row.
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
        final int COLUMN_UDN_INDEX = c.getColumnIndex("udn");
        // Get the udn from the queried database columns.
        String udn = c.getString(COLUMN_UDN_INDEX);
        c.close();

        // Return the requested udn.
        return udn;
    }

    @Override
    public void remove(String udn) {

        SQLiteDatabase syncAccess = this.epgDatabase.getWriteAccess();
        String selection = "udn LIKE ?";
        String[] selectionArgs = {udn};
        syncAccess.delete("epgTvSets", selection, selectionArgs);
    }

    @Override
    public int insert(String udn) {

        final SQLiteDatabase writeAccess = this.epgDatabase.getWriteAccess();

        // Don't insert the tv set if it already exists in the database.
        if (contains(udn)) {
            return -1;
        }
        // Create a map and fill it with the tv set values.
        final ContentValues values = new ContentValues();
        values.put("udn", udn);
        // Returns the new _id cast to int, or -1 when the insert fails.
        return (int) writeAccess.insert("epgTvSets", "null", values);
    }
}
