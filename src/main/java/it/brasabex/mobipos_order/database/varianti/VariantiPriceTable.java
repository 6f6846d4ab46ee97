/*
 * Defines tb_prezzi_varianti, whose rows hold a variant id, a listino id, an importo and an
 * updated timestamp. It offers the create script, three single-column indexes and a base SELECT
 * for callers to extend.
 */
package it.brasabex.mobipos_order.database.varianti;

import android.provider.BaseColumns;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;

public interface VariantiPriceTable extends BaseColumns {

    String TABLE_NAME = "tb_prezzi_varianti";

    String CL_ID_VARIANTE = "id_variante";
    String CL_ID_LISTINO = "id_listino";
    String CL_IMPORTO = "importo";
    String CL_UPDATED = "updated";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_VARIANTE,
            CL_ID_LISTINO,
            CL_IMPORTO,
            CL_UPDATED
    };

    @NotNull
    static String createTableScript() {
        // _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite makes it the rowid and may
        // reuse the largest id after a delete. The updated default fills in CURRENT_TIMESTAMP, a
        // UTC 'YYYY-MM-DD HH:MM:SS' text, but only on inserts that omit the column; updates leave
        // it unchanged unless they set it. No constraint stops two rows from sharing a variant and
        // listino.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} DOUBLE NOT NULL," +
                        "{5} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                        ");",
                TABLE_NAME,
                _ID,
                CL_ID_VARIANTE,
                CL_ID_LISTINO,
                CL_IMPORTO,
                CL_UPDATED);
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INVL001 ON " + TABLE_NAME + "(" + CL_ID_VARIANTE + ");",
                "CREATE INDEX INVL002 ON " + TABLE_NAME + "(" + CL_ID_LISTINO + ");",
                "CREATE INDEX INVL003 ON " + TABLE_NAME + "(" + CL_IMPORTO + ");",
        };
    }

    @NotNull
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }
}
