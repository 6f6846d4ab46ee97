/*
 * Defines the SQLite schema for the app configuration table and maps its rows into a
 * Configurazione model. The MessageFormat placeholders in createTableScript, the COLUMNS array and
 * the argument order in cursor all follow the same column order, so a new column has to be added
 * to all three. Callers create the table with createTableScript, add clauses to the builder from
 * select, and pass each row of the result to cursor.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.configuration.Configurazione;

import java.text.MessageFormat;

interface ConfigurationTable extends BaseColumns {
    String TABLE_NAME = "tb_configuration";
    String CL_TRASFORMA_ELIMINA_RIGO_COMMENTO = "trasforma_elimina_rigo_commento";
    String CL_RAGGRUPPA_MOVIMENTI = "raggruppa_movimenti";
    String CL_DESCRIZIONE_USCITA_IMMEDIATA = "desc_uscita_immediata";
    String CL_STAMPA_COMANDA_A_TURNI = "stampa_comanda_turni";
    String CL_PRESA_COMANDA_LISTINO_SALA = "presa_comanda_listino_sala";
    String CL_DESC_ACCONTO = "descrizione_acconto";
    String CL_VARIANTI_MAGAZZINO = "varianti_magazzino";
    String CL_ID_IVA_COPERTO = "id_iva_coperto";
    String CL_MENU_MIX_ARROTONDAMENTO = "menu_mix_arrotondamento";
    String CL_MENU_MIX_VARIANTI = "menu_mix_varianti";
    String CL_PRINT_FISCAL_ZERO = "print_fiscal_zero";
    String CL_SCONTRINO_DIGITALE = "scontrino_digitale";

    /**
     * Lists _ID and then the twelve setting columns in the same order as placeholders {1} to {13}
     * of the create script.
     */
    String[] COLUMNS = new String[]{
            _ID,
            CL_TRASFORMA_ELIMINA_RIGO_COMMENTO,
            CL_RAGGRUPPA_MOVIMENTI,
            CL_DESCRIZIONE_USCITA_IMMEDIATA,
            CL_STAMPA_COMANDA_A_TURNI,
            CL_PRESA_COMANDA_LISTINO_SALA,
            CL_DESC_ACCONTO,
            CL_VARIANTI_MAGAZZINO,
            CL_ID_IVA_COPERTO,
            CL_MENU_MIX_ARROTONDAMENTO,
            CL_MENU_MIX_VARIANTI,
            CL_PRINT_FISCAL_ZERO,
            CL_SCONTRINO_DIGITALE
    };

    static String createTableScript() {
        // Placeholder {0} is the table name and {1} to {13} follow COLUMNS. desc_uscita_immediata
        // ({4}) and descrizione_acconto ({7}) are TEXT NOT NULL with no default, so every insert
        // must give them a value. print_fiscal_zero ({12}) defaults to 1, and each other integer
        // column defaults to 0. The template has no single quotes, which MessageFormat would treat
        // as escape characters.
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL DEFAULT 0,{3} INTEGER NOT NULL DEFAULT 0,{4} TEXT NOT NULL,{5} INTEGER NOT NULL DEFAULT 0,{6} INTEGER NOT NULL DEFAULT 0,{7} TEXT NOT NULL,{8} INTEGER NOT NULL DEFAULT 0,{9} INTEGER NOT NULL DEFAULT 0,{10} INTEGER NOT NULL DEFAULT 0,{11} INTEGER NOT NULL DEFAULT 0,{12} INTEGER NOT NULL DEFAULT 1,{13} INTEGER NOT NULL DEFAULT 0);",
                TABLE_NAME, _ID, CL_TRASFORMA_ELIMINA_RIGO_COMMENTO, CL_RAGGRUPPA_MOVIMENTI, CL_DESCRIZIONE_USCITA_IMMEDIATA,
                CL_STAMPA_COMANDA_A_TURNI, CL_PRESA_COMANDA_LISTINO_SALA, CL_DESC_ACCONTO,
                CL_VARIANTI_MAGAZZINO, CL_ID_IVA_COPERTO, CL_MENU_MIX_ARROTONDAMENTO, CL_MENU_MIX_VARIANTI, CL_PRINT_FISCAL_ZERO, CL_SCONTRINO_DIGITALE);
    }

    /**
     * Returns a StringBuilder rather than a String so that callers can append WHERE or ORDER BY
     * clauses before running the query.
     */
    static StringBuilder select() {
        return new StringBuilder().append("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * Looks up each column by name, so the column order in the cursor does not matter.
     * getColumnIndexOrThrow throws IllegalArgumentException if the query left out any of the
     * twelve columns. _ID is not read. The cursor must already be on a row, and the argument order
     * must match the Configurazione constructor.
     */
    static Configurazione cursor(Cursor cursor) {
        return new Configurazione(
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TRASFORMA_ELIMINA_RIGO_COMMENTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_RAGGRUPPA_MOVIMENTI)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_USCITA_IMMEDIATA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_COMANDA_A_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRESA_COMANDA_LISTINO_SALA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESC_ACCONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VARIANTI_MAGAZZINO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA_COPERTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MENU_MIX_ARROTONDAMENTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MENU_MIX_VARIANTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRINT_FISCAL_ZERO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SCONTRINO_DIGITALE))
        );
    }
}
