/*
 * Describes the print-station table: it names the columns, builds the CREATE TABLE statement,
 * offers a base SELECT and turns a cursor row into an StpComanda. Rows given to cursor come from
 * queries built on select(), which returns every column, so each name looked up there is present.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.StpComanda;

import java.text.MessageFormat;

/**
 * @noinspection SpellCheckingInspection
 */
public interface StpComandeTable extends BaseColumns {
    String TABLE_NAME = "tb_stp_comande";
    String CL_DESCRIZIONE = "descrizione";
    String CL_ID_MODELLO_COMANDA = "id_modello_comanda";
    String CL_IP_ADDRESS = "ip_address";
    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_REPORT_TYPE = "report_type";
    String CL_TEXT_SIZE = "text_size";
    String CL_BEEP = "beep";

    String[] COLUMNS = {
            _ID,
            CL_DESCRIZIONE,
            CL_ID_MODELLO_COMANDA,
            CL_IP_ADDRESS,
            CL_ID_PUNTO_CASSA,
            CL_REPORT_TYPE,
            CL_TEXT_SIZE,
            CL_BEEP
    };


    /**
     * _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite treats it as the rowid and
     * assigns one when an insert leaves it out. The other seven columns are NOT NULL with no
     * default, so every insert must supply them.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY, {2} TEXT NOT NULL, {3} INTEGER NOT NULL, {4} TEXT NOT NULL, {5} INTEGER NOT NULL, {6} INTEGER NOT NULL,{7} INTEGER NOT NULL,{8} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_ID_MODELLO_COMANDA,
                CL_IP_ADDRESS,
                CL_ID_PUNTO_CASSA,
                CL_REPORT_TYPE,
                CL_TEXT_SIZE,
                CL_BEEP
        );
    }

    /**
     * Returned as a StringBuilder so callers can append WHERE or ORDER BY clauses before running
     * the query.
     */
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Reads only the current row, so the caller must already have moved the cursor onto a row.
     * Columns are found by name, which makes their order in the query irrelevant; a missing column
     * throws IllegalArgumentException.
     */
    static StpComanda cursor(Cursor cursor) {

        return new StpComanda(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_COMANDA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_ADDRESS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_PUNTO_CASSA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_REPORT_TYPE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TEXT_SIZE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_BEEP))
        );

    }
}
