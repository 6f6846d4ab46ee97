/*
 * Replaces the contents of local SQLite tables with rows built from JSON payloads, one table per
 * public resync method. Every method follows the same path: take the writable database, check the
 * connection lock, clear the target table, compile one INSERT OR REPLACE statement, then bind and
 * execute it once per JSON element inside a transaction. All methods lock the same DBHandler
 * monitor, either through a synchronized block or the synchronized modifier, so two resyncs never
 * run at once on one instance. A method returns true once every element has been bound and
 * inserted. When a JSON lookup or insert throws, it returns false after handing the exception to
 * manageError.
 */
package it.brasabex.mobipos_order.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import it.brasabex.mobipos_order.database.varianti.VariantiProdottiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiTipoTable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method here rebuilds exactly one table. None of them reads what another wrote, so
 * the code does not require the methods to be called in any order.
 */
public class DBHandler extends SQLiteOpenHelper {

    /**
     * Rebuilds cl_fasce_prezzi. Binding each element's values is left to
     * PriceFasceTable.createStatment, which receives the same compiled statement for every
     * element.
     */
    public boolean resyncFascePrezziListino(JSONArray productsArray) {
        // Locking this instance is the same monitor that the synchronized modifier takes on the
        // later methods.
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // The lock test runs before the delete, so a connection that is already locked is
                // not cleared.
                if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                    return false;

                // The where clause removes every row with a positive _id and leaves any row whose
                // _id is zero or negative.
                db.delete("cl_fasce_prezzi", "_id > 0", null);
                db.beginTransaction();
                // The insert SQL is compiled once, outside the loop. Each executeInsert then uses
                // whatever values createStatment bound for the current element.
                SQLiteStatement stmt = db.compileStatement(PriceFasceTable.insertScript());
                for (int i = 0; i < productsArray.length(); i++) {
                    // getJSONObject throws JSONException when element i is missing or not an
                    // object, so a malformed element sends control to the catch and the method
                    // returns false.
                    JSONObject product = productsArray.getJSONObject(i);
                    PriceFasceTable.createStatment(stmt, product);
                    stmt.executeInsert();
                }
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            return true;
        }
    }

    /**
     * Rebuilds tb_forme_pagamento_one from array. The column list and binding come from
     * FormePagamentoOneTable, and each element is inserted through one compiled statement.
     */
    public boolean resyncFormePagamentoOne(JSONArray array) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                    return false;

                db.delete("tb_forme_pagamento_one", "_id > 0", null);
                db.beginTransaction();

                // Compiled once and reused for every element.
                // FormePagamentoOneTable.createStatment must bind every placeholder that
                // insertScript declares.
                SQLiteStatement stmt = db.compileStatement(FormePagamentoOneTable.insertScript());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject product = array.getJSONObject(i);
                    FormePagamentoOneTable.createStatment(stmt, product);
                    stmt.executeInsert();
                }
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            return true;
        }
    }

    /**
     * Rebuilds tb_forme_pagamento_two the same way as the "one" variant, with the SQL and binding
     * supplied by FormePagamentoTwoTable.
     */
    public boolean resyncFormePagamentoTwo(JSONArray array) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                    return false;
                db.delete("tb_forme_pagamento_two", "_id > 0", null);
                db.beginTransaction();

                SQLiteStatement stmt = db.compileStatement(FormePagamentoTwoTable.insertScript());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject product = array.getJSONObject(i);
                    FormePagamentoTwoTable.createStatment(stmt, product);
                    stmt.executeInsert();
                }
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            return true;
        }
    }

    /**
     * Rewrites the single configuration row from one JSON object instead of an array.
     */
    public boolean resyncConfigurazioni(JSONObject object) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                    return false;
                db.delete("tb_configuration", "_id > 0", null);
                // The thirteen placeholders must match both the length of
                // ConfigurationTable.COLUMNS and the bind indexes 1 to 13 below. Adding a column
                // means changing all three.
                String conf_query = "INSERT OR REPLACE INTO tb_configuration (" + TextUtils.join(",", ConfigurationTable.COLUMNS) + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
                db.beginTransaction();

                SQLiteStatement conf_stmt = db.compileStatement(conf_query);
                // The row id is always 1, so the table holds one configuration row and INSERT OR
                // REPLACE overwrites it rather than adding a second.
                conf_stmt.bindLong(1, 1);
                // This is the only mandatory key: getLong throws JSONException when it is absent,
                // and the whole resync then returns false. Every later key has a default. For
                // example, {"trasforma_elimina_rigo_commento":1} stores 1, 0, "USCITA IMMEDIATA",
                // 0, 0, "ACCONTO" and then zeros in the last six columns.
                conf_stmt.bindLong(2, object.getLong("trasforma_elimina_rigo_commento"));
                conf_stmt.bindLong(3, object.has("raggruppa_movimenti") ? object.getLong("raggruppa_movimenti") : 0);
                conf_stmt.bindString(4, object.has("desc_uscita_immediata") ? object.getString("desc_uscita_immediata") : "USCITA IMMEDIATA");
                conf_stmt.bindLong(5, object.has("TurnoComanda") ? object.getLong("TurnoComanda") : 0);
                conf_stmt.bindLong(6, object.has("ListinoSala") ? object.getLong("ListinoSala") : 0);
                conf_stmt.bindString(7, object.has("DescAcconto") ? object.getString("DescAcconto") : "ACCONTO");
                // These flags are read with getInt and widened by bindLong. A value that cannot be
                // read as a number throws and fails the resync.
                conf_stmt.bindLong(8, object.has("VariantiMagazzino") ? object.getInt("VariantiMagazzino") : 0);
                conf_stmt.bindLong(9, object.has("IdIvaCoperto") ? object.getInt("IdIvaCoperto") : 0);
                conf_stmt.bindLong(10, object.has("MenuMixArrotondamento") ? object.getInt("MenuMixArrotondamento") : 0);
                conf_stmt.bindLong(11, object.has("MenuMixVarianti") ? object.getInt("MenuMixVarianti") : 0);
                conf_stmt.bindLong(12, object.has("StampaImportoZero") ? object.getInt("StampaImportoZero") : 0);
                conf_stmt.bindLong(13, object.has("ScontrinoDigitale") ? object.getInt("ScontrinoDigitale") : 0);
                conf_stmt.executeInsert();
                conf_stmt.clearBindings();
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            return true;
        }
    }

    /**
     * Menu-to-product links bring no id of their own. The local _id is the element's position plus
     * one, so an array of three links gets ids 1, 2 and 3 in array order.
     */
    public synchronized boolean resycMenuProdotti(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            db.delete("tb_prodotti_menu", "_id > 0", null);
            // The three placeholders are bound as _id, IdMenu and IdProd, so
            // ProductsMenuTable.COLUMNS must list the columns in that order.
            String query = "INSERT OR REPLACE INTO tb_prodotti_menu (" + TextUtils.join(",", ProductsMenuTable.COLUMNS) + ") VALUES (?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(query);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmt.bindLong(1, i + 1);
                stmt.bindLong(2, object.getLong("IdMenu"));
                stmt.bindLong(3, object.getLong("IdProd"));
                stmt.executeInsert();
                // Bindings are cleared after each insert, so every parameter of the next row comes
                // only from the next element.
                stmt.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds tb_sezioni_prodotti_menu, the products offered in each menu section with their
     * surcharge values. The row id comes from the payload's Id.
     */
    public synchronized boolean resyncSezioniMenuProdotti(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            db.delete("tb_sezioni_prodotti_menu", "_id > 0", null);
            // The placeholder list is generated from the column count. For seven columns, repeat
            // yields "?,?,?,?,?,?," and the trailing "?" makes seven. The loop binds indexes 1 to
            // 7, so the list must have at least seven entries, or binding a missing index throws.
            String query = "INSERT OR REPLACE INTO tb_sezioni_prodotti_menu (" + TextUtils.join(",", SezioneProdottiMenuTable.COLUMNS) + ") VALUES (" + StringUtils.repeat("?,", SezioneProdottiMenuTable.COLUMNS.length - 1) + "?);";
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(query);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                stmt.bindLong(1, object.getLong("Id"));
                stmt.bindLong(2, object.getLong("IdSezione"));
                stmt.bindLong(3, object.getLong("IdProd"));
                // Sovraprezzo and Extra are required and stored as doubles. A missing key throws
                // JSONException and the method returns false.
                stmt.bindDouble(4, object.getDouble("Sovraprezzo"));
                stmt.bindDouble(5, object.getDouble("Extra"));
                // When absent, QtaMinVendita is stored as 0 and QtaMinMulty as 1.
                stmt.bindLong(6, object.has("QtaMinVendita") ? object.getInt("QtaMinVendita") : 0);
                stmt.bindLong(7, object.has("QtaMinMulty") ? object.getInt("QtaMinMulty") : 1);
                stmt.executeInsert();
                stmt.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds tb_sezioni_menu. All six keys are mandatory, and a missing one fails the whole
     * resync through the catch.
     */
    public synchronized boolean resyncSezioniMenu(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            db.delete("tb_sezioni_menu", "_id > 0", null);
            // The six placeholders follow SezioniMenuTable.COLUMNS: Id, IdMenu, Descrizione,
            // MaxProdotti, MinProdotti, Ordinamento.
            String query = "INSERT OR REPLACE INTO tb_sezioni_menu (" + TextUtils.join(",", SezioniMenuTable.COLUMNS) + ") VALUES (?,?,?,?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmte = db.compileStatement(query);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getLong("Id"));
                stmte.bindLong(2, object.getLong("IdMenu"));
                stmte.bindString(3, object.getString("Descrizione"));
                stmte.bindLong(4, object.getLong("MaxProdotti"));
                stmte.bindLong(5, object.getLong("MinProdotti"));
                stmte.bindLong(6, object.getLong("Ordinamento"));
                stmte.executeInsert();
                stmte.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Inserts each element of array and, recursively, its nested "movimenti" children, using one
     * compiled statement for the whole tree. id is the local row id of the parent just inserted,
     * and 0 marks top-level elements. The recursion goes as deep as the JSON nesting.
     */
    private void syncMovimentiRemoti(SQLiteStatement statement, JSONArray array, long id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Keys read with getString, getInt or getDouble are required. One missing key in any
            // nested element throws out of every level of recursion.
            statement.bindString(1, object.getString("Tipo"));
            statement.bindLong(2, object.getInt("IdProdotto"));
            statement.bindString(3, object.getString("DescrizioneProdotto"));
            statement.bindString(4, object.getString("DescrizioneProdottoEcr"));
            statement.bindLong(5, object.getInt("IdIva"));
            statement.bindLong(6, object.getInt("IdColore"));
            statement.bindString(7, object.getString("Taglia"));
            statement.bindString(8, object.getString("Barcode"));
            statement.bindDouble(9, object.getDouble("Sconto"));
            statement.bindDouble(10, object.getDouble("Qty"));
            statement.bindDouble(11, object.getDouble("Prezzo"));
            statement.bindDouble(12, object.getDouble("PrezzoScontato"));
            statement.bindDouble(13, object.getDouble("Totale"));
            statement.bindLong(14, object.getInt("IdListino"));
            statement.bindString(15, object.getString("DataIns"));
            statement.bindString(16, object.getString("DataVar"));
            statement.bindLong(17, object.getInt("IdCassiere"));
            statement.bindLong(18, object.getInt("Stampato"));
            // Top-level rows have no parent; nested rows reference the parent's row id
            if (id == 0) {
                statement.bindNull(19);
            } else {
                statement.bindLong(19, id);
            }
            statement.bindLong(20, object.getInt("InConto"));
            statement.bindString(21, object.getString("Fidelity"));
            statement.bindLong(22, object.getInt("NConto"));
            statement.bindLong(23, object.getInt("IdTavolo"));
            statement.bindLong(24, object.getInt("IdSala"));
            statement.bindLong(25, object.getInt("NTurno"));
            statement.bindLong(26, object.getInt("Trasmesso"));
            statement.bindLong(27, object.getInt("Id"));
            // A missing IdSezione is stored as -1 and a missing ExtraMenu as 0.
            statement.bindLong(28, object.has("IdSezione") ? object.getLong("IdSezione") : -1);
            statement.bindLong(29, object.has("ExtraMenu") ? object.getLong("ExtraMenu") : 0);
            // Without DescComanda, the ECR description is stored a second time. That key is
            // already required at index 4.
            statement.bindString(30, object.has("DescComanda") ? object.getString("DescComanda") : object.getString("DescrizioneProdottoEcr"));

            // executeInsert returns the new local row id, or -1 when the insert fails. Children
            // store this id as their parent, not the remote "Id" bound at index 27.
            long lastID = statement.executeInsert();
            // Bindings are cleared before recursing because the children reuse this statement.
            // After the recursion returns, the loop binds all 30 parameters again for the next
            // sibling.
            statement.clearBindings();

            // Children are visited only when the parent row was actually inserted. For example, a
            // top-level movement inserted as row 42 with two entries in "movimenti" produces two
            // rows whose parameter 19 is 42, while the top-level row itself stores NULL there.
            if (lastID > 0 && object.has("movimenti") && object.getJSONArray("movimenti").length() > 0) {
                syncMovimentiRemoti(statement, object.getJSONArray("movimenti"), lastID);
            }
        }
    }

    /**
     * Loads remote order movements into tb_movimenti_risto, nesting child movements under their
     * parents through syncMovimentiRemoti.
     */
    public boolean resyncMovimentiRemoti(JSONArray array) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                    return false;
                // Unlike the other resyncs, this delete removes only rows whose trasmesso is 1.
                // Rows with any other trasmesso value stay and sit alongside the incoming remote
                // rows.
                db.delete("tb_movimenti_risto", "_id > 0 AND trasmesso = 1", null);
                String query = MovimentiRistoTable.insertScript();
                db.beginTransaction();

                SQLiteStatement stmt = db.compileStatement(query);
                // Passing 0 as the parent id makes every top-level element store a NULL parent.
                syncMovimentiRemoti(stmt, array, 0);
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            return true;
        }
    }

    /**
     * Rebuilds tb_pulsanti_prodotti, the product buttons with their colours, order and category.
     * All seven keys are required.
     */
    public synchronized boolean resyncPulsantiProdotto(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            db.delete("tb_pulsanti_prodotti", "_id > 0", null);
            // The seven placeholders are bound in PulsantiProdottiTable.COLUMNS order: Id,
            // IdProdotto, BackgroundColor, Ordinamento, IdCategoria, RigaVuota, ForegroundColor.
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_pulsanti_prodotti (" + TextUtils.join(",", PulsantiProdottiTable.COLUMNS) + ") values(?,?,?,?,?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmte = db.compileStatement(query_addPulsantiProdotti);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getInt("Id"));
                stmte.bindLong(2, object.getInt("IdProdotto"));
                stmte.bindString(3, object.getString("BackgroundColor"));
                stmte.bindLong(4, object.getInt("Ordinamento"));
                stmte.bindLong(5, object.getInt("IdCategoria"));
                stmte.bindLong(6, object.getInt("RigaVuota"));
                stmte.bindString(7, object.getString("ForegroundColor"));
                stmte.executeInsert();
                stmte.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds tb_categorie. Its columns come from RaggruppamentoPulsantiTable.COLUMNS rather than
     * a table named after categories.
     */
    public synchronized boolean resyncCategorie(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }

            db.delete("tb_categorie", "_id > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_categorie(" + TextUtils.join(",", RaggruppamentoPulsantiTable.COLUMNS) + ") values(?,?,?,?,?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmte = db.compileStatement(query_addPulsantiProdotti);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getInt("Id"));
                stmte.bindString(2, object.getString("Descrizione"));
                stmte.bindString(3, object.getString("ButtonTemplate"));
                stmte.bindString(4, object.has("Background") ? object.getString("Background") : "");
                stmte.bindString(5, object.has("Foreground") ? object.getString("Foreground") : "");
                stmte.bindLong(6, object.getInt("Ordinamento"));
                // Background, Foreground and IdPadre are optional and get defaults. Id,
                // Descrizione, ButtonTemplate and Ordinamento are required.
                stmte.bindLong(7, object.has("IdPadre") ? object.getInt("IdPadre") : 0);
                stmte.executeInsert();
                stmte.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds tb_varianti. Each variant carries nine category ids, IdCategoria through
     * IdCategoria9, and all nine are required keys.
     */
    public synchronized boolean resyncVarianti(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            db.delete("tb_varianti", "_id > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_varianti (" + TextUtils.join(",", VariantiTable.COLUMNS) + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmte = db.compileStatement(query_addPulsantiProdotti);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getInt("IdVariante"));
                stmte.bindString(2, object.getString("Descrizione"));
                // The key name is chosen first and then read. DescComanda wins when present;
                // otherwise the description is stored twice, in columns 2 and 3.
                stmte.bindString(3, object.getString(object.has("DescComanda") ? "DescComanda" : "Descrizione"));
                stmte.bindLong(4, object.getInt("Negativo"));
                // Importo is stored as a double. Negativo is a separate integer column bound just
                // above, not folded into the amount's sign here.
                stmte.bindDouble(5, object.getDouble("Importo"));
                stmte.bindLong(6, object.getInt("IdCategoria"));
                stmte.bindLong(7, object.getInt("IdCategoria2"));
                stmte.bindLong(8, object.getInt("IdCategoria3"));
                stmte.bindLong(9, object.getInt("IdCategoria4"));
                stmte.bindLong(10, object.getInt("IdCategoria5"));
                stmte.bindLong(11, object.getInt("IdCategoria6"));
                stmte.bindLong(12, object.getInt("IdCategoria7"));
                stmte.bindLong(13, object.getInt("IdCategoria8"));
                stmte.bindLong(14, object.getInt("IdCategoria9"));
                stmte.executeInsert();
                stmte.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds tb_varianti_tipo, one amount per variant and type.
     */
    public synchronized boolean resyncVariantiTipo(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            // This table is cleared by filtering on id_variante instead of _id, so only rows with
            // a positive variant id are removed.
            db.delete("tb_varianti_tipo", "id_variante > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_varianti_tipo (" + TextUtils.join(",", VariantiTipoTable.COLUMNS) + ") VALUES (?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmte = db.compileStatement(query_addPulsantiProdotti);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getInt("IdVariante"));
                stmte.bindLong(2, object.getInt("Tipo"));
                stmte.bindDouble(3, object.getDouble("Importo"));
                stmte.executeInsert();
                stmte.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds tb_varianti_prodotti, linking variants to products with a type.
     */
    public synchronized boolean resyncVariantiProdotti(JSONArray array) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            }
            // As with the variant types, the delete filters on id_variante, so rows with a zero or
            // negative variant id are kept.
            db.delete("tb_varianti_prodotti", "id_variante > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_varianti_prodotti (" + TextUtils.join(",", VariantiProdottiTable.COLUMNS) + ") VALUES (?,?,?);";
            db.beginTransaction();
            SQLiteStatement stmte = db.compileStatement(query_addPulsantiProdotti);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getInt("IdVariante"));
                // IdProdotto is read with getLong while IdVariante and Tipo use getInt, so only
                // the product id keeps values beyond the int range.
                stmte.bindLong(2, object.getLong("IdProdotto"));
                stmte.bindLong(3, object.getInt("Tipo"));
                stmte.executeInsert();
                stmte.clearBindings();
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

}
