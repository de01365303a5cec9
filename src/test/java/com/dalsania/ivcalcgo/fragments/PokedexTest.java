/*
 * Drives MainActivity into the Pokedex list and species pages. The tests check list rows with
 * types, sprites and localized names, and species pages with evolution tiers, candy, moves and
 * type matchups. They also check that following an evolution redraws the page, and that add mode
 * shows the Pokemon being added. openPokedex starts a new activity on each call, so a test can
 * change the locale and open the list again.
 */
package com.dalsania.ivcalcgo.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PokedexTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Stored before any activity starts, so every test here runs with the screenshot tutorial
        // off.
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Starts MainActivity, switches to the Pokedex tab and idles before reading the list; calling
     * it again builds a new activity that picks up the current default locale.
     */
    private RecyclerView openPokedex() {
        activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.navigation_pokedex).performClick();
        TestSupport.idle(activity);
        return TestSupport.list(activity.getWindow().getDecorView(), R.id.pokedex_recyclerview);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects texts depth first in child order; a view that is neither a TextView nor a ViewGroup
     * adds nothing.
     */
    private static ArrayList<String> texts(View root, int id) {
        ArrayList<String> texts = new ArrayList<>();
        collect(root.findViewById(id), texts);
        return texts;
    }

    private static void collect(View view, ArrayList<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void theListShowsEverySpeciesWithItsTypesAndLocalName() {
        RecyclerView list = openPokedex();
        // The adapter has 251 rows even though only some child views are laid out.
        assertEquals(251, list.getAdapter().getItemCount());
        View bulbasaur = list.getChildAt(0);
        assertEquals("#001 Bulbasaur", text(bulbasaur, R.id.fragment_pokedex_recyclerview_text));
        assertEquals("GRASS", text(bulbasaur, R.id.fragment_pokedex_recyclerview_type1));
        assertEquals("POISON", text(bulbasaur, R.id.fragment_pokedex_recyclerview_type2));
        // The row image must come from the built-in xxx1 drawable resource.
        assertEquals(R.drawable.xxx1, shadowOf(((ImageView) bulbasaur.findViewById(R.id.fragment_pokedex_recyclerview_image)).getDrawable()).getCreatedFromResId());
        // The fourth row has a single type, so its second type view is GONE rather than empty.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.fragment_pokedex_recyclerview_type2).getVisibility());

        Locale.setDefault(Locale.GERMAN);
        // A new activity is needed so the rows are built with the German name "Bisasam".
        assertEquals("#001 Bisasam", text(openPokedex().getChildAt(0), R.id.fragment_pokedex_recyclerview_text));
    }

    @Test
    public void aSpeciesPageShowsEvolutionsMovesAndMatchupsAndFollowsAnEvolution() {
        openPokedex().getChildAt(0).performClick();
        TestSupport.idle(activity);
        View page = activity.findViewById(R.id.fragment_pokedex_page_main_layout);
        assertEquals("#001\nBulbasaur", text(page, R.id.fragment_pokedex_individual_title));
        assertEquals("GRASS", text(page, R.id.fragment_pokedex_type1));
        // Each tier is read as the list of its TextView texts, so "[Venusaur]" means tier 3 holds
        // exactly one name.
        assertEquals("[Bulbasaur]", texts(page, R.id.fragment_pokedex_tier1_insert).toString());
        assertEquals("[Venusaur]", texts(page, R.id.fragment_pokedex_tier3_insert).toString());
        assertEquals("25 Candy", text(page, R.id.fragment_pokedex_tier2_candy));
        assertEquals("100 Candy", text(page, R.id.fragment_pokedex_tier3_candy));
        // The quick move list must contain Vine Whip with its type and power, 7; the charge move
        // container must hold exactly 3 children.
        assertTrue(texts(page, R.id.fragment_pokedex_quick_moves).containsAll(java.util.Arrays.asList("Vine Whip", "GRASS", "7")));
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.fragment_pokedex_charge_moves)).getChildCount());
        // Weaknesses are listed as type then multiplier, in this order; resistances are only
        // checked to contain GRASS at 0.64 x.
        assertEquals("[FIRE, 1.25 x, ICE, 1.25 x, FLYING, 1.25 x, PSYCHIC, 1.25 x]", texts(page, R.id.fragment_pokedex_weakto).toString());
        assertTrue(texts(page, R.id.fragment_pokedex_resistto).containsAll(java.util.Arrays.asList("GRASS", "0.64 x")));

        ((ViewGroup) page.findViewById(R.id.fragment_pokedex_tier2_insert)).getChildAt(0).performClick();
        assertEquals("#002\nIvysaur", text(page, R.id.fragment_pokedex_individual_title));
    }

    @Test
    public void aTwoStageFamilyHidesTheThirdTierAndAThreeStageOneShowsItAgain() {
        openPokedex();
        // The species is opened through the activity callback rather than a list tap; its second
        // tier holds 5 entries, and both the third tier and its arrow are GONE.
        activity.onSpeciesClicked(133);
        TestSupport.idle(activity);
        View page = activity.findViewById(R.id.fragment_pokedex_page_main_layout);
        assertEquals(5, ((LinearLayout) page.findViewById(R.id.fragment_pokedex_tier2_insert)).getChildCount());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_pokedex_tier3).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_pokedex_tier3_arrow).getVisibility());

        // Following species 1 on the same page must make the third tier VISIBLE again with
        // Venusaur in it.
        activity.onEvolutionClicked(1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_pokedex_tier3).getVisibility());
        assertEquals("[Venusaur]", texts(page, R.id.fragment_pokedex_tier3_insert).toString());
    }

    @Test
    public void inAddModeTheSpeciesPageShowsThePokemonBeingAdded() {
        // A stored scan of HP 48 and CP 432 is selected in the screenshot results and batch added,
        // which puts the app into add mode.
        TestSupport.storeScan(new PokemonDatabase(RuntimeEnvironment.getApplication()), 48, 432, 1);
        openPokedex();
        activity.findViewById(R.id.navigation_screenshots).performClick();
        TestSupport.idle(activity);
        TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview)
                .getChildAt(0).findViewById(R.id.screenshot_row_123_checkbox).performClick();
        activity.findViewById(R.id.batch_add_screenshots).performClick();
        TestSupport.idle(activity);
        activity.findViewById(R.id.navigation_pokedex).performClick();
        TestSupport.idle(activity);
        // Tapping the first species row in add mode shows a card for the Pokemon being added,
        // titled for Pikachu with HP 48, and cancel removes the card from the window.
        TestSupport.list(activity.getWindow().getDecorView(), R.id.pokedex_recyclerview).getChildAt(0).performClick();
        TestSupport.idle(activity);
        assertEquals("Adding Pikachu...", text(activity.getWindow().getDecorView(), R.id.add_pokemon_card_title));
        assertEquals("48", text(activity.getWindow().getDecorView(), R.id.add_pokemon_card_hp));
        activity.findViewById(R.id.add_pokemon_card_cancel).performClick();
        TestSupport.idle(activity);
        assertEquals(null, activity.findViewById(R.id.add_pokemon_card_title));
    }
}
