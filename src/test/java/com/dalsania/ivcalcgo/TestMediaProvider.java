/*
 * Serves MediaStore queries and deletes from an in-memory SQLite table kept in a static field. The
 * static helpers and the provider instance that Robolectric creates therefore see the same rows.
 * register() must run before addImage() or count(), and each call starts an empty table. Every URI
 * under the authority maps to this one table; insert, update and getType do nothing.
 */
package com.dalsania.ivcalcgo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store for tests: one images table that the picker queries and the app deletes
 * originals from. Register it with register() and add images with addImage().
 */
public class TestMediaProvider extends ContentProvider {

    /**
     * This is static because rows are added through the static helpers, but read through the
     * provider instance registered under the MediaStore authority.
     */
    private static SQLiteDatabase images;

    public static void register() {
        // A null path gives an in-memory database, so rows from an earlier register() are gone.
        images = SQLiteDatabase.create(null);
        images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, datetaken INTEGER)");
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
    }

    public static void addImage(File file, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The bucket id is the hash of the parent path. Images in one folder share it, while
        // ".../Screenshots" and ".../Screenshots2" get different ids.
        values.put(MediaStore.Images.Media.BUCKET_ID, file.getParentFile().getPath().hashCode());
        // The display name is only the folder's last segment, for example "Screenshots" for
        // Pictures/Screenshots.
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        images.insert("images", null, values);
    }

    public static int count() {
        return (int) android.database.DatabaseUtils.queryNumEntries(images, "images");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored, and the projection, selection and sort order go straight to SQLite
        // without any grouping.
        return images.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes work on the same table and return the number of rows removed, which count() then
        // reflects.
        return images.delete("images", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored from here; rows only come in through addImage().
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
