/*
 * Describes tb_prodotti_menu, a link table whose rows pair an id_menu with an id_prodotto,
 * together with its CREATE TABLE and CREATE INDEX statements.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface ProductsMenuTable extends BaseColumns {

    String TABLE_NAME = "tb_prodotti_menu";
    String CL_ID_MENU = "id_menu";
    String CL_ID_PRODOTTO = "id_prodotto";

    String[] COLUMNS = {
            _ID,
            CL_ID_MENU,
            CL_ID_PRODOTTO
    };

    /**
     * No unique constraint covers the pair, so the same menu and product can be linked more than
     * once.
     */
    static String createTableScript() {
        String createQuery = "CREATE TABLE {0} ("
                + "{1} INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "{2} INTEGER NOT NULL,"
                + "{3} INTEGER NOT NULL);";
        return MessageFormat.format(
                createQuery,
                TABLE_NAME,
                _ID,
                CL_ID_MENU,
                CL_ID_PRODOTTO
        );
    }

    /**
     * Indexes both link columns, so a lookup from either side, the products of a menu or the menus
     * of a product, can use an index.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDPM01 ON " + ProductsMenuTable.TABLE_NAME + "(" + ProductsMenuTable.CL_ID_MENU + ");",
                "CREATE INDEX INDPM02 ON " + ProductsMenuTable.TABLE_NAME + "(" + ProductsMenuTable.CL_ID_PRODOTTO + ");"
        };
    }
}
