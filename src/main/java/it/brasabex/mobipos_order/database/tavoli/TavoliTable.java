/*
 * Defines the SQLite table of dining tables (tb_tavoli): its column names, the CREATE TABLE
 * script, six index statements, a base SELECT, and a mapper that turns the current cursor row into
 * a Tavolo. Reads go through select(), which callers extend with their own clauses, and then
 * through cursor() for each row. The ContoTavolo list attached to each Tavolo is not read from
 * this table; the caller builds it and passes it in.
 */
package it.brasabex.mobipos_order.database.tavoli;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ArrayList;

public interface TavoliTable extends BaseColumns {

    String TABLE_NAME = "tb_tavoli";

    String CL_ID_SALA = "id_sala"; //integer
    String CL_DESCRIZIONE = "descrizione"; //text
    String CL_FORMA = "forma"; //integer
    String CL_STATO = "stato"; //integer
    String CL_NUM_CONTI = "num_conti"; //integer
    String CL_ID_UNITO_SORGENTE = "id_unito_sorgente"; //integer
    String CL_ID_UNITO_DESTINATARIO = "id_unito_destinatario"; //integer
    String CL_ORDINAMENTO = "ordinamento"; //integer
    String CL_SLOW_TIME = "slow_time"; //integer
    String CL_SELF_ORDER_MODE = "ordine_mode"; //integer

    /**
     * Listed in the same order as the create script, so a column's placeholder there is its index
     * here plus one. For example, ordinamento is index 8 here and {9} in the script.
     */
    String[] COLUMNS = new String[]{
            _ID,    //0 integer
            CL_DESCRIZIONE, //1 text
            CL_FORMA, //2 integer
            CL_STATO, //3 integer
            CL_ID_SALA, //4 integer
            CL_NUM_CONTI, //5 integer
            CL_ID_UNITO_SORGENTE, //6 integer
            CL_ID_UNITO_DESTINATARIO, //7 integer
            CL_ORDINAMENTO, //8 integer
            CL_SLOW_TIME, //9 integer
            CL_SELF_ORDER_MODE //10 integer
    };

    @NotNull
    static String createTableScript() {
        // Every column after id_sala has a default, so an insert may omit them: num_conti starts
        // at 1, ordinamento at 99999, and the two unito ids, slow_time and ordine_mode at 0.
        // MessageFormat treats an apostrophe as a quote character, so any text literal added to
        // this template needs its quotes doubled.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} TEXT NOT NULL, " +
                        "{3} INTEGER NOT NULL, " +
                        "{4} INTEGER NOT NULL," +
                        "{5} INTEGER NOT NULL," +
                        "{6} INTEGER NOT NULL DEFAULT 1, " +
                        "{7} INTEGER NOT NULL DEFAULT 0, " +
                        "{8} INTEGER NOT NULL DEFAULT 0, " +
                        "{9} INTEGER NOT NULL DEFAULT 99999," +
                        "{10} INTEGER NOT NULL DEFAULT 0," +
                        "{11} INTEGER NOT NULL DEFAULT 0" +
                        ");",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_FORMA,
                CL_STATO,
                CL_ID_SALA,
                CL_NUM_CONTI,
                CL_ID_UNITO_SORGENTE,
                CL_ID_UNITO_DESTINATARIO,
                CL_ORDINAMENTO,
                CL_SLOW_TIME,
                CL_SELF_ORDER_MODE
        );
    }

    @NotNull
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    @NotNull
    static Tavolo cursor(@NotNull Cursor cursor, @NotNull ArrayList<ContoTavolo> conti) {
        return new Tavolo(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_FORMA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_SALA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_CONTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_UNITO_SORGENTE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_UNITO_DESTINATARIO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ORDINAMENTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SLOW_TIME)),
                conti,
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SELF_ORDER_MODE))
        );
    }

    /**
     * Run these only after the create script, and only once, since no statement uses IF NOT
     * EXISTS. SQLite index names share one namespace across the whole database, so a new name must
     * not clash with another table's.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDT001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDT002 ON " + TABLE_NAME + "(" + CL_ID_SALA + ");",
                "CREATE INDEX INDT003 ON " + TABLE_NAME + "(" + CL_ID_UNITO_SORGENTE + ");",
                "CREATE INDEX INDT004 ON " + TABLE_NAME + "(" + CL_ID_UNITO_DESTINATARIO + ");",
                "CREATE INDEX INDT005 ON " + TABLE_NAME + "(" + CL_ORDINAMENTO + ");",
                "CREATE INDEX INDT006 ON " + TABLE_NAME + "(" + CL_NUM_CONTI + ");",
        };
    }
}
