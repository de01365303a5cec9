/*
 * Models one scanned Pokemon and finds every IV combination that fits it. The constructor resolves
 * the name to a dex number in any of three languages, then searchIvs tries each level allowed by
 * the stardust, or by the known level, against all sta, atk and def values 0 to 15. It keeps each
 * combination whose computed HP and CP equal the scanned values and which the appraisal accepts.
 * Species data is held in static arrays indexed by dex number. loadTables fills them once on first
 * use from pokemon.csv and typechart.csv, and every static getter calls it first.
 */
package com.dalsania.ivcalcgo.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One scanned Pokemon and the IV combinations that fit its HP, CP and stardust, plus the static
 * species tables (pokemon.csv and typechart.csv beside this class, read once).
 * Level index = level * 2 - 1, so level 1 is 1, level 20 is 39 and level 40 is 79.
 */
public class Pokemon implements Serializable {

    // Game master values for levels 1 to 40, then the game's values for levels 41 and 42
    private static final double[] WHOLE_LEVEL_CPM = {0.094, 0.16639787, 0.21573247, 0.25572005, 0.29024988,
            0.3210876, 0.34921268, 0.3752356, 0.39956728, 0.4225, 0.44310755, 0.4627984, 0.48168495, 0.49985844,
            0.51739395, 0.5343543, 0.5507927, 0.5667545, 0.5822789, 0.5974, 0.6121573, 0.6265671, 0.64065295,
            0.65443563, 0.667934, 0.6811649, 0.69414365, 0.7068842, 0.7193991, 0.7317, 0.7377695, 0.74378943,
            0.74976104, 0.7556855, 0.76156384, 0.76739717, 0.7731865, 0.77893275, 0.784637, 0.7903,
            0.79530001, 0.80030001};
    // Power-up cost at each whole level from 1 to 40; a half level costs what its whole level costs
    private static final int[] STARDUST_COST = {200, 200, 400, 400, 600, 600, 800, 800, 1000, 1000, 1300, 1300,
            1600, 1600, 1900, 1900, 2200, 2200, 2500, 2500, 3000, 3000, 3500, 3500, 4000, 4000, 4500, 4500, 5000,
            5000, 6000, 6000, 7000, 7000, 8000, 8000, 9000, 9000, 10000, 10000};

    /**
     * Filled lazily by getCpMultipliers and indexed by level index.
     */
    private static double[] cpMultipliers;
    /**
     * All of these are indexed by dex number and hold empty or zero values at index 0.
     */
    private static String[] keys, names, frenchNames, germanNames, families;
    private static int[][] types, baseStats;
    private static int[] tiers, candy, formFlags;
    private static double[][] typeChart;

    private String name;
    private int speciesId;
    private int hp, cp, stardust, knownLevel;
    private boolean freshMeat;
    private Appraisal appraisal;
    private String nickname;
    private long pogoivId;
    /**
     * Filled once by searchIvs during construction.
     */
    private ArrayList<double[]> ivList = new ArrayList<>();
    public long timestamp;
    /**
     * Set by the activity when the Pokemon is filed into a ball.
     */
    public long listNumber;
    public String screenshotCopyPath;

    public Pokemon(String name, int hp, int cp, int dust, boolean freshMeat, int knownLevel, Appraisal appraisal) {
        this(name, hp, cp, dust, freshMeat, knownLevel, appraisal, null);
    }

    /**
     * Throws IllegalArgumentException when the name is no species in English, French or German.
     */
    public Pokemon(String name, int hp, int cp, int dust, boolean freshMeat, int knownLevel, Appraisal appraisal, String screenshotCopyPath) {
        speciesId = findSpecies(name);
        if (speciesId == 0) {
            throw new IllegalArgumentException("Unknown Pokemon name: " + name);
        }
        // The canonical English name is stored, so French or German input is kept in English.
        this.name = getNames()[speciesId];
        this.hp = hp;
        this.cp = cp;
        this.stardust = dust;
        this.freshMeat = freshMeat;
        this.knownLevel = knownLevel;
        this.appraisal = appraisal;
        this.screenshotCopyPath = screenshotCopyPath;
        // A random 64-bit id taken from a fresh UUID.
        pogoivId = UUID.randomUUID().getMostSignificantBits();
        searchIvs();
    }

    private void searchIvs() {
        ArrayList<Integer> levelIndexes = new ArrayList<>();
        // A known level is already a level index and is used as is, so 39 means level 20.
        if (knownLevel > 0) {
            levelIndexes.add(knownLevel);
        } else {
            for (float level : getCurve(stardust)) {
                // A fresh catch keeps only whole levels. For 200 dust that leaves levels 1 and 2,
                // which become indexes 1 and 3.
                if (!freshMeat || level == Math.floor(level)) {
                    levelIndexes.add((int) (level * 2 - 1));
                }
            }
        }
        // base[0] acts as stamina, base[1] as attack and base[2] as defense in the formulas below.
        int[] base = baseStats[speciesId];
        for (int levelIndex : levelIndexes) {
            double cpm = getCpMultipliers()[levelIndex];
            for (int sta = 0; sta <= 15; sta++) {
                // HP is floor((base stamina + sta) * cpm), but at least 10. With base 90, sta 10
                // and cpm 0.5974, this gives floor(59.74) = 59. A stamina that misses the HP skips
                // all 256 atk and def pairs.
                if (Math.max(10, (int) Math.floor((base[0] + sta) * cpm)) != hp) {
                    continue;
                }
                for (int atk = 0; atk <= 15; atk++) {
                    for (int def = 0; def <= 15; def++) {
                        // CP is floor((atk stat) * sqrt(def stat) * sqrt(sta stat) * cpm² / 10),
                        // but at least 10, with each stat being base plus IV.
                        int calculatedCp = Math.max(10, (int) Math.floor((base[1] + atk) * Math.sqrt(base[2] + def)
                                * Math.sqrt(base[0] + sta) * cpm * cpm / 10));
                        if (calculatedCp == cp && appraisal.matchesIvs(sta, atk, def)) {
                            // The percent is the IV sum over 45, so 15/15/15 gives 100 and
                            // 10/10/10 gives about 66.7.
                            ivList.add(new double[]{levelIndex, sta, atk, def, (sta + atk + def) / 45.0 * 100});
                        }
                    }
                }
            }
        }
    }

    private static String normalise(String name) {
        // Lowercases, maps the gender symbols to f and m and drops everything but letters and
        // digits, so "Ab-c ♀" becomes "abcf".
        return name.toLowerCase().replace("♀", "f").replace("♂", "m").replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static int findSpecies(String name) {
        if (name == null) {
            return 0;
        }
        String wanted = normalise(name);
        // getNames() in the condition loads the tables before names, frenchNames and germanNames
        // are read.
        for (int i = 1; i < getNames().length; i++) {
            if (normalise(names[i]).equals(wanted) || normalise(frenchNames[i]).equals(wanted)
                    || normalise(germanNames[i]).equals(wanted)) {
                return i;
            }
        }
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public int getHp() {
        return hp;
    }

    public int getCp() {
        return cp;
    }

    public int getStardust() {
        return stardust;
    }

    public int getKnownLevel() {
        return knownLevel;
    }

    // The level shown in a result row
    public double getLevel() {
        // Turns the level index back into a level: 39 gives 20.0, and an unknown level of 0 gives
        // 0.5.
        return (knownLevel + 1) / 2.0;
    }

    public boolean isFreshMeat() {
        return freshMeat;
    }

    public Appraisal getAppraisal() {
        return appraisal;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getPogoivId() {
        return pogoivId;
    }

    public void setPogoivId(long pogoivId) {
        this.pogoivId = pogoivId;
    }

    /**
     * Each entry is {level index, sta, atk, def, percent}.
     */
    public ArrayList<double[]> getIvList() {
        return ivList;
    }

    public int getMatchCount() {
        return ivList.size();
    }

    public double getIvPercent() {
        double total = 0;
        for (double[] iv : ivList) {
            total += iv[4];
        }
        // The mean percent of all combinations, or 0 when none fit.
        return ivList.isEmpty() ? 0 : total / ivList.size();
    }

    public ArrayList<Double> getIvPercentList() {
        ArrayList<Double> percents = new ArrayList<>();
        for (double[] iv : ivList) {
            percents.add(iv[4]);
        }
        return percents;
    }

    public ArrayList<Double> getPossibleLevels() {
        ArrayList<Double> levels = new ArrayList<>();
        for (double[] iv : ivList) {
            // Level index 39 becomes 20.0. Each level is listed once, in the order of its first
            // combination.
            if (!levels.contains((iv[0] + 1) / 2)) {
                levels.add((iv[0] + 1) / 2);
            }
        }
        return levels;
    }

    /**
     * The other species of the same family: the screenshot's candy name is the family's first
     * species, so the scanned Pokemon may be any of them.
     */
    public ArrayList<Integer> getPossibleIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Index 0 is skipped; every other species with the same family string is listed.
        for (int i = 1; i < families.length; i++) {
            if (i != speciesId && families[i].equals(families[speciesId])) {
                ids.add(i);
            }
        }
        return ids;
    }

    public String getFamilyName() {
        return getEvolutionGroup(speciesId);
    }

    public String getKey() {
        return keys[speciesId];
    }

    public int getFormCount() {
        return 1;
    }

    public static double[] getCpMultipliers() {
        if (cpMultipliers == null) {
            // Twice the number of whole levels, so index 0 stays 0 and level 42 lands on the last
            // used index, 83.
            double[] multipliers = new double[WHOLE_LEVEL_CPM.length * 2];
            for (int level = 1; level <= WHOLE_LEVEL_CPM.length; level++) {
                multipliers[level * 2 - 1] = WHOLE_LEVEL_CPM[level - 1];
                if (level < WHOLE_LEVEL_CPM.length) {
                    // A half level takes the root mean square of its two whole levels. For level
                    // 1.5 (index 2) that is sqrt((0.094² + 0.16639787²) / 2). Level 42 has no half
                    // level after it.
                    multipliers[level * 2] = Math.sqrt((Math.pow(WHOLE_LEVEL_CPM[level - 1], 2) + Math.pow(WHOLE_LEVEL_CPM[level], 2)) / 2);
                }
            }
            cpMultipliers = multipliers;
        }
        return cpMultipliers;
    }

    /**
     * The levels, in steps of 0.5, whose power-up costs this much stardust; every level from 1 to
     * 40 when the stardust is no cost of the game.
     */
    public static ArrayList<Float> getCurve(int dust) {
        ArrayList<Float> levels = new ArrayList<>();
        // The cast makes a half level cost what its whole level costs, so 200 dust gives 1, 1.5, 2
        // and 2.5. Level 40.5 is never produced.
        for (float level = 1; level <= 40; level += 0.5f) {
            if (STARDUST_COST[(int) level - 1] == dust) {
                levels.add(level);
            }
        }
        // Stardust matching no cost leaves every level from 1 to 40 possible.
        if (levels.isEmpty()) {
            for (float level = 1; level <= 40; level += 0.5f) {
                levels.add(level);
            }
        }
        return levels;
    }

    /**
     * {dust, lowest whole level, highest whole level} of the stardust band; only {dust} for a
     * stardust that is no cost of the game.
     */
    public static ArrayList<Integer> getStats(int dust) {
        ArrayList<Integer> stats = new ArrayList<>();
        stats.add(dust);
        // The first match sets both bounds and later ones raise the upper one, so 2500 dust gives
        // {2500, 19, 20}.
        for (int level = 1; level <= 40; level++) {
            if (STARDUST_COST[level - 1] == dust) {
                if (stats.size() == 1) {
                    stats.add(level);
                    stats.add(level);
                }
                stats.set(2, level);
            }
        }
        return stats;
    }

    private static synchronized void loadTables() {
        // names is assigned last and serves as the loaded flag. A read failure before the
        // assignments leaves it null, so the next call retries.
        if (names != null) {
            return;
        }
        ArrayList<String[]> rows = readCsv("pokemon.csv", ";");
        // Dex numbers are used as indexes, so they must run from 1 to the number of data rows.
        int count = rows.size() + 1;
        String[] keys = new String[count], english = new String[count], french = new String[count],
                german = new String[count], families = new String[count];
        int[][] types = new int[count][], baseStats = new int[count][];
        int[] tiers = new int[count], candy = new int[count];
        keys[0] = english[0] = french[0] = german[0] = families[0] = "";
        for (String[] row : rows) {
            int id = Integer.parseInt(row[0]);
            keys[id] = row[1];
            english[id] = row[2];
            french[id] = row[3];
            german[id] = row[4];
            // A second type of -1 means the species has a single type.
            types[id] = row[6].equals("-1") ? new int[]{Integer.parseInt(row[5])}
                    : new int[]{Integer.parseInt(row[5]), Integer.parseInt(row[6])};
            baseStats[id] = new int[]{Integer.parseInt(row[7]), Integer.parseInt(row[8]), Integer.parseInt(row[9])};
            families[id] = row[10];
            tiers[id] = Integer.parseInt(row[11]);
            candy[id] = Integer.parseInt(row[12]);
        }
        ArrayList<String[]> chartRows = readCsv("typechart.csv", ",");
        // Each chart row keeps its own length from the file.
        double[][] chart = new double[chartRows.size()][];
        for (int i = 0; i < chart.length; i++) {
            chart[i] = new double[chartRows.get(i).length];
            for (int j = 0; j < chart[i].length; j++) {
                chart[i][j] = Double.parseDouble(chartRows.get(i)[j]);
            }
        }
        Pokemon.keys = keys;
        Pokemon.frenchNames = french;
        Pokemon.germanNames = german;
        Pokemon.families = families;
        Pokemon.types = types;
        Pokemon.baseStats = baseStats;
        Pokemon.tiers = tiers;
        Pokemon.candy = candy;
        // All form flags stay zero.
        Pokemon.formFlags = new int[count];
        Pokemon.typeChart = chart;
        Pokemon.names = english;
    }

    private static ArrayList<String[]> readCsv(String file, String separator) {
        ArrayList<String[]> rows = new ArrayList<>();
        // getResourceAsStream with a bare name looks the file up beside this class in its package.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Pokemon.class.getResourceAsStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with # are treated as comments and skipped.
                if (!line.startsWith("#")) {
                    // split drops trailing empty fields, so a data row needs a value in its last
                    // column.
                    rows.add(line.split(separator));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return rows;
    }

    /**
     * English names by dex number; index 0 is empty.
     */
    public static String[] getNames() {
        loadTables();
        return names;
    }

    public static String[] getFrenchNames() {
        loadTables();
        return frenchNames;
    }

    public static String[] getGermanNames() {
        loadTables();
        return germanNames;
    }

    public static String getEnglishName(int id) {
        return getNames()[id];
    }

    public static String getFrenchName(int id) {
        return getFrenchNames()[id];
    }

    public static String getGermanName(int id) {
        return getGermanNames()[id];
    }

    public static String getKeyAt(int id) {
        loadTables();
        return keys[id];
    }

    public static int[] getFormFlags() {
        loadTables();
        return formFlags;
    }

    /**
     * One or two type indexes in TypeTextView's order.
     */
    public static int[] getTypes(int id) {
        loadTables();
        return types[id];
    }

    /**
     * Damage multipliers as [defending type][attacking type].
     */
    public static double[][] getTypeChart() {
        loadTables();
        return typeChart;
    }

    public static String getEvolutionGroup(int id) {
        return getEvolutionGroups()[id];
    }

    public static String[] getEvolutionGroups() {
        loadTables();
        return families;
    }

    public static int[] getEvolutionTiers() {
        loadTables();
        return tiers;
    }

    // Candy needed to evolve each species
    public static int[] getEvolutionCandy() {
        loadTables();
        return candy;
    }

    public static String getSpriteName(int id) {
        return "xxx" + id;
    }
}
