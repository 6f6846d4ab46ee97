/*
 * Defines the menu-sections table for SQLite: column name constants, a projection array, and
 * generators for the CREATE TABLE statement and its indexes. createTableScript has to run before
 * createIndex, because every index statement names this table.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

/**
 * @noinspection SpellCheckingInspection
 */
public interface SezioniMenuTable extends BaseColumns {
    String TABLE_NAME = "tb_sezioni_menu";
    String CL_ID_MENU = "id_prod";
    String CL_DESCRIZIONE = "descrizione";
    String CL_MAX_PRODOTTI = "max_prodotti";
    String CL_MIN_PRODOTTI = "min_prodotti";
    String CL_ORDINAMENTO = "ordinamento";

    String[] COLUMNS = {
            _ID,
            CL_ID_MENU,
            CL_DESCRIZIONE,
            CL_MAX_PRODOTTI,
            CL_MIN_PRODOTTI,
            CL_ORDINAMENTO
    };

    /**
     * Placeholders {4}, {5} and {6} receive ordinamento, min_prodotti and max_prodotti in that
     * order, unlike COLUMNS. All three are INTEGER NOT NULL, so the swap only changes the physical
     * column order.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} TEXT NOT NULL," +
                        "{4} INTEGER NOT NULL," +
                        "{5} INTEGER NOT NULL," +
                        "{6} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_MENU,
                CL_DESCRIZIONE,
                CL_ORDINAMENTO,
                CL_MIN_PRODOTTI,
                CL_MAX_PRODOTTI);
    }

    /**
     * The statements carry no IF NOT EXISTS, so they run once on a fresh table; a second run fails
     * on the existing names.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDSM001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDSM002 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");",
                "CREATE INDEX INDSM003 ON " + TABLE_NAME + "(" + CL_ID_MENU + ");",
                "CREATE INDEX INDSM004 ON " + TABLE_NAME + "(" + CL_ORDINAMENTO + ");"
        };
    }
}
