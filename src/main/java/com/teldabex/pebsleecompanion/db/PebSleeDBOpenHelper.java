/*
 * Defines the one sleep_data table and how it is built. onCreate runs each create statement in
 * array order. onUpgrade drops the table and then recreates it, so an upgrade discards every
 * stored row. The public column-name constants are shared with the queries in SleepDataDataHelper.
 */
package com.teldabex.pebsleecompanion.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PebSleeDBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "DB";

    public PebSleeDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The table and column names are compile-time string constants, so they can be used here
     * though they are declared further down. sid autoincrements, both times are required integers,
     * and the motion samples go in a BLOB column that may be null.
     */
    public String[] mCreateStements = {
              "create table " + SLEEP_DATA_TABLE
            + "("
            + SLEEP_DATA_COL_SID + " integer primary key autoincrement, "
            + SLEEP_DATA_COL_START_TIME + " integer not null, "
            + SLEEP_DATA_COL_END_TIME + " integer not null, "
            + SLEEP_DATA_COL_VALUES + " BLOB"
            + ");"
    };

    public String[] mDropStements = {
            "drop table " + SLEEP_DATA_TABLE + ";"
    };

    @Override
    public void onCreate(final SQLiteDatabase db) {

        for (int i = 0; i < mCreateStements.length; i++) {

            Log.d(TAG, "onCreate: execute statement: " + mCreateStements[i]);
            db.execSQL(mCreateStements[i]);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int piOldVersion, final int piNewVersion) {

        // The drop must come before the create, because creating a table that already exists
        // fails.
        for (int i = 0; i < mDropStements.length; i++) {

            Log.d(TAG, "onUpgrade: execute statement: " + mDropStements[i]);
            db.execSQL(mDropStements[i]);
        }

        for (int i = 0; i < mCreateStements.length; i++) {

            Log.d(TAG, "onUpgrade: execute statement: " + mCreateStements[i]);
            db.execSQL(mCreateStements[i]);
        }
    }

    /**
     * Column names used both by the create statement and by every query in SleepDataDataHelper, so
     * renaming one here renames it everywhere.
     */
    public static final String SLEEP_DATA_TABLE = "sleep_data";

    public static final String SLEEP_DATA_COL_SID = "sid";

    public static final String SLEEP_DATA_COL_START_TIME = "start_time";

    public static final String SLEEP_DATA_COL_END_TIME = "end_time";

    public static final String SLEEP_DATA_COL_VALUES = "motion_data";
}
