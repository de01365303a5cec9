/*
 * Checks Appraisal.matchesIvs and findStatIndex one constructor argument at a time. The other
 * arguments stay at 0 or an empty string, so each test isolates one rule. matchesIvs takes three
 * IV values. By the test names, the first int sets a sum range, the second int a best stat, the
 * string a stat named beside it and the last int a tier for the highest value.
 */
package com.dalsania.ivcalcgo.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppraisalTest {

    @Test
    public void sumRangesSplitTheTotal() {
        // Range 1 accepts a total of 22 (7+7+8) but not 23, range 2 accepts 23 but not 30, range 3
        // accepts 30 but not 37, and range 4 accepts 37.
        assertTrue(new Appraisal(1, 0, "", 0).matchesIvs(7, 7, 8));
        assertFalse(new Appraisal(1, 0, "", 0).matchesIvs(7, 8, 8));
        assertTrue(new Appraisal(2, 0, "", 0).matchesIvs(7, 8, 8));
        assertFalse(new Appraisal(2, 0, "", 0).matchesIvs(10, 10, 10));
        assertTrue(new Appraisal(3, 0, "", 0).matchesIvs(10, 10, 10));
        assertFalse(new Appraisal(3, 0, "", 0).matchesIvs(15, 15, 7));
        assertTrue(new Appraisal(4, 0, "", 0).matchesIvs(15, 15, 7));
    }

    @Test
    public void bestStatAndTheStatNamedBesideIt() {
        // Best stat 1 holds for (9, 9, 3), where the first value ties for highest. Best stat 3
        // fails there because the third value, 3, is the lowest.
        assertTrue(new Appraisal(0, 1, "", 0).matchesIvs(9, 9, 3));
        assertFalse(new Appraisal(0, 3, "", 0).matchesIvs(9, 9, 3));
        // A second stat named must tie the best one
        assertTrue(new Appraisal(0, 1, "Attack", 0).matchesIvs(9, 9, 3));
        assertFalse(new Appraisal(0, 1, "Defence", 0).matchesIvs(9, 9, 3));
        assertTrue(new Appraisal(0, 2, "HP", 0).matchesIvs(9, 9, 3));
        assertTrue(new Appraisal(0, 2, "Defence", 0).matchesIvs(3, 9, 9));
        // "Did not say anything" means the best stat stands alone
        assertFalse(new Appraisal(0, 1, "Did not say anything", 0).matchesIvs(9, 9, 3));
        assertTrue(new Appraisal(0, 1, "Did not say anything", 0).matchesIvs(9, 8, 3));
    }

    @Test
    public void tiersBoundTheHighestStat() {
        // Tier 1 accepts a highest value of 7 but not 8, tier 2 accepts 12 but not 13, tier 3
        // accepts 14 but not 15, and tier 4 accepts 15 but rejects 14.
        assertTrue(new Appraisal(0, 0, "", 1).matchesIvs(7, 0, 7));
        assertFalse(new Appraisal(0, 0, "", 1).matchesIvs(8, 0, 0));
        assertTrue(new Appraisal(0, 0, "", 2).matchesIvs(12, 0, 0));
        assertFalse(new Appraisal(0, 0, "", 2).matchesIvs(13, 0, 0));
        assertTrue(new Appraisal(0, 0, "", 3).matchesIvs(0, 14, 13));
        assertFalse(new Appraisal(0, 0, "", 3).matchesIvs(0, 15, 0));
        assertTrue(new Appraisal(0, 0, "", 4).matchesIvs(0, 0, 15));
        assertFalse(new Appraisal(0, 0, "", 4).matchesIvs(14, 14, 14));
    }

    @Test
    public void statIndexCountsWithinTheListWithoutTheBestStat() {
        // With best stat 1, "Attack" gives index 1. With best stat 2, "Defence" gives 2, and with
        // best stat 3, "Attack" gives 2. "Did not say anything" gives 3, while an unknown name or
        // best stat 0 gives 0.
        assertEquals(1, new Appraisal(0, 1, "Attack", 0).findStatIndex());
        assertEquals(3, new Appraisal(0, 1, "Did not say anything", 0).findStatIndex());
        assertEquals(2, new Appraisal(0, 2, "Defence", 0).findStatIndex());
        assertEquals(2, new Appraisal(0, 3, "Attack", 0).findStatIndex());
        assertEquals(0, new Appraisal(0, 3, "nothing known", 0).findStatIndex());
        assertEquals(0, new Appraisal(0, 0, "Attack", 0).findStatIndex());
    }
}
