package com.dalsania.ivcalcgo.utilities;

/**
 * An entry in the results list, holding a state and the information needed to display and sort it.
 */
public class CalcEntry {
    public int priority; // sort priority
    public Pokemon params; // params for display and calculations
    public String name;
    public long timestamp; // timestamp of the calculation
    public long createdAt;
    public long elapsedMs; // time spent calculating
    public String label;
    public double cachedValue; // cache value to help with sorting

    private int state; // state of the calculation
    // 1 is for items queued to be calculated
    // 2 is for items currently being calculated
    // 3 is for results
    // 4 is for errors

    public CalcEntry(int priority, Pokemon params, String name, String label, long timestamp) {
        this.priority = priority;
        this.params = params;
        this.name = name;
        this.label = label;
        this.timestamp = timestamp;

    }

    public int getState() {
        return state;
    }

    // when the calculated state is set, the value used for sorting is cached here
    public void setState(int state) {

        // Only the move to state 3 caches a value. It comes from a new Pokemon built from the
        // name, HP, CP and stardust of params, so later changes to params do not change the sort
        // key of a calculated entry.
        if (state == 3) {
            Pokemon newPo;
            try {
                newPo = new Pokemon(params.getName(), params.getHp(), params.getCp(), params.getStardust(), false, -1, Appraisal.empty());
                // Only the rebuilt Pokemon gets the current time. The timestamp of params is left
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
