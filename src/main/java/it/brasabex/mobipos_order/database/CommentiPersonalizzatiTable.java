/*
 * Defines the table of user-defined comments and maps its rows to Commento objects marked as
 * personalised.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Commento;

import java.text.MessageFormat;

interface CommentiPersonalizzatiTable extends BaseColumns {
    String TABLE_NAME = "tb_commenti_personalizzati";
    String CL_DESCRIZIONE = "descrizione";
    String[] COLUMNS = {_ID, CL_DESCRIZIONE};

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL);", TABLE_NAME, _ID, CL_DESCRIZIONE);
    }

    static StringBuilder select() {
        // Adds the constant 1 as column personalizzato, mirroring the 0 in CommentiTable so both
        // results share one shape. cursor() reads that column, so a row from a query without it
        // makes the lookup throw.
        return new StringBuilder("SELECT ").append(_ID).append(",").append(CL_DESCRIZIONE).append(",").append(1).append(" as personalizzato FROM ").append(TABLE_NAME);
    }

    static Commento cursor(Cursor cursor) {
        // For example, row (4, "ben cotto", 1) from select() gives Commento(4, "ben cotto", true).
        return new Commento(cursor.getInt(cursor.getColumnIndexOrThrow(_ID)), cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)), cursor.getInt(cursor.getColumnIndexOrThrow("personalizzato")) == 1);
    }

    static String[] createIndex() {
        return new String[]{"CREATE INDEX INDCMP01 ON " + TABLE_NAME + "(" + _ID + ");", "CREATE INDEX INDCMP02 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");"};
    }
}
