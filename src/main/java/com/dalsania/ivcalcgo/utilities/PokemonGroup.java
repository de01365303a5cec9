package com.dalsania.ivcalcgo.utilities;

import android.content.Context;

import com.dalsania.ivcalcgo.database.PokemonDatabase;

import java.util.ArrayList;

/**
 * A group of Pokemon stored under one group id.
 * Arraylist based, each item is a Pokemon
 */
public class PokemonGroup extends ArrayList<Pokemon> {

    private String nickname;
    private String speciesName;

    private long groupId;

    private PokemonDatabase db;

    //Species of the member with the highest cp
    private int speciesId;

    /**
     * The group takes its species and nickname from the first Pokemon. Later members are given
     * this group's nickname.
     */
    public PokemonGroup(Pokemon pokemon, long groupId, Context context) {
        super();
        add(pokemon);
        db = new PokemonDatabase(context);
        speciesName = pokemon.getName();
        speciesId = pokemon.getSpeciesId();
        nickname = pokemon.getNickname();
        this.groupId = groupId;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public void removeAt(int position) {
        remove(position);
        refreshBestIndex();
    }

    public void replaceAt(int position, Pokemon replacement) {
        replacement.setNickname(nickname);
        set(position, replacement);
        refreshBestIndex();
    }

    public void addMember(Pokemon member) {
        // The nickname is set after the best index is refreshed. This is safe because the best
        // index depends only on cp.
        add(member);
        refreshBestIndex();
        member.setNickname(nickname);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        for (int i = 0; i < this.size(); i++) {
            get(i).setNickname(this.nickname);
        }
    }

    public void addMembers(ArrayList<Pokemon> additions) {
        for (Pokemon pokemon : additions) {
            pokemon.setNickname(nickname);
        }
        addAll(additions);
        refreshBestIndex();
    }

    public String getNickname() {
        return nickname;
    }

    public String getSpeciesName(){
        return speciesName;
    }

    /**
     * Finds the member with the highest cp and takes its species id
     * for the group
     */
    public int refreshBestIndex() {
        int bestIndex = 0;
        if (this.size() > 0) {
            int bestCP = 0;
            int currCP;
            //compare CPs
            for (int i = 0; i < this.size(); i++) {
                currCP = get(i).getCp();
                if (currCP > bestCP) {
                    bestCP = currCP;
                    bestIndex = i;
                }
            }
            //set species id based on the best cp found
            speciesId = get(bestIndex).getSpeciesId();
        }
        return bestIndex;
    }

    public long getGroupId() {
        return groupId;
    }

    private double averageValue;

    public double getAverageValue() {
        return averageValue;
    }

    /**
     * A single member uses its own average. Otherwise the average is the mean of column 4 of the
     * IV rows stored for the group, or 0 when there are none.
     */
    public void computeAverage() {
        double total = 0;
        if (size() == 1) {
            averageValue = get(0).getIvPercent();
        } else {
            ArrayList<double[]> ivs = db.getIvs(groupId);
            if (ivs.size() == 0) {
                averageValue = 0;
            } else {
                for (int i = 0; i < ivs.size(); i++) {
                    total += ivs.get(i)[4];
                }
                averageValue = total / ivs.size();
            }

        }

    }

}
