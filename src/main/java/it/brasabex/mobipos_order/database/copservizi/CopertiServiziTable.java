/*
 * Defines the SQLite table of cover/service entries: an id, an integer tipo and an aliquota id. It
 * provides the column-name constants, the CREATE TABLE text, one index, and a mapping from a sync
 * JSON object to ContentValues. Run the create script before the index statement, since CREATE
 * INDEX fails on a table that does not exist.
 */
package it.brasabex.mobipos_order.database.copservizi;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;

public interface CopertiServiziTable extends BaseColumns {

    String TABLE_NAME = "tb_coperti_servizio";

    String CL_TIPO = "tipo";  //integer
    String CL_ID_IVA = "id_aliquota"; //integer

    String[] COLUMNS = new String[]{
            _ID,                    //0 integer - id
            CL_TIPO,                //1 integer - tipo di coperto
            CL_ID_IVA               //2 integer - id iva
    };

    @NotNull
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL" +
                        ");",
                TABLE_NAME, _ID, CL_TIPO, CL_ID_IVA);
    }

    /**
     * Copies the JSON keys id, tipo and id_aliquota into the row, keeping the server's id as _ID
     * instead of letting AUTOINCREMENT pick one. If a key is missing, Gson's get returns null and
     * getAsInt then throws, so a partial object aborts the whole row.
     */
    static void createResyncContentValues(@NotNull ContentValues toInsert, @NotNull JsonObject object) throws Exception {
        toInsert.put(_ID, object.get("id").getAsInt());
        toInsert.put(CL_TIPO, object.get("tipo").getAsInt());
        toInsert.put(CL_ID_IVA, object.get("id_aliquota").getAsInt());
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDCS001 ON " + TABLE_NAME + "(" + CL_TIPO + ");"
        };
    }
}
