/*
 * Describes cl_fasce_prezzi, whose rows hold an importo and a qta_min for an id_prodotto and
 * id_listino, and loads those rows from JSON. insertScript builds an INSERT OR REPLACE over
 * COLUMNS, and createStatment binds one JSON object onto that compiled statement before the caller
 * executes it. Each row keeps the JSON Id as its _id, so importing an object whose Id already
 * exists replaces that row.
 */
package it.brasabex.mobipos_order.database;

import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public interface PriceFasceTable extends BaseColumns {
    //@formatter:off
    String TABLE_NAME = "cl_fasce_prezzi";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_ID_LISTINO = "id_listino";
    String CL_IMPORTO = "importo";
    String CL_QTA_MIN = "qta_min";
    String CL_CREATED = "created";
    String CL_MODIFIED = "modified";

    /**
     * created is left out, so inserts never set it and it takes its CURRENT_TIMESTAMP default.
     * Because REPLACE deletes the conflicting row before inserting, a replaced row also gets a new
     * created time.
     */
    String[] COLUMNS = {
            _ID,
            CL_ID_PRODOTTO,
            CL_ID_LISTINO,
            CL_IMPORTO,
            CL_QTA_MIN,
            CL_MODIFIED
    };

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ("
                + "{1} INTEGER PRIMARY KEY,"
                + "{2} INTEGER NOT NULL DEFAULT 0,"
                + "{3} INTEGER NOT NULL DEFAULT 0,"
                + "{4} DOUBLE NOT NULL DEFAULT 0,"
                + "{5} DOUBLE NOT NULL DEFAULT 0,"
                + "{6} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "{7} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);",
                TABLE_NAME,
                _ID,
                CL_ID_PRODOTTO,
                CL_ID_LISTINO,
                CL_IMPORTO,
                CL_QTA_MIN,
                CL_CREATED,
                CL_MODIFIED
        );
    }

    /**
     * With the six COLUMNS, the placeholder list is five "?," plus a final "?", giving
     * VALUES(?,?,?,?,?,?).
     */
    static String insertScript() {
        return "INSERT OR REPLACE INTO " + TABLE_NAME
                + " (" + TextUtils.join(",", COLUMNS) + ") "
                + "VALUES(" + StringUtils.repeat("?,", COLUMNS.length - 1) + "?);";
    }

    /**
     * Binds positions 1 to 5 from the JSON keys Id, IdProdotto, IdListino, Importo and QtaMin,
     * after clearBindings so nothing from a previous object remains. Position 6, modified, stays
     * NULL, and under INSERT OR REPLACE a NULL in a NOT NULL column is replaced by that column's
     * default, CURRENT_TIMESTAMP. getInt throws JSONException when a key is missing or not
     * numeric.
     */
    static void createStatment(SQLiteStatement statement, JSONObject obj) throws JSONException {
        statement.clearBindings();
        statement.bindLong(1, obj.getInt("Id"));
        statement.bindLong(2, obj.getInt("IdProdotto"));
        statement.bindLong(3, obj.getInt("IdListino"));
        statement.bindDouble(4, obj.getDouble("Importo"));
        // getDouble keeps a fractional QtaMin, e.g. 2.5 binds as 2.5, matching the column type
        // DOUBLE. A missing key throws JSONException.
        statement.bindDouble(5, obj.getDouble("QtaMin"));
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDLI0013 ON " + PriceFasceTable.TABLE_NAME + "(" + PriceFasceTable._ID + ");",
                "CREATE INDEX INDLI0014 ON " + PriceFasceTable.TABLE_NAME + "(" + PriceFasceTable.CL_ID_LISTINO + ");",
                "CREATE INDEX INDLI0015 ON " + PriceFasceTable.TABLE_NAME + "(" + PriceFasceTable.CL_ID_PRODOTTO + ");",
                "CREATE INDEX INDLI0016 ON " + PriceFasceTable.TABLE_NAME + "(" + PriceFasceTable.CL_IMPORTO + ");",
                "CREATE INDEX INDLI0017 ON " + PriceFasceTable.TABLE_NAME + "(" + PriceFasceTable.CL_MODIFIED + ");",
        };
    }
    //@formatter:on
}
