package com.dalsania.ivcalcgo.utilities;

/**
 * An entry in the results list, holding a state and the information needed to display and sort it.
 */
public class CalcEntry {
    public int trainerLevel; // trainer level the pokemon level was read against, sorted first
    public Pokemon pokemon; // pokemon for display and calculations
    public String screenshotCopyPath;
    public long timestamp; // timestamp of the calculation
    public long comboId;
    public long screenshotId; // shared by the entries made from one screenshot
    public String screenshotOriginalPath;
    public double cachedValue; // cache value to help with sorting

    private int state; // state of the calculation
    // 1 is for items queued to be calculated
    // 2 is for items currently being calculated
    // 3 is for results
    // 4 is for errors

    public CalcEntry(int trainerLevel, Pokemon pokemon, String screenshotCopyPath, String screenshotOriginalPath, long timestamp) {
        this.trainerLevel = trainerLevel;
        this.pokemon = pokemon;
        this.screenshotCopyPath = screenshotCopyPath;
        this.screenshotOriginalPath = screenshotOriginalPath;
        this.timestamp = timestamp;

    }

    public int getState() {
        return state;
    }

    // when the calculated state is set, the value used for sorting is cached here
    public void setState(int state) {

        // Only the move to state 3 caches a value. It comes from a new Pokemon built from the
        // name, HP, CP and stardust of pokemon, so later changes to pokemon do not change the sort
        // key of a calculated entry.
        if (state == 3) {
            Pokemon newPo;
            try {
                newPo = new Pokemon(pokemon.getName(), pokemon.getHp(), pokemon.getCp(), pokemon.getStardust(), false, -1, Appraisal.empty());
                // Only the rebuilt Pokemon gets the current time. The timestamp of pokemon is left
                // as it was.
                newPo.timestamp = System.currentTimeMillis();

            } catch (Exception ignored) {
                newPo = null;

            }
            cachedValue = newPo.getIvPercent();
        }

        // The state is stored after the cache is filled, so a comparator never sees state 3 before
        // cachedValue is set.
        this.state = state;
    }
}
