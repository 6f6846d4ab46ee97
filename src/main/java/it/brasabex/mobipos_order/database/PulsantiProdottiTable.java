/*
 * Defines tb_pulsanti_prodotti, which ties product ids to button data per category (template,
 * ordering, blank-row flag, text colour). It provides the DDL, a SELECT builder and the index
 * statements. createTableScript() must run before createIndex(), and select() builds the query
 * that callers run to read the buttons.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface PulsantiProdottiTable extends BaseColumns {
    String TABLE_NAME = "tb_pulsanti_prodotti";

    //COLONNE
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_TEMPLATE = "template";
    String CL_ORDINAMENTO = "ordinamento";
    String CL_ID_CATEGORIA = "id_categoria";
    String CL_RIGA_VUOTA = "riga_vuota";
    String CL_FOREGROUND_COLOUR = "foreground_colour";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_PRODOTTO,
            CL_TEMPLATE,
            CL_ORDINAMENTO,
            CL_ID_CATEGORIA,
            CL_RIGA_VUOTA,
            CL_FOREGROUND_COLOUR
    };

    //CREAZIONE TABELLA
    static String createTableScript(){
        // Placeholders {0} to {7} match the arguments in order. Every column is NOT NULL with no
        // default, so an insert must supply all six columns besides _id.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," + //_ID
                        "{2} INTEGER NOT NULL," + //ID_PRODOTTO
                        "{3} TEXT NOT NULL," + //TEMPLATE
                        "{4} INTEGER NOT NULL," + //ORDINAMENTO
                        "{5} INTEGER NOT NULL," + //CATEGORIA
                        "{6} INTEGER NOT NULL," + //RIGA VUOTA
                        "{7} TEXT NOT NULL" + //FOREGROUND COLOUR
                ");",
                TABLE_NAME, _ID,
                CL_ID_PRODOTTO, CL_TEMPLATE, CL_ORDINAMENTO,
                CL_ID_CATEGORIA, CL_RIGA_VUOTA, CL_FOREGROUND_COLOUR
        );
    }

    /**
     * An idCategoria of 0 means no filter; any other value adds a WHERE clause. For example, 3
     * gives "... FROM tb_pulsanti_prodotti WHERE id_categoria=3". A caller that appends conditions
     * must therefore choose WHERE or AND depending on the argument. id_prodotto comes back aliased
     * as idProdotto. NULL values for template, ordinamento, riga_vuota and foreground_colour come
     * back as '#cecece', 0, 0 and '#000000'. No ORDER BY is added.
     */
    static StringBuilder select(int idCategoria){
        return new StringBuilder()
                .append("SELECT ")
                .append(TABLE_NAME).append(".").append(_ID).append(",")
                .append(TABLE_NAME).append(".").append(CL_ID_PRODOTTO).append(" as idProdotto,")
                .append("ifnull(").append(TABLE_NAME).append(".").append(CL_TEMPLATE).append(",'#cecece') as ").append(CL_TEMPLATE).append(",")
                .append("ifnull(").append(TABLE_NAME).append(".").append(CL_ORDINAMENTO).append(",0) as ").append(CL_ORDINAMENTO).append(",")
                .append("ifnull(").append(TABLE_NAME).append(".").append(CL_RIGA_VUOTA).append(",0) as ").append(CL_RIGA_VUOTA).append(",")
                .append("ifnull(").append(TABLE_NAME).append(".").append(CL_FOREGROUND_COLOUR).append(",'#000000') as ").append(CL_FOREGROUND_COLOUR)
                .append(" FROM ").append(TABLE_NAME)
                .append(idCategoria != 0 ? " WHERE "+CL_ID_CATEGORIA+"="+ idCategoria : "") ;
    }

    //AGGIUNTA INDICI
    static String[] createIndex(){
        return new String[]{
                "CREATE INDEX INDPP001 ON "+TABLE_NAME+"("+ _ID + ");",
                "CREATE INDEX INDPP002 ON "+TABLE_NAME+"("+ CL_ID_CATEGORIA + ");",
                "CREATE INDEX INDPP003 ON "+TABLE_NAME+"("+ CL_ID_PRODOTTO + ");",
                "CREATE INDEX INDPP004 ON "+TABLE_NAME+"("+ CL_ORDINAMENTO + ");"
        };
    }
}
