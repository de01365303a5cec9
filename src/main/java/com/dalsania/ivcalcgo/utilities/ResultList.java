package com.dalsania.ivcalcgo.utilities;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A singleton list of result entries, with comparators for sorting them.
 */
public class ResultList extends ArrayList<CalcEntry>{
    private static ResultList instance = null;

    /**
     * The list is created lazily on first access. setInstance can swap it for another list at any
     * time.
     */
    public static ResultList getInstance() {
        if (instance==null) {instance = new ResultList();}
        return instance;
    }

    public static void setInstance(ResultList ic) {
        instance = ic;
    }

// compares by trainer level; the later checks (screenshot id, then queued state) override earlier ones
    private static int compareDefault(int n, CalcEntry a, CalcEntry b) {

        if (a.trainerLevel != b.trainerLevel) { // sort trainer levels
            n = a.trainerLevel > b.trainerLevel ? 1 : -1;
        }

        // Only states 2 and 3 on both sides are compared here. A smaller screenshotId sorts first.
        if ((a.getState() > 1 && a.getState() < 4) && (b.getState() > 1 && b.getState() < 4) && (a.screenshotId != b.screenshotId)) {  // sort calculating and calculated items by screenshot id
            n = a.screenshotId > b.screenshotId ? 1 : -1;
        }
        // The <= can only be true here when a is the queued entry, because the states differ and
        // neither is 4.
        if (a.getState() != b.getState() && (a.getState() == 1 || b.getState() == 1) && a.getState() != 4 && b.getState() != 4) {  // queued items sort before calculating and calculated ones
            n = a.getState() <= b.getState() ? -1 : 1;
        }



        return n;
    }

    // errored entries sort last
    private static int compareSpecial(int n, CalcEntry a, CalcEntry b) {


        if (a.getState() != b.getState() && (a.getState() == 4 || b.getState() == 4)) {  // errored entry goes after the other
            n = a.getState() > b.getState() ? 1 : -1;
        }


        return n;
    }




    /**
     * Each comparator follows the same pipeline: compareDefault, then its own key, then
     * compareSpecial. Its key overwrites the default result whenever the keys differ, so trainer
     * level and state only break ties.
     */
    public static class ValueDescComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);
            if (a.getState() != 4 && b.getState() != 4) {
                // Entries in state 3 read cachedValue, and all other states compute
                // pokemon.getIvPercent() on every comparison.
                double aIv = a.getState() != 3 ? a.pokemon.getIvPercent(): a.cachedValue; //calculated entries use the cached value
                double bIv = b.getState() != 3 ? b.pokemon.getIvPercent(): b.cachedValue;
                if (aIv != bIv) {
                    n = aIv > bIv ? 1 : -1; //sort by value descending, higher values sorted higher
                    n = -n; //switch value to descending
                }
            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class ValueAscComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);
            if (a.getState() != 4 && b.getState() != 4) {
                double aIv = a.getState() != 3 ? a.pokemon.getIvPercent(): a.cachedValue; //calculated entries use the cached value
                double bIv = b.getState() != 3 ? b.pokemon.getIvPercent(): b.cachedValue;
                if (aIv != bIv) {
                    n = aIv > bIv ? 1 : -1; //sort by value ascending, higher values sorted lower
                }
            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    /**
     * Errored entries sort last here too; the others are ordered by timestamp.
     */
    public static class TimestampDescComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);
            if (a.getState() != 4 && b.getState() != 4) {
                // A larger timestamp gives -1, so newer entries come first. For example, 2000
                // against 1000 gives -1.
                if (a.timestamp != b.timestamp) {
                    n = a.timestamp > b.timestamp ? 1 : -1; //sort by timestamp descending, higher sorted higher
                    n = -n; //switch value to descending
                }

            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class TimestampAscComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);
            if (a.getState() != 4 && b.getState() != 4) {
                if (a.timestamp != b.timestamp) {
                    n = a.timestamp > b.timestamp ? 1 : -1; //sort by timestamp ascending, higher sorted lower
                }

            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }


    public static class HpDescComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                // HP values are compared with != and >, so equal HPs fall back to the
                // compareDefault result.
                if (a.pokemon.getHp() != b.pokemon.getHp()) {
                    n = a.pokemon.getHp() > b.pokemon.getHp() ? 1 : -1; //sort by HP descending, higher sorted higher
                    n = -n; //switch value to descending
                }

            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class HpAscComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                if (a.pokemon.getHp() != b.pokemon.getHp()) {
                    n = a.pokemon.getHp() > b.pokemon.getHp() ? 1 : -1; //sort by HP ascending, higher sorted lower
                }

            }
            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }


    public static class CpDescComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                if (a.pokemon.getCp() != b.pokemon.getCp()) {
                    n = a.pokemon.getCp() > b.pokemon.getCp() ? 1 : -1; //sort by CP descending, higher sorted higher
                    n = -n; //switch value to descending
                }

            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class CpAscComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                if (a.pokemon.getCp() != b.pokemon.getCp()) {
                    n = a.pokemon.getCp() > b.pokemon.getCp() ? 1 : -1; //sort by CP ascending, higher sorted lower
                }

            }
            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class IdDescComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                // Ids are compared with != and >, so equal ids fall back to the compareDefault
                // result.
                if (a.pokemon.getSpeciesId() != b.pokemon.getSpeciesId()) {
                    n = a.pokemon.getSpeciesId() > b.pokemon.getSpeciesId() ? 1 : -1; //sort by id descending, higher sorted higher
                    n = -n; //switch value to descending
                }

            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class IdAscComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                if (a.pokemon.getSpeciesId() != b.pokemon.getSpeciesId()) {
                    n = a.pokemon.getSpeciesId() > b.pokemon.getSpeciesId() ? 1 : -1; //sort by id ascending, higher sorted lower
                }

            }
            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }


    public static class NameDescComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                if (!a.pokemon.getName().equals(b.pokemon.getName())) {
                    // This negates String.compareTo, which is lexicographic by UTF-16 code unit
                    // and case-sensitive. Names differing only in case are not treated as equal.
                    n = -a.pokemon.getName().compareTo(b.pokemon.getName()); //sort by name descending, using compareTo
                }

            }

            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

    public static class NameAscComparator implements Comparator<CalcEntry> {

        public int compareEntries(CalcEntry a, CalcEntry b) {
            int n = 0;
            n = compareDefault(n, a, b);

            if (a.getState() != 4 && b.getState() != 4) {
                if (!a.pokemon.getName().equals(b.pokemon.getName())) {
                    n = a.pokemon.getName().compareTo(b.pokemon.getName()); //sort by name ascending, using compareTo
                }

            }
            n = compareSpecial(n,a,b);

            return n;
        }

        @Override
        public int compare(CalcEntry o1, CalcEntry o2) {
            return compareEntries(o1, o2);
        }


    }

}
