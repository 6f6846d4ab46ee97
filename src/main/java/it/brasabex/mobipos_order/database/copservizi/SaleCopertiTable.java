/*
 * Describes the per-room cover price table, with one row per (idCoperto, idSala) pair holding an
 * importo and a percentuale. A composite primary key takes the place of an _ID column, which is
 * why COLUMNS starts with idCoperto. createResyncContentValues fills a row from a sync JSON object
 * plus a room id supplied by the caller.
 */
package it.brasabex.mobipos_order.database.copservizi;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;

public interface SaleCopertiTable extends BaseColumns {

    String TABLE_NAME = "tb_sale_coperti";

    String CL_ID_COPERTO = "idCoperto";
    String CL_ID_SALA = "idSala";
    String CL_IMPORTO = "importo";
    String CL_PERCENTUALE = "percentuale";

    String[] COLUMNS = new String[]{
            CL_ID_COPERTO,          //0 - id coperto
            CL_ID_SALA,             //1 - id sala
            CL_IMPORTO,             //2 - importo coperto
            CL_PERCENTUALE          //3 - percentuale tariffa coperto
    };

    @NotNull
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER NOT NULL," +
                        "{2} INTEGER NOT NULL," +
                        "{3} DOUBLE NOT NULL DEFAULT 0," +
                        "{4} DOUBLE NOT NULL DEFAULT 0," +
                        "PRIMARY KEY ({1}, {2})" +
                        ");",
                TABLE_NAME, CL_ID_COPERTO, CL_ID_SALA, CL_IMPORTO, CL_PERCENTUALE);
    }

    /**
     * The JSON keys are the column names themselves, while idSala comes from the id argument, not
     * from the object. Both doubles are always read from JSON here, so the schema's DEFAULT 0 only
     * matters for inserts that omit them.
     */
    static void createResyncContentValues(@NotNull ContentValues toInsert, long id, @NotNull JsonObject object) {
        toInsert.put(CL_ID_COPERTO, object.get(CL_ID_COPERTO).getAsInt());
        toInsert.put(CL_ID_SALA, id);
        toInsert.put(CL_IMPORTO, object.get(CL_IMPORTO).getAsDouble());
        toInsert.put(CL_PERCENTUALE, object.get(CL_PERCENTUALE).getAsDouble());
    }
}
