/*
 * Defines a table of table id, account number and turn triples with no primary key. It supplies
 * the CREATE statement, a base SELECT and three single-column indexes.
 */
package it.brasabex.mobipos_order.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface AvanzaTurniTavoliTable extends BaseColumns {
    String TABLE_NAME = "tb_avanza_turni_tavoli";
    String CL_ID_TAVOLO = "id_tavolo";
    String CL_NCONTO = "nconto";
    String CL_TURNO = "turno";
    String[] COLUMNS = {CL_ID_TAVOLO, CL_NCONTO, CL_TURNO};

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL);", TABLE_NAME, CL_ID_TAVOLO, CL_NCONTO, CL_TURNO);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * The indexes are created without IF NOT EXISTS, so these statements must run only once, after
     * createTableScript, or SQLite rejects them.
     */
    static String[] createIndex() {
        return new String[]{"CREATE INDEX INAVT01 ON " + TABLE_NAME + "(" + CL_ID_TAVOLO + ");", "CREATE INDEX INAVT02 ON " + TABLE_NAME + "(" + CL_NCONTO + ");", "CREATE INDEX INAVT03 ON " + TABLE_NAME + "(" + CL_TURNO + ");"};
    }
}
