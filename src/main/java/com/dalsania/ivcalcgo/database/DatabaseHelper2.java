/*
 * Opens moves.db as one shared helper per process. The first time the file is opened, onCreate
 * creates the movesets table and the two move tables and fills them row by row from the two asset
 * files. All three tables are keyed by dex number or move name.
 */
package com.dalsania.ivcalcgo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The moves database, filled on create from assets/movesets.csv (dex number; quick moves; charge
 * moves) and assets/moves.csv (table; name; type; power).
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {

    private static DatabaseHelper2 instance = null;

    private static final String DATABASE_NAME = "moves.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Holds the application context given by getInstance. Only onCreate uses it, to open the asset
     * files.
     */
    private Context context;

    private DatabaseHelper2(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static DatabaseHelper2 getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper2(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE movesets (pokemon_number INTEGER PRIMARY KEY, basic_atk TEXT, charge_atk TEXT)");
        db.execSQL("CREATE TABLE basicatk (name TEXT PRIMARY KEY, type INTEGER, power INTEGER)");
        db.execSQL("CREATE TABLE chargeatk (name TEXT PRIMARY KEY, type INTEGER, power INTEGER)");
        // Try-with-resources closes both readers, even when parsing throws.
        try (BufferedReader movesets = new BufferedReader(new InputStreamReader(context.getAssets().open("movesets.csv"), "UTF-8"));
             BufferedReader moves = new BufferedReader(new InputStreamReader(context.getAssets().open("moves.csv"), "UTF-8"))) {
            String line;
            while ((line = movesets.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so "1;a;" still yields three fields
                // with an empty charge list.
                String[] row = line.split(";", -1);
                ContentValues values = new ContentValues();
                values.put("pokemon_number", Integer.parseInt(row[0]));
                values.put("basic_atk", row[1]);
                values.put("charge_atk", row[2]);
                db.insert("movesets", null, values);
            }
            while ((line = moves.readLine()) != null) {
                // The first field names the target table, so it must be basicatk or chargeatk. For
                // example "basicatk;X;3;50" inserts X with type 3 and power 50.
                String[] row = line.split(";");
                ContentValues values = new ContentValues();
                values.put("name", row[1]);
                values.put("type", Integer.parseInt(row[2]));
                values.put("power", Integer.parseInt(row[3]));
                // SQLiteDatabase.insert returns -1 instead of throwing on a failed row, such as a
                // duplicate name, so that row is silently skipped.
                db.insert(row[0], null, values);
            }
        } catch (IOException e) {
            // Any read or parse failure aborts onCreate. SQLiteOpenHelper runs onCreate in a
            // transaction, so no half-filled tables remain and creation is retried on the next
            // open.
            throw new IllegalStateException("Cannot read the moves data", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
