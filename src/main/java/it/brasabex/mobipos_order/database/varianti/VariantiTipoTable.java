/*
 * Defines tb_varianti_tipo, whose rows hold an importo for a variant id and tipo. It provides the
 * create script and three single-column indexes.
 */
package it.brasabex.mobipos_order.database.varianti;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface VariantiTipoTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti_tipo";

    String CL_ID_VARIANTE = "id_variante";  //integer
    String CL_TIPO = "tipo"; //integer
    String CL_IMPORTO = "importo"; //double

    String[] COLUMNS = new String[]{
            CL_ID_VARIANTE,              //0 integer
            CL_TIPO,                     //1 integer
            CL_IMPORTO                   //2 double
    };

    static String createTableScript() {
        // There is no primary key or unique constraint. A second insert for the same variant and
        // tipo adds another row rather than replacing the first.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER NOT NULL," +
                        "{2} INTEGER NOT NULL," +
                        "{3} DOUBLE NOT NULL" +
                        ")", TABLE_NAME, CL_ID_VARIANTE, CL_TIPO, CL_IMPORTO);
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INVT001 ON " + TABLE_NAME + "(" + CL_ID_VARIANTE + ");",
                "CREATE INDEX INVT002 ON " + TABLE_NAME + "(" + CL_IMPORTO + ");",
                "CREATE INDEX INVT003 ON " + TABLE_NAME + "(" + CL_TIPO + ");",
        };
    }
}
