/*
 * Keeps the app's PokemonGroup objects in one shared list and supplies comparators for ordering
 * them. getInstance creates an empty list on first use, and setInstance swaps in another, so every
 * later getInstance caller sees the replacement. Each comparator orders by group id, species id,
 * localized species name or average value, ascending or descending, and returns 0 on equal keys.
 */
package com.dalsania.ivcalcgo.utilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * A singleton to store the PokemonGroups
 */
public class GroupList extends ArrayList<PokemonGroup> {
    /**
     * Null until the first getInstance call. It becomes null again after setInstance(null), in
     * which case the next getInstance builds a new empty list.
     */
    private static GroupList instance = null;

    public static GroupList getInstance() {
        if (instance == null) {
            instance = new GroupList();
        }
        return instance;
    }

    /**
     * Replaces the stored instance
     **/
    public static void setInstance(GroupList g) {
        instance = g;
    }

    /**
     * Linear scan that returns the first group with that id, or null when none matches, so callers
     * must check for null.
     */
    public PokemonGroup findByGroupId(long groupId) {
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getGroupId() == groupId) {
                return this.get(i);
            }
        }
        return null;
    }

    /**
     * Different sort orders for the groups
     **/
    public static class IdDescComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareIdDesc(o1, o2);
        }

        public int compareIdDesc(PokemonGroup g1, PokemonGroup g2) {
            if (g1.getGroupId() == g2.getGroupId()) {
                return 0;
            } else {
                // Negating puts the larger id first: ids 7 and 3 give -1, so 7 sorts ahead.
                int ans = (g1.getGroupId() > g2.getGroupId()) ? 1 : -1;
                return -ans;
            }
        }
    }

    public static class IdAscComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareIdAsc(o1, o2);
        }

        public int compareIdAsc(PokemonGroup g1, PokemonGroup g2) {
            if (g1.getGroupId() == g2.getGroupId()) {
                return 0;
            } else {
                int ans = (g1.getGroupId() > g2.getGroupId()) ? 1 : -1;
                return ans;
            }
        }
    }

    public static class SpeciesIdDescComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareSpeciesIdDesc(o1, o2);
        }

        /**
         * Compares species id, with the highest species id first.
         */
        public int compareSpeciesIdDesc(PokemonGroup g1, PokemonGroup g2) {
            if (g1.getSpeciesId() == g2.getSpeciesId()) {
                return 0;
            } else {
                int ans = (g1.getSpeciesId() > g2.getSpeciesId()) ? 1 : -1;
                return -ans;
            }
        }
    }

    public static class SpeciesIdAscComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareSpeciesIdAsc(o1, o2);
        }

        public int compareSpeciesIdAsc(PokemonGroup g1, PokemonGroup g2) {
            if (g1.getSpeciesId() == g2.getSpeciesId()) {
                return 0;
            } else {
                int ans = (g1.getSpeciesId() > g2.getSpeciesId()) ? 1 : -1;
                return ans;
            }
        }
    }

    public static class NameDescComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareNameDesc(o1, o2);
        }

        public int compareNameDesc(PokemonGroup g1, PokemonGroup g2) {
            String name1;
            String name2;
            // Picks the name table from the device's default locale language at each comparison:
            // French for "fr", German for "de" and English for anything else, so the order follows
            // the current locale.
            if (Locale.getDefault().getLanguage().equals("fr")) {
                name1 = Pokemon.getFrenchName(g1.getSpeciesId());
                name2 = Pokemon.getFrenchName(g2.getSpeciesId());
            } else if (Locale.getDefault().getLanguage().equals("de")) {
                name1 = Pokemon.getGermanName(g1.getSpeciesId());
                name2 = Pokemon.getGermanName(g2.getSpeciesId());
            } else {
                name1 = Pokemon.getEnglishName(g1.getSpeciesId());
                name2 = Pokemon.getEnglishName(g2.getSpeciesId());
            }

            if (name1.equals(name2)) {
                return 0;
            } else {
                // String.compareTo orders by UTF-16 code units, so uppercase sorts before
                // lowercase and accented letters after plain ones; negating it reverses that
                // order.
                return -name1.compareTo(name2);
            }
        }
    }

    public static class NameAscComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareNameAsc(o1, o2);
        }

        public int compareNameAsc(PokemonGroup g1, PokemonGroup g2) {
            String name1;
            String name2;
            if (Locale.getDefault().getLanguage().equals("fr")) {
                name1 = Pokemon.getFrenchName(g1.getSpeciesId());
                name2 = Pokemon.getFrenchName(g2.getSpeciesId());
            } else if (Locale.getDefault().getLanguage().equals("de")) {
                name1 = Pokemon.getGermanName(g1.getSpeciesId());
                name2 = Pokemon.getGermanName(g2.getSpeciesId());
            } else {
                name1 = Pokemon.getEnglishName(g1.getSpeciesId());
                name2 = Pokemon.getEnglishName(g2.getSpeciesId());
            }

            if (name1.equals(name2)) {
                return 0;
            } else {
                // Uses the same locale-based name choice and case-sensitive comparison as
                // NameDescComparator, without negation.
                return name1.compareTo(name2);
            }
        }
    }

    public static class AverageDescComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareAverageDesc(o1, o2);
        }

        public int compareAverageDesc(PokemonGroup g1, PokemonGroup g2) {
            // getAverageValue returns what computeAverage last stored, or 0 if it never ran, so
            // averages must be computed before sorting.
            if (g1.getAverageValue() == g2.getAverageValue()) {
                return 0;
            } else {
                // Returns 1 when g1's average is smaller, so higher averages sort first: 80.0
                // against 65.5 gives -1.
                int ans = (g1.getAverageValue() < g2.getAverageValue()) ? 1 : -1;
                return ans;
            }
        }
    }

    public static class AverageAscComparator implements Comparator<PokemonGroup> {
        @Override
        public int compare(PokemonGroup o1, PokemonGroup o2) {
            return compareAverageAsc(o1, o2);
        }

        public int compareAverageAsc(PokemonGroup g1, PokemonGroup g2) {
            if (g1.getAverageValue() == g2.getAverageValue()) {
                return 0;
            } else {
                // The double inversion puts lower averages first: g1 at 90 against 50 gives ans
                // -1, negated to 1, so the group at 50 comes first.
                int ans = (g1.getAverageValue() > g2.getAverageValue()) ? -1 : 1;
                return -ans;
            }
        }
    }


}
