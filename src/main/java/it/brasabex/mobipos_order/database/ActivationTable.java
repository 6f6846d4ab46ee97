/*
 * Defines the SQLite table that holds a server address, auth token and endpoint as text. It
 * supplies the table's CREATE statement, a base SELECT, and a mapper that turns the cursor's
 * current row into an ActivationObject.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.ActivationObject;

import java.text.MessageFormat;

interface ActivationTable extends BaseColumns {
    String TABLE_NAME = "tb_activation";
    String CL_SERVER_ADDRESS = "serveraddress";
    String CL_AUTHTOKEN = "authtoken";
    String CL_ENDPOINT = "endpoint";
    String[] COLUMNS = {_ID, CL_SERVER_ADDRESS, CL_AUTHTOKEN, CL_ENDPOINT};

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL);", TABLE_NAME, _ID, CL_SERVER_ADDRESS, CL_AUTHTOKEN, CL_ENDPOINT);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * Reads the three text columns by name, so the cursor must contain them, as select() does. A
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    static ActivationObject cursor(Cursor cursor) {
        return new ActivationObject(cursor.getString(cursor.getColumnIndexOrThrow(CL_SERVER_ADDRESS)), cursor.getString(cursor.getColumnIndexOrThrow(CL_AUTHTOKEN)), cursor.getString(cursor.getColumnIndexOrThrow(CL_ENDPOINT)));
    }
}
