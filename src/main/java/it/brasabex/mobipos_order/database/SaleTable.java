/*
 * Defines the tb_sale table through its column names, CREATE TABLE statement, a SELECT * query, a
 * mapper from a row to Sala and its index statements. Schema setup runs createTableScript() and
 * then createIndex(). Reads run select() and pass each row to cursor().
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Sala;

import java.text.MessageFormat;

/**
 * BaseColumns supplies _ID, which the DDL makes the autoincrement primary key.
 */
public interface SaleTable extends BaseColumns {
    String TABLE_NAME = "tb_sale";

    //COLONNE
    String CL_DESCRIZIONE = "descrizione";
    String CL_COPERTO = "coperto";
    String CL_ID_LISTINO = "id_listino";
    String CL_ID_PUNTO_VENDITA = "id_punto_vendita";
    String CL_COPERTO_OBBLIGATORIO = "coperto_obbligatorio";
    String CL_VIS_SALA_COPERTI = "flag_vis_sala_coperti";
    String CL_VIS_SALA_TOTALE = "flag_vis_sala_totale";
    String CL_VIS_SALA_ULTIMA_OPERAZIONE = "flag_vis_sala_ultima_operazione";
    String CL_VIS_SALA_TIMER_APERTURA = "flag_vis_sala_timer_apertura";
    String CL_VIS_SALA_CONTI = "flag_vis_sala_conti";
    String CL_VIS_SALA_TURNI = "flag_vis_sala_turni";
    String CL_SERVIZIO_AUTOMATICO = "tipo_assegnazione_servizio";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_COPERTO,
            CL_ID_LISTINO,
            CL_ID_PUNTO_VENDITA,
            CL_COPERTO_OBBLIGATORIO,
            CL_VIS_SALA_COPERTI,
            CL_VIS_SALA_TOTALE,
            CL_VIS_SALA_ULTIMA_OPERAZIONE,
            CL_VIS_SALA_TIMER_APERTURA,
            CL_VIS_SALA_CONTI,
            CL_VIS_SALA_TURNI,
            CL_SERVIZIO_AUTOMATICO
    };

    //CREAZIONE TABELLA
    static String createTableScript(){
        // Each {n} takes the n-th argument after the pattern, from {0} for the table name through
        // {13} for tipo_assegnazione_servizio. The six flag columns default to 1 and the service
        // type defaults to 0, so an insert may omit them. descrizione, coperto, id_listino,
        // id_punto_vendita and coperto_obbligatorio have no default and must be given. SQLite
        // ignores the extra spaces after some commas.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," + //_ID
                        "{2} TEXT NOT NULL, " + //DESCRIZIONE
                        "{3} DOUBLE NOT NULL, " + //COPERTO
                        "{4} INTEGER NOT NULL, " + //ID_LISTINO
                        "{5} INTEGER NOT NULL, " + //ID PUNTO VENDITA
                        "{6} INTEGER NOT NULL," + //COPERTO OBBLIGATORIO
                        "{7} INTEGER NOT NULL DEFAULT 1," + //FLAG VIS SALA COPERTI
                        "{8} INTEGER NOT NULL DEFAULT 1," + //FLAG VIS SALA TOTALE
                        "{9} INTEGER NOT NULL DEFAULT 1," + //FLAG VIS SALA ULTIMA OPERAZIONE
                        "{10} INTEGER NOT NULL DEFAULT 1," + //FLAG VIS SALA TIMER APERTURA
                        "{11} INTEGER NOT NULL DEFAULT 1," + //FLAG VIS SALA CONTI
                        "{12} INTEGER NOT NULL DEFAULT 1," + //FLAG VIS SALA TURNI
                        "{13} INTEGER NOT NULL DEFAULT 0" + //SERVIZIO AUTOMATICO
                ");",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_COPERTO,
                CL_ID_LISTINO,
                CL_ID_PUNTO_VENDITA,
                CL_COPERTO_OBBLIGATORIO,
                CL_VIS_SALA_COPERTI,
                CL_VIS_SALA_TOTALE,
                CL_VIS_SALA_ULTIMA_OPERAZIONE,
                CL_VIS_SALA_TIMER_APERTURA,
                CL_VIS_SALA_CONTI,
                CL_VIS_SALA_TURNI,
                CL_SERVIZIO_AUTOMATICO
        );
    }

    /**
     * Selects every column, which covers all the names cursor() asks for. Callers append any
     * clause with a leading space.
     */
    static StringBuilder select(){
        return new StringBuilder()
                .append("SELECT * FROM ").append(TABLE_NAME) ;
    }

    /**
     * Reads the current row by name, so the cursor must already be on a row, and it stays open
     * afterwards. coperto and id_punto_vendita are returned by select() but not passed to Sala.
     * The flags are passed as raw ints, not booleans, so a value other than 0 or 1 reaches Sala
     * unchanged.
     */
    static Sala cursor(Cursor cursor){
        return new Sala(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_LISTINO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPERTO_OBBLIGATORIO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_COPERTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_TOTALE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_ULTIMA_OPERAZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_TIMER_APERTURA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_CONTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SERVIZIO_AUTOMATICO))
        );
    }

    //AGGIUNTA INDICI
    static String[] createIndex(){
        // Four single-column indexes, to run once after the table is created. They lack IF NOT
        // EXISTS, so running them a second time fails on the names that already exist.
        return new String[]{
                "CREATE INDEX INDS001 ON "+TABLE_NAME+"("+ _ID + ");",
                "CREATE INDEX INDS002 ON "+TABLE_NAME+"("+ CL_ID_LISTINO + ");",
                "CREATE INDEX INDS003 ON "+TABLE_NAME+"("+ CL_DESCRIZIONE + ");",
                "CREATE INDEX INDS004 ON "+TABLE_NAME+"("+ CL_COPERTO_OBBLIGATORIO + ");"

        };
    }
}
