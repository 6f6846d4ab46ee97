/*
 * Holds SQL query templates and the routines that create, upgrade and downgrade the app's SQLite
 * schema. createDatabase runs each table class's create script, then its index statements.
 * upgradeDatabase applies steps gated on the stored version, and wraps most steps in their own try
 * so that a failure is logged through manageError and the remaining steps still run. The migrate
 * helpers seed cover and service rows and repoint existing order lines during the upgrade to
 * version 109. The query constants carry {0}-style placeholders that callers fill in before
 * running them.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.brasabex.mobipos_order.database.booking.BookingTable;
import it.brasabex.mobipos_order.database.booking.BookingTavoliTable;
import it.brasabex.mobipos_order.database.copservizi.CopertiServiziTable;
import it.brasabex.mobipos_order.database.copservizi.SaleCopertiTable;
import it.brasabex.mobipos_order.database.copservizi.TraduzioniCopertiServiziTable;
import it.brasabex.mobipos_order.database.tavoli.TavoliTable;
import it.brasabex.mobipos_order.database.tavoli.TavoloContiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiPersonalizzateTable;
import it.brasabex.mobipos_order.database.varianti.VariantiPriceTable;
import it.brasabex.mobipos_order.database.varianti.VariantiProdottiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiTipoTable;
import it.brasabex.mobipos_order.logger.DatabaseLogger;
import it.brasabex.mobipos_order.models.CopService;
import it.brasabex.mobipos_order.utils.DebugLogger;

import java.util.Arrays;

/**
 * Static-only holder: the schema routines receive the SQLiteDatabase and Context from the caller
 * on every call, and the class keeps no per-instance state.
 */
public class DBHelper {
    /**
     * One row per distinct listino and product pair taken from the price-band table. The subquery
     * is aliased cl_prezzi so it can stand wherever the plain cl_prezzi table is joined, as
     * TMP_FROM_CAT_PROD_FASCE does through cl_prezzi.id_prodotto. A product with several bands in
     * the same listino still yields one joined row.
     */
    public static final String DISTINCT_FASCE_LISTINI = "(SELECT DISTINCT id_listino,id_prodotto FROM cl_fasce_prezzi) as cl_prezzi";
    /**
     * Name of the recursive CTE built below. It is used as the CTE name, as the join target inside
     * the recursion and in the final SELECT, so all three stay in step.
     */
    public static final String TB_CATEGORIE_PRESENT = "tb_categorie_present";
    /**
     * Recursive CTE that starts from the category ids substituted for {0} and climbs to each one's
     * parent by joining tb_categorie rows whose _id equals a present row's id_padre. The outer
     * SELECT keeps only rows whose id_padre equals the bound ?, ordered by ordinamento and then
     * descrizione. Example: {0} = 5, category 5 has parent 2, category 2 has parent 0 and ? = 0;
     * the CTE holds 5 and 2, and only 2 is returned. UNION ALL can add the same ancestor once per
     * descendant, which is why the final SELECT uses DISTINCT. The CTE column list and both inner
     * selects all come from RaggruppamentoPulsantiTable.COLUMNS, so they always line up.
     */
    public static final StringBuilder SELECT_TB_CATEGORIE_WITH_PRODUCT_NEW = new StringBuilder("WITH RECURSIVE " +
            TB_CATEGORIE_PRESENT + " (" + TextUtils.join(",", RaggruppamentoPulsantiTable.COLUMNS) + ") AS (" +
            "SELECT e." + TextUtils.join(",e.", RaggruppamentoPulsantiTable.COLUMNS) + " FROM tb_categorie e WHERE e._id IN ({0}) " +
            "UNION ALL " +
            "SELECT e." + TextUtils.join(",e.", RaggruppamentoPulsantiTable.COLUMNS) + " FROM " +
            "tb_categorie e JOIN " + TB_CATEGORIE_PRESENT + " p ON p.id_padre = e._id) " +
            "SELECT DISTINCT * FROM " + TB_CATEGORIE_PRESENT + " WHERE id_padre = ? " +
            " ORDER BY ordinamento ASC ,descrizione");
    /**
     * {0} is inserted directly before ifnull, so any non-empty value must end with a connective
     * such as AND. {1} is compared against riferimento with NULL treated as 0, so rows with no
     * reference match when {1} is 0. {2} is appended after the condition and can carry further
     * clauses or ordering.
     */
    public static final StringBuilder SELECT_MOVIMENTI_RISTO = new StringBuilder("SELECT DISTINCT * FROM tb_movimenti_risto " +
            "WHERE {0} ifnull(riferimento,0) = {1} {2}");
    /**
     * FROM fragment that keeps only enabled products shown as buttons and that have a cl_prezzi
     * row for the listino substituted for {0}. id_listino is unqualified here and resolves against
     * cl_prezzi.
     */
    public static final StringBuilder TMP_FROM_CAT_PROD = new StringBuilder("tb_prodotti" +
            " INNER JOIN cl_prezzi ON tb_prodotti._id = cl_prezzi.id_prodotto" +
            " AND id_listino = {0} and cat > 0 WHERE tb_prodotti.show_as_button = 1 " +
            " AND tb_prodotti.abilitato = 1");
    /**
     * Same filter as TMP_FROM_CAT_PROD, but the price check goes through the distinct price-band
     * subquery. A product therefore qualifies when it has band prices for the listino, and the
     * join yields one row per product.
     */
    public static final StringBuilder TMP_FROM_CAT_PROD_FASCE = new StringBuilder("tb_prodotti" +
            " INNER JOIN " + DISTINCT_FASCE_LISTINI + " ON tb_prodotti._id = cl_prezzi.id_prodotto" +
            " AND id_listino = {0} and cat > 0 WHERE tb_prodotti.show_as_button = 1 " +
            " AND tb_prodotti.abilitato = 1");
    /**
     * Variant with no price join, so every enabled product shown as a button qualifies, whatever
     * its listing.
     */
    public static final StringBuilder TMP_FROM_CAT_PROD_NO_PRICE = new StringBuilder("tb_prodotti" +
            " WHERE cat > 0 AND tb_prodotti.show_as_button = 1" +
            " AND tb_prodotti.abilitato = 1");
    /**
     * Collects the category ids of qualifying products from all six category slots, id_categoria
     * and categoria1 to categoria5. A category is listed if any product points to it through any
     * slot. UNION removes duplicates, so a category reached by many products appears once.
     */
    public static final StringBuilder SELECT_CATEGORY_TO_SHOW_NOPRICE = new StringBuilder("SELECT " +
            "id_categoria as cat from " + TMP_FROM_CAT_PROD_NO_PRICE + " UNION SELECT " +
            "categoria1 as cat from " + TMP_FROM_CAT_PROD_NO_PRICE + " UNION SELECT " +
            "categoria2 as cat from " + TMP_FROM_CAT_PROD_NO_PRICE + " UNION SELECT " +
            "categoria3 as cat from " + TMP_FROM_CAT_PROD_NO_PRICE + " UNION SELECT " +
            "categoria4 as cat from " + TMP_FROM_CAT_PROD_NO_PRICE + " UNION SELECT " +
            "categoria5 as cat from " + TMP_FROM_CAT_PROD_NO_PRICE);
    /**
     * Priced version of the six-slot category list. {0} occurs once in each of the six branches,
     * so the substitution must replace every occurrence, or some branches would keep the raw
     * placeholder.
     */
    public static final StringBuilder SELECT_CATEGORY_TO_SHOW = new StringBuilder("SELECT " +
            "id_categoria as cat from " + TMP_FROM_CAT_PROD + " UNION SELECT " +
            "categoria1 as cat from " + TMP_FROM_CAT_PROD + " UNION SELECT " +
            "categoria2 as cat from " + TMP_FROM_CAT_PROD + " UNION SELECT " +
            "categoria3 as cat from " + TMP_FROM_CAT_PROD + " UNION SELECT " +
            "categoria4 as cat from " + TMP_FROM_CAT_PROD + " UNION SELECT " +
            "categoria5 as cat from " + TMP_FROM_CAT_PROD);
    /**
     * Price-band version of the six-slot category list. Each branch joins the
     * DISTINCT_FASCE_LISTINI subquery, so the listino in {0} again has to be filled into all six
     * branches.
     */
    public static final StringBuilder SELECT_CATEGORY_TO_SHOW_FASCE = new StringBuilder("SELECT " +
            "id_categoria as cat from " + TMP_FROM_CAT_PROD_FASCE + " UNION SELECT " +
            "categoria1 as cat from " + TMP_FROM_CAT_PROD_FASCE + " UNION SELECT " +
            "categoria2 as cat from " + TMP_FROM_CAT_PROD_FASCE + " UNION SELECT " +
            "categoria3 as cat from " + TMP_FROM_CAT_PROD_FASCE + " UNION SELECT " +
            "categoria4 as cat from " + TMP_FROM_CAT_PROD_FASCE + " UNION SELECT " +
            "categoria5 as cat from " + TMP_FROM_CAT_PROD_FASCE);

    /**
     * Builds a fresh schema. All tables are created first, because the index statements that
     * follow need their tables to exist. Everything sits in one try, so a failing table script
     * stops every later table and all the indexes; the error is only logged and the method returns
     * normally with a partial schema.
     */
    public static void createDatabase(SQLiteDatabase db, Context context) {
        try {
            db.execSQL(BookingTable.createTableScript());
            db.execSQL(BookingTavoliTable.createTableScript());
            db.execSQL(TavoliTable.createTableScript());
            db.execSQL(TavoloContiTable.createTableScript());
            db.execSQL(VariantiPersonalizzateTable.createTableScript());
            db.execSQL(VariantiTable.createTableScript());
            db.execSQL(VariantiTipoTable.createTableScript());
            db.execSQL(VariantiProdottiTable.createTableScript());
            db.execSQL(VariantiPriceTable.createTableScript());
            db.execSQL(ActivationTable.createTableScript());
            db.execSQL(AvanzaTurniTavoliTable.createTableScript());
            db.execSQL(CamerieriTable.createTableScript());
            db.execSQL(CommentiPersonalizzatiTable.createTableScript());
            db.execSQL(CommentiTable.createTableScript());
            db.execSQL(ConfigurationTable.createTableScript());
            db.execSQL(ListiniTable.createTableScript());
            db.execSQL(MessaggiTable.createTableScript());
            db.execSQL(MovimentiRistoTable.createTableScript());
            db.execSQL(PianificazioneListiniFasceTable.createTableScript());
            db.execSQL(PianificazioneListiniTable.createTableScript());
            db.execSQL(PriceTable.createTableScript());
            db.execSQL(ProductsMenuTable.createTableScript());
            db.execSQL(ProductsTable.createTableScript());
            db.execSQL(PulsantiProdottiTable.createTableScript());
            db.execSQL(RaggruppamentoPulsantiTable.createTableScript());
            db.execSQL(SaleTable.createTableScript());
            db.execSQL(SezioneProdottiMenuTable.createTableScript());
            db.execSQL(SezioniMenuTable.createTableScript());
            db.execSQL(StpComandeTable.createTableScript());
            db.execSQL(VenbanAccontoTable.createTableScript());
            db.execSQL(MotivazioniTable.createTableScript());
            db.execSQL(PriceFasceTable.createTableScript());
            db.execSQL(FormePagamentoOneTable.createTableScript());
            db.execSQL(FormePagamentoTwoTable.createTableScript());
            db.execSQL(ConfPosTable.createTableScript());
            db.execSQL(SaleCopertiTable.createTableScript());
            db.execSQL(TraduzioniCopertiServiziTable.createTableScript());
            db.execSQL(CopertiServiziTable.createTableScript());
            // Each createIndex call catches its own errors. A failing index list is logged and the
            // next call still runs, unlike a failing table script above, which ends the whole
            // sequence.
            createIndex(db, context, BookingTable.createIndex());
            createIndex(db, context, BookingTavoliTable.createIndex());
            createIndex(db, context, TavoliTable.createIndex());
            createIndex(db, context, TavoloContiTable.createIndex());
            createIndex(db, context, VariantiPersonalizzateTable.createIndex());
            createIndex(db, context, VariantiTable.createIndex());
            createIndex(db, context, VariantiTipoTable.createIndex());
            createIndex(db, context, VariantiProdottiTable.createIndex());
            createIndex(db, context, VariantiPriceTable.createIndex());
            createIndex(db, context, AvanzaTurniTavoliTable.createIndex());
            createIndex(db, context, CamerieriTable.createIndex());
            createIndex(db, context, CommentiPersonalizzatiTable.createIndex());
            createIndex(db, context, CommentiTable.createIndex());
            createIndex(db, context, ListiniTable.createIndex());
            createIndex(db, context, MovimentiRistoTable.createIndex());
            createIndex(db, context, PianificazioneListiniFasceTable.createIndex());
            createIndex(db, context, PianificazioneListiniTable.createIndex());
            createIndex(db, context, PriceTable.createIndex());
            createIndex(db, context, ProductsMenuTable.createIndex());
            createIndex(db, context, ProductsTable.createIndex());
            createIndex(db, context, PulsantiProdottiTable.createIndex());
            createIndex(db, context, RaggruppamentoPulsantiTable.createIndex());
            createIndex(db, context, SaleTable.createIndex());
            createIndex(db, context, SezioneProdottiMenuTable.createIndex());
            createIndex(db, context, SezioniMenuTable.createIndex());
            createIndex(db, context, VenbanAccontoTable.createIndex());
            createIndex(db, context, PriceFasceTable.createIndex());
            createIndex(db, context, CopertiServiziTable.createIndex());
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller cannot tell from the return
            // that creation stopped early.
            manageError(e, context);
        }
    }

    /**
     * Applies every block whose threshold exceeds oldVersion, in ascending order, so the changes
     * accumulate. Example: a database at version 90 runs the blocks for <91, <92, <95 and onward
     * through <109. newVersion is only used in the guard. ALTER TABLE ADD COLUMN throws when the
     * column already exists; that error is logged and the next try block continues. Inside a try
     * that holds several statements, an early failure skips the statements after it in that same
     * try.
     */
    public static void upgradeDatabase(SQLiteDatabase db, Context context, int oldVersion, int newVersion) {
        // An equal or lower newVersion leaves the schema untouched here.
        if (newVersion > oldVersion) {
            // Catch-all block for any database older than version 77. It adds the columns and
            // tables that the later blocks and the create scripts expect to be there.
            if (oldVersion < 77) {
                try {
                    // SQLite accepts an added NOT NULL column only with a non-null default.
                    // Existing halls receive 0.
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN coperto_obbligatorio INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(MessaggiTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(PulsantiProdottiTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // The drop and the recreate share one try, so the recreate runs only if the
                    // drop succeeds. Existing activation rows are discarded and the table takes
                    // the layout of the current create script.
                    db.execSQL("DROP TABLE tb_activation");
                    db.execSQL(ActivationTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Six waiter columns in one try block. If, for example, preconto already
                    // exists, the other five columns in this group are not added on this pass.
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN preconto INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN svuota_tavoli INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN dividi_tavoli INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN sposta_tavoli INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN unisci_tavoli INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN messaggi INTEGER NOT NULL DEFAULT 1");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // The 99999 default places existing tables after any row given a smaller
                    // ordinamento when sorted ascending.
                    db.execSQL("ALTER TABLE tb_tavoli ADD COLUMN ordinamento INTEGER DEFAULT 99999");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // tb_categorie.ordinamento is the first sort key of
                    // SELECT_TB_CATEGORIE_WITH_PRODUCT_NEW. With this default, existing categories
                    // tie at 99999 and fall back to descrizione order.
                    db.execSQL("ALTER TABLE tb_categorie ADD COLUMN ordinamento INTEGER DEFAULT 99999");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_stp_comande ADD COLUMN beep INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_stp_comande ADD COLUMN text_size INTEGER DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Adds the slots id_categoria2 to id_categoria9 in one try block, so a failure
                    // on an earlier slot leaves the later slots missing.
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria2 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria3 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria4 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria5 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria6 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria7 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria8 INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN id_categoria9 INTEGER DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN modifica_prodotto INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN elimina_prodotto INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN ristampa_comanda INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN stampa_turni INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN chiedi_password_tavolo INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN messaggi_personalizzati INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN varianti INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN varianti_personalizzate INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN commenti INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN commenti_personalizzati INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN turni INTEGER DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_movimenti_risto ADD COLUMN id_sezione_menu INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_movimenti_risto ADD COLUMN extra_menu INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN menu INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN tipo_menu INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(SezioneProdottiMenuTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(SezioniMenuTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(ProductsMenuTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // The create scripts here run against databases that may already hold the
                    // table. If a script has no existence guard, execSQL throws, and manageError
                    // logs it without stopping the upgrade.
                    db.execSQL(ConfigurationTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(VariantiTipoTable.createTableScript());
                    db.execSQL(VariantiProdottiTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(TavoloContiTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN turno_immediato INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN prodotto_civetta INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN raggruppa_movimenti INTEGER NOT NULL DEFAULT 0");
                    // Existing configuration rows receive the literal default text. Because the
                    // column is NOT NULL, the default is required for the ALTER to succeed.
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN desc_uscita_immediata TEXT NOT NULL DEFAULT 'USCITA IMMEDIATA'");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN stampa_comanda_turni INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN bypassa_coperto_obbligatorio INTEGER DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(PianificazioneListiniTable.createTableScript());
                    db.execSQL(PianificazioneListiniFasceTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(AvanzaTurniTavoliTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN gestioneTurni INTEGER DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Both color columns default to an empty string rather than NULL, so existing
                    // categories read back '' until they are set.
                    db.execSQL("ALTER TABLE tb_categorie ADD COLUMN hex_backcolor TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE tb_categorie ADD COLUMN hex_forecolor TEXT NOT NULL DEFAULT ''");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN presa_comanda_listino_sala INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN outofstock INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN outofstock_modified TEXT NOT NULL DEFAULT ''");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN consulta_prenotazioni INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN cambia_stato_prenotazione INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN assegna_prenotazione_tavolo INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_tavolo_conti ADD COLUMN id_booking INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN descrizione_acconto TEXT NOT NULL DEFAULT 'ACCONTO'");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // The three creates share one try; if the first fails, the two booking tables
                    // are not created in this block.
                    db.execSQL(VenbanAccontoTable.createTableScript());
                    db.execSQL(BookingTable.createTableScript());
                    db.execSQL(BookingTavoliTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            // Databases from version 77 gain the variant price table here. Older databases reach
            // this block too, after the <77 block.
            if (oldVersion < 78) {
                try {
                    db.execSQL(VariantiPriceTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            // tb_booking must exist at this point; it is created in the <77 block.
            if (oldVersion < 81) {
                try {
                    db.execSQL("ALTER TABLE tb_booking ADD COLUMN ext_stato INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN id_iva_coperto INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN varianti_magazzino INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            // ext_stato is added again here. For a database below 81, the <81 block has already
            // added it, so this ALTER fails as a duplicate column and is only logged. For a
            // database at exactly 81, this is the statement that adds it.
            if (oldVersion < 82) {
                try {
                    db.execSQL("ALTER TABLE tb_booking ADD COLUMN ext_stato INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 83) {
                try {
                    // stampa_annullo_comanda defaults to 2, unlike most waiter flags, so existing
                    // waiters start with that value.
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN stampa_annullo_comanda INTEGER NOT NULL DEFAULT 2");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN modifica_rigo_trasmesso INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 89) {
                try {
                    db.execSQL("ALTER TABLE tb_sezioni_prodotti_menu ADD COLUMN qta_min_vendita INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_sezioni_prodotti_menu ADD COLUMN moltiplicatore_qta INTEGER NOT NULL DEFAULT 1");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Five product columns in one try block: a failure on menu_multimax leaves the
                    // other four missing.
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN menu_multimax INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN qta_min_vendita INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN importo_minimo_vendita DOUBLE NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN moltiplicatore_qta DOUBLE NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN menu_sezioni_mode DOUBLE NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // The create runs even though the <77 path does not create tb_listini, so
                    // databases that lack the table receive it here. Where it already exists, the
                    // error is logged.
                    db.execSQL(ListiniTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 90) {
                try {
                    // Each new display flag defaults to 1 for every existing waiter and hall, so
                    // all of them start switched on.
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_add_variante_zero INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_vis_sala_coperti INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_vis_sala_totale INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_vis_sala_ultima_operazione INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_vis_sala_timer_apertura INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_vis_sala_conti INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_vis_sala_turni INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN flag_vis_sala_coperti INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN flag_vis_sala_totale INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN flag_vis_sala_ultima_operazione INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN flag_vis_sala_timer_apertura INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN flag_vis_sala_conti INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN flag_vis_sala_turni INTEGER NOT NULL DEFAULT 1");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 91) {
                try {
                    db.execSQL("ALTER TABLE tb_tavoli ADD COLUMN slow_time INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 92) {
                try {
                    // id_padre is the column the recursive category CTE follows upward. Existing
                    // categories get 0, which is the parent value the CTE's final filter can
                    // select as the top level.
                    db.execSQL("ALTER TABLE tb_categorie ADD COLUMN id_padre INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN menu_value_type INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN menu_mix_arrotondamento INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN menu_mix_varianti INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            // The <95 block renames the order-lines table to tmp1_tb_movimenti_risto, creates a
            // fresh table from the current script with its indexes, and then runs
            // MovimentiRistoTable's update script. All four steps share one try, so a failed
            // rename skips the rest.
            if (oldVersion < 95) {
                try {
                    db.execSQL("ALTER TABLE tb_movimenti_risto RENAME TO tmp1_tb_movimenti_risto");
                    db.execSQL(MovimentiRistoTable.createTableScript());
                    createIndex(db, context, MovimentiRistoTable.createIndex());
                    db.execSQL(MovimentiRistoTable.updateTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                // Runs outside the try above, so the database-wide index rebuild happens even if
                // the table rebuild failed. Both deleteAllIndex and createIndex catch and log
                // their own errors.
                deleteAllIndex(db, context);
                createIndex(db, context, BookingTable.createIndex());
                createIndex(db, context, BookingTavoliTable.createIndex());
                createIndex(db, context, TavoliTable.createIndex());
                createIndex(db, context, TavoloContiTable.createIndex());
                createIndex(db, context, VariantiPersonalizzateTable.createIndex());
                createIndex(db, context, VariantiTable.createIndex());
                createIndex(db, context, VariantiTipoTable.createIndex());
                createIndex(db, context, VariantiProdottiTable.createIndex());
                createIndex(db, context, VariantiPriceTable.createIndex());
                createIndex(db, context, AvanzaTurniTavoliTable.createIndex());
                createIndex(db, context, CamerieriTable.createIndex());
                createIndex(db, context, CommentiPersonalizzatiTable.createIndex());
                createIndex(db, context, CommentiTable.createIndex());
                createIndex(db, context, ListiniTable.createIndex());
                createIndex(db, context, PianificazioneListiniFasceTable.createIndex());
                createIndex(db, context, PianificazioneListiniTable.createIndex());
                createIndex(db, context, PriceTable.createIndex());
                createIndex(db, context, ProductsMenuTable.createIndex());
                createIndex(db, context, ProductsTable.createIndex());
                createIndex(db, context, PulsantiProdottiTable.createIndex());
                createIndex(db, context, RaggruppamentoPulsantiTable.createIndex());
                createIndex(db, context, SaleTable.createIndex());
                createIndex(db, context, SezioneProdottiMenuTable.createIndex());
                createIndex(db, context, SezioniMenuTable.createIndex());
                createIndex(db, context, VenbanAccontoTable.createIndex());
                // The order-line indexes created at the start of this block were dropped by
                // deleteAllIndex, so they are created again here.
                createIndex(db, context, MovimentiRistoTable.createIndex());
            }
            if (oldVersion < 96) {
                try {
                    // Existing accounts start with num_turni and current_turno both set to 1.
                    db.execSQL("ALTER TABLE tb_tavolo_conti ADD COLUMN num_turni INTEGER NOT NULL DEFAULT 1");
                    db.execSQL("ALTER TABLE tb_tavolo_conti ADD COLUMN current_turno INTEGER NOT NULL DEFAULT 1");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 98) {
                try {
                    // The NOT NULL text default gives every existing waiter the same
                    // five-character value.
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN richiedi_motivazione TEXT NOT NULL DEFAULT '00000'");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(MotivazioniTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 100) {
                try {
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN descrizione_comanda TEXT NOT NULL DEFAULT ''");
                    // Copies the receipt description into the new column for rows with a positive
                    // _id. If the ALTER fails, the copy in the same try is skipped.
                    db.execSQL("UPDATE tb_prodotti SET descrizione_comanda = descrizione_scontrino WHERE _id > 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_movimenti_risto ADD COLUMN descrizione_comanda TEXT NOT NULL DEFAULT ''");
                    // Same pattern for order lines: the new column is seeded from
                    // desc_prodotto_ecr.
                    db.execSQL("UPDATE tb_movimenti_risto SET descrizione_comanda = desc_prodotto_ecr WHERE _id > 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_varianti ADD COLUMN descrizione_comanda TEXT NOT NULL DEFAULT ''");
                    // Variants start with descrizione_comanda equal to their existing descrizione.
                    db.execSQL("UPDATE tb_varianti SET descrizione_comanda = descrizione WHERE _id > 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // sale is added with no default and no NOT NULL, so existing waiters hold NULL
                    // in it.
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN sale TEXT");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_proponi_varianti_automatico INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 103) {
                try {
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN esistenza TEXT NOT NULL DEFAULT ''");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN stampa_comanda INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN consulta_esistenza INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 104) {
                try {
                    db.execSQL("ALTER TABLE tb_tavoli ADD COLUMN ordine_mode  INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN flag_gestione_pin INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 105) {
                try {
                    // Existing listini get listino_scalare 0.
                    db.execSQL("ALTER TABLE tb_listini ADD COLUMN listino_scalare INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // The price-band table and its indexes share one try, so the indexes are
                    // attempted only after the create succeeds.
                    db.execSQL(PriceFasceTable.createTableScript());
                    createIndex(db, context, PriceFasceTable.createIndex());
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 106) {
                try {
                    db.execSQL("ALTER TABLE tb_prodotti ADD COLUMN tipo_codici_bilancia INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            if (oldVersion < 108) {
                try {
                    db.execSQL("ALTER TABLE tb_tavolo_conti ADD COLUMN id_cameriere INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Two configuration columns in one try block: print_fiscal_zero defaults to 1,
                    // while scontrino_digitale defaults to 0.
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN scontrino_digitale INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_configuration ADD COLUMN print_fiscal_zero INTEGER NOT NULL DEFAULT 1");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN stampa_scontrino INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE tb_camerieri ADD COLUMN pagamenti_elettronici INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Both payment-form tables are created in one try block; if the first create
                    // fails, the second is skipped.
                    db.execSQL(FormePagamentoOneTable.createTableScript());
                    db.execSQL(FormePagamentoTwoTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL(ConfPosTable.createTableScript());
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
            // The tables are created before the two migrations because both helpers write into
            // them. Each migration has its own try, so a failed seed does not prevent repointing
            // the order lines.
            if (oldVersion < 109) {
                try {
                    db.execSQL(SaleCopertiTable.createTableScript());
                    db.execSQL(TraduzioniCopertiServiziTable.createTableScript());
                    db.execSQL(CopertiServiziTable.createTableScript());
                    createIndex(db, context, CopertiServiziTable.createIndex());
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Neither migration helper catches exceptions; anything it throws ends up in
                    // this catch.
                    migrateCopertiServiziSale(db);
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Runs after the seed above, so the order lines' id_prodotto 1 refers to the
                    // cover-service row inserted with _id 1.
                    migrateMovCopertiServ(db);
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    db.execSQL("ALTER TABLE tb_sale ADD COLUMN tipo_assegnazione_servizio INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    manageError(e, context);
                }
                try {
                    // Only waiters whose modifica_prodotto is exactly 1 are rewritten to 15; any
                    // other value is left as it is.
                    db.execSQL("UPDATE tb_camerieri SET modifica_prodotto = 15 WHERE modifica_prodotto = 1");
                } catch (Exception e) {
                    manageError(e, context);
                }
            }
        }
    }

    /**
     * Seeds the cover service with _id 1, of type COPERTO and with the VAT id read from the
     * configuration, plus Italian, English and Spanish descriptions. It then gives each hall whose
     * old coperto is positive a tb_sale_coperti row for that service. Example: hall 3 with coperto
     * 2.5 gets a row with idCoperto 1, idSala 3, percentuale 0 and importo 2.5, while a hall with
     * coperto 0 gets none. Every insert uses CONFLICT_IGNORE, so a repeated run adds nothing that
     * the tables' constraints reject as a duplicate.
     */
    private static void migrateCopertiServiziSale(SQLiteDatabase db) {
        Cursor cur = db.rawQuery("SELECT id_iva_coperto FROM tb_configuration", null);
        // Stays 0 when tb_configuration has no rows; only the first row is read.
        int idAliquota = 0;
        if (cur.moveToNext())
            idAliquota = cur.getInt(0);
        cur.close();
        ContentValues cv = new ContentValues();
        cv.put("_id", 1);
        cv.put("tipo", CopService.Type.COPERTO.getVal());
        cv.put("id_aliquota", idAliquota);
        // With CONFLICT_IGNORE, an existing row with _id 1 is kept unchanged and the insert adds
        // nothing.
        db.insertWithOnConflict("tb_coperti_servizio", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        // The ContentValues object is reused, so it is cleared before each insert to keep the
        // previous row's keys, such as _id and tipo, from being written into the next table.
        cv.clear();
        cv.put("id_cop_servi", 1);
        cv.put("lingua", "it");
        cv.put("descrizione", "COPERTO");
        db.insertWithOnConflict("tb_traduzioni_coperti_servizi", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        cv.clear();
        cv.put("id_cop_servi", 1);
        cv.put("lingua", "en");
        cv.put("descrizione", "COVERED");
        db.insertWithOnConflict("tb_traduzioni_coperti_servizi", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        cv.clear();
        cv.put("id_cop_servi", 1);
        cv.put("lingua", "es");
        cv.put("descrizione", "CUBIERTO");
        db.insertWithOnConflict("tb_traduzioni_coperti_servizi", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        // Reads the hall id and the old flat cover amount, which become idSala and importo in the
        // new rows.
        Cursor c = db.rawQuery("SELECT _id,coperto FROM tb_sale", null);
        while (c.moveToNext()) {
            cv.clear();
            // Only a positive coperto creates a row, so halls that charged no cover get no
            // cover-service link.
            if (c.getDouble(1) > 0) {
                cv.put("idCoperto", 1);
                cv.put("idSala", c.getInt(0));
                cv.put("percentuale", 0);
                cv.put("importo", c.getDouble(1));
                db.insertWithOnConflict("tb_sale_coperti", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        c.close();
    }

    /**
     * migrate mov coperto e servizio
     *
     * @param db db
     */
    private static void migrateMovCopertiServ(SQLiteDatabase db) {
        // Order lines with tipo 'O' are pointed at id_prodotto 1, the cover service seeded just
        // before this step, and lines with tipo 'SRV' at 2. Rows of any other tipo are untouched.
        db.execSQL("UPDATE tb_movimenti_risto SET id_prodotto = 1 WHERE tipo = 'O'");
        db.execSQL("UPDATE tb_movimenti_risto SET id_prodotto = 2 WHERE tipo = 'SRV'");
    }

    /**
     * create Index of Table
     *
     * @param db      db
     * @param context context
     * @param indexes is index for table
     */
    private static void createIndex(SQLiteDatabase db, Context context, String[] indexes) {
        // The whole loop sits in one try, so the first failing statement stops the rest of that
        // array and is only logged.
        try {
            for (String cmd : indexes)
                db.execSQL(cmd);
        } catch (Exception e) {
            manageError(e, context);
        }
    }

    /**
     * delete all indexes
     *
     * @param db      db
     * @param context context
     */
    private static void deleteAllIndex(SQLiteDatabase db, Context context) {
        try {
            // The try-with-resources closes the cursor even when a DROP throws. Any exception is
            // then logged by the outer catch, and the remaining names are skipped.
            try (Cursor c = db.rawQuery("Select name from sqlite_master where type = 'index'", null)) {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    // IF EXISTS keeps an index that is already gone from raising an error. The
                    // name comes from sqlite_master and is concatenated into the statement as is.
                    db.execSQL("DROP INDEX if EXISTS " + name);
                }
            }
        } catch (Exception e) {
            manageError(e, context);
        }
    }

    /**
     * Drops only the indexes whose tbl_name equals table, passed as a bound argument, and then
     * runs the given index statements. The drop loop and the recreate share the outer try, so a
     * failing drop skips the recreate.
     */
    private static void recreateIndexBy(String table, String[] indexes, SQLiteDatabase db, Context context) {
        try {
            try (Cursor c = db.rawQuery("Select name from sqlite_master where type = 'index' AND tbl_name = ?", new String[]{table})) {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    db.execSQL("DROP INDEX IF EXISTS " + name);
                }
                // createIndex catches its own errors, so a failure here does not reach the outer
                // catch.
                createIndex(db, context, indexes);
            }
        } catch (Exception e) {
            manageError(e, context);
        }
    }

    /**
     * Sends the exception to the debug logger, and also writes a single line to the database
     * logger with the message and the whole stack trace flattened by Arrays.toString. It does not
     * rethrow, so every caller carries on after a logged failure.
     */
    public static void manageError(Exception e, Context context) {
        DebugLogger.getInstance().writeException(e);
        DatabaseLogger.getInstance(context).writeLog("MANAGE ERROR - " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
    }

    public static void onDowngrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseLogger.getInstance(context).writeLog("DATABASE DOWNGRADE - PROVA A RESETTARE VERSIONE : VECCHIA : " + oldVersion + " -> ATTUALE : " + newVersion);
        db.execSQL("PRAGMA user_version = " + newVersion);
        DatabaseLogger.getInstance(context).writeLog("DATABASE DOWNGRADE - FIXATO ALLA VERSIONE CORRENTE ");
    }
}
