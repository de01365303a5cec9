/*
 * Looks up a Pokémon's basic and charge attacks by dex number. For each kind it reads the
 * comma-separated name list from that Pokémon's movesets row, then fetches the matching rows from
 * that kind's attack table and builds Move objects. Both lookups use one readable database
 * obtained through DatabaseHelper2.getInstance.
 */
package com.dalsania.ivcalcgo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalsania.ivcalcgo.utilities.Move;

import java.util.ArrayList;
import java.util.Collections;

public class MoveRepository {

    private Context context;
    private DatabaseHelper2 dbHelper;

    public MoveRepository(Context context) {
        this.context = context;
        this.dbHelper = DatabaseHelper2.getInstance(context);
    }

    /**
     * Returns a two-element array: index 0 holds the basic moves and index 1 the charge moves. A
     * list is empty when there is no movesets row or no names match.
     */
    public ArrayList<Move>[] loadMoves(int dexNumber) {

        ArrayList<Move> bmoves = new ArrayList<>();
        ArrayList<Move> cmoves = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();


        // Starting as empty arrays means that with no movesets row the IN list gets zero
        // placeholders and zero arguments.
        String[] basicAtkNamesTemp = new String[0];
        String basicAtksString = "";
        String[] chargeAtkNamesTemp = new String[0];
        String chargeAtksString = "";


        Cursor movesetCursor = db.query("movesets",
                new String[]{"basic_atk"},
                "pokemon_number" + "=?",
                new String[]{String.valueOf(dexNumber)},
                null, null, null);


        // Basic attack names are stored as a comma-separated list
        if (movesetCursor.moveToFirst()) {
            basicAtksString = movesetCursor.getString(0);
            basicAtkNamesTemp = basicAtksString.split(",");
        }
        movesetCursor.close();

        // One ? is built per name, so the placeholder count equals the argument count. For
        // example, "Tackle,Ember" gives name IN (?,?). Unmatched names are dropped silently.
        Cursor basicCursor = db.query("basicatk",
                new String[]{"name", "type", "power"},
                "name" + " IN (" + TextUtils.join(",", Collections.nCopies(basicAtkNamesTemp.length, "?")) + ")",
                basicAtkNamesTemp,
                null, null, null);

        // Columns map by position to name, type and power, and rows come in query order, not list
        // order.
        while (basicCursor.moveToNext()) {
            bmoves.add(new Move(basicCursor.getString(0), basicCursor.getInt(1), basicCursor.getInt(2)));
        }


        basicCursor.close();


        movesetCursor = db.query("movesets",
                new String[]{"charge_atk"},
                "pokemon_number" + "=?",
                new String[]{String.valueOf(dexNumber)},
                null, null, null);


        if (movesetCursor.moveToFirst()) {
            chargeAtksString = movesetCursor.getString(0);
            chargeAtkNamesTemp = chargeAtksString.split(",");

        }
        movesetCursor.close();

        Cursor chargeCursor = db.query("chargeatk",
                new String[]{"name", "type", "power"},
                "name" + " IN (" + TextUtils.join(",", Collections.nCopies(chargeAtkNamesTemp.length, "?")) + ")",
                chargeAtkNamesTemp,
                null, null, null);

        while (chargeCursor.moveToNext()) {
            cmoves.add(new Move(chargeCursor.getString(0), chargeCursor.getInt(1), chargeCursor.getInt(2)));
        }

        chargeCursor.close();

        ArrayList<Move>[] ret = new ArrayList[2];
        ret[0] = bmoves;
        ret[1] = cmoves;

        return ret;

    }
}
