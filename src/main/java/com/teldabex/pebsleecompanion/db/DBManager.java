/*
 * Holds one process-wide writable connection to the "pebslee" SQLite database, opened through
 * PebSleeDBOpenHelper. init must run before any getInstance call, which otherwise throws; a second
 * init replaces the instance with a new connection.
 */
package com.teldabex.pebsleecompanion.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private static DBManager ourInstance = null;

    private static final String DB_NAME = "pebslee";

    private static final int DB_VERSION = 1;

    private final SQLiteDatabase db;

    public static DBManager getInstance() {

        if (ourInstance == null) {
            throw new RuntimeException("DBManager not initialized.");
        }

        return ourInstance;
    }

    public static void init(Context context) {
        ourInstance = new DBManager(context);
    }

    private DBManager(Context context) {

        PebSleeDBOpenHelper helper =
                new PebSleeDBOpenHelper(context, DB_NAME, null, DB_VERSION);

        // Opening the database here makes the helper run onCreate on first use, or onUpgrade when
        // the stored version is below DB_VERSION.
        db = helper.getWritableDatabase();
    }

    public SQLiteDatabase getDatatabase() {

        return this.db;
    }

}
