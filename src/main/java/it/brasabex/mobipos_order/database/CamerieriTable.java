/*
 * Defines the SQLite table of waiters and their permission and display settings, and maps its rows
 * to Cameriere objects. COLUMNS, the argument list of createTableScript and the reads in cursor()
 * all follow one column order, and that order also fixes the order of the Cameriere constructor's
 * arguments. The table is built with createTableScript and then the createIndex statements. Rows
 * are fetched with select(), and each row becomes a Cameriere through cursor(). Description,
 * password, richiedi_motivazione and sale hold text; every other column is an integer.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Cameriere;

import java.text.MessageFormat;

import org.json.JSONException;

public interface CamerieriTable extends BaseColumns {

    String TABLE_NAME = "tb_camerieri";
    String CL_DESCRIZIONE = "descrizione";
    String CL_ALTRI_TAVOLI = "altri_tavoli";
    String CL_ANNULLO_COMANDE = "annullo_comande";
    String CL_PASSWORD = "password";
    String CL_PRECONTO = "preconto";
    String CL_SVUOTA_TAVOLI = "svuota_tavoli";
    String CL_DIVIDI_TAVOLI = "dividi_tavoli";
    String CL_SPOSTA_TAVOLI = "sposta_tavoli";
    String CL_UNISCI_TAVOLI = "unisci_tavoli";
    /**
     * Declared among the early constants but placed 28th in COLUMNS and in the create and read
     * lists. Position in those lists, not declaration order, is what counts.
     */
    String CL_STAMPA_ANNULLO_COMANDA = "stampa_annullo_comanda";
    String CL_MESSAGGI = "messaggi";
    String CL_MODIFICA_PRODOTTO = "modifica_prodotto";
    String CL_ELIMINA_PRODOTTO = "elimina_prodotto";
    String CL_RISTAMPA_COMANDA = "ristampa_comanda";
    String CL_STAMPA_TURNI = "stampa_turni";
    String CL_CHIEDI_PASSWORD_TAVOLO = "chiedi_password_tavolo";
    String CL_MESSAGGI_PERSONALIZZATI = "messaggi_personalizzati";
    String CL_VARIANTI = "varianti";
    String CL_VARIANTI_PERSONALIZZATE = "varianti_personalizzate";
    String CL_COMMENTI = "commenti";
    String CL_COMMENTI_PERSONALIZZATI = "commenti_personalizzati";
    String CL_TURNI = "turni";
    /**
     * The stored column name differs from the constant's name; SQL and the cursor use only the
     * string value, so renaming the constant changes no schema.
     */
    String CL_SALTA_COPERTO_OBBLIGATORIO = "bypassa_coperto_obbligatorio";
    /**
     * The only camelCase column name here; SQLite matches column names without regard to case, but
     * this exact string is what gets created.
     */
    String CL_GESTIONE_TURNI = "gestioneTurni";
    String CL_CONSULTA_PRENOTAZIONI = "consulta_prenotazioni";
    String CL_CAMBIA_STATO_PRENOTAZIONE = "cambia_stato_prenotazione";
    String CL_ASSEGNA_PRENOTAZIONE = "assegna_prenotazione_tavolo";
    String CL_MODIFICA_RIGA_TRASM = "modifica_rigo_trasmesso";
    String CL_ADD_VARIANTE_ZERO = "flag_add_variante_zero";
    /**
     * Declared before CL_SALE_ACTIVE but placed 39th in COLUMNS, right after it; here too the
     * lists, not the declarations, fix the order.
     */
    String CL_PROPONI_VARIANTI = "flag_proponi_varianti_automatico";
    /**
     * Stored as text rather than integer: the CREATE statement declares it TEXT without NOT NULL
     * and cursor() reads it with getString, so its value can be null.
     */
    String CL_SALE_ACTIVE = "sale";
    String CL_MOTIVAZIONE = "richiedi_motivazione";
    String CL_VIS_SALA_COPERTI = "flag_vis_sala_coperti";
    String CL_VIS_SALA_TOTALE = "flag_vis_sala_totale";
    String CL_VIS_SALA_ULTIMA_OPERAZIONE = "flag_vis_sala_ultima_operazione";
    String CL_VIS_SALA_TIMER_APERTURA = "flag_vis_sala_timer_apertura";
    String CL_VIS_SALA_CONTI = "flag_vis_sala_conti";
    String CL_VIS_SALA_TURNI = "flag_vis_sala_turni";
    String CL_CHECK_ESISTENZA = "consulta_esistenza";
    String CL_STAMPA_COMANDA = "stampa_comanda";
    String CL_SELF_ORDER_PIN = "flag_gestione_pin";
    String CL_STAMPA_SCONTRINO = "stampa_scontrino";
    String CL_PAGAMENTI_ELETTRONICI = "pagamenti_elettronici";

    /**
     * Lists all 44 columns in the same order as createTableScript's arguments and cursor()'s
     * reads. Position i, counting _ID as 1, matches placeholder {i} in the CREATE statement; for
     * example, CL_DESCRIZIONE is second and fills {2}.
     */
    String[] COLUMNS = {
            _ID,
            CL_DESCRIZIONE,
            CL_ALTRI_TAVOLI,
            CL_ANNULLO_COMANDE,
            CL_PASSWORD,
            CL_PRECONTO,
            CL_SVUOTA_TAVOLI,
            CL_DIVIDI_TAVOLI,
            CL_SPOSTA_TAVOLI,
            CL_UNISCI_TAVOLI,
            CL_MESSAGGI,
            CL_MODIFICA_PRODOTTO,
            CL_ELIMINA_PRODOTTO,
            CL_RISTAMPA_COMANDA,
            CL_STAMPA_TURNI,
            CL_CHIEDI_PASSWORD_TAVOLO,
            CL_MESSAGGI_PERSONALIZZATI,
            CL_VARIANTI,
            CL_VARIANTI_PERSONALIZZATE,
            CL_COMMENTI,
            CL_COMMENTI_PERSONALIZZATI,
            CL_TURNI,
            CL_SALTA_COPERTO_OBBLIGATORIO,
            CL_GESTIONE_TURNI,
            CL_CONSULTA_PRENOTAZIONI,
            CL_CAMBIA_STATO_PRENOTAZIONE,
            CL_ASSEGNA_PRENOTAZIONE,
            CL_STAMPA_ANNULLO_COMANDA,
            CL_MODIFICA_RIGA_TRASM,
            CL_ADD_VARIANTE_ZERO,
            CL_VIS_SALA_COPERTI,
            CL_VIS_SALA_TOTALE,
            CL_VIS_SALA_ULTIMA_OPERAZIONE,
            CL_VIS_SALA_TIMER_APERTURA,
            CL_VIS_SALA_CONTI,
            CL_VIS_SALA_TURNI,
            CL_MOTIVAZIONE,
            CL_SALE_ACTIVE,
            CL_PROPONI_VARIANTI,
            CL_CHECK_ESISTENZA,
            CL_STAMPA_COMANDA,
            CL_SELF_ORDER_PIN,
            CL_STAMPA_SCONTRINO,
            CL_PAGAMENTI_ELETTRONICI
    };

    /**
     * Builds the CREATE statement with MessageFormat, where {0} is the table name and {1} to {44}
     * take the column names in the argument order below. Adding a column means appending a
     * placeholder and an argument at the same index. A shifted index gives a column another
     * column's type, and a placeholder with no argument is left in the SQL as literal text.
     */
    static String createTableScript() {
        // Types by placeholder: {2} descrizione and {5} password are TEXT NOT NULL, and {37}
        // richiedi_motivazione is TEXT NOT NULL. {38} sale is TEXT without NOT NULL. {27} to {29}
        // and {39} to {44} are integers defaulting to 0. Every other column is INTEGER NOT NULL
        // with no default, so each insert must supply a value for it.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} TEXT NOT NULL," +
                        "{3} INTEGER NOT NULL, {4} INTEGER NOT NULL," +
                        "{5} TEXT NOT NULL," +
                        "{6} INTEGER NOT NULL," +
                        "{7} INTEGER NOT NULL," +
                        "{8} INTEGER NOT NULL," +
                        "{9} INTEGER NOT NULL," +
                        "{10} INTEGER NOT NULL," +
                        "{11} INTEGER NOT NULL," +
                        "{12} INTEGER NOT NULL," +
                        "{13} INTEGER NOT NULL," +
                        "{14} INTEGER NOT NULL," +
                        "{15} INTEGER NOT NULL," +
                        "{16} INTEGER NOT NULL," +
                        "{17} INTEGER NOT NULL," +
                        "{18} INTEGER NOT NULL," +
                        "{19} INTEGER NOT NULL," +
                        "{20} INTEGER NOT NULL," +
                        "{21} INTEGER NOT NULL," +
                        "{22} INTEGER NOT NULL," +
                        "{23} INTEGER NOT NULL," +
                        "{24} INTEGER NOT NULL," +
                        "{25} INTEGER NOT NULL," +
                        "{26} INTEGER NOT NULL," +
                        "{27} INTEGER NOT NULL DEFAULT 0," +
                        "{28} INTEGER NOT NULL DEFAULT 0," +
                        "{29} INTEGER NOT NULL DEFAULT 0," +
                        "{30} INTEGER NOT NULL, " +
                        "{31} INTEGER NOT NULL, " +
                        "{32} INTEGER NOT NULL," +
                        "{33} INTEGER NOT NULL," +
                        "{34} INTEGER NOT NULL," +
                        "{35} INTEGER NOT NULL," +
                        "{36} INTEGER NOT NULL," +
                        "{37} TEXT NOT NULL," +
                        "{38} TEXT," +
                        "{39} INTEGER NOT NULL DEFAULT 0," +
                        "{40} INTEGER NOT NULL DEFAULT 0," +
                        "{41} INTEGER NOT NULL DEFAULT 0," +
                        "{42} INTEGER NOT NULL DEFAULT 0," +
                        "{43} INTEGER NOT NULL DEFAULT 0," +
                        "{44} INTEGER NOT NULL DEFAULT 0);",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_ALTRI_TAVOLI,
                CL_ANNULLO_COMANDE,
                CL_PASSWORD,
                CL_PRECONTO,
                CL_SVUOTA_TAVOLI,
                CL_DIVIDI_TAVOLI,
                CL_SPOSTA_TAVOLI,
                CL_UNISCI_TAVOLI,
                CL_MESSAGGI,
                CL_MODIFICA_PRODOTTO,
                CL_ELIMINA_PRODOTTO,
                CL_RISTAMPA_COMANDA,
                CL_STAMPA_TURNI,
                CL_CHIEDI_PASSWORD_TAVOLO,
                CL_MESSAGGI_PERSONALIZZATI,
                CL_VARIANTI,
                CL_VARIANTI_PERSONALIZZATE,
                CL_COMMENTI,
                CL_COMMENTI_PERSONALIZZATI,
                CL_TURNI,
                CL_SALTA_COPERTO_OBBLIGATORIO,
                CL_GESTIONE_TURNI,
                CL_CONSULTA_PRENOTAZIONI,
                CL_CAMBIA_STATO_PRENOTAZIONE,
                CL_ASSEGNA_PRENOTAZIONE,
                CL_STAMPA_ANNULLO_COMANDA,
                CL_MODIFICA_RIGA_TRASM,
                CL_ADD_VARIANTE_ZERO,
                CL_VIS_SALA_COPERTI,
                CL_VIS_SALA_TOTALE,
                CL_VIS_SALA_ULTIMA_OPERAZIONE,
                CL_VIS_SALA_TIMER_APERTURA,
                CL_VIS_SALA_CONTI,
                CL_VIS_SALA_TURNI,
                CL_MOTIVAZIONE,
                CL_SALE_ACTIVE,
                CL_PROPONI_VARIANTI,
                CL_CHECK_ESISTENZA,
                CL_STAMPA_COMANDA,
                CL_SELF_ORDER_PIN,
                CL_STAMPA_SCONTRINO,
                CL_PAGAMENTI_ELETTRONICI
        );
    }

    /**
     * Indexes the id, description and password columns. The statements lack IF NOT EXISTS, so they
     * must run only once after the table exists, and the names INDC001 to INDC003 must not clash
     * with other indexes in the database.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDC001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDC002 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");",
                "CREATE INDEX INDC003 ON " + TABLE_NAME + "(" + CL_PASSWORD + ");"
        };
    }

    /**
     * Selects every column, which cursor() needs because it looks each one up by name. A caller
     * can append WHERE or ORDER BY clauses to the returned builder.
     */
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * Maps the cursor's current row to a Cameriere. Columns are read by name, so their position in
     * the result set does not matter, but the constructor arguments must stay in COLUMNS order.
     * Text columns are read with getString and the rest with getInt, and sale may come back null.
     * A column missing from the cursor makes getColumnIndexOrThrow throw IllegalArgumentException,
     * and any JSONException passes to the caller. The cursor must already be positioned on a row.
     */
    static Cameriere cursor(Cursor cursor) throws JSONException {
        return new Cameriere(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ALTRI_TAVOLI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ANNULLO_COMANDE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_PASSWORD)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRECONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SVUOTA_TAVOLI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_DIVIDI_TAVOLI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SPOSTA_TAVOLI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_UNISCI_TAVOLI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MESSAGGI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MODIFICA_PRODOTTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ELIMINA_PRODOTTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_RISTAMPA_COMANDA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CHIEDI_PASSWORD_TAVOLO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MESSAGGI_PERSONALIZZATI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VARIANTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VARIANTI_PERSONALIZZATE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_COMMENTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_COMMENTI_PERSONALIZZATI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SALTA_COPERTO_OBBLIGATORIO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_GESTIONE_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CONSULTA_PRENOTAZIONI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CAMBIA_STATO_PRENOTAZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ASSEGNA_PRENOTAZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_ANNULLO_COMANDA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MODIFICA_RIGA_TRASM)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ADD_VARIANTE_ZERO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_COPERTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_TOTALE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_ULTIMA_OPERAZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_TIMER_APERTURA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_CONTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VIS_SALA_TURNI)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_MOTIVAZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_SALE_ACTIVE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PROPONI_VARIANTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CHECK_ESISTENZA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_COMANDA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SELF_ORDER_PIN)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_SCONTRINO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PAGAMENTI_ELETTRONICI))
                );

    }
}
