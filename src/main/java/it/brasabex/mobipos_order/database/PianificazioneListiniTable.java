/*
 * Defines tb_pianificazione_listini, whose rows pair a description and an id_listino with an
 * id_sale text value. It also provides the DDL, a SELECT prefix, a cursor-to-PianificazioneListini
 * mapper and the indexes.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.PianificazioneListini;

import java.text.MessageFormat;

public interface PianificazioneListiniTable extends BaseColumns {

    String TABLE_NAME = "tb_pianificazione_listini";
    String CL_DESCRIZIONE = "descrizione";
    String CL_ID_LISTINO = "id_listino";
    String CL_ID_SALE = "id_sale";

    String[] COLUMNS = {
            _ID,
            CL_DESCRIZIONE,
            CL_ID_LISTINO,
            CL_ID_SALE
    };

    /**
     * id_sale is TEXT while id_listino is INTEGER; cursor reads them with getString and getInt
     * respectively.
     */
    static String createTableScript() {
        String createQuery = "CREATE TABLE {0} ("
                + "{1} INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "{2} TEXT NOT NULL,"
                + "{3} INTEGER NOT NULL,"
                + "{4} TEXT NOT NULL);";
        return MessageFormat.format(
                createQuery,
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_ID_LISTINO,
                CL_ID_SALE
        );
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Reads the current row by column name, with _id as a long. The arguments follow the
     * PianificazioneListini constructor order, id_listino before descrizione, which differs from
     * the table order.
     */
    static PianificazioneListini cursor(Cursor cursor) {
        return new PianificazioneListini(
                cursor.getLong(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_LISTINO)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_ID_SALE))
        );
    }

    /**
     * Three indexes with fixed names and no IF NOT EXISTS, so running these again on an existing
     * database fails.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDPCL01 ON " + PianificazioneListiniTable.TABLE_NAME + "(" + PianificazioneListiniTable._ID + ");",
                "CREATE INDEX INDPCL02 ON " + PianificazioneListiniTable.TABLE_NAME + "(" + PianificazioneListiniTable.CL_ID_LISTINO + ");",
                "CREATE INDEX INDPCL03 ON " + PianificazioneListiniTable.TABLE_NAME + "(" + PianificazioneListiniTable.CL_ID_SALE + ");"
        };
    }
}
