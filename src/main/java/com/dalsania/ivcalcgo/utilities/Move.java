package com.dalsania.ivcalcgo.utilities;

/**
 * A quick or charge move: its display name, its type in TypeTextView's order and its power.
 */
public class Move {

    /**
     * Fields are set only in the constructor. type uses the same index order as Pokemon.getTypes.
     */
    private String name;
    private int type;
    private int power;

    public Move(String name, int type, int power) {
        this.name = name;
        this.type = type;
        this.power = power;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getPower() {
        return power;
    }
}
