/*
 * Opens the SQLite file tray.db at schema version 3 through one shared helper. On first creation
 * it makes a TrayPreferences table of key/value text rows.
 */
package com.dalsania.ivcalcgo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrayDatabaseHelper extends SQLiteOpenHelper {

    private static TrayDatabaseHelper instance = null;

    private static final String DATABASE_NAME = "tray.db";
    private static final int DATABASE_VERSION = 3;


    private TrayDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the instance on the first call. Later calls return it and ignore their context
     * argument.
     */
    public static TrayDatabaseHelper getInstance(Context context) {

        if (instance == null) {

            // The singleton holds the application context rather than the caller's context
            instance = new TrayDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // KEY has no uniqueness constraint, so the same key may occupy several rows.
        db.execSQL("CREATE TABLE " + "TrayPreferences" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " KEY TEXT," +
                " VALUE TEXT)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
