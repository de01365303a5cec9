/*
 * Checks the ResultList comparators on CalcEntry objects, each built around a Pokemon searched at
 * every level and given a scan state. Every comparator orders by its own key, puts state 4 entries
 * last whatever their key, and on equal keys puts state 1 before state 3. Results are compared as
 * name plus state strings, so order and states show together.
 */
package com.dalsania.ivcalcgo.utilities;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ResultListTest {

    /**
     * Stardust -1 and level -1 make the search run over every level; the name fills both text
     * fields, and the timestamp feeds the time sorts.
     */
    private static CalcEntry entry(String name, int hp, int cp, int state, long timestamp) {
        CalcEntry entry = new CalcEntry(0, new Pokemon(name, hp, cp, -1, false, -1, Appraisal.empty()), name, name, timestamp);
        entry.setState(state);
        return entry;
    }

    /**
     * Sorts a copy so the caller's list stays in its given order for the next comparator, and
     * renders each entry as name then state, for example Pikachu3.
     */
    private static List<String> sorted(List<CalcEntry> entries, Comparator<CalcEntry> comparator) {
        ArrayList<CalcEntry> copy = new ArrayList<>(entries);
        Collections.sort(copy, comparator);
        ArrayList<String> names = new ArrayList<>();
        for (CalcEntry entry : copy) {
            names.add(entry.pokemon.getName() + entry.getState());
        }
        return names;
    }

    @Test
    public void comparatorsSortByTheirKeyWithQueuedFirstAndErrorsLast() {
        CalcEntry pidgey = entry("Pidgey", 40, 300, 3, 1000);
        CalcEntry bulbasaur = entry("Bulbasaur", 50, 500, 3, 3000);
        CalcEntry pikachu = entry("Pikachu", 48, 432, 3, 2000);
        CalcEntry failed = entry("Abra", 30, 200, 4, 4000);
        // The input order is mixed, so no comparator can pass just by leaving the list as it came.
        List<CalcEntry> entries = Arrays.asList(pidgey, failed, bulbasaur, pikachu);

        assertEquals(Arrays.asList("Pikachu3", "Pidgey3", "Bulbasaur3", "Abra4"), sorted(entries, new ResultList.NameDescComparator()));
        assertEquals(Arrays.asList("Bulbasaur3", "Pidgey3", "Pikachu3", "Abra4"), sorted(entries, new ResultList.NameAscComparator()));
        // Here id order happens to match name order: Bulbasaur, Pidgey, Pikachu.
        assertEquals(Arrays.asList("Bulbasaur3", "Pidgey3", "Pikachu3", "Abra4"), sorted(entries, new ResultList.IdAscComparator()));
        assertEquals(Arrays.asList("Pikachu3", "Pidgey3", "Bulbasaur3", "Abra4"), sorted(entries, new ResultList.IdDescComparator()));
        // CP descending reads 500, 432, 300; HP below follows the same order with 50, 48, 40.
        assertEquals(Arrays.asList("Bulbasaur3", "Pikachu3", "Pidgey3", "Abra4"), sorted(entries, new ResultList.CpDescComparator()));
        assertEquals(Arrays.asList("Pidgey3", "Pikachu3", "Bulbasaur3", "Abra4"), sorted(entries, new ResultList.CpAscComparator()));
        assertEquals(Arrays.asList("Bulbasaur3", "Pikachu3", "Pidgey3", "Abra4"), sorted(entries, new ResultList.HpDescComparator()));
        assertEquals(Arrays.asList("Pidgey3", "Pikachu3", "Bulbasaur3", "Abra4"), sorted(entries, new ResultList.HpAscComparator()));
        // The failed scan is the newest, but goes last
        assertEquals(Arrays.asList("Bulbasaur3", "Pikachu3", "Pidgey3", "Abra4"), sorted(entries, new ResultList.TimestampDescComparator()));
        assertEquals(Arrays.asList("Pidgey3", "Pikachu3", "Bulbasaur3", "Abra4"), sorted(entries, new ResultList.TimestampAscComparator()));

        // Equal keys fall back to the state: a queued entry before a calculated one
        List<CalcEntry> tied = Arrays.asList(entry("Pidgey", 40, 300, 3, 0), entry("Pidgey", 40, 300, 1, 0));
        // The two entries share every key, so only state 1 against state 3 can decide.
        assertEquals("Pidgey1", sorted(tied, new ResultList.ValueDescComparator()).get(0));
        assertEquals("Pidgey1", sorted(tied, new ResultList.NameAscComparator()).get(0));
    }

    @Test
    public void valueSortReadsTheValueCachedWhenTheEntryWasCalculated() {
        CalcEntry low = entry("Pidgey", 40, 300, 3, 0);
        CalcEntry high = entry("Pikachu", 48, 432, 3, 0);
        // The test reads which entry has the higher cached value from the entries themselves, so
        // it checks only the direction of each sort.
        boolean lowFirst = low.cachedValue < high.cachedValue;
        List<String> descending = sorted(Arrays.asList(low, high), new ResultList.ValueDescComparator());
        assertEquals(lowFirst ? "Pikachu3" : "Pidgey3", descending.get(0));
        // The cached value equals the Pokemon's mean IV percent.
        assertEquals(low.pokemon.getIvPercent(), low.cachedValue, 1e-9);
        List<String> ascending = sorted(Arrays.asList(low, high), new ResultList.ValueAscComparator());
        // Ascending order must put first the entry that descending order put last.
        assertEquals(descending.get(1), ascending.get(0));
    }
}
