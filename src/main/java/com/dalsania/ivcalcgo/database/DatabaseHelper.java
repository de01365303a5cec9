/*
 * Opens pokemon.db as one shared helper per process and creates its three tables the first time
 * the file is opened. pokemon_table and ivs_table both carry a pogoiv_id column; pokemon_table
 * also holds ball and list numbers, and screenshot_combo_table holds the results read from
 * screenshots.
 */
package com.dalsania.ivcalcgo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own data: the Pokemon in the box, their IV combinations and the screenshot results.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static DatabaseHelper instance = null;

    private static final String DATABASE_NAME = "pokemon.db";
    /**
     * Raising this version makes SQLiteOpenHelper call onUpgrade on existing installs. That method
     * has an empty body, so their tables would stay as first created.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding on to an
            // activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file does not yet exist. Later
        // schema edits here do not reach existing installs.
        db.execSQL("CREATE TABLE pokemon_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, pogoiv_id INTEGER,"
                + " pokeball_number INTEGER, pokeball_list_number INTEGER, pokemon_name TEXT, nickname TEXT,"
                + " pokemon_number INTEGER, hp INTEGER, cp INTEGER, stardust INTEGER, known_level INTEGER,"
                + " fresh_meat INTEGER, appr_overall INTEGER, appr_best INTEGER, appr_equal TEXT,"
                + " appr_extra INTEGER, screenshot_copy_path TEXT)");
        db.execSQL("CREATE TABLE ivs_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, pogoiv_id INTEGER,"
                + " level INTEGER, sta_iv INTEGER, atk_iv INTEGER, def_iv INTEGER, percent_perfect REAL)");
        db.execSQL("CREATE TABLE screenshot_combo_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " screenshot_id INTEGER, combo_id INTEGER, view_type INTEGER, trainer_level INTEGER,"
                + " time_created INTEGER, pokemon_name TEXT, hp INTEGER, cp INTEGER, stardust INTEGER,"
                + " fresh_meat INTEGER, known_level INTEGER, appr_overall INTEGER, appr_best INTEGER,"
                + " appr_equal TEXT, appr_extra INTEGER, screenshot_copy_path TEXT, screenshot_original_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
