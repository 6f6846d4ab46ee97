/*
 * Defines tb_varianti_prodotti, a link table pairing a variant id with a product id and a tipo. It
 * provides the create script and one index per column.
 */
package it.brasabex.mobipos_order.database.varianti;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface VariantiProdottiTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti_prodotti";

    String CL_ID_VARIANTE = "id_variante";  //integer
    String CL_ID_PRODOTTO = "id_prodotto";  //integer
    String CL_TIPO = "tipo"; //integer

    String[] COLUMNS = new String[]{
            CL_ID_VARIANTE,              //0 integer
            CL_ID_PRODOTTO,              //1 integer
            CL_TIPO                      //2 integer
    };

    /**
     * No primary key or unique constraint is declared, so the same triple can be inserted twice,
     * and rows are addressed only through SQLite's implicit rowid. The _ID constant inherited from
     * BaseColumns is not a column of this table.
     */
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER NOT NULL," +
                        "{2} INTEGER NOT NULL, " +
                        "{3} INTEGER NOT NULL" +
                        ")", TABLE_NAME, CL_ID_VARIANTE, CL_ID_PRODOTTO, CL_TIPO);
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INVP001 ON " + TABLE_NAME + "(" + CL_ID_VARIANTE + ");",
                "CREATE INDEX INVP002 ON " + TABLE_NAME + "(" + CL_ID_PRODOTTO + ");",
                "CREATE INDEX INVP003 ON " + TABLE_NAME + "(" + CL_TIPO + ");",
        };
    }
}
