/*
 * Defines the table of deposit entries tied to a venban record and row: schema, indexes, a base
 * SELECT, and a converter from a cursor row to a JSONObject. creato and modificato default to
 * CURRENT_TIMESTAMP, so inserts may leave them out, while the other columns are NOT NULL with no
 * default and must be given.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @noinspection unused, SpellCheckingInspection
 */
interface VenbanAccontoTable extends BaseColumns {
    int TIPO_RISTO = 1;
    String TABLE_NAME = "tb_venban_acconto";
    String CL_ID_VENBAN = "id_venban";
    String CL_ID_VENBAN_ROW = "id_venban_row";
    String CL_DESCRIZIONE = "descrizione";
    String CL_TOTALE = "totale";
    String CL_CREATED = "creato";
    String CL_MODIFIED = "modificato";
    String CL_TIPO_MOVIMENTO = "tipo_movimento";
    String CL_ID_IVA = "id_iva";

    /**
     * This projection holds eight of the nine columns and has no _ID. cursorJs reads _ID, so rows
     * passed to it must come from a query that selects that column, such as select().
     */
    String[] COLUMNS = {
            CL_ID_VENBAN,
            CL_ID_VENBAN_ROW,
            CL_DESCRIZIONE,
            CL_TOTALE,
            CL_ID_IVA,
            CL_CREATED,
            CL_MODIFIED,
            CL_TIPO_MOVIMENTO
    };

    /**
     * MessageFormat treats single quotes as escape characters, so this template must not contain
     * any. The ten arguments fill {0} to {9} in order, from TABLE_NAME to CL_ID_IVA.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} TEXT NOT NULL," +
                        "{5} DOUBLE NOT NULL," +
                        "{6} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "{7} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "{8} INTEGER NOT NULL," +
                        "{9} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_VENBAN,
                CL_ID_VENBAN_ROW,
                CL_DESCRIZIONE,
                CL_TOTALE,
                CL_CREATED,
                CL_MODIFIED,
                CL_TIPO_MOVIMENTO,
                CL_ID_IVA
        );
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Builds the JSON from the current row under the keys Id, IdVenban, IdVenbanRow, Totale, IdIva
     * and Descrizione; creato, modificato and tipo_movimento are not copied. IdIva is read with
     * getDouble, so a stored 3 appears as 3.0 in the JSON.
     */
    static JSONObject cursorJs(Cursor cursor) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("Id", cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
        obj.put("IdVenban", cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_VENBAN)));
        obj.put("IdVenbanRow", cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_VENBAN_ROW)));
        obj.put("Totale", cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE)));
        obj.put("IdIva", cursor.getDouble(cursor.getColumnIndexOrThrow(CL_ID_IVA)));
        obj.put("Descrizione", cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)));

        return obj;
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVA001 ON " + TABLE_NAME + "(" + CL_ID_VENBAN + ");",
                "CREATE INDEX INDVA002 ON " + TABLE_NAME + "(" + CL_ID_VENBAN_ROW + ");",
                "CREATE INDEX INDVA003 ON " + TABLE_NAME + "(" + CL_TIPO_MOVIMENTO + ");",
                "CREATE INDEX INDVA004 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");"
        };
    }

}
