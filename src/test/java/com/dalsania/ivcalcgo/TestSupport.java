package com.dalsania.ivcalcgo;

import android.database.sqlite.SQLiteOpenHelper;

import com.dalsania.ivcalcgo.database.DatabaseHelper;
import com.dalsania.ivcalcgo.database.DatabaseHelper2;
import com.dalsania.ivcalcgo.database.TrayDatabaseHelper;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.ResultList;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.Pokemon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps the app's static fields from one test to the next: this drops the singletons,
 * so that each test starts with empty databases and lists. The other helpers start the app and
 * store results as the screens would.
 */
public class TestSupport {

    /**
     * Each listed class must have a static field named instance, or getDeclaredField throws
     * NoSuchFieldException.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseHelper.class, DatabaseHelper2.class, TrayDatabaseHelper.class,
                ResultList.class, GroupList.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            // Open helpers are closed before being dropped, so the old database connection does
            // not stay open.
            if (instance instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) instance).close();
            }
            field.set(null, null);
        }
    }

    /** Stores a scanned Pikachu (stardust 2500) as a screenshot result row. */
    public static void storeScan(PokemonDatabase database, int hp, int cp, long id) {
        // The copy and original paths are derived from id; no file is written to them.
        CalcEntry entry = new CalcEntry(25, new Pokemon("Pikachu", hp, cp, 2500, false, 0, Appraisal.empty()), new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy" + id + ".jpg").getPath(), "/original" + id + ".png", id);
        entry.comboId = id;
        entry.setState(1);
        database.insertScreenshotCombos(new ArrayList<>(Arrays.asList(entry)));
    }

    public static MainActivity start(Intent intent) {
        // The idle runs work posted during start, so the screen is ready when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    public static Fragment screen(MainActivity activity) {
        // The current screen is the fragment in the main container; null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    public static void idle(MainActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Lays out a list found under root, so that its rows can be tapped. */
    public static RecyclerView list(View root, int id) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        // A list has no rows to tap until measured and laid out. Only rows that fit in 1080x1920
        // are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
