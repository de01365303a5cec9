package com.dalsania.ivcalcgo;

import android.database.sqlite.SQLiteOpenHelper;

import com.dalsania.ivcalcgo.database.DatabaseHelper;
import com.dalsania.ivcalcgo.database.DatabaseHelper2;
import com.dalsania.ivcalcgo.database.TrayDatabaseHelper;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.ResultList;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static fields from one test to the next: this drops the singletons,
 * so that each test starts with empty databases and lists.
 */
public class TestSupport {

    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseHelper.class, DatabaseHelper2.class, TrayDatabaseHelper.class,
                ResultList.class, GroupList.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) instance).close();
            }
            field.set(null, null);
        }
    }
}
