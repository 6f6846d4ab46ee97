/*
 * Describes cl_prezzi, whose rows hold an importo, four sconto fields and an ivato value for an
 * id_prodotto and id_listino, together with its CREATE TABLE and CREATE INDEX statements.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface PriceTable extends BaseColumns {
    //@formatter:off
    String TABLE_NAME = "cl_prezzi";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_ID_LISTINO = "id_listino";
    String CL_IMPORTO = "importo";
    String CL_SCONTO1 = "sconto1";
    String CL_SCONTO2 = "sconto2";
    String CL_SCONTO3 = "sconto3";
    String CL_SCONTO4 = "sconto4";
    String IVATO = "ivato";
    String[] COLUMNS = {
            _ID,
            CL_ID_PRODOTTO,
            CL_ID_LISTINO,
            CL_IMPORTO,
            CL_SCONTO1,
            CL_SCONTO2,
            CL_SCONTO3,
            CL_SCONTO4,
            IVATO
    };

    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid: an explicit id is
     * stored as given, and an omitted one becomes one more than the largest current id. Every
     * other column is NOT NULL with no default, so each insert must supply all eight of them.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ("
                + "{1} INTEGER PRIMARY KEY,"
                + "{2} INTEGER NOT NULL, "
                + "{3} INTEGER NOT NULL, {4} DOUBLE NOT NULL, "
                + "{5} DOUBLE NOT NULL, "
                + "{6} DOUBLE NOT NULL, "
                + "{7} DOUBLE NOT NULL, "
                + "{8} DOUBLE NOT NULL, "
                + "{9} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_PRODOTTO,
                CL_ID_LISTINO,
                CL_IMPORTO,
                CL_SCONTO1,
                CL_SCONTO2,
                CL_SCONTO3,
                CL_SCONTO4,
                IVATO
        );
    }

    /**
     * Four statements to run after createTableScript; their fixed names make a second run on the
     * same database fail.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDPL001 ON " + PriceTable.TABLE_NAME + "(" + PriceTable._ID + ");",
                "CREATE INDEX INDPL002 ON " + PriceTable.TABLE_NAME + "(" + PriceTable.CL_ID_LISTINO + ");",
                "CREATE INDEX INDPL003 ON " + PriceTable.TABLE_NAME + "(" + PriceTable.CL_ID_PRODOTTO + ");",
                "CREATE INDEX INDPL004 ON " + PriceTable.TABLE_NAME + "(" + PriceTable.CL_IMPORTO + ");",
        };
    }
    //@formatter:on
}
