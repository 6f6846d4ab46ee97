/*
 * Links bookings to tables with one row per booking and table pair, so a booking on three tables
 * has three rows that share id_booking. cursor reduces a query result to the list of table ids
 * that BookingTable.cursor expects.
 */
package it.brasabex.mobipos_order.database.booking;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * @noinspection SpellCheckingInspection
 */
public interface BookingTavoliTable extends BaseColumns {
    String TABLE_NAME = "tb_booking_tavoli";
    String CL_ID_BOOKING = "id_booking";
    String CL_ID_TAVOLO = "id_tavolo";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_BOOKING,
            CL_ID_TAVOLO
    };


    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_BOOKING,
                CL_ID_TAVOLO
        );
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Advances with moveToNext from the cursor's current position, so a fresh cursor yields every
     * row, while one already on a row skips that row. An empty result gives an empty list. The
     * cursor is left open, positioned after its last row.
     */
    static ArrayList<Long> cursor(Cursor cursor) {
        ArrayList<Long> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_TAVOLO));
            result.add(id);
        }

        return result;
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INBT001 ON " + TABLE_NAME + "(" + CL_ID_BOOKING + ");",
                "CREATE INDEX INBT002 ON " + TABLE_NAME + "(" + CL_ID_TAVOLO + ");"
        };
    }

}
