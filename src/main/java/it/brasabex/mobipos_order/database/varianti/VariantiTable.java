/*
 * Defines tb_varianti, whose rows hold a descrizione, a descrizione_comanda, a negativo integer,
 * an importo and nine category id columns. It exposes the column names, a CREATE TABLE script
 * built with MessageFormat, and eleven index statements to run after the table exists.
 */
package it.brasabex.mobipos_order.database.varianti;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface VariantiTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti";

    String CL_DESCRIZIONE = "descrizione";  //text
    String CL_DESC_COMANDA = "descrizione_comanda";  //text
    String CL_NEGATIVO = "negativo";  //integer
    String CL_IMPORTO = "importo"; //double
    String CL_ID_CATEGORIA = "id_categoria"; //integer
    String CL_ID_CATEGORIA2 = "id_categoria2"; //integer
    String CL_ID_CATEGORIA3 = "id_categoria3"; //integer
    String CL_ID_CATEGORIA4 = "id_categoria4"; //integer
    String CL_ID_CATEGORIA5 = "id_categoria5"; //integer
    String CL_ID_CATEGORIA6 = "id_categoria6"; //integer
    String CL_ID_CATEGORIA7 = "id_categoria7"; //integer
    String CL_ID_CATEGORIA8 = "id_categoria8"; //integer
    String CL_ID_CATEGORIA9 = "id_categoria9"; //integer

    /**
     * The order matches the create script, so each placeholder is this index plus one. For
     * example, id_categoria5 is index 9 here and {10} in the template.
     */
    String[] COLUMNS = new String[]{
            _ID,                    //0 integer
            CL_DESCRIZIONE,         //1 text
            CL_DESC_COMANDA,        //2 text
            CL_NEGATIVO,            //3 integer
            CL_IMPORTO,             //4 double
            CL_ID_CATEGORIA,        //5 integer
            CL_ID_CATEGORIA2,       //6 integer
            CL_ID_CATEGORIA3,       //7 integer
            CL_ID_CATEGORIA4,       //8 integer
            CL_ID_CATEGORIA5,       //9 integer
            CL_ID_CATEGORIA6,       //10 integer
            CL_ID_CATEGORIA7,       //11 integer
            CL_ID_CATEGORIA8,       //12 integer
            CL_ID_CATEGORIA9        //13 integer
    };

    static String createTableScript() {
        // All fourteen columns are NOT NULL and none has a DEFAULT, so every insert must supply
        // all nine category ids. Adding a column means extending the template, the argument list
        // and COLUMNS together, with consecutive placeholder numbers. MessageFormat outputs a
        // placeholder that has no argument as literal text, such as {15}, which SQLite would then
        // reject.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} TEXT NOT NULL, " +
                        "{3} TEXT NOT NULL, " +
                        "{4} INTEGER NOT NULL, " +
                        "{5} INTEGER NOT NULL," +
                        "{6} INTEGER NOT NULL," +
                        "{7} INTEGER NOT NULL," +
                        "{8} INTEGER NOT NULL," +
                        "{9} INTEGER NOT NULL," +
                        "{10} INTEGER NOT NULL," +
                        "{11} INTEGER NOT NULL," +
                        "{12} INTEGER NOT NULL," +
                        "{13} INTEGER NOT NULL," +
                        "{14} INTEGER NOT NULL" +
                        ")", TABLE_NAME, _ID, CL_DESCRIZIONE, CL_DESC_COMANDA, CL_NEGATIVO, CL_IMPORTO,
                CL_ID_CATEGORIA, CL_ID_CATEGORIA2, CL_ID_CATEGORIA3, CL_ID_CATEGORIA4, CL_ID_CATEGORIA5,
                CL_ID_CATEGORIA6, CL_ID_CATEGORIA7, CL_ID_CATEGORIA8, CL_ID_CATEGORIA9);
    }

    static String[] createIndex() {
        // Each category column gets its own single-column index, so a lookup on any one of them
        // can use an index. A search across all nine columns still needs nine conditions. _ID and
        // descrizione each get an index; descrizione_comanda, negativo and importo get none.
        return new String[]{
                "CREATE INDEX INV001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INV002 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");",
                "CREATE INDEX INV003 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA + ");",
                "CREATE INDEX INV004 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA2 + ");",
                "CREATE INDEX INV005 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA3 + ");",
                "CREATE INDEX INV006 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA4 + ");",
                "CREATE INDEX INV007 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA5 + ");",
                "CREATE INDEX INV008 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA6 + ");",
                "CREATE INDEX INV009 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA7 + ");",
                "CREATE INDEX INV010 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA8 + ");",
                "CREATE INDEX INV011 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA9 + ");",
        };
    }
}
