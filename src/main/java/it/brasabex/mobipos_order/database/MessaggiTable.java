/*
 * Defines the message table and reads its distinct descriptions back as Messaggio objects. cursor
 * expects rows from the select query, which returns only the descrizione column.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Messaggio;

import java.text.MessageFormat;

interface MessaggiTable extends BaseColumns {
    String TABLE_NAME = "tb_messaggi";
    String CL_DESCRIZIONE = "descrizione";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE
    };

    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL);",
                TABLE_NAME, _ID, CL_DESCRIZIONE);
    }

    /**
     * DISTINCT on descrizione alone merges repeated texts into one row and leaves _ID out of the
     * result. The double space before FROM has no effect on the SQL.
     */
    static StringBuilder select() {
        return new StringBuilder().append("SELECT DISTINCT ").append(CL_DESCRIZIONE).append("  FROM ").append(TABLE_NAME);
    }

    /**
     * Reads only descrizione, which is the single column that select returns.
     */
    static Messaggio cursor(Cursor cursor) {
        return new Messaggio(cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)));
    }
}
