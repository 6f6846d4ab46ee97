/*
 * Defines tb_tavolo_conti, where each row ties an account number to a table id along with its
 * state, covers, total, two timestamps, booking id and turn counters. It supplies the CREATE TABLE
 * script, index statements, a base SELECT, and cursor(), which maps the current row to a
 * ContoTavolo. TavoliTable.cursor takes a list of these objects.
 */
package it.brasabex.mobipos_order.database.tavoli;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;

public interface TavoloContiTable extends BaseColumns {

    String TABLE_NAME = "tb_tavolo_conti";

    String CL_STATO = "stato"; //integer
    String CL_ID_TAVOLO = "id_tavolo"; //integer
    String CL_TOTALE = "totale"; //double
    String CL_CONTO = "conto"; //integer
    String CL_COPERTI = "coperti"; //integer
    String CL_TIMESTAMP_ULTIMA_OPERAZIONE = "timestamp_ultima_operazione"; //DATETIME
    String CL_DESCRIZIONE_CONTO = "descrizione_conto"; //TEXT
    String CL_TIMESTAMP_APERTURA = "timpestamp_apertura"; //DATETIME
    String CL_ID_BOOKING = "id_booking"; //integer
    String CL_NUM_TURNI = "num_turni"; //integer
    String CL_CURRENT_TURNO = "current_turno"; //integer
    String CL_ID_CAMERIERE = "id_cameriere";

    /**
     * Unlike TavoliTable, this array omits _ID and its order differs from the create script. An
     * index here is therefore not the script's placeholder number minus one.
     */
    String[] COLUMNS = new String[]{
            CL_STATO, //0 integer
            CL_ID_TAVOLO, //1 integer
            CL_TOTALE, //2 double
            CL_CONTO, //3 integer
            CL_COPERTI, //4 integer
            CL_TIMESTAMP_ULTIMA_OPERAZIONE, //5 DATETIME
            CL_DESCRIZIONE_CONTO, //6 TEXT
            CL_TIMESTAMP_APERTURA, //7 DATETIME
            CL_ID_BOOKING, //8 integer
            CL_NUM_TURNI, //9 integer
            CL_CURRENT_TURNO, //10 integer
            CL_ID_CAMERIERE //11 integer
    };

    @NotNull
    static String createTableScript() {
        // The placeholders follow their own order ({2} id_tavolo, {3} totale, … {13}
        // id_cameriere), so a new column must be added both to the template and at the matching
        // position in the argument list. Only num_turni and current_turno (both 1) and
        // id_cameriere (0) have defaults. Inserts must supply the other nine columns besides _ID.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} DOUBLE NOT NULL," +
                        "{4} DATETIME NOT NULL," +
                        "{5} DATETIME NOT NULL," +
                        "{6} INTEGER NOT NULL," +
                        "{7} INTEGER NOT NULL," +
                        "{8} TEXT NOT NULL," +
                        "{9} INTEGER NOT NULL," +
                        "{10} INTEGER NOT NULL," +
                        "{11} INTEGER NOT NULL DEFAULT 1," +
                        "{12} INTEGER NOT NULL DEFAULT 1," +
                        "{13} INTEGER NOT NULL DEFAULT 0" +
                        ");",
                TABLE_NAME,
                _ID,
                CL_ID_TAVOLO,
                CL_TOTALE,
                CL_TIMESTAMP_ULTIMA_OPERAZIONE,
                CL_TIMESTAMP_APERTURA,
                CL_COPERTI,
                CL_CONTO,
                CL_DESCRIZIONE_CONTO,
                CL_STATO,
                CL_ID_BOOKING,
                CL_NUM_TURNI,
                CL_CURRENT_TURNO,
                CL_ID_CAMERIERE
        );
    }

    @NotNull
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    @NotNull
    static ContoTavolo cursor(@NotNull Cursor cursor) {
        return new ContoTavolo(
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_TAVOLO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPERTI)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_TIMESTAMP_ULTIMA_OPERAZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_TIMESTAMP_APERTURA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_CONTO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE)),
                cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_BOOKING)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CURRENT_TURNO))
        );
    }

    /**
     * Must run after createTableScript, and only once, since none of these statements uses IF NOT
     * EXISTS.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDTC001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDTC002 ON " + TABLE_NAME + "(" + CL_ID_TAVOLO + ");",
                "CREATE INDEX INDTC003 ON " + TABLE_NAME + "(" + CL_CONTO + ");",
                "CREATE INDEX INDTC004 ON " + TABLE_NAME + "(" + CL_ID_BOOKING + ");",
                "CREATE INDEX INDTC005 ON " + TABLE_NAME + "(" + CL_COPERTI + ");",
                "CREATE INDEX INDTC006 ON " + TABLE_NAME + "(" + CL_STATO + ");",
                "CREATE INDEX INDTC007 ON " + TABLE_NAME + "(" + CL_TIMESTAMP_ULTIMA_OPERAZIONE + ");",
        };
    }
}
