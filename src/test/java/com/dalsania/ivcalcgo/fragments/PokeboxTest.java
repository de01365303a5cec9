/*
 * Drives MainActivity into the box screen with three stored balls and checks the sort menu,
 * deleting a ball by long press, and opening a species by tap. setUp stores Pikachu, Pidgey and
 * Bulbasaur in groups 1, 2 and 3, turns the screenshot tutorial preference off, starts the
 * activity and opens the box. The sort checks read the order from the GroupList singleton and the
 * choice saved under POKEBOX_SORT_ORDER. The locale is reset after each test because the sort test
 * changes the JVM default.
 */
package com.dalsania.ivcalcgo.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PokeboxTest {

    private PokemonDatabase database;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        database = new PokemonDatabase(RuntimeEnvironment.getApplication());
        // Ball 1 Pikachu (#25), ball 2 Pidgey (#16), ball 3 Bulbasaur (#1)
        database.insertPokemons(new ArrayList<>(Arrays.asList(new Pokemon("Pikachu", 48, 432, 2500, false, 0, Appraisal.empty()),
                        new Pokemon("Pidgey", 10, 10, -1, false, 0, Appraisal.empty()), new Pokemon("Bulbasaur", 10, 10, -1, false, 0, Appraisal.empty()))),
                new ArrayList<>(Arrays.asList(1L, 2L, 3L)), new ArrayList<>(Arrays.asList(0L, 0L, 0L)));
        // Turned off before the activity starts so the screenshot tutorial is off for every test
        // here.
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
        activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.navigation_pokebox).performClick();
        TestSupport.idle(activity);
    }

    @After
    public void tearDown() {
        // Locale.setDefault changes state for the whole JVM, so the alphabetical test's French
        // locale must not carry into later tests.
        Locale.setDefault(Locale.US);
    }

    /**
     * Applies a menu item through the current screen's onOptionsItemSelected, then returns the
     * species ids in GroupList order followed by the saved sort key, such as "1 16 25
     * SORT_NUMERICAL_ASC".
     */
    private String sortBy(int item) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        TestSupport.screen(activity).onOptionsItemSelected(toolbar.getMenu().findItem(item));
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < GroupList.getInstance().size(); i++) {
            order.append(GroupList.getInstance().get(i).getSpeciesId()).append(' ');
        }
        return order.toString().trim() + " " + new PreferenceStore(activity).getString("POKEBOX_SORT_ORDER", null);
    }

    @Test
    public void theSortMenuOrdersTheBallsSavesTheOrderAndTogglesItsDirection() {
        assertEquals(3, TestSupport.list(activity.getWindow().getDecorView(), R.id.pokebox_recyclerview).getChildCount());
        assertEquals("1 16 25 SORT_NUMERICAL_ASC", sortBy(R.id.sort_pokebox_numerical));
        // Choosing the same sort again flips its direction and saves the new key.
        assertEquals("25 16 1 SORT_NUMERICAL_DESC", sortBy(R.id.sort_pokebox_numerical));
        // Time sorting starts descending: Bulbasaur, stored last, comes first, giving "1 16 25".
        assertEquals("1 16 25 SORT_TIME_DESC", sortBy(R.id.sort_pokebox_time));
        assertEquals("25 16 1 SORT_TIME_ASC", sortBy(R.id.sort_pokebox_time));
        // Alphabetical in English gives Bulbasaur, Pidgey, Pikachu, so "1 16 25"; the French names
        // below reorder the same three species.
        assertEquals("1 16 25 SORT_ALPHA_ASC", sortBy(R.id.sort_pokebox_alpha));
        assertEquals("25 16 1 SORT_ALPHA_DESC", sortBy(R.id.sort_pokebox_alpha));
        Locale.setDefault(Locale.FRENCH);
        // Bulbizarre, Pikachu, Roucool
        assertEquals("1 25 16 SORT_ALPHA_ASC", sortBy(R.id.sort_pokebox_alpha));

        // Averages may tie, so both IV directions are checked pairwise with >= and <= rather than
        // against a fixed order.
        String ivDescending = sortBy(R.id.sort_pokebox_IV);
        for (int i = 1; i < 3; i++) {
            assertEquals(true, GroupList.getInstance().get(i - 1).getAverageValue() >= GroupList.getInstance().get(i).getAverageValue());
        }
        assertEquals("SORT_IV_DESC", ivDescending.substring(ivDescending.lastIndexOf(' ') + 1));
        sortBy(R.id.sort_pokebox_IV);
        for (int i = 1; i < 3; i++) {
            assertEquals(true, GroupList.getInstance().get(i - 1).getAverageValue() <= GroupList.getInstance().get(i).getAverageValue());
        }

        // The saved order is applied when the box opens again
        java.util.Collections.reverse(GroupList.getInstance());
        activity.findViewById(R.id.navigation_pokebox).performClick();
        TestSupport.idle(activity);
        assertEquals(true, GroupList.getInstance().get(0).getAverageValue() < GroupList.getInstance().get(2).getAverageValue());
    }

    @Test
    public void aLongPressDeletesTheBall() {
        RecyclerView balls = TestSupport.list(activity.getWindow().getDecorView(), R.id.pokebox_recyclerview);
        long deleted = GroupList.getInstance().get(0).getGroupId();
        // A long press on the first row asks for confirmation; the positive button deletes the
        // ball from GroupList at once.
        balls.getChildAt(0).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(activity);
        assertEquals(2, GroupList.getInstance().size());
        // The stored rows can lag behind the in-memory list, so the test idles up to 100 times
        // until the database shows two balls.
        for (int i = 0; i < 100 && database.getPokeballs().size() > 2; i++) {
            TestSupport.idle(activity);
        }
        assertEquals(2, database.getPokeballs().size());
        assertEquals(null, database.getPokeballs().findByGroupId(deleted));
    }

    @Test
    public void tappingABallOutsideAddModeOpensItsSpecies() {
        // The first row at open time is Pikachu, so a tap outside add mode opens the #025 species
        // page.
        TestSupport.list(activity.getWindow().getDecorView(), R.id.pokebox_recyclerview).getChildAt(0).performClick();
        TestSupport.idle(activity);
        assertEquals("#025\nPikachu", ((TextView) activity.findViewById(R.id.fragment_pokedex_individual_title)).getText().toString());
    }
}
