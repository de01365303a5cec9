/*
 * Checks the IV search from end to end. A Pikachu's HP and CP are built from base stats plus IVs
 * and the CP multiplier table, then passed back to the constructor. The tests check that the
 * search finds those IVs within the stardust level band, keeps to a known level, keeps whole
 * levels for a fresh catch, applies appraisal filters and resolves spellings read by OCR. Each
 * match from getIvList is a double array of level index, stamina, attack, defence and percent. The
 * static game tables the search uses are checked against fixed values.
 */
package com.dalsania.ivcalcgo.utilities;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PokemonTest {

    // A level 20 Pikachu (base sta 70, atk 112, def 101) with sta 12, atk 15, def 10
    static final int HP = (int) Math.floor(82 * Pokemon.getCpMultipliers()[39]);
    /**
     * CP = floor(attack * sqrt(defence) * sqrt(stamina) * multiplier^2 / 10), with attack 112 + 15
     * = 127 and defence 101 + 10 = 111, which comes to 432.
     */
    static final int CP = (int) Math.floor(127 * Math.sqrt(111) * Math.sqrt(82) * Math.pow(Pokemon.getCpMultipliers()[39], 2) / 10);

    /**
     * Exact == comparisons hold because level indices and IVs are whole numbers stored in doubles.
     */
    private static boolean contains(ArrayList<double[]> ivs, int level, int sta, int atk, int def) {
        for (double[] iv : ivs) {
            if (iv[0] == level && iv[1] == sta && iv[2] == atk && iv[3] == def) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ivSearchFindsTheCombinationWithinTheStardustBand() {
        assertEquals(48, HP);
        assertEquals(432, CP);
        Pokemon pikachu = new Pokemon("PIKACHU", HP, CP, 2500, false, 0, Appraisal.empty());
        assertTrue(contains(pikachu.getIvList(), 39, 12, 15, 10));
        double total = 0;
        for (double[] iv : pikachu.getIvList()) {
            // Stardust 2500 covers levels 19 to 20.5, so every match must sit at index 37 to 40.
            assertTrue(Arrays.asList(37.0, 38.0, 39.0, 40.0).contains(iv[0]));
            // Percent is the IV sum over the maximum of 45; 12 + 15 + 10 gives about 82.2.
            assertEquals((iv[1] + iv[2] + iv[3]) / 45 * 100, iv[4], 1e-9);
            total += iv[4];
        }
        // The overall percent is the plain mean over all matches.
        assertEquals(total / pikachu.getMatchCount(), pikachu.getIvPercent(), 1e-9);
        assertEquals(25, pikachu.getSpeciesId());
        assertEquals("Pikachu", pikachu.getName());
        assertEquals(Arrays.asList(26, 172), pikachu.getPossibleIds());
    }

    @Test
    public void levelsComeFromTheKnownLevelOrTheDustBandAndFreshMeatKeepsWholeLevels() {
        Pokemon known = new Pokemon("Pikachu", HP, CP, 2500, false, 39, Appraisal.empty());
        for (double[] iv : known.getIvList()) {
            // A known level index pins every match to it, and index 39 reads back as level 20.
            assertEquals(39, iv[0], 0);
        }
        assertEquals(20.0, known.getLevel(), 0);
        Pokemon fresh = new Pokemon("Pikachu", HP, CP, 2500, true, 0, Appraisal.empty());
        assertTrue(fresh.getMatchCount() > 0);
        for (double[] iv : fresh.getIvList()) {
            // A fresh catch keeps only odd indices, which are whole levels, such as 39 for level
            // 20.
            assertEquals(1, (int) iv[0] % 2);
        }
        // Unknown stardust searches every level, so level 20 is still found
        assertTrue(contains(new Pokemon("Pikachu", HP, CP, -1, false, -1, Appraisal.empty()).getIvList(), 39, 12, 15, 10));
        // HP and CP never go below 10
        assertTrue(new Pokemon("Magikarp", 10, 10, 200, false, 0, Appraisal.empty()).getMatchCount() > 0);
        // Adding 500 to the CP leaves no combination in the band, and with no matches the percent
        // reads 0.
        assertEquals(0, new Pokemon("Pikachu", HP, CP + 500, 2500, false, 0, Appraisal.empty()).getIvPercent(), 0);
    }

    @Test
    public void appraisalFiltersTheMatches() {
        Appraisal attackBest = new Appraisal(4, 2, "Did not say anything", 4);
        Pokemon pikachu = new Pokemon("Pikachu", HP, CP, 2500, false, 0, attackBest);
        assertTrue(contains(pikachu.getIvList(), 39, 12, 15, 10));
        for (double[] iv : pikachu.getIvList()) {
            // Each surviving match must pass the same appraisal check that did the filtering.
            assertTrue(attackBest.matchesIvs((int) iv[1], (int) iv[2], (int) iv[3]));
        }
        // An appraisal that no combination fits empties the match list.
        assertEquals(0, new Pokemon("Pikachu", HP, CP, 2500, false, 0, new Appraisal(1, 0, "", 0)).getMatchCount());
    }

    @Test
    public void namesMatchInEveryLanguageAndSpellingOfTheOcr() {
        String[][] spellings = {{"Bulbizarre", "1"}, {"bisasam", "1"}, {"NidoranF", "29"}, {"NidoranM", "32"},
                {"Farfetch'd", "83"}, {"Mr. Mime", "122"}, {"M. Mime", "122"}, {"ho oh", "250"}};
        for (String[] spelling : spellings) {
            // The spelling is used as the failure message, so a broken case names itself;
            // translated names, lower case, gender suffixes, abbreviations and spaces must all
            // resolve to one id.
            assertEquals(spelling[0], Integer.parseInt(spelling[1]),
                    new Pokemon(spelling[0], 10, 10, -1, false, 0, Appraisal.empty()).getSpeciesId());
        }
        try {
            new Pokemon("Pikachoo", HP, CP, 2500, false, 0, Appraisal.empty());
            fail("a misspelled name must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tablesFollowTheGameData() {
        double[] cpm = Pokemon.getCpMultipliers();
        // Odd indices hold whole levels; even indices hold the half level between, the root of the
        // mean of the neighbouring squares.
        assertEquals(0.094, cpm[1], 0);
        assertEquals(0.7903, cpm[79], 0);
        assertEquals(0.79530001, cpm[81], 0);
        assertEquals(0.80030001, cpm[83], 0);
        assertEquals(Math.sqrt((0.094 * 0.094 + 0.16639787 * 0.16639787) / 2), cpm[2], 1e-12);
        // getCurve lists the levels a stardust cost covers; an unlisted cost such as 123 gives all
        // 79 levels.
        assertEquals(Arrays.asList(19f, 19.5f, 20f, 20.5f), Pokemon.getCurve(2500));
        assertEquals(79, Pokemon.getCurve(123).size());
        // For a listed cost, getStats gives the cost with its first and last whole level; an
        // unlisted cost yields one element.
        assertEquals(Arrays.asList(2500, 19, 20), Pokemon.getStats(2500));
        assertEquals(1, Pokemon.getStats(123).size());
        assertArrayEquals(new int[]{4, 7}, Pokemon.getTypes(1));
        // Fire attacks hit grass hard and water resists them
        assertEquals(1.25, Pokemon.getTypeChart()[4][1], 0);
        assertEquals(0.8, Pokemon.getTypeChart()[2][1], 0);
        // The tier numbers agree with the possible ids 26 and 172 found for Pikachu above.
        assertEquals(1, Pokemon.getEvolutionTiers()[172]);
        assertEquals(3, Pokemon.getEvolutionTiers()[26]);
        assertEquals(50, Pokemon.getEvolutionCandy()[25]);
        assertEquals("Raichu", Pokemon.getEnglishName(26));
        assertEquals(252, Pokemon.getNames().length);
    }
}
