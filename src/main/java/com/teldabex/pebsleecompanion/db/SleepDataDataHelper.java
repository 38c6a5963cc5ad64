/*
 * Static data access over sleep_data, using the shared connection from DBManager. Queries match,
 * delete and export rows by start time. storeDataIfNecessary inserts only when no row has the same
 * start and end time. fetchAllRecords caches its result in a static list, and a successful insert
 * or delete clears that cache so the next fetch reads the table again.
 */
package com.teldabex.pebsleecompanion.db;

import static com.teldabex.pebsleecompanion.db.PebSleeDBOpenHelper.SLEEP_DATA_COL_END_TIME;
import static com.teldabex.pebsleecompanion.db.PebSleeDBOpenHelper.SLEEP_DATA_COL_START_TIME;
import static com.teldabex.pebsleecompanion.db.PebSleeDBOpenHelper.SLEEP_DATA_COL_VALUES;
import static com.teldabex.pebsleecompanion.db.PebSleeDBOpenHelper.SLEEP_DATA_TABLE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.getpebble.android.kit.util.SyncData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SleepDataDataHelper {

    private static final String TAG = "DB";

    /**
     * Matches start and end exactly, so a row with the same start but a different end is not
     * counted.
     */
    private static final String SELECT_COUNT_BY_START_END_DATE = "select count(*) from "
            + SLEEP_DATA_TABLE + " where "
            + SLEEP_DATA_COL_START_TIME+ " = ? and "
            + SLEEP_DATA_COL_END_TIME + " = ?";

    /**
     * Newest first, so the list returned by fetchAllRecords is ordered by descending start time.
     */
    private static final String SELECT_ALL = "select "
            + SLEEP_DATA_COL_START_TIME+ ","
            + SLEEP_DATA_COL_END_TIME + ","
            + SLEEP_DATA_COL_VALUES
            + " from " + SLEEP_DATA_TABLE
            + " order by " + SLEEP_DATA_COL_START_TIME + " DESC";

    /**
     * Can match several rows; exportRecord reads only the first.
     */
    private static final String SELECT_BY_START_TIME = "select "
            + SLEEP_DATA_COL_START_TIME+ ","
            + SLEEP_DATA_COL_END_TIME + ","
            + SLEEP_DATA_COL_VALUES
            + " from " + SLEEP_DATA_TABLE
            + " where " + SLEEP_DATA_COL_START_TIME + " = ?";

    /**
     * Removes every row with that start time, whatever its end time.
     */
    private static final String DELETE_BY_START_DATE = "delete from " + SLEEP_DATA_TABLE + " where " + SLEEP_DATA_COL_START_TIME + " = ?";

    /**
     * Cache for fetchAllRecords; null means it must be reloaded. Cache hits return this same list
     * object, so callers that change it change what later calls get.
     */
    private static ArrayList<SyncData> allData = null;

    public static boolean hasRecordsForPeriod(long startTime, long endTime) {

        Log.d(TAG, "hasRecordsForPeriod(" + startTime + ", " + endTime + ")");

        SQLiteDatabase db = DBManager.getInstance().getDatatabase();

        // The times are bound as text, but the column's integer affinity makes SQLite compare them
        // as numbers.
        String[] selectionArgs = {String.valueOf(startTime), String.valueOf(endTime)};

        Cursor c = db.rawQuery(SELECT_COUNT_BY_START_END_DATE, selectionArgs);

        try {

            // count(*) always yields one row; any count above zero, such as 2 for duplicated rows,
            // gives true.
            if (c.moveToFirst()) {
                int count = c.getInt(0);

                if (count > 0) {
                    return true;
                }
            }

        } finally {
            // Runs on the early return as well, so the cursor is closed on every path.
            c.close();
        }

        return false;
    }

    public static final boolean deleteRecords(Long startDate) {

        SQLiteDatabase db = DBManager.getInstance().getDatatabase();

        Object args[] = new Object[]{
                startDate
        };

        try {
            // Any failure is caught and reported as false, and the cache is then left as it was.
            db.execSQL(DELETE_BY_START_DATE, args);
        } catch (Throwable e) {

            return false;

        }

        // Cleared only after a successful delete.
        allData = null;

        return true;
    }

    public static List<SyncData> fetchAllRecords() {

        Log.d(TAG, "fetchAllRecords()");

        ArrayList<SyncData> ret = new ArrayList<>();

        // Cache hit: the cached list itself is returned, not a copy.
        if (allData != null) {

            Log.d(TAG, "fetchAllRecords(): cache hit");

            ret = allData;

        } else {
            SQLiteDatabase db = DBManager.getInstance().getDatatabase();

            Cursor cursor = db.rawQuery(SELECT_ALL, new String[]{});

            try {

                while (cursor.moveToNext()) {

                    // Column indexes follow the SELECT_ALL projection: 0 is the start time, 1 the
                    // end time, 2 the blob.
                    int startTime = cursor.getInt(0);
                    int endTime = cursor.getInt(1);
                    byte[] data = cursor.getBlob(2);

                    SyncData syncData = new SyncData(startTime, endTime, data);

                    ret.add(syncData);
                }

            } finally {
                cursor.close();
            }

            // An empty table caches an empty, non-null list, so later calls hit the cache until an
            // insert or delete.
            allData = ret;
        }

        return ret;
    }


    public static boolean insertSleepData(SyncData data) {

        Log.d(TAG, "insertSleepData(SyncData[" + data.getStartDateAsLong() +  ", " + data.getEndDateAsLong() + ", " + data.countValues() + "])");

        SQLiteDatabase db = DBManager.getInstance().getDatatabase();

        ContentValues cv = new ContentValues();

        try {
            cv.put(SLEEP_DATA_COL_START_TIME, data.getStartDateAsLong());
            cv.put(SLEEP_DATA_COL_END_TIME, data.getEndDateAsLong());
            cv.put(SLEEP_DATA_COL_VALUES, data.getValuesAsByteArray());

            // insertOrThrow raises on a failed insert instead of returning -1, and the catch turns
            // that into false.
            db.insertOrThrow(SLEEP_DATA_TABLE, null, cv);

        } catch (Throwable e) {

            return false;

        } finally {
            // In finally, so the values are cleared on success and on failure.
            cv.clear();
        }

        // Only a successful insert invalidates the cache.
        allData = null;

        return true;
    }

    public static boolean storeDataIfNecessary(SyncData data) {

        Log.d(TAG, "storeDataIfNecessary(SyncData[" + data.getStartDateAsLong() +  ", " + data.getEndDateAsLong() + ", " + data.countValues() + "])");

        // Returns true whenever no matching row existed, whatever insertSleepData reports.
        if (!hasRecordsForPeriod(data.getStartDateAsLong(), data.getEndDateAsLong())) {
            insertSleepData(data);
            return true;
        }

        return false;
    }

    /**
     * Writes one record, looked up by start time, as a CSV file in the root of external storage
     * and returns its file Uri. It returns null when no row matches or the file cannot be opened.
     */
    public static Uri exportRecord(long startDate) {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        SyncData dataItem = null;

        SQLiteDatabase db = DBManager.getInstance().getDatatabase();

        Cursor cursor = db.rawQuery(SELECT_BY_START_TIME, new String[]{String.valueOf(startDate)});

        try {

            if (cursor.moveToNext()) {

                int startTime = cursor.getInt(0);
                int endTime = cursor.getInt(1);
                byte[] data = cursor.getBlob(2);

                dataItem = new SyncData(startTime, endTime, data);
            }

        } finally {
            cursor.close();
        }

        if (dataItem == null) {
            return null;
        }

        try {
            // For start 1000 and end 2000 the file is export-1000-2000.csv.
            String relExportFile = "export-" + dataItem.getStartDateAsLong() + "-" + dataItem.getEndDateAsLong() + ".csv";
            String absExportFile = path + File.separator + relExportFile;

            File f = new File(absExportFile);

            PrintWriter pw = new PrintWriter(f);

            pw.println("Timestamp,Motion Value");

            // Timestamps begin at the record's start time. For start 1000 the rows are 1000, 1060,
            // 1120, and so on. The int cast truncates each value, so 3.7 is written as 3.
            long timestamp = dataItem.getStartDateAsLong();
            for (double motionVal : dataItem.getValuesOrdered()) {
                pw.println(timestamp + "," + (int) motionVal);
                // one motion value per 60 seconds
                timestamp += (60);
            }

            // Closing flushes the writer, so the Uri is returned only after the contents are
            // written.
            pw.close();

            return Uri.fromFile(f);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
