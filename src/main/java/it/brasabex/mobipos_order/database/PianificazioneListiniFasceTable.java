/*
 * Defines the schema of tb_fasce_pianificazione_listini, whose rows hold a start value and an end
 * value for the id_pianificazione they belong to, together with its CREATE TABLE, SELECT and
 * CREATE INDEX statements.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface PianificazioneListiniFasceTable extends BaseColumns {

    String TABLE_NAME = "tb_fasce_pianificazione_listini";
    String CL_ID_PIANIFICAZIONE = "id_pianificazione";
    String CL_DALLE_ORE = "ore_inizio";
    String CL_ALLE_ORE = "ore_fine";

    String[] COLUMNS = {
            _ID,
            CL_ID_PIANIFICAZIONE,
            CL_DALLE_ORE,
            CL_ALLE_ORE
    };

    /**
     * No foreign key is declared on id_pianificazione. ore_inizio and ore_fine are TEXT, so they
     * compare as strings, e.g. "9:00" sorts after "10:00".
     */
    static String createTableScript() {
        String createQuery = "CREATE TABLE {0} ("
                + "{1} INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "{2} INTEGER NOT NULL,"
                + "{3} TEXT NOT NULL,"
                + "{4} TEXT NOT NULL);";
        return MessageFormat.format(
                createQuery,
                TABLE_NAME,
                _ID,
                CL_ID_PIANIFICAZIONE,
                CL_DALLE_ORE,
                CL_ALLE_ORE
        );
    }

    /**
     * Returns a plain String, unlike the StringBuilder select of the movimenti and pianificazione
     * tables, so a WHERE clause has to be concatenated onto it.
     */
    static String select() {
        return "SELECT * FROM " + TABLE_NAME;
    }

    /**
     * Four statements to run after createTableScript; the index names are fixed, so a second run
     * on the same database fails.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDPLF01 ON " + PianificazioneListiniFasceTable.TABLE_NAME + "(" + PianificazioneListiniFasceTable._ID + ");",
                "CREATE INDEX INDPLF02 ON " + PianificazioneListiniFasceTable.TABLE_NAME + "(" + PianificazioneListiniFasceTable.CL_ID_PIANIFICAZIONE + ");",
                "CREATE INDEX INDPLF03 ON " + PianificazioneListiniFasceTable.TABLE_NAME + "(" + PianificazioneListiniFasceTable.CL_DALLE_ORE + ");",
                "CREATE INDEX INDPLF04 ON " + PianificazioneListiniFasceTable.TABLE_NAME + "(" + PianificazioneListiniFasceTable.CL_ALLE_ORE + ");"
        };
    }
}
