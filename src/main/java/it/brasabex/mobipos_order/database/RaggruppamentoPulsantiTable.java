/*
 * Defines tb_categorie, a table of button groups with a description, template, two colours, sort
 * order and parent id. It provides the DDL, a SELECT * query, a mapper from a row to
 * RaggruppamentoPulsante and the index statements. Rows read through select() are passed one at a
 * time to cursor().
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;

import java.text.MessageFormat;

public interface RaggruppamentoPulsantiTable extends BaseColumns {
    String TABLE_NAME = "tb_categorie";

    //COLONNE
    String CL_DESCRIZIONE = "descrizione";
    String CL_BUTTON_TEMPLATE = "button_template";
    String CL_ORDINAMENTO = "ordinamento";
    String CL_BACKGROUND_COLOR = "hex_backcolor";
    String CL_FOREGROUND_COLOR = "hex_forecolor";
    String CL_ID_PADRE = "id_padre";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_BUTTON_TEMPLATE,
            CL_BACKGROUND_COLOR,
            CL_FOREGROUND_COLOR,
            CL_ORDINAMENTO,
            CL_ID_PADRE
    };

    //CREAZIONE TABELLA
    static String createTableScript(){
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so inserts may give explicit ids, and
        // SQLite may reuse the largest id once it is freed. ordinamento defaults to 99999, which
        // puts rows inserted without an order after numbered ones in an ascending sort. id_padre
        // defaults to 0.
        return MessageFormat.format("CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY," + //ID
                        "{2} TEXT NOT NULL," + //DESCRIZIONE
                        "{3} TEXT NOT NULL," + //BUTTON TEMPLATE
                        "{4} INTEGER NOT NULL DEFAULT 99999," + //ORDINAMENTO
                        "{5} TEXT NOT NULL," + //BACKGROUND_COLOR
                        "{6} TEXT NOT NULL," + //FORGROUND_COLOR
                        "{7} INTEGER NOT NULL DEFAULT 0" + //ID PADRE
                ");",
                TABLE_NAME, _ID, CL_DESCRIZIONE, CL_BUTTON_TEMPLATE,
                CL_ORDINAMENTO, CL_BACKGROUND_COLOR, CL_FOREGROUND_COLOR, CL_ID_PADRE
        );
    }

    /**
     * Selects every column, so all the names cursor() asks for are present. Callers append any
     * WHERE or ORDER BY with a leading space.
     */
    static StringBuilder select(){
        return new StringBuilder()
                .append("SELECT * FROM ").append(TABLE_NAME) ;
    }

    /**
     * Reads the current row by column name, so the cursor must already be on a row, and it is
     * neither moved nor closed here. The arguments follow the constructor's order, which puts both
     * colours before ordinamento, unlike the DDL.
     */
    static RaggruppamentoPulsante cursor(Cursor cursor){
        return new RaggruppamentoPulsante(
                cursor.getInt(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable.CL_DESCRIZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable.CL_BUTTON_TEMPLATE)),
                cursor.getString(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable.CL_BACKGROUND_COLOR)),
                cursor.getString(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable.CL_FOREGROUND_COLOR)),
                cursor.getInt(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable.CL_ORDINAMENTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(RaggruppamentoPulsantiTable.CL_ID_PADRE))
        );
    }

    //AGGIUNTA INDICI
    static String[] createIndex(){
        return new String[]{
                "CREATE INDEX INDRG001 ON "+TABLE_NAME+"("+ _ID + ");",
                "CREATE INDEX INDRG002 ON "+TABLE_NAME+"("+ CL_DESCRIZIONE + ");",
                "CREATE INDEX INDRG003 ON "+TABLE_NAME+"("+ CL_ORDINAMENTO + ");",
                "CREATE INDEX INDRG004 ON "+TABLE_NAME+"("+ CL_ID_PADRE + ");"
        };
    }
}
