/*
 * Holds the schema and bulk-load helpers for a second payment-method table. Each row carries an
 * id_forma_pagamento column next to its own _id. insertScript builds an INSERT OR REPLACE with one
 * parameter per COLUMNS entry, and createStatment binds a JSON record into it in the same order.
 * Compile the insert once, then call createStatment and execute it for each record.
 */
package it.brasabex.mobipos_order.database;

import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public interface FormePagamentoTwoTable extends BaseColumns {
    String TABLE_NAME = "tb_forme_pagamento_two";
    String CL_ID_FORMA_PAGAMENTO = "id_forma_pagamento";
    String CL_DESCRIZIONE = "descrizione";
    String CL_CODICE_ECR = "codice_ecr";
    String CL_TAGLIO_MINIMO = "taglio_minimo";
    String CL_ESCLUDI_PE = "escludi_pe";
    String CL_ESCLUDI_CASSETTO_AUTOMATICO = "escludi_cassetto_automatico";
    String CL_SATISPAY = "satispay";

    static String createTableScript() {
        // Placeholders {1} to {8} follow the order of COLUMNS. All columns are NOT NULL with no
        // defaults, and taglio_minimo is the only DOUBLE column.
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} INTEGER NOT NULL,{5} DOUBLE NOT NULL,{6} INTEGER NOT NULL,{7} INTEGER NOT NULL,{8} INTEGER NOT NULL);",
                TABLE_NAME, _ID, CL_ID_FORMA_PAGAMENTO, CL_DESCRIZIONE, CL_CODICE_ECR, CL_TAGLIO_MINIMO, CL_ESCLUDI_PE, CL_ESCLUDI_CASSETTO_AUTOMATICO, CL_SATISPAY);
    }

    static StringBuilder select() {
        return new StringBuilder().append("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * With eight columns, "?," is repeated seven times and a final "?" is added, which gives eight
     * parameters. A record whose _id already exists replaces the stored row.
     */
    static String insertScript() {
        return "INSERT OR REPLACE INTO " + TABLE_NAME +
                " (" + TextUtils.join(",", COLUMNS) + ") " +
                "VALUES(" + StringUtils.repeat("?,", COLUMNS.length - 1) + "?);";
    }

    /**
     * clearBindings resets values left over from the previous record. Indexes 1 to 8 match
     * COLUMNS. A missing or non-convertible JSON key throws JSONException.
     */
    static void createStatment(SQLiteStatement sql, JSONObject record) throws JSONException {
        sql.clearBindings();
        sql.bindLong(1, record.getInt("_id"));
        sql.bindLong(2, record.getInt("id_forma_pagamento"));
        sql.bindString(3, record.getString("descrizione"));
        sql.bindLong(4, record.getInt("codice_ecr"));
        sql.bindDouble(5, record.getDouble("taglio_minimo"));
        sql.bindLong(6, record.getInt("escludi_pe"));
        sql.bindLong(7, record.getInt("escludi_cassetto_automatico"));
        sql.bindLong(8, record.getInt("satispay"));
    }

    /**
     * The order here drives the insert column list and the bind positions.
     */
    String[] COLUMNS = {
            _ID,
            CL_ID_FORMA_PAGAMENTO,
            CL_DESCRIZIONE,
            CL_CODICE_ECR,
            CL_TAGLIO_MINIMO,
            CL_ESCLUDI_PE,
            CL_ESCLUDI_CASSETTO_AUTOMATICO,
            CL_SATISPAY
    };
}
