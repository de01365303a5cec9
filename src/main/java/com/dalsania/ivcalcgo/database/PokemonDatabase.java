/*
 * Stores scanned pokemon, their candidate IV combinations and screenshot calculation entries in
 * three SQLite tables: pokemon_table, ivs_table and screenshot_combo_table. Read methods walk
 * cursors and rebuild Pokemon, Appraisal and CalcEntry objects, and getPokeballs gathers pokemon
 * into PokemonGroup objects by pokeball number. Pokemon writes clear the target slot and that
 * pokemon's IV rows before inserting, then ask the GroupList singleton to recompute the affected
 * group's average. Delete methods remove rows first and then count the rows that still name the
 * same screenshot path; the copied file, or the original's MediaStore entry, is removed only when
 * that count is zero.
 */
package com.dalsania.ivcalcgo.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.PokemonGroup;
import com.dalsania.ivcalcgo.utilities.ResultList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PokemonDatabase {

    /**
     * Shared helper from DatabaseHelper.getInstance; each method asks it for a readable or
     * writable database on every call rather than holding one open.
     */
    private DatabaseHelper dbHelper;

    private Context context;
    /**
     * Built on the application context; it is read only by deleteScreenshotCombos, to decide
     * whether original screenshots are removed from the media store.
     */
    private PreferenceStore preferences;

    private String[] pokemonColumns = { "pogoiv_id", "pokeball_number", "pokeball_list_number", "pokemon_name", "nickname",
            "pokemon_number", "hp", "cp", "stardust", "known_level", "fresh_meat" };

    private String[] ivColumns = { "_id", "pogoiv_id", "level", "sta_iv", "atk_iv", "def_iv",
            "percent_perfect" };


    public PokemonDatabase(Context context){
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
        preferences = new PreferenceStore(context.getApplicationContext());
    }

    // retrieve list of screenshot combinations
    public ResultList getScreenshotCombos(){

        // Holds one CalcEntry per row of screenshot_combo_table; an empty table leaves it empty
        // because moveToFirst returns false.
        ResultList entries = new ResultList();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No selection or ordering is given, so every row comes back in whatever order SQLite
        // returns it.
        Cursor cursor = db.query("screenshot_combo_table", null, null, null, null, null, null);
        int screenshotIdColumn = cursor.getColumnIndex("screenshot_id");
        int comboIdColumn = cursor.getColumnIndex("combo_id");
        int viewTypeColumn = cursor.getColumnIndex("view_type");
        int trainerLevelColumn = cursor.getColumnIndex("trainer_level");
        int timeCreatedColumn = cursor.getColumnIndex("time_created");
        int pokemonNameColumn = cursor.getColumnIndex("pokemon_name");
        int hpColumn = cursor.getColumnIndex("hp");
        int cpColumn = cursor.getColumnIndex("cp");
        int stardustColumn = cursor.getColumnIndex("stardust");
        int freshMeatColumn = cursor.getColumnIndex("fresh_meat");
        int knownLevelColumn = cursor.getColumnIndex("known_level");
        int apprOverallColumn = cursor.getColumnIndex("appr_overall");
        int apprBestColumn = cursor.getColumnIndex("appr_best");
        int apprEqualColumn = cursor.getColumnIndex("appr_equal");
        int apprExtraColumn = cursor.getColumnIndex("appr_extra");
        int screenshotCopyPathColumn = cursor.getColumnIndex("screenshot_copy_path");
        int screenshotOriginalPathColumn = cursor.getColumnIndex("screenshot_original_path");

        if (cursor.moveToFirst()) {
            do {
                // The four appraisal columns are read in the same order insertScreenshotCombos
                // writes them: sum range, best stat type, stat text, tier.
                Appraisal appraisal = new Appraisal(cursor.getInt(apprOverallColumn), cursor.getInt(apprBestColumn), cursor.getString(apprEqualColumn), cursor.getInt(apprExtraColumn));

                Pokemon pokemon = null;
                // Any exception while building the Pokemon is swallowed and leaves pokemon null,
                // which sends the entry to view type 4 below.
                try {
                    // fresh_meat was written as a boolean and comes back as an int, so any nonzero
                    // value counts as true.
                    pokemon = new Pokemon(cursor.getString(pokemonNameColumn), cursor.getInt(hpColumn), cursor.getInt(cpColumn), cursor.getInt(stardustColumn), cursor.getInt(freshMeatColumn)!=0, cursor.getInt(knownLevelColumn), appraisal, cursor.getString(screenshotCopyPathColumn));
                } catch(Exception e){
                }

                // The copy path goes both to the Pokemon and to the entry, so either can later be
                // used to find the copied file.
                CalcEntry entry = new CalcEntry(cursor.getInt(trainerLevelColumn), pokemon, cursor.getString(screenshotCopyPathColumn), cursor.getString(screenshotOriginalPathColumn), cursor.getLong(timeCreatedColumn));

                // screenshot_id is read into screenshotId and combo_id into comboId, matching how
                // insertScreenshotCombos writes them; the two must stay mirrored.
                entry.screenshotId = cursor.getLong(screenshotIdColumn);

                // A pokemon that failed to build or has no match forces view type 4, whatever view
                // type was stored.
                if(pokemon==null || pokemon.getMatchCount()==0){
                    entry.setState(4);
                }else {
                    entry.setState(cursor.getInt(viewTypeColumn));
                }

                // combo_id is the key deleteScreenshotCombos uses to remove this row.
                entry.comboId = cursor.getLong(comboIdColumn);

                entries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();


        return entries;
    }

    // returns the ivs common to every pokemon of the pokeball
    public ArrayList<double[]> getIvs(long pokeballNumber){

        // Each element uses the same five-slot layout as the entries of Pokemon.getIvList: level,
        // stamina, attack, defense, percent perfect.
        ArrayList<double[]> allIvs = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // nested query

        String query = "SELECT sta_iv,atk_iv,def_iv,percent_perfect FROM " +
                "ivs_table WHERE pogoiv_id IN (SELECT pogoiv_id FROM " +
                "pokemon_table WHERE pokeball_number='" + pokeballNumber +"') GROUP BY sta_iv,atk_iv,def_iv HAVING COUNT(DISTINCT pogoiv_id) = (SELECT COUNT(*) FROM " +
                "pokemon_table WHERE pokeball_number='" + pokeballNumber + "') ORDER BY percent_perfect";

        // The inner queries select the pokemon in this pokeball and count them. An IV triple is
        // kept only if that many distinct pogoiv_ids list it. For example, with two pokemon where
        // only one lists (15,14,13), that triple has a count of 1 against 2 and is dropped.
        // Results come back by ascending percent_perfect.
        Cursor cursor = db.rawQuery(query, new String[]{});
        // A pokeball with no shared triple, or with no pokemon at all, gives an empty list.
        if (cursor.getCount()!=0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double[] iv = new double[5];
                // Slot 0 holds the level, which is not selected here because it differs between
                // pokemon, so 0 is put in its place.
                iv[0] = 0;
                iv[1] = cursor.getDouble(0);
                iv[2] = cursor.getDouble(1);
                iv[3] = cursor.getDouble(2);
                iv[4] = cursor.getDouble(3);
                allIvs.add(iv);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return allIvs;
    }


    // first deletes from database
    // then checks for references elsewhere in database
    // if no reference in database, deletes the actual file from storage

    public void deletePokemon(long pokeballNumber, Pokemon pokemon) {
        // The pokemon row is found by its pokeball number and the listNumber stored on the
        // Pokemon, not by pogoiv_id; its IV rows in ivs_table are left as they are.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("pokemon_table", "pokeball_number="+ pokeballNumber + " AND pokeball_list_number=" + pokemon.listNumber, null);

        // A null or empty copy path means there is no file to clean up, so only the row delete
        // happens.
        if(pokemon.screenshotCopyPath!=null && !(pokemon.screenshotCopyPath.equals("")) ) {
            int references = 0;

            // Counting runs after the delete so the row just removed is not counted; both tables
            // are checked because each can point at the same copied file.
            references += DatabaseUtils.queryNumEntries(db, "screenshot_combo_table",
                    "screenshot_copy_path" + "=?",
                    new String[]{pokemon.screenshotCopyPath});

            references += DatabaseUtils.queryNumEntries(db, "pokemon_table",
                    "screenshot_copy_path" + "=?",
                    new String[]{pokemon.screenshotCopyPath});

            if (references == 0) {
                // Any exception from removing the file is swallowed, so the row delete above
                // stands whatever happens to the file.
                try{
                    File deleteFile = new File(pokemon.screenshotCopyPath);
                    deleteFile.delete();
                } catch(Exception e){}
            }
        }
    }

    // deletes every pokemon of the pokeball, then their screenshot copies if no longer referenced
    public void deletePokeballGroup(PokemonGroup group) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every row of the pokeball is removed in one statement before the loop, so the reference
        // counts below never see this group's own rows.
        db.delete("pokemon_table", "pokeball_number="+ group.getGroupId(), null);
        // When two members share one copy path, the first pass can remove the file, and the second
        // pass then tries to remove a file that is already gone.
        for(Pokemon pokemon: group){
            if(pokemon.screenshotCopyPath!=null && !(pokemon.screenshotCopyPath.equals(""))) {
                int references = 0;

                references += DatabaseUtils.queryNumEntries(db, "screenshot_combo_table",
                        "screenshot_copy_path" + "=?",
                        new String[]{pokemon.screenshotCopyPath});

                references += DatabaseUtils.queryNumEntries(db, "pokemon_table",
                        "screenshot_copy_path" + "=?",
                        new String[]{pokemon.screenshotCopyPath});

                if (references == 0) {
                    try {
                        File deleteFile = new File(pokemon.screenshotCopyPath);
                        deleteFile.delete();
                    } catch (Exception e){}
                }
            }
        }
    }

    /**
     * Writes one pokemon and all its IV combinations at the given pokeball slot, replacing
     * whatever was stored there before.
     */
    public void insertPokemon(Pokemon pokemon, long pokeballNumber, long pokeballListNumber) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Any existing row at this slot, and this pokemon's own IV rows, are removed first, so
        // reinserting the same pokeball and list number replaces them rather than duplicating
        // them. These deletes run outside the transaction below, so they stay even if the insert
        // fails.
        db.delete("pokemon_table", "pokeball_number="+ pokeballNumber + " AND pokeball_list_number=" + pokeballListNumber, null);
        db.delete("ivs_table", "pogoiv_id=?", new String[]{String.valueOf(pokemon.getPogoivId())});
        // The pokemon row and its IV rows are written inside one transaction, so they are
        // committed together.
        db.beginTransaction();

        ContentValues pokemonValues = new ContentValues();
        pokemonValues.put("pogoiv_id", pokemon.getPogoivId());
        pokemonValues.put("pokeball_number", pokeballNumber);
        pokemonValues.put("pokeball_list_number", pokeballListNumber);
        pokemonValues.put("pokemon_name", pokemon.getName());
        pokemonValues.put("nickname", pokemon.getNickname());
        pokemonValues.put("pokemon_number", pokemon.getSpeciesId());
        pokemonValues.put("hp", pokemon.getHp());
        pokemonValues.put("cp", pokemon.getCp());
        pokemonValues.put("stardust", pokemon.getStardust());
        pokemonValues.put("known_level", pokemon.getKnownLevel());
        // Stored as a boolean; getPokeballs and getScreenshotCombos read it back with getInt and
        // treat any nonzero value as true.
        pokemonValues.put("fresh_meat", pokemon.isFreshMeat());
        // The appraisal is split across four columns in the order the Appraisal constructor takes
        // them when rows are read back.
        pokemonValues.put("appr_overall", pokemon.getAppraisal().getSumRange());
        pokemonValues.put("appr_best", pokemon.getAppraisal().getBestStatType());
        pokemonValues.put("appr_equal", pokemon.getAppraisal().getStatText());
        pokemonValues.put("appr_extra", pokemon.getAppraisal().getTier());
        // getPokeballs and the delete methods compare this path against both tables to decide
        // whether the copied file is still in use.
        pokemonValues.put("screenshot_copy_path", pokemon.screenshotCopyPath);
        db.insert("pokemon_table", null, pokemonValues);

        // Each IV entry becomes its own ivs_table row keyed by pogoiv_id; getIvs later intersects
        // these rows across a pokeball.
        for (int i = 0; i < pokemon.getIvList().size(); i++) {
            ContentValues ivValues = new ContentValues();
            ivValues.put("pogoiv_id", pokemon.getPogoivId());
            // Level and the three IVs are cast to int, so any fractional part is dropped, with
            // 20.5 stored as 20; percent_perfect keeps its double value.
            ivValues.put("level", (int) pokemon.getIvList().get(i)[0]);
            ivValues.put("sta_iv", (int) pokemon.getIvList().get(i)[1]);
            ivValues.put("atk_iv", (int) pokemon.getIvList().get(i)[2]);
            ivValues.put("def_iv", (int) pokemon.getIvList().get(i)[3]);
            ivValues.put("percent_perfect", pokemon.getIvList().get(i)[4]);
            db.insert("ivs_table", null, ivValues);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // The group average is recomputed only after the commit. Any exception from the lookup or
        // the recompute, for example when no group has this id yet, is swallowed, and the written
        // rows remain.
        try {
            PokemonGroup group = GroupList.getInstance().findByGroupId(pokeballNumber);
            group.computeAverage();
        }catch(Exception e){}

    }

    // delete original screenshot
    // queries for references before deleting
    public void deleteOriginalScreenshot(String fileName) {
        // Used for a single original screenshot path; deleteScreenshotCombos does the same check
        // for many paths in one batch.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
            int references = 0;

            // Only screenshot_combo_table is counted because original paths are stored only there;
            // pokemon_table keeps copy paths.
            references += DatabaseUtils.queryNumEntries(db, "screenshot_combo_table",
                    "screenshot_original_path" + "=?",
                    new String[]{fileName});

            if (references == 0) {
                try{
                    // Removes the media store entry whose DATA column equals the file path; any
                    // exception from the resolver is swallowed.
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?",
                            new String[] { fileName });
                } catch(Exception e){}
            }

    }

    /**
     * The selection covers the whole pokeball, so every pokemon in it gets the same nickname; the
     * nickname is passed as a bound argument.
     */
    public void updateNickname(String nickname, long pokeballNumber){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update pokemon_table set nickname=? where pokeball_number=" + pokeballNumber, new Object[]{nickname});
    }

    /**
     * Rows are only added, with no delete first, so inserting the same entries twice stores them
     * twice; all of them are committed in one transaction.
     */
    public void insertScreenshotCombos(ArrayList<CalcEntry> entries){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        for(CalcEntry entry: entries) {
            ContentValues comboValues = new ContentValues();
            comboValues.put("screenshot_id", entry.screenshotId);
            comboValues.put("combo_id", entry.comboId);
            // The saved view type may be replaced by 4 when getScreenshotCombos reads the row and
            // the pokemon cannot be built or has no matches.
            comboValues.put("view_type", entry.getState());
            comboValues.put("trainer_level", entry.trainerLevel);
            comboValues.put("time_created", entry.timestamp);
            comboValues.put("screenshot_original_path", entry.screenshotOriginalPath);
            comboValues.put("screenshot_copy_path", entry.screenshotCopyPath);
            // Entries without a pokemon leave the pokemon and appraisal columns out, so those
            // columns stay NULL for that row.
            if(entry.pokemon!=null) {
                comboValues.put("pokemon_name", entry.pokemon.getName());
                comboValues.put("hp", entry.pokemon.getHp());
                comboValues.put("cp", entry.pokemon.getCp());
                comboValues.put("stardust", entry.pokemon.getStardust());
                comboValues.put("known_level", entry.pokemon.getKnownLevel());
                comboValues.put("fresh_meat", entry.pokemon.isFreshMeat());
                comboValues.put("appr_overall", entry.pokemon.getAppraisal().getSumRange());
                comboValues.put("appr_best", entry.pokemon.getAppraisal().getBestStatType());
                comboValues.put("appr_equal", entry.pokemon.getAppraisal().getStatText());
                comboValues.put("appr_extra", entry.pokemon.getAppraisal().getTier());
            }
            db.insert("screenshot_combo_table", null, comboValues);
        }

        db.setTransactionSuccessful();
        db.endTransaction();


    }


    /**
     * The three lists are parallel and indexed together, so pokeballNumbers and
     * pokeballListNumbers must hold at least as many items as pokemons.
     */
    public void insertPokemons(ArrayList<Pokemon> pokemons, ArrayList<Long> pokeballNumbers, ArrayList<Long> pokeballListNumbers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Unlike insertPokemon, every delete and insert here runs inside one transaction, and the
        // whole batch is committed at once.
        db.beginTransaction();

        // All target slots, and the pokemons' own IV rows, are cleared before any insert, so two
        // pokemons aimed at the same slot in one batch both remain. Unlike insertPokemon, the
        // deletes run inside the transaction.
        for(int i=0; i<pokemons.size(); i++) {
            // Slot numbers are put straight into the selection, while pogoiv_id is bound as an
            // argument.
            db.delete("pokemon_table", "pokeball_number=" + String.valueOf(pokeballNumbers.get(i)) + " AND pokeball_list_number=" + String.valueOf(pokeballListNumbers.get(i)), null);
            db.delete("ivs_table", "pogoiv_id=?", new String[]{String.valueOf(pokemons.get(i).getPogoivId())});
        }

        // The insert loop writes the same columns and IV layout as insertPokemon, so rows from
        // either path read back the same way.
        for(int i=0; i<pokemons.size(); i++){

            Pokemon pokemon = pokemons.get(i);

            ContentValues pokemonValues = new ContentValues();
            pokemonValues.put("pogoiv_id", pokemon.getPogoivId());
            pokemonValues.put("pokeball_number", pokeballNumbers.get(i));
            pokemonValues.put("pokeball_list_number", pokeballListNumbers.get(i));
            pokemonValues.put("pokemon_name", pokemon.getName());
            pokemonValues.put("nickname", pokemon.getNickname());
            pokemonValues.put("pokemon_number", pokemon.getSpeciesId());
            pokemonValues.put("hp", pokemon.getHp());
            pokemonValues.put("cp", pokemon.getCp());
            pokemonValues.put("stardust", pokemon.getStardust());
            pokemonValues.put("known_level", pokemon.getKnownLevel());
            pokemonValues.put("fresh_meat", pokemon.isFreshMeat());
            pokemonValues.put("appr_overall", pokemon.getAppraisal().getSumRange());
            pokemonValues.put("appr_best", pokemon.getAppraisal().getBestStatType());
            pokemonValues.put("appr_equal", pokemon.getAppraisal().getStatText());
            pokemonValues.put("appr_extra", pokemon.getAppraisal().getTier());
            pokemonValues.put("screenshot_copy_path", pokemon.screenshotCopyPath);
            db.insert("pokemon_table", null, pokemonValues);

            for (int j = 0; j < pokemon.getIvList().size(); j++) {
                ContentValues ivValues = new ContentValues();
                ivValues.put("pogoiv_id", pokemon.getPogoivId());
                ivValues.put("level", (int) pokemon.getIvList().get(j)[0]);
                ivValues.put("sta_iv", (int) pokemon.getIvList().get(j)[1]);
                ivValues.put("atk_iv", (int) pokemon.getIvList().get(j)[2]);
                ivValues.put("def_iv", (int) pokemon.getIvList().get(j)[3]);
                ivValues.put("percent_perfect", pokemon.getIvList().get(j)[4]);
                db.insert("ivs_table", null, ivValues);
            }

        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // insertion complete, update pokeball averages
        Set<Long> set = new HashSet<>();
        // The set removes repeated pokeball numbers, so each group is recomputed once; numbers [3,
        // 3, 5] give one recompute for 3 and one for 5.
        set.addAll(pokeballNumbers);
        for(Long pokeballNumber: set) {
            try {
                PokemonGroup group = GroupList.getInstance().findByGroupId(pokeballNumber);
                group.computeAverage();
            }catch(Exception e){}
        }
    }


    /**
     * Rebuilds every pokeball group from pokemon_table. Pokemon with no matching combination are
     * deleted along the way, and each group's average is computed once all its members have been
     * added.
     */
    public GroupList getPokeballs() {
        GroupList pokeballs = new GroupList();

        // The query below groups by pogoiv_id, giving one row per pogoiv_id, and orders rows by
        // pokeball number and then list number; the grouping loop depends on that order.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // retrieve from pokemon table

        Cursor cursor = db.query("pokemon_table",
                new String[] {"pogoiv_id", "pokemon_name", "hp", "cp", "stardust", "fresh_meat", "known_level", "pokeball_number", "pokeball_list_number", "nickname", "appr_overall", "appr_best", "appr_equal", "appr_extra", "screenshot_copy_path"},
                null, null, "pogoiv_id", null, "pokeball_number" + " ASC,"+"pokeball_list_number"+" ASC");
        int pogoivIdColumn = cursor.getColumnIndex("pogoiv_id");
        int pokemonNameColumn = cursor.getColumnIndex("pokemon_name");
        int hpColumn = cursor.getColumnIndex("hp");
        int cpColumn = cursor.getColumnIndex("cp");
        int stardustColumn = cursor.getColumnIndex("stardust");
        int freshMeatColumn = cursor.getColumnIndex("fresh_meat");
        int knownLevelColumn = cursor.getColumnIndex("known_level");
        int pokeballNumberColumn = cursor.getColumnIndex("pokeball_number");
        int pokeballListNumberColumn = cursor.getColumnIndex("pokeball_list_number");
        int nicknameColumn = cursor.getColumnIndex("nickname");
        int apprOverallColumn = cursor.getColumnIndex("appr_overall");
        int apprBestColumn = cursor.getColumnIndex("appr_best");
        int apprEqualColumn = cursor.getColumnIndex("appr_equal");
        int apprExtraColumn = cursor.getColumnIndex("appr_extra");
        int screenshotCopyPathColumn = cursor.getColumnIndex("screenshot_copy_path");

        // An empty table skips the loop and returns an empty GroupList.
        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();

            // group pokemon by the pokeball they came from

            long lastPokeball = -1;

            while (!cursor.isAfterLast()) {
                Appraisal appraisal = new Appraisal(cursor.getInt(apprOverallColumn), cursor.getInt(apprBestColumn), cursor.getString(apprEqualColumn), cursor.getInt(apprExtraColumn));

                // Unlike getScreenshotCombos, this constructor call is not wrapped, so an
                // exception here leaves the method without closing the cursor.
                Pokemon pokemon = new Pokemon(cursor.getString(pokemonNameColumn), cursor.getInt(hpColumn), cursor.getInt(cpColumn), cursor.getInt(stardustColumn), cursor.getInt(freshMeatColumn) != 0, cursor.getInt(knownLevelColumn), appraisal, cursor.getString(screenshotCopyPathColumn));
                pokemon.setPogoivId(cursor.getLong(pogoivIdColumn));
                pokemon.setNickname(cursor.getString(nicknameColumn));
                // listNumber is needed by deletePokemon to find this row again by its slot.
                pokemon.listNumber = cursor.getLong(pokeballListNumberColumn);
                // Unmatched pokemons are deleted while the cursor is read and are skipped; they
                // never reach a group.
                if(pokemon.getMatchCount()==0){
                    // if no combination matches, remove and delete it
                    deletePokemon(cursor.getLong(pokeballNumberColumn), pokemon);
                    cursor.moveToNext();
                    continue;
                }
                // Rows arrive sorted by pokeball number, so a larger number starts a new group and
                // an equal one joins the last group. Rows for pokeballs 2, 2 and 5 create group 2,
                // add the second pokemon to it, then create group 5. If the first row of a
                // pokeball is skipped as unmatched, the next matched row still starts the group.
                if(cursor.getLong(pokeballNumberColumn)>lastPokeball){
                    // The group is created with its first pokemon and the context.
                    pokeballs.add(new PokemonGroup(pokemon, cursor.getLong(pokeballNumberColumn), context));
                    lastPokeball = cursor.getLong(pokeballNumberColumn);
                }else {
                    PokemonGroup group = pokeballs.findByGroupId(lastPokeball);
                    group.addMember(pokemon);
                }

                cursor.moveToNext();
            }

        }
        cursor.close();
        // Averages are computed only after every member is in place. A failure in one group is
        // swallowed and does not stop the others.
        for(PokemonGroup group: pokeballs){
            try {
                group.computeAverage();
            }catch(Exception e){}
        }
        return pokeballs;
    }


    /**
     * Removes calculation entries by combo_id and then cleans up their screenshot files. The copy
     * is removed when no row in either table names it; the original is removed only when the user
     * preference allows it.
     */
    public void deleteScreenshotCombos(ArrayList<CalcEntry> entries) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ArrayList<String> copiesToDelete = new ArrayList<>();
        ArrayList<String> originalsToDelete = new ArrayList<>();

        // Distinct paths are collected before any row is removed, because the entries themselves
        // are not read again after the delete.
        for(CalcEntry entry: entries){
            if(!copiesToDelete.contains(entry.screenshotCopyPath)){
                copiesToDelete.add(entry.screenshotCopyPath);
            }
            if(!originalsToDelete.contains(entry.screenshotOriginalPath)){
                originalsToDelete.add(entry.screenshotOriginalPath);
            }
        }

        // All combo rows are removed in one transaction before any reference counting, so the
        // counts below see only the rows that remain.
        db.beginTransaction();
        for(CalcEntry entry: entries) {
            db.delete("screenshot_combo_table", "combo_id" + "=" + entry.comboId, null);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        for(String copyToDelete: copiesToDelete){   // similar to deletePokemon, ensure no other references to copy
            int references = 0;

            references += DatabaseUtils.queryNumEntries(db, "screenshot_combo_table",
                    "screenshot_copy_path" + "=?",
                    new String[]{copyToDelete});

            references += DatabaseUtils.queryNumEntries(db, "pokemon_table",
                    "screenshot_copy_path" + "=?",
                    new String[]{copyToDelete});

            if (references == 0) {
                try{
                    File deleteFile = new File(copyToDelete);
                    deleteFile.delete();
                } catch(Exception e){}
            }
        }

        // Defaults to false, so original screenshots are kept unless the preference has been set.
        if(preferences.getBoolean( "DELETE_ORIGINAL_SCREENSHOT", false)){

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            for(String originalToDelete: originalsToDelete){
                int references = 0;

                // As in deleteOriginalScreenshot, only screenshot_combo_table is checked for
                // original paths.
                references += DatabaseUtils.queryNumEntries(db, "screenshot_combo_table",
                        "screenshot_original_path" + "=?",
                        new String[]{originalToDelete});

                if(references==0){

                    ops.add(ContentProviderOperation.newDelete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            .withSelection(MediaStore.Images.Media.DATA + "=?", new String[] { originalToDelete })
                            .build());
                }
            }

            try{
                // All media store deletes run in one batch; if no original is free of references
                // the batch is empty, and any exception is swallowed.
                context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            } catch(Exception e){}
        }

    }

    /**
     * Empties all three tables; copied screenshot files and original media store entries are not
     * touched here.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("delete from "+ "pokemon_table");
        db.execSQL("delete from "+ "ivs_table");
        db.execSQL("delete from "+ "screenshot_combo_table");

    }

}
