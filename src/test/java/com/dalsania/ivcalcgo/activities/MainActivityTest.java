/*
 * Drives MainActivity under Robolectric: starting up, tab switching, the settings extra, and
 * adding scan results to balls. Each test resets the singletons, then stores scan rows and balls
 * in PokemonDatabase before starting the activity, because those rows must already exist when it
 * starts. Clicks are followed by idling the main looper. Assertions read the shown fragment, the
 * ResultList and GroupList singletons, and the database.
 */
package com.dalsania.ivcalcgo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.fragments.PokeboxFragment;
import com.dalsania.ivcalcgo.fragments.PokedexFragment;
import com.dalsania.ivcalcgo.fragments.ScreenshotFragment;
import com.dalsania.ivcalcgo.fragments.SettingsFragment;
import com.dalsania.ivcalcgo.services.FloatingHead;
import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.ResultList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private PokemonDatabase database;

    @Before
    public void setUp() throws Exception {
        // Static helpers and lists from a previous test would otherwise carry over, so the counts
        // below start from what this test stores.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        database = new PokemonDatabase(context);
        // The screenshot tutorial flag is set to false before any activity starts.
        new PreferenceStore(context).putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startLoadsTheStoredDataAndMovesBetweenTheScreens() {
        // One scan row and one Pokemon saved in a ball, which is why ResultList and GroupList are
        // each expected to hold one entry after start.
        TestSupport.storeScan(database, 48, 432, 1);
        database.insertPokemons(new ArrayList<>(Arrays.asList(new Pokemon("Pikachu", 48, 432, 2500, false, 0, Appraisal.empty()))),
                new ArrayList<>(Arrays.asList(4L)), new ArrayList<>(Arrays.asList(0L)));
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        assertTrue(TestSupport.screen(activity) instanceof ScreenshotFragment);
        assertEquals(1, ResultList.getInstance().size());
        assertEquals(1, GroupList.getInstance().size());
        // Starting the activity also starts the FloatingHead service.
        assertEquals(FloatingHead.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The visit ends on Screenshots, so every click moves away from the screen that was shown
        // before it.
        int[] tabs = {R.id.navigation_pokebox, R.id.navigation_pokedex, R.id.navigation_settings, R.id.navigation_screenshots};
        Class<?>[] screens = {PokeboxFragment.class, PokedexFragment.class, SettingsFragment.class, ScreenshotFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            TestSupport.idle(activity);
            assertEquals(screens[i], TestSupport.screen(activity).getClass());
            // The selected tab's label shows whole, on one line
            assertEquals(1, ((TextView) activity.findViewById(tabs[i]).findViewById(android.support.design.R.id.largeLabel)).getLineCount());
        }
    }

    @Test
    public void theSettingsExtraOpensSettingsAtStartAndWhileRunning() {
        Intent settings = new Intent(context, MainActivity.class).putExtra("MAINA_ACTIVITY_EXTRA", "LAUNCH_SETTINGS");
        assertTrue(TestSupport.screen(TestSupport.start(settings)) instanceof SettingsFragment);

        // Without the extra, the activity starts on Screenshots. newIntent then delivers the extra
        // to the running activity, which must switch screens by itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.screen(controller.get()) instanceof ScreenshotFragment);
        controller.newIntent(settings);
        TestSupport.idle(controller.get());
        assertTrue(TestSupport.screen(controller.get()) instanceof SettingsFragment);
    }

    @Test
    public void batchResultsGoToANewBallAndLeaveTheResults() throws Exception {
        TestSupport.storeScan(database, 48, 432, 1);
        TestSupport.storeScan(database, 49, 443, 2);
        // With DELETE_AFTER_ADDING on, adding the checked results should also remove their scan
        // rows.
        new PreferenceStore(context).putBoolean("DELETE_AFTER_ADDING", true);
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // The list is laid out at 1080x1920, so rows 0 and 1 exist as child views and their
        // checkboxes can be tapped.
        RecyclerView results = TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview);
        results.getChildAt(0).findViewById(R.id.screenshot_row_123_checkbox).performClick();
        results.getChildAt(1).findViewById(R.id.screenshot_row_123_checkbox).performClick();
        activity.findViewById(R.id.batch_add_screenshots).performClick();
        TestSupport.idle(activity);

        assertTrue(TestSupport.screen(activity) instanceof PokeboxFragment);
        // With two results checked, the add screen shows the count instead of a single card.
        assertEquals("2 Pokemon", ((TextView) activity.findViewById(R.id.add_pokemon_batch_number)).getText().toString());
        activity.findViewById(R.id.add_to_new_pokeball_fab).performClick();
        TestSupport.idle(activity);

        // The new ball holds both Pokemon in memory and in the database, and the results list is
        // emptied.
        assertEquals(1, GroupList.getInstance().size());
        assertEquals(2, GroupList.getInstance().get(0).size());
        assertEquals(2, database.getPokeballs().get(0).size());
        assertEquals(0, ResultList.getInstance().size());
        // The scan rows are still there when the click returns. The loop waits at most 100 × 20 ms
        // = 2 s, idling the looper each turn, and stops as soon as the table is empty.
        for (int i = 0; i < 100 && database.getScreenshotCombos().size() > 0; i++) {
            Thread.sleep(20);
            TestSupport.idle(activity);
        }
        assertEquals(0, database.getScreenshotCombos().size());
        // Back in view mode
        assertTrue(activity.findViewById(R.id.add_pokemon_batch_number) == null);
    }

    @Test
    public void aSingleResultJoinsTheTappedBallAndCancelLeavesAddMode() {
        // An existing ball with one Pikachu, plus one scan with CP 443 to add to it.
        database.insertPokemons(new ArrayList<>(Arrays.asList(new Pokemon("Pikachu", 48, 432, 2500, false, 0, Appraisal.empty()))),
                new ArrayList<>(Arrays.asList(4L)), new ArrayList<>(Arrays.asList(0L)));
        TestSupport.storeScan(database, 49, 443, 1);
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview).getChildAt(0).findViewById(R.id.screenshot_row_123_checkbox).performClick();
        activity.findViewById(R.id.batch_add_screenshots).performClick();
        TestSupport.idle(activity);

        // A single checked result shows a card with the Pokemon's name and CP.
        assertEquals("Adding Pikachu...", ((TextView) activity.findViewById(R.id.add_pokemon_card_title)).getText().toString());
        assertEquals("443", ((TextView) activity.findViewById(R.id.add_pokemon_card_cp)).getText().toString());
        // Tapping the first ball adds the result to that ball, giving two in memory and in the
        // database. ResultList still has its one entry, so it can be checked again below.
        TestSupport.list(activity.getWindow().getDecorView(), R.id.pokebox_recyclerview).getChildAt(0).performClick();
        TestSupport.idle(activity);

        assertEquals(2, GroupList.getInstance().get(0).size());
        assertEquals(2, database.getPokeballs().get(0).size());
        assertEquals(1, ResultList.getInstance().size());

        activity.findViewById(R.id.navigation_screenshots).performClick();
        TestSupport.idle(activity);
        TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview).getChildAt(0).findViewById(R.id.screenshot_row_123_checkbox).performClick();
        // Without external storage the card shows the placeholder picture
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        activity.findViewById(R.id.batch_add_screenshots).performClick();
        TestSupport.idle(activity);
        // The card falls back to R.drawable.xxx1 when storage is not available.
        assertEquals(R.drawable.xxx1, shadowOf(((ImageView) activity.findViewById(R.id.add_pokemon_card_image)).getDrawable()).getCreatedFromResId());
        // Cancel closes the add card and adds nothing, so the ball keeps its two Pokemon.
        activity.findViewById(R.id.add_pokemon_card_cancel).performClick();
        TestSupport.idle(activity);
        assertTrue(activity.findViewById(R.id.add_pokemon_card_title) == null);
        assertEquals(1, GroupList.getInstance().size());
        assertEquals(2, GroupList.getInstance().get(0).size());
    }
}
