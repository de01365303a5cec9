/*
 * Keeps typed settings as rows of a SQLite table named TrayPreferences, with a KEY column and a
 * VALUE column, reached through the instance that TrayDatabaseHelper.getInstance returns. Every
 * getter calls readValue, which gives the first matching row's VALUE as text or null; the typed
 * getters then parse that text and fall back to the caller's default when the key is absent or the
 * text doesn't parse. Every setter first updates rows with that key and inserts a new row only
 * when the update changed none, so repeated writes to one key don't add rows.
 */
package com.dalsania.ivcalcgo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PreferenceStore {

    TrayDatabaseHelper dbHelper;
    Context context;

    public PreferenceStore (Context context) {
        this.context = context;
        dbHelper = TrayDatabaseHelper.getInstance(context);
    }

    /**
     * Returns null when no row has the key; if several rows match, only the first one the cursor
     * yields is used, and the cursor is closed before returning.
     */
    private String readValue(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("TrayPreferences",
                new String[] {"VALUE"},
                "KEY = ?",
                new String[] {key}, null, null, null);
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public float getFloat(String key, float defaultValue) {
        String result = readValue(key);
        if (result != null) {
            try {
                // Accepts a decimal comma, so "1,5" parses as 1.5; any parse failure, such as
                // "abc", yields the default.
                result = result.replace(",", ".");
                return Float.parseFloat(result);
            } catch (Exception e) { }
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String result = readValue(key);
        if (result != null) {
            try {
                // Text such as "2.0" or an empty string fails to parse and yields the default.
                return Integer.parseInt(result);
            } catch (Exception e) {}
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        String result = readValue(key);
        if (result != null) {
            return result;
        } else {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String result = readValue(key);
        if (result != null) {
            // Case is ignored, so "TRUE" reads as true; any other text, such as "1" or "yes",
            // yields the default.
            if (result.equalsIgnoreCase("true")) {
                return true;
            } else if (result.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }


    public boolean putFloat(String key, float value) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues insert = new ContentValues();
        insert.put("KEY", key);
        insert.put("VALUE", value);
        // Update returns the number of rows changed; only when that is 0 is an insert tried, and
        // an insert result of -1 signals failure, making the method return false.
        if (db.update("TrayPreferences", insert, "KEY" + "=?", new String[]{key}) == 0) {
            if (db.insert("TrayPreferences", null, insert) == -1) {
                return false;
            }
        }
        return true;
    }

    public boolean putInt(String key, int value) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues insert = new ContentValues();
        insert.put("KEY", key);
        insert.put("VALUE", value);
        if (db.update("TrayPreferences", insert, "KEY" + "=?", new String[]{key}) == 0) {
            if (db.insert("TrayPreferences", null, insert) == -1) {
                return false;
            }
        }
        return true;
    }

    public boolean putString(String key, String value) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues insert = new ContentValues();
        insert.put("KEY", key);
        insert.put("VALUE", value);
        if (db.update("TrayPreferences", insert, "KEY" + "=?", new String[]{key}) == 0) {
            if (db.insert("TrayPreferences", null, insert) == -1) {
                return false;
            }
        }
        return true;
    }

    public boolean putBoolean(String key, boolean value) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Stored as "true" or "false", the exact forms getBoolean matches.
        String insertValue = String.valueOf(value);
        ContentValues insert = new ContentValues();
        insert.put("KEY", key);
        insert.put("VALUE", insertValue);
        if (db.update("TrayPreferences", insert, "KEY" + "=?", new String[]{key}) == 0) {
            if (db.insert("TrayPreferences", null, insert) == -1) {
                return false;
            }
        }
        return true;
    }

}
