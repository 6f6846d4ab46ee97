/*
 * Defines the booking table and converts its rows into BookingOnline objects. The tables assigned
 * to a booking are stored in a separate table, so cursor takes them as a list the caller has
 * already loaded, such as the id_tavolo list that BookingTavoliTable.cursor builds. Dates and
 * times are stored as TEXT and passed through unparsed. The source column stores an enum ordinal
 * rather than a name.
 */
package it.brasabex.mobipos_order.database.booking;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.evalue.SorgeteBooking;
import it.brasabex.mobipos_order.models.BookingOnline;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * @noinspection SpellCheckingInspection
 */
public interface BookingTable extends BaseColumns {
    String TABLE_NAME = "tb_booking";
    String CL_ID_CLIENTE = "id_cliente";
    String CL_DA_ORA = "from_ora";
    String CL_A_ORA = "to_ora";
    String CL_DA_DATA = "from_data";
    String CL_A_DATA = "to_data";
    String CL_CELLULARE = "phone";
    String CL_COLOR = "color";
    String CL_NUM_PERSONE = "num_persone";
    String CL_NOTE = "note";
    String CL_SORGENTE = "sorgente";
    String CL_ACCONTO = "acconto";
    String CL_PRENOTAZIONE = "prenotazione";
    String CL_STATO_ALTRE_PIATTAFORME = "ext_stato";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_CLIENTE,
            CL_DA_ORA,
            CL_DA_DATA,
            CL_A_ORA,
            CL_A_DATA,
            CL_CELLULARE,
            CL_COLOR,
            CL_NUM_PERSONE,
            CL_NOTE,
            CL_SORGENTE,
            CL_ACCONTO,
            CL_PRENOTAZIONE,
            CL_STATO_ALTRE_PIATTAFORME
    };


    /**
     * Fifteen placeholders fill {0} to {14}. sorgente and acconto default to 0 and prenotazione
     * defaults to an empty string, so inserts may omit them; every other column except _ID must be
     * supplied. The empty default uses escaped double quotes because MessageFormat would consume
     * single quotes.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} TEXT NOT NULL," +
                        "{4} TEXT NOT NULL," +
                        "{5} TEXT NOT NULL," +
                        "{6} TEXT NOT NULL," +
                        "{7} TEXT NOT NULL," +
                        "{8} TEXT NOT NULL," +
                        "{9} INTEGER NOT NULL," +
                        "{10} TEXT NOT NULL," +
                        "{11} INTEGER NOT NULL DEFAULT 0," +
                        "{12} DOUBLE NOT NULL DEFAULT 0,"+
                        "{13} TEXT NOT NULL DEFAULT \"\","+
                        "{14} INTERGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_CLIENTE,
                CL_DA_ORA,
                CL_DA_DATA,
                CL_A_ORA,
                CL_A_DATA,
                CL_CELLULARE,
                CL_COLOR,
                CL_NUM_PERSONE,
                CL_NOTE,
                CL_SORGENTE,
                CL_ACCONTO,
                CL_PRENOTAZIONE,
                CL_STATO_ALTRE_PIATTAFORME
                );
    }

    /**
     * Callers append their own WHERE or ORDER BY clauses to the returned builder.
     */
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Reads only the current row, which the cursor must already be on. sorgente becomes an enum by
     * indexing SorgeteBooking.values(): a stored 0, the column default, yields the first constant,
     * and any value at or beyond the number of constants throws ArrayIndexOutOfBoundsException.
     * Reordering the enum therefore changes how existing rows are read. tavoli is handed to the
     * constructor as given.
     */
    static BookingOnline cursor(Cursor cursor, ArrayList<Long> tavoli) {
        return new BookingOnline(
                cursor.getLong(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_CLIENTE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_PERSONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DA_ORA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_A_ORA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DA_DATA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_A_DATA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_NOTE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_CELLULARE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_COLOR)),
                SorgeteBooking.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CL_SORGENTE))],
                tavoli,
                cursor.getString(cursor.getColumnIndexOrThrow(CL_PRENOTAZIONE)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_ACCONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO_ALTRE_PIATTAFORME))
        );
    }

    /**
     * Index names must be unique in the database and the statements lack IF NOT EXISTS, so they
     * run once, after createTableScript.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INB001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INB002 ON " + TABLE_NAME + "(" + CL_ID_CLIENTE + ");",
                "CREATE INDEX INB003 ON " + TABLE_NAME + "(" + CL_DA_ORA + ");",
                "CREATE INDEX INB004 ON " + TABLE_NAME + "(" + CL_DA_DATA + ");",
                "CREATE INDEX INB005 ON " + TABLE_NAME + "(" + CL_A_ORA + ");",
                "CREATE INDEX INB006 ON " + TABLE_NAME + "(" + CL_A_DATA + ");"
        };
    }

}
