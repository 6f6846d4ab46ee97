/*
 * Defines the table of standard comments and maps its rows to Commento objects flagged as not
 * personalised.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Commento;

import java.text.MessageFormat;

public interface CommentiTable extends BaseColumns {
    String TABLE_NAME = "tb_commenti";
    String CL_DESCRIZIONE = "descrizione";
    String[] COLUMNS = {_ID, CL_DESCRIZIONE};

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL);", TABLE_NAME, _ID, CL_DESCRIZIONE);
    }

    static StringBuilder select() {
        // Selects the constant 0 as personalizzato, the column CommentiPersonalizzatiTable fills
        // with 1, so both tables yield id, description and flag in one shape.
        return new StringBuilder("SELECT ").append(_ID).append(",").append(CL_DESCRIZIONE).append(",").append(0).append(" as personalizzato FROM ").append(TABLE_NAME);
    }

    static Commento cursor(Cursor cursor) {
        // With select()'s 0 the comparison is false. Any other query must also supply
        // personalizzato, or the lookup throws.
        return new Commento(cursor.getInt(cursor.getColumnIndexOrThrow(_ID)), cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)), cursor.getInt(cursor.getColumnIndexOrThrow("personalizzato")) == 1);
    }

    static String[] createIndex() {
        return new String[]{"CREATE INDEX INDCM01 ON " + TABLE_NAME + "(" + _ID + ");", "CREATE INDEX INDCM02 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");"};
    }
}
