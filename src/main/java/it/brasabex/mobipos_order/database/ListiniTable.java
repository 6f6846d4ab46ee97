/*
 * Defines the price-list table: its create script, three secondary indexes, the select prefix, and
 * the mapping from a row to a Listino. createIndex has to run after createTableScript, because the
 * indexes refer to the table.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Listino;

import java.text.MessageFormat;

public interface ListiniTable extends BaseColumns {
    String TABLE_NAME = "tb_listini";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DECIMALI = "decimali";
    String CL_SCALARE = "listino_scalare";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_DECIMALI,
            CL_SCALARE
    };

    static String createTableScript() {
        // _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so ids are taken from the inserted
        // data. listino_scalare defaults to 0.
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY,{2} TEXT NOT NULL,{3} DOUBLE NOT NULL,{4} INTEGER NOT NULL DEFAULT 0);",
                TABLE_NAME, _ID, CL_DESCRIZIONE, CL_DECIMALI, CL_SCALARE);
    }

    /**
     * Returns separate statements because each one must be executed on its own. The index names
     * are fixed, so running these a second time on the same database fails because the indexes
     * already exist.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDL001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDL002 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");",
                "CREATE INDEX INDL003 ON " + TABLE_NAME + "(" + CL_DECIMALI + ");"
        };
    }


    static StringBuilder select() {
        return new StringBuilder().append("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * Reads the columns by name, so a query that leaves one out throws IllegalArgumentException.
     * The cursor must already be on a row.
     */
    static Listino cursor(Cursor cursor) {
        return new Listino(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_DECIMALI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SCALARE))
        );
    }
}
