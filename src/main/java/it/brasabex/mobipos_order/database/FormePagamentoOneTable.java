/*
 * Holds the schema and bulk-load helpers for a payment-method table that is filled from JSON
 * records. insertScript builds an INSERT OR REPLACE with one "?" for each COLUMNS entry, and
 * createStatment binds one JSON record into a compiled statement in that same order. A typical
 * load compiles insertScript once and then, for each record, calls createStatment and executes the
 * statement. select gives the read query prefix.
 */
package it.brasabex.mobipos_order.database;

import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public interface FormePagamentoOneTable extends BaseColumns {
    String TABLE_NAME = "tb_forme_pagamento_one";
    String CL_DESCRIZIONE = "descrizione";
    String CL_CODICE_ECR = "codice_ecr";
    String CL_RESTO = "resto";
    String CL_NON_RISCOSSO = "non_riscosso";
    String CL_TIPO = "tipo";
    String CL_TAGLIO_MINIMO = "taglio_minimo";
    String CL_ESCLUDI_PE = "escludi_pe";
    String CL_ESCLUDI_CASSETTO_AUTOMATICO = "escludi_cassetto_automatico";
    String CL_SATISPAY = "satispay";

    static String createTableScript() {
        // Every column is NOT NULL and has no default, so each insert has to supply all ten
        // values. taglio_minimo is stored as DOUBLE.
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} INTEGER NOT NULL,{4} INTEGER NOT NULL,{5} INTEGER NOT NULL,{6} INTEGER NOT NULL,{7} DOUBLE NOT NULL,{8} INTEGER NOT NULL,{9} INTEGER NOT NULL,{10} INTEGER NOT NULL);",
                TABLE_NAME, _ID, CL_DESCRIZIONE, CL_CODICE_ECR, CL_RESTO, CL_NON_RISCOSSO, CL_TIPO, CL_TAGLIO_MINIMO, CL_ESCLUDI_PE, CL_ESCLUDI_CASSETTO_AUTOMATICO, CL_SATISPAY);
    }

    /**
     * COLUMNS has ten entries, so "?," is repeated nine times and a final "?" is added, which
     * gives ten parameters. INSERT OR REPLACE replaces the existing row when a record carries an
     * _id that is already stored.
     */
    static String insertScript() {
        return "INSERT OR REPLACE INTO " + TABLE_NAME +
                " (" + TextUtils.join(",", COLUMNS) + ") " +
                "VALUES(" + StringUtils.repeat("?,", COLUMNS.length - 1) + "?);";
    }

    static StringBuilder select() {
        return new StringBuilder().append("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * clearBindings runs first so that no value from the previous record stays on the reused
     * statement. Bind indexes 1 to 10 follow the order of COLUMNS. The JSON keys match the column
     * names. A missing key, or a value that cannot be converted, throws JSONException before
     * anything is executed.
     */
    static void createStatment(SQLiteStatement sql, JSONObject record) throws JSONException {
        sql.clearBindings();
        sql.bindLong(1, record.getInt("_id"));
        sql.bindString(2, record.getString("descrizione"));
        sql.bindLong(3, record.getInt("codice_ecr"));
        sql.bindDouble(4, record.getDouble("resto"));
        sql.bindLong(5, record.getInt("non_riscosso"));
        sql.bindLong(6, record.getInt("tipo"));
        sql.bindDouble(7, record.getDouble("taglio_minimo"));
        sql.bindLong(8, record.getInt("escludi_pe"));
        sql.bindLong(9, record.getInt("escludi_cassetto_automatico"));
        sql.bindLong(10, record.getInt("satispay"));
    }

    /**
     * The order here sets both the column list in insertScript and the bind indexes in
     * createStatment.
     */
    String[] COLUMNS = {
            _ID,
            CL_DESCRIZIONE,
            CL_CODICE_ECR,
            CL_RESTO,
            CL_NON_RISCOSSO,
            CL_TIPO,
            CL_TAGLIO_MINIMO,
            CL_ESCLUDI_PE,
            CL_ESCLUDI_CASSETTO_AUTOMATICO,
            CL_SATISPAY
    };
}
