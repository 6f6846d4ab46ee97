/*
 * Defines tb_sezioni_prodotti_menu, which links id_prodotto to id_sezione and stores sovraprezzo,
 * extra, qta_min_vendita and moltiplicatore_qta for each link. Only its DDL and index statements
 * are declared here, with no select or row mapper.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface SezioneProdottiMenuTable extends BaseColumns {
    String TABLE_NAME = "tb_sezioni_prodotti_menu";

    //COLONNE
    String CL_ID_SEZIONE = "id_sezione";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_SOVRAPREZZO = "sovraprezzo";
    String CL_EXTRA = "extra";
    String CL_QTA_MIN_VENDITA = "qta_min_vendita";
    String CL_QTA_MULTY = "moltiplicatore_qta";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_SEZIONE,
            CL_ID_PRODOTTO,
            CL_SOVRAPREZZO,
            CL_EXTRA,
            CL_QTA_MIN_VENDITA,
            CL_QTA_MULTY
    };

    //CREAZIONE TABELLA
    static String createTableScript(){
        // Every column has a default (moltiplicatore_qta is 1 and the rest are 0), so an insert
        // that leaves out any column still satisfies NOT NULL.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," + //_ID
                        "{2} INTEGER NOT NULL DEFAULT 0," + //ID_SEZIONE MENU
                        "{3} INTEGER NOT NULL DEFAULT 0," + //ID_PRODOTTO
                        "{4} DOUBLE NOT NULL DEFAULT 0," + //SOVRAPREZZO
                        "{5} DOUBLE NOT NULL DEFAULT 0," + //EXTRA
                        "{6} INTEGER NOT NULL DEFAULT 0," + //QTA_MIN_VENDITA
                        "{7} INTEGER NOT NULL DEFAULT 1" + //QTA MULTY
                ");",
                TABLE_NAME,_ID,CL_ID_SEZIONE,CL_ID_PRODOTTO,CL_SOVRAPREZZO,CL_EXTRA,CL_QTA_MIN_VENDITA,CL_QTA_MULTY
        );
    }

    //AGGIUNTA INDICI
    static String[] createIndex(){
        // Run after createTableScript(). id_sezione and id_prodotto are indexed separately, so
        // lookups from either side of the link can use an index.
        return new String[]{
                "CREATE INDEX INDSP001 ON "+TABLE_NAME+"("+ _ID + ");",
                "CREATE INDEX INDSP002 ON "+TABLE_NAME+"("+ CL_ID_SEZIONE + ");",
                "CREATE INDEX INDSP003 ON "+TABLE_NAME+"("+ CL_ID_PRODOTTO + ");"
        };
    }
}
