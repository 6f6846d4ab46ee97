/*
 * Defines tb_varianti_personalizzate, whose rows hold a descrizione, a negativo integer, an
 * importo and a single category id. It also provides the create script and four single-column
 * index statements. Unlike VariantiTable, it has only one category column and no
 * descrizione_comanda.
 */
package it.brasabex.mobipos_order.database.varianti;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface VariantiPersonalizzateTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti_personalizzate";

    String CL_DESCRIZIONE = "descrizione";  //text
    String CL_NEGATIVO = "negativo";  //integer
    String CL_IMPORTO = "importo"; //double
    String CL_ID_CATEGORIA = "id_categoria"; //integer

    String[] COLUMNS = new String[]{
            _ID,                    //0 integer
            CL_DESCRIZIONE,         //1 text
            CL_NEGATIVO,            //2 integer
            CL_IMPORTO,             //3 double
            CL_ID_CATEGORIA         //4 integer
    };

    /**
     * Every column after _ID is NOT NULL with no default, so an insert must provide all four
     * values or SQLite rejects the row.
     */
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} TEXT NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} DOUBLE NOT NULL," +
                        "{5} INTEGER NOT NULL" +
                        ");",
                TABLE_NAME, _ID, CL_DESCRIZIONE, CL_NEGATIVO, CL_IMPORTO, CL_ID_CATEGORIA);
    }

    /**
     * Run these after the table exists. Their names share SQLite's database-wide index namespace
     * with the other tables' INV-prefixed indexes.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INVPR001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INVPR002 ON " + TABLE_NAME + "(" + CL_NEGATIVO + ");",
                "CREATE INDEX INVPR003 ON " + TABLE_NAME + "(" + CL_IMPORTO + ");",
                "CREATE INDEX INVPR004 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");",
        };
    }
}
