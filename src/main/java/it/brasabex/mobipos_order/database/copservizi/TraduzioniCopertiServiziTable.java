/*
 * Holds per-language descriptions for cover/service entries, keyed by (id_cop_servi, lingua), so
 * each entry has at most one text per language. The caller supplies the parent id and a JSON
 * object carrying lingua and descrizione. Unlike SaleCopertiTable, the id is the last parameter
 * here.
 */
package it.brasabex.mobipos_order.database.copservizi;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;

public interface TraduzioniCopertiServiziTable extends BaseColumns {

    String TABLE_NAME = "tb_traduzioni_coperti_servizi";

    String CL_ID_COP_SERVIZIO = "id_cop_servi";
    String CL_LINGUA = "lingua";
    String CL_DESCRIZIONE = "descrizione";

    String[] COLUMNS = new String[]{
            CL_ID_COP_SERVIZIO,                //0 id coperto
            CL_LINGUA,                         //1 lingua
            CL_DESCRIZIONE                     //2 valore traduzione
    };

    @NotNull
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER NOT NULL, " +
                        "{2} TEXT NOT NULL, " +
                        "{3} TEXT NOT NULL," +
                        "PRIMARY KEY ({1}, {2})" +
                        ");",
                TABLE_NAME, CL_ID_COP_SERVIZIO, CL_LINGUA, CL_DESCRIZIONE);
    }

    /**
     * Both strings are NOT NULL in the schema. A JSON null makes getAsString throw, and so does a
     * missing key, because get returns null. Either case fails here, before any insert is tried.
     */
    static void createResyncContentValues(@NotNull ContentValues toInsert, @NotNull JsonObject object, long id) throws Exception {
        toInsert.put(CL_ID_COP_SERVIZIO, id);
        toInsert.put(CL_LINGUA, object.get(CL_LINGUA).getAsString());
        toInsert.put(CL_DESCRIZIONE, object.get(CL_DESCRIZIONE).getAsString());
    }
}
