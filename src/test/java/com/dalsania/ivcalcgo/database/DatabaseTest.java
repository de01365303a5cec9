/*
 * Robolectric tests of the storage layer. They cover moves per species, Pokemon saved into balls
 * with their shared IV rows, screenshot entries, file deletion that waits until nothing refers to
 * a file, and the string-backed preference store. Each test starts from reset singletons and a new
 * PokemonDatabase over the application context. Data goes in through the insert methods and is
 * read back through the getters, so each test checks what survives a round trip.
 */
package com.dalsania.ivcalcgo.database;

import android.content.Context;
import android.database.DatabaseUtils;

import com.dalsania.ivcalcgo.TestMediaProvider;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Move;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.PokemonGroup;
import com.dalsania.ivcalcgo.utilities.ResultList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;
    private PokemonDatabase database;

    @Before
    public void setUp() throws Exception {
        // Runs before the PokemonDatabase is built, so the database and the singletons read later
        // (DatabaseHelper, GroupList) are set up after the reset.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        database = new PokemonDatabase(context);
    }

    /**
     * Only HP, CP and the copy path vary; stardust stays 2500 and the other arguments stay fixed,
     * so test Pokemon differ just where a test needs them to.
     */
    private static Pokemon pikachu(int hp, int cp, String copy) {
        return new Pokemon("Pikachu", hp, cp, 2500, false, 0, Appraisal.empty(), copy);
    }

    /**
     * Trainer level 25 and screenshot id 99 are checked after the round trip in
     * screenshotEntriesRoundTripWithTheirState; the state is 4 for an entry without a Pokemon and
     * 3 otherwise, which that test reads back.
     */
    private static CalcEntry entry(Pokemon pokemon, String copy, String original, long comboId) {
        CalcEntry entry = new CalcEntry(25, pokemon, copy, original, 1234);
        entry.comboId = comboId;
        entry.screenshotId = 99;
        entry.setState(pokemon == null ? 4 : 3);
        return entry;
    }

    /**
     * Boxes varargs into the ArrayList<Long> that insertPokemons takes for its two id lists;
     * longs(5, 5) gives [5, 5].
     */
    private static ArrayList<Long> longs(long... values) {
        ArrayList<Long> list = new ArrayList<>();
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    @Test
    public void movesOfASpeciesComeWithTheirTypesAndPowers() {
        // Index 0 of the returned array holds the quick moves and index 1 the charge moves;
        // species 1 has exactly 2 quick and 3 charge moves.
        ArrayList<Move>[] moves = new MoveRepository(context).loadMoves(1);
        // Each move becomes name/type/power, so "Vine Whip/4/7" pins all three fields at once; the
        // type is compared as its number.
        ArrayList<String> quick = describe(moves[0]);
        assertTrue(quick.toString(), quick.containsAll(Arrays.asList("Vine Whip/4/7", "Tackle/0/12")));
        assertEquals(2, quick.size());
        assertEquals(3, moves[1].size());

        // A species of the second generation, whose moves come from the later game master
        moves = new MoveRepository(context).loadMoves(152);
        // Species 152 has 2 quick moves; its charge list is checked with containsAll, so extra
        // moves or a different order still pass.
        assertEquals(2, moves[0].size());
        ArrayList<String> charge = describe(moves[1]);
        assertTrue(charge.toString(), charge.containsAll(Arrays.asList("Energy Ball/4/90", "Grass Knot/4/90", "Body Slam/0/40")));
    }

    /**
     * Builds the strings in list order; callers compare with containsAll, so the order of moves
     * returned does not matter.
     */
    private static ArrayList<String> describe(ArrayList<Move> moves) {
        ArrayList<String> described = new ArrayList<>();
        for (Move move : moves) {
            described.add(move.getName() + "/" + move.getType() + "/" + move.getPower());
        }
        return described;
    }

    @Test
    public void aBallKeepsItsMembersTheirCommonIvsAndItsNickname() {
        Pokemon first = pikachu(48, 432, "");
        // The same Pikachu half a level later
        Pokemon second = pikachu(49, 443, "");
        // Both Pikachu go into group 5, with 0 and 1 in the second list, so they form one ball of
        // two members.
        database.insertPokemons(new ArrayList<>(Arrays.asList(first, second)), longs(5, 5), longs(0, 1));

        GroupList balls = database.getPokeballs();
        assertEquals(1, balls.size());
        assertEquals(2, balls.get(0).size());
        assertEquals(5, balls.get(0).getGroupId());
        assertEquals(25, balls.get(0).getSpeciesId());

        // Every common IV row must appear in both members' own IV lists, comparing indices 1 to 3
        // of each row.
        ArrayList<double[]> common = database.getIvs(5);
        boolean hasOwnIvs = false;
        for (double[] iv : common) {
            // The 12/15/10 combination must be among the common rows, so the intersection cannot
            // be empty.
            hasOwnIvs |= iv[1] == 12 && iv[2] == 15 && iv[3] == 10;
            boolean inFirst = false, inSecond = false;
            for (double[] own : first.getIvList()) {
                inFirst |= own[1] == iv[1] && own[2] == iv[2] && own[3] == iv[3];
            }
            for (double[] own : second.getIvList()) {
                inSecond |= own[1] == iv[1] && own[2] == iv[2] && own[3] == iv[3];
            }
            assertTrue(inFirst && inSecond);
        }
        assertTrue(hasOwnIvs);
        // Having fewer rows than the first Pokemon alone shows that the second member narrowed the
        // candidates.
        assertTrue(common.size() < first.getMatchCount());

        // Put back into its own slot, a Pokemon keeps one set of IV rows
        database.insertPokemon(first, 5, 0);
        database.insertPokemons(new ArrayList<>(Arrays.asList(first)), longs(5), longs(0));
        assertEquals(first.getMatchCount() + second.getMatchCount(), DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getReadableDatabase(), "ivs_table"));
        assertEquals(common.size(), database.getIvs(5).size());

        // Nicknames are set per group id, and getPokeballs reads them back.
        database.updateNickname("Sparky", 5);
        assertEquals("Sparky", database.getPokeballs().get(0).getNickname());
        database.deleteAll();
        assertEquals(0, database.getPokeballs().size());
    }

    @Test
    public void aStoredPokemonThatNoLongerMatchesIsDroppedOnLoad() {
        // Pikachu at HP 48 and CP 2000, stored under group 1, is missing from getPokeballs; only
        // the valid Pikachu in group 2 loads as a ball.
        Pokemon impossible = pikachu(48, 2000, "");
        database.insertPokemons(new ArrayList<>(Arrays.asList(impossible, pikachu(48, 432, ""))), longs(1, 2), longs(0, 0));
        GroupList balls = database.getPokeballs();
        assertEquals(1, balls.size());
        assertEquals(2, balls.get(0).getGroupId());
    }

    @Test
    public void screenshotEntriesRoundTripWithTheirState() {
        database.insertScreenshotCombos(new ArrayList<>(Arrays.asList(entry(pikachu(48, 432, "/copy.jpg"), "/copy.jpg", "/original.png", 7),
                entry(null, "/blank.jpg", "/blank.png", 8))));
        // Entries come back in insertion order, so index 0 is the entry with comboId 7 and index 1
        // the entry without a Pokemon.
        ResultList entries = database.getScreenshotCombos();
        assertEquals(2, entries.size());
        CalcEntry read = entries.get(0);
        assertEquals(3, read.getState());
        assertEquals(7, read.comboId);
        assertEquals(99, read.screenshotId);
        assertEquals(25, read.trainerLevel);
        assertEquals("/copy.jpg", read.screenshotCopyPath);
        assertEquals("/original.png", read.screenshotOriginalPath);
        assertEquals(432, read.pokemon.getCp());
        assertEquals(48, read.pokemon.getHp());
        assertEquals(2500, read.pokemon.getStardust());
        // The entry saved without a Pokemon keeps state 4 and reads back with a null pokemon.
        assertEquals(4, entries.get(1).getState());
        assertNull(entries.get(1).pokemon);
    }

    @Test
    public void filesAreDeletedOnlyWhenNothingRefersToThemAnyMore() throws Exception {
        TestMediaProvider.register();
        // Two entries share one copy file and one original image, which is registered with the
        // test media provider, so deletion can be checked against what still refers to them.
        File copy = new File(context.getExternalFilesDir(null), "shared.jpg");
        File original = new File(context.getExternalFilesDir(null), "original.png");
        assertTrue(copy.createNewFile());
        TestMediaProvider.addImage(original, 1);
        CalcEntry one = entry(pikachu(48, 432, copy.getPath()), copy.getPath(), original.getPath(), 1);
        CalcEntry two = entry(pikachu(48, 432, copy.getPath()), copy.getPath(), original.getPath(), 2);
        database.insertScreenshotCombos(new ArrayList<>(Arrays.asList(one, two)));
        // Set after the entries are stored and before any deletion, so each deleteScreenshotCombos
        // call below sees the option on.
        new PreferenceStore(context).putBoolean("DELETE_ORIGINAL_SCREENSHOT", true);

        // With entry two still stored, deleting entry one keeps the shared copy and leaves the
        // original's media entry in place.
        database.deleteScreenshotCombos(new ArrayList<>(Arrays.asList(one)));
        assertTrue(copy.exists());
        assertEquals(1, TestMediaProvider.count());

        // A Pokemon in the box still shows the copy
        Pokemon boxed = two.pokemon;
        // The boxed Pokemon carries the copy path. Once entry two is deleted, the original leaves
        // the media store because no entry refers to it, but the copy stays.
        database.insertPokemons(new ArrayList<>(Arrays.asList(boxed)), longs(3), longs(0));
        database.deleteScreenshotCombos(new ArrayList<>(Arrays.asList(two)));
        assertTrue(copy.exists());
        assertEquals(0, TestMediaProvider.count());

        PokemonGroup ball = database.getPokeballs().get(0);
        // Deleting the ball removes the last reference to the copy, and only then does the file
        // go.
        database.deletePokeballGroup(ball);
        assertFalse(copy.exists());
    }

    @Test
    public void preferencesParseWhatTheyStoreAndFallBackOtherwise() {
        // All values are stored as strings and parsed when read, so one key is reused across
        // types.
        PreferenceStore preferences = new PreferenceStore(context);
        preferences.putString("a", "1,5");
        // "1,5" reads as the float 1.5, so a comma works as the decimal separator; as an int it
        // cannot be parsed and the default 7 comes back.
        assertEquals(1.5f, preferences.getFloat("a", 0f), 0);
        assertEquals(7, preferences.getInt("a", 7));
        preferences.putString("a", "TRUE");
        // "TRUE" reads as true whatever its case, while "yes" reads as false.
        assertTrue(preferences.getBoolean("a", false));
        preferences.putString("a", "yes");
        assertFalse(preferences.getBoolean("a", false));
        // An empty string is stored and returned as is; storing null makes the default come back.
        preferences.putString("a", "");
        assertEquals("", preferences.getString("a", "default"));
        preferences.putString("a", null);
        assertEquals("default", preferences.getString("a", "default"));
        preferences.putInt("a", 40);
        assertEquals(40, preferences.getInt("a", 0));
        assertEquals(2.5f, preferences.getFloat("missing", 2.5f), 0);
    }
}
