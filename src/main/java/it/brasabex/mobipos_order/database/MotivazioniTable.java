/*
 * Defines the reasons table, builds insert values for it, and reads descriptions back as plain
 * strings.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.text.MessageFormat;

interface MotivazioniTable extends BaseColumns {
    String TABLE_NAME = "tb_motivazioni";
    String CL_DESCRIZIONE = "descrizione";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE
    };

    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL);",
                TABLE_NAME, _ID, CL_DESCRIZIONE);
    }

    /**
     * Puts only descrizione, so on insert the AUTOINCREMENT _ID is filled in by SQLite.
     */
    static ContentValues cv(String descrizione) {
        ContentValues values = new ContentValues();
        values.put(CL_DESCRIZIONE, descrizione);
        return values;
    }

    static StringBuilder select() {
        return new StringBuilder().append("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * Returns the raw description string instead of a model object. It throws if the query did not
     * include descrizione.
     */
    static String cursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE));
    }
}
