/*
 * Replaces locally cached data with JSON arrays: comments, products, deposits, table accounts,
 * price-list schedules and time bands, bookings, price lists, tables and shift progress. Every
 * resync method follows the same steps: get the writable database, give up if it is locked, delete
 * the old rows, begin a transaction, and compile one INSERT OR REPLACE whose column list comes
 * from a table class's COLUMNS array. It then binds and executes that statement once per JSON
 * element. All these methods are synchronized on the same handler, so two of them never run at
 * once through one instance. Failures go to manageError and are reported as false, except in
 * resyncAvanzamentoTurni, which returns nothing.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import it.brasabex.mobipos_order.database.booking.BookingTable;
import it.brasabex.mobipos_order.database.tavoli.TavoliTable;
import it.brasabex.mobipos_order.database.tavoli.TavoloContiTable;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.utilslibrary.DateController;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method here gets its database from SQLiteOpenHelper.getWritableDatabase and shares this
 * instance's monitor through synchronized.
 */
public class DBHandler extends SQLiteOpenHelper {

    //Resync Commenti
    public synchronized boolean resyncCommenti(JSONArray commenti) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Returns false without deleting or inserting anything when the connection is already
            // locked by this thread or another one.
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            } else {
                // Removes every row with a positive _id; rows whose _id is zero or negative
                // survive the resync.
                db.delete("tb_commenti", "_id > 0", null);

                // The VALUES list has exactly two placeholders, so CommentiTable.COLUMNS must name
                // two columns, in the order bound below: the id first, then the description.
                String sql = "INSERT OR REPLACE INTO tb_commenti (" + TextUtils.join(",", CommentiTable.COLUMNS) + ") VALUES (?,?);";

                // The delete above has already run before this transaction begins, so only the
                // inserts are grouped in it.
                db.beginTransaction();
                // Compiled once and reused for every element; clearBindings after each insert
                // keeps values from one comment out of the next.
                SQLiteStatement stmt = db.compileStatement(sql);

                for (int i = 0; i < commenti.length(); i++) {
                    JSONObject obj = commenti.getJSONObject(i);

                    // getInt and getString throw when a key is missing, which jumps to the catch
                    // and makes the whole call return false.
                    stmt.bindLong(1, obj.getInt("IdCommento"));
                    stmt.bindString(2, obj.getString("Descrizione"));
                    stmt.executeInsert();
                    stmt.clearBindings();
                }
            }
        } catch (Exception exception) {
            // Any JSON or SQLite exception from the loop ends up here, so later elements are not
            // inserted.
            manageError(exception);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    //Resync Prodotti
    public synchronized boolean resyncProdotti(JSONArray prodotti) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            } else {
                db.delete("tb_prodotti", "_id > 0", null);

                // Builds one placeholder per column: COLUMNS.length - 1 copies of "?," plus a
                // final "?". For the 43 indexes bound below, COLUMNS must hold 43 names, giving 42
                // copies of "?," and one "?".
                String sql = "INSERT OR REPLACE INTO tb_prodotti (" + TextUtils.join(",", ProductsTable.COLUMNS) + ") VALUES( " + StringUtils.repeat("?,", ProductsTable.COLUMNS.length - 1) + "?);";

                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement(sql);

                for (int i = 0; i < prodotti.length(); i++) {
                    JSONObject obj = prodotti.getJSONObject(i);

                    stmt.bindLong(1, obj.getInt("Id"));
                    stmt.bindString(2, obj.getString("Codice"));
                    stmt.bindString(3, obj.getString("Descrizione"));
                    stmt.bindString(4, obj.getString("DescrizioneScontrino"));
                    stmt.bindLong(5, obj.getInt("IdIva"));
                    stmt.bindLong(6, obj.getInt("IdCategoria"));
                    stmt.bindLong(7, obj.getInt("IdUm"));
                    stmt.bindLong(8, obj.getInt("EscludiFiscale"));
                    stmt.bindLong(9, obj.getInt("Abilitato"));
                    stmt.bindDouble(10, obj.getDouble("ScortaMin"));
                    stmt.bindDouble(11, obj.getDouble("ScortaMax"));
                    stmt.bindDouble(12, obj.getDouble("Esistenza"));
                    stmt.bindDouble(13, obj.getDouble("PezziXConf"));
                    stmt.bindDouble(14, obj.getDouble("Peso"));
                    stmt.bindString(15, obj.getString("Note"));
                    stmt.bindLong(16, obj.getInt("ShowAsButton"));
                    stmt.bindLong(17, obj.getInt("IdCategoria1"));
                    stmt.bindLong(18, obj.getInt("IdCategoria2"));
                    stmt.bindLong(19, obj.getInt("IdCategoria3"));
                    stmt.bindLong(20, obj.getInt("IdCategoria4"));
                    stmt.bindLong(21, obj.getInt("IdCategoria5"));
                    stmt.bindString(22, obj.getString("ImageButton"));
                    // Columns 23 to 27 are always written as 0.00, whatever the JSON holds.
                    stmt.bindDouble(23, 0.00);
                    stmt.bindDouble(24, 0.00);
                    stmt.bindDouble(25, 0.00);
                    stmt.bindDouble(26, 0.00);
                    stmt.bindDouble(27, 0.00);
                    stmt.bindLong(28, obj.getInt("APeso"));
                    // From here on, a key missing from the JSON takes a default instead of failing
                    // the call, so older payloads without these fields still load.
                    stmt.bindLong(29, obj.has("Menu") ? obj.getInt("Menu") : 0);
                    stmt.bindLong(30, obj.has("MenuType") ? obj.getInt("MenuType") : 0);
                    stmt.bindLong(31, obj.has("Civetta") ? obj.getInt("Civetta") : 0);
                    stmt.bindLong(32, obj.has("TurnoImmediato") ? obj.getInt("TurnoImmediato") : 0);
                    stmt.bindLong(33, obj.has("OutOfStock") ? obj.getInt("OutOfStock") : 0);
                    // A missing OutOfStockModified is stored as an empty string, not as NULL.
                    stmt.bindString(34, obj.has("OutOfStockModified") ? obj.getString("OutOfStockModified") : "");
                    stmt.bindLong(35, obj.has("QtaMinVendita") ? obj.getInt("QtaMinVendita") : 0);
                    stmt.bindDouble(36, obj.has("ImportoMinVendita") ? obj.getDouble("ImportoMinVendita") : 0.00);
                    // QtaMulty is the only numeric field here that defaults to 1 rather than 0.
                    stmt.bindLong(37, obj.has("QtaMulty") ? obj.getInt("QtaMulty") : 1);
                    stmt.bindLong(38, obj.has("MenuQtaMode") ? obj.getInt("MenuQtaMode") : 0);
                    stmt.bindLong(39, obj.has("MenuMultiMax") ? obj.getInt("MenuMultiMax") : 0);
                    stmt.bindLong(40, obj.has("MenuValueType") ? obj.getInt("MenuValueType") : 0);
                    // When DescComanda is absent, the receipt description is reused, so an object
                    // with {"DescrizioneScontrino":"Caffe"} and no DescComanda stores "Caffe" in
                    // column 41.
                    stmt.bindString(41, obj.has("DescComanda") ? obj.getString("DescComanda") : obj.getString("DescrizioneScontrino"));
                    stmt.bindLong(42, obj.has("Magazzino") ? obj.getInt("Magazzino") : 0);
                    stmt.bindLong(43, obj.has("TipoCodiceBilancia") ? obj.getInt("TipoCodiceBilancia") : 0);
                    stmt.executeInsert();
                    stmt.clearBindings();
                }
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


    //Resync Acconti
    public synchronized boolean resyncAcconti(JSONArray conti) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // Only deposits whose id_venban points at a tb_movimenti_risto row with trasmesso = 1
            // are removed; deposits linked to other movements stay in the table.
            db.delete("tb_venban_acconto", "_id > 0 AND id_venban IN (SELECT _id FROM tb_movimenti_risto WHERE trasmesso = 1)", null);

            // Eight placeholders, matching the eight bindings in the loop, so
            // VenbanAccontoTable.COLUMNS must list eight columns in that order.
            String sql = "INSERT OR REPLACE INTO tb_venban_acconto (" + TextUtils.join(",", VenbanAccontoTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < conti.length(); i++) {
                JSONObject obj = conti.getJSONObject(i);

                // Turns the remote IdVenban from the JSON into the value returned by
                // getIdByRemoteId, which is then written into both of the first two columns.
                long venban_id = this.getIdByRemoteId(obj.getInt("IdVenban"));

                stmt.bindLong(1, venban_id);
                stmt.bindLong(2, venban_id);
                stmt.bindString(3, obj.getString("descrizione"));
                stmt.bindDouble(4, obj.getDouble("totale"));
                stmt.bindLong(5, obj.getInt("id_iva"));
                // Columns 6 and 7 both get the string from DateController.internToday at insert
                // time, not a date taken from the JSON.
                stmt.bindString(6, DateController.internToday());
                stmt.bindString(7, DateController.internToday());
                // Column 8 is always written as 1 for every synced deposit.
                stmt.bindLong(8, 1);
                stmt.executeInsert();
                stmt.clearBindings();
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

    //Resync Conti
    public synchronized boolean resyncConti(JSONArray conti) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // All table accounts with a positive _id are cleared before the new list is inserted.
            db.delete("tb_tavolo_conti", "_id > 0", null);

            // Twelve placeholders, one per binding below, so TavoloContiTable.COLUMNS must name
            // twelve columns in this order.
            String sql = "INSERT OR REPLACE INTO tb_tavolo_conti (" + TextUtils.join(",", TavoloContiTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < conti.length(); i++) {
                JSONObject obj = conti.getJSONObject(i);

                stmt.bindLong(1, obj.getInt("stato"));
                stmt.bindLong(2, obj.getInt("id_tavolo"));
                stmt.bindDouble(3, obj.getDouble("totale"));
                stmt.bindLong(4, obj.getInt("conto"));
                stmt.bindLong(5, obj.getInt("coperti"));
                stmt.bindString(6, obj.getString("timestamp_ultima_operazione"));
                stmt.bindString(7, obj.getString("descrizione_conto"));
                stmt.bindString(8, obj.getString("timpestamp_apertura"));
                stmt.bindLong(9, obj.getInt("id_booking"));
                // num_turni and current_turno default to 1 and id_cameriere to 0 when the JSON
                // omits them; every other key here is required.
                stmt.bindLong(10, obj.has("num_turni") ? obj.getInt("num_turni") : 1);
                stmt.bindLong(11, obj.has("current_turno") ? obj.getInt("current_turno") : 1);
                stmt.bindLong(12, obj.has("id_cameriere") ? obj.getInt("id_cameriere") : 0);
                stmt.executeInsert();
                stmt.clearBindings();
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

    //Resync Pianificazone Listini
    public synchronized boolean resyncPianificazione(JSONArray pianificazioni) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // Clears every schedule with a positive _id before the new schedules are inserted.
            db.delete("tb_pianificazione_listini", "_id > 0", null);

            String sql = "INSERT OR REPLACE INTO tb_pianificazione_listini (" + TextUtils.join(",", PianificazioneListiniTable.COLUMNS) + ") VALUES(?,?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < pianificazioni.length(); i++) {
                JSONObject obj = pianificazioni.getJSONObject(i);

                stmt.bindLong(1, obj.getInt("_id"));
                stmt.bindString(2, obj.getString("descrizione"));
                stmt.bindLong(3, obj.getInt("id_listino"));
                // id_sale is read and bound as a string, unlike the numeric ids around it.
                stmt.bindString(4, obj.getString("id_sale"));
                stmt.executeInsert();
                stmt.clearBindings();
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

    //Resync Booking
    public synchronized boolean resyncBooking(JSONArray bookings) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // Both the bookings and their table links are cleared, so a booking removed on the
            // other side leaves no orphaned links behind.
            db.delete("tb_booking", "_id > 0", null);
            db.delete("tb_booking_tavoli", "_id > 0", null);

            String sql = "INSERT OR REPLACE INTO tb_booking (" + TextUtils.join(",", BookingTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < bookings.length(); i++) {
                JSONObject obj = bookings.getJSONObject(i);

                // The booking keeps the _id from the JSON, and the same value links it to its
                // tables in tb_booking_tavoli below.
                stmt.bindLong(1, obj.getLong("_id"));
                stmt.bindLong(2, obj.getLong("id_cliente"));
                stmt.bindString(3, obj.getString("from_ora"));
                stmt.bindString(4, obj.getString("from_data"));
                stmt.bindString(5, obj.getString("to_ora"));
                stmt.bindString(6, obj.getString("to_data"));
                stmt.bindString(7, obj.getString("phone"));
                stmt.bindString(8, obj.getString("color"));
                stmt.bindString(9, obj.getString("num_persone"));
                stmt.bindString(10, obj.getString("note"));
                stmt.bindLong(11, obj.getInt("sorgente"));
                // acconto is read with getInt and then bound with bindDouble.
                stmt.bindDouble(12, obj.getInt("acconto"));
                stmt.bindString(13, obj.getString("prenotazione"));
                stmt.bindLong(14, obj.getInt("ext_stato"));
                stmt.executeInsert();
                stmt.clearBindings();

                // Every booking object must carry a Tavoli array, or getJSONArray throws and the
                // call returns false; an empty array simply creates no links.
                for (int j = 0; j < obj.getJSONArray("Tavoli").length(); j++) {
                    ContentValues cv = new ContentValues();
                    cv.put("id_tavolo", obj.getJSONArray("Tavoli").getLong(j));
                    cv.put("id_booking", obj.getLong("_id"));

                    // CONFLICT_REPLACE lets a repeated table id inside one booking overwrite
                    // rather than fail, if a unique constraint covers the pair.
                    db.insertWithOnConflict("tb_booking_tavoli", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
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

    /**
     * Works like resyncPianificazione, but for the time bands of each price-list schedule: clears
     * tb_fasce_pianificazione_listini, then inserts each band with its id, parent schedule id,
     * start and end.
     */
    public synchronized boolean resyncPianificazioneFasce(JSONArray fasce) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // Clears every band with a positive _id before the new bands are inserted.
            db.delete("tb_fasce_pianificazione_listini", "_id > 0", null);

            // Four placeholders, matching the four bindings, so
            // PianificazioneListiniFasceTable.COLUMNS must list exactly four columns.
            String sql = "INSERT OR REPLACE INTO tb_fasce_pianificazione_listini (" + TextUtils.join(",", PianificazioneListiniFasceTable.COLUMNS) + ") VALUES(?,?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < fasce.length(); i++) {
                JSONObject obj = fasce.getJSONObject(i);

                stmt.bindLong(1, obj.getInt("_id"));
                stmt.bindLong(2, obj.getLong("id_pianificazione"));
                stmt.bindString(3, obj.getString("ore_inizio"));
                stmt.bindString(4, obj.getString("ore_fine"));
                stmt.executeInsert();
                stmt.clearBindings();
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

    /**
     * Replaces all price lists with the given array; each element needs Id, Descrizione and
     * Decimali, while Scalare is optional.
     */
    public synchronized boolean resyncListini(JSONArray listini) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // Clears every price list with a positive _id before the new lists are inserted.
            db.delete("tb_listini", "_id > 0", null);

            String sql = "INSERT OR REPLACE INTO tb_listini (" + TextUtils.join(",", ListiniTable.COLUMNS) + ") VALUES(?,?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < listini.length(); i++) {
                JSONObject obj = listini.getJSONObject(i);

                stmt.bindLong(1, obj.getInt("Id"));
                stmt.bindString(2, obj.getString("Descrizione"));
                // Decimali is read and bound as a double.
                stmt.bindDouble(3, obj.getDouble("Decimali"));
                // A missing Scalare is stored as 0.
                stmt.bindLong(4, obj.has("Scalare") ? obj.getInt("Scalare") : 0);
                stmt.executeInsert();
                stmt.clearBindings();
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

    //Resync Avanzamento Turni
    public synchronized void resyncAvanzamentoTurni(Tavolo tavolo, JSONArray turni) {
        // Unlike the other resyncs, this method reports neither a lock nor a failure to its
        // caller, so the caller cannot tell whether the rows were written.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return;

            // Only the shift-progress rows of the given table are removed; rows for other tables
            // are left untouched.
            db.delete("tb_avanza_turni_tavoli", "id_tavolo=" + tavolo.getId(), null);

            String sql = "INSERT OR REPLACE INTO tb_avanza_turni_tavoli (" + TextUtils.join(",", AvanzaTurniTavoliTable.COLUMNS) + ") VALUES (?,?,?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);

            for (int i = 0; i < turni.length(); i++) {
                JSONObject at = turni.getJSONObject(i);

                // The table id is taken from each JSON element, not from the tavolo argument, so
                // the inserted rows carry whatever IdTavolo the payload holds.
                stmt.bindLong(1, at.getLong("IdTavolo"));
                stmt.bindLong(2, at.getLong("NConto"));
                stmt.bindLong(3, at.getLong("NTurno"));
                stmt.executeInsert();
                stmt.clearBindings();
            }

        } catch (Exception exception) {
            manageError(exception);
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    //Resync Tavoli
    public synchronized boolean resyncTavoli(JSONArray tavoli) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            // Clears every table with a positive _id; shift-progress rows are cleared per table
            // inside the loop instead.
            db.delete("tb_tavoli", "_id > 0", null);

            String sql1 = "INSERT OR REPLACE INTO tb_avanza_turni_tavoli (" + TextUtils.join(",", AvanzaTurniTavoliTable.COLUMNS) + ") VALUES (?,?,?);";
            String sql = "INSERT OR REPLACE INTO tb_tavoli (" + TextUtils.join(",", TavoliTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?,?,?,?);";

            db.beginTransaction();

            // Two statements are compiled once and shared across the loop: one for the table row
            // and one for its shift-progress rows.
            SQLiteStatement tavoloStmt = db.compileStatement(sql);
            SQLiteStatement avanzaTurnoStmt = db.compileStatement(sql1);

            for (int i = 0; i < tavoli.length(); i++) {
                JSONObject obj = tavoli.getJSONObject(i);

                // Removes the existing progress rows of this table before its new ones are
                // inserted. A table without an AvanzamentoTurno key therefore ends up with no
                // progress rows.
                db.delete("tb_avanza_turni_tavoli", "id_tavolo = " + obj.getLong("IdTavolo"), null);

                tavoloStmt.bindLong(1, obj.getInt("IdTavolo"));
                tavoloStmt.bindString(2, obj.getString("Descrizione"));
                // Column 3 is always written as 0 for every synced table.
                tavoloStmt.bindLong(3, 0);
                tavoloStmt.bindLong(4, obj.getInt("Stato"));
                tavoloStmt.bindLong(5, obj.getInt("IdSala"));
                tavoloStmt.bindLong(6, obj.getInt("NumeroConti"));
                tavoloStmt.bindLong(7, obj.getInt("IdUnitoSorgente"));
                tavoloStmt.bindLong(8, obj.getInt("IdUnitoDestinatario"));
                tavoloStmt.bindLong(9, obj.getInt("Ordinamento"));
                // SlowTime and SelfOrderMode default to 0 when absent; all other table fields are
                // required and make the call return false if missing.
                tavoloStmt.bindLong(10, obj.has("SlowTime") ? obj.getInt("SlowTime") : 0);
                tavoloStmt.bindLong(11, obj.has("SelfOrderMode") ? obj.getInt("SelfOrderMode") : 0);
                tavoloStmt.executeInsert();
                tavoloStmt.clearBindings();

                // Progress rows come nested in each table object. For example, a table with two
                // AvanzamentoTurno entries gets two rows, each with its own NConto and NTurno.
                if (obj.has("AvanzamentoTurno")) {
                    JSONArray aTurni = obj.getJSONArray("AvanzamentoTurno");

                    for (int j = 0; j < aTurni.length(); j++) {
                        JSONObject at = aTurni.getJSONObject(j);

                        avanzaTurnoStmt.bindLong(1, at.getLong("IdTavolo"));
                        avanzaTurnoStmt.bindLong(2, at.getLong("NConto"));
                        avanzaTurnoStmt.bindLong(3, at.getLong("NTurno"));

                        avanzaTurnoStmt.executeInsert();
                        avanzaTurnoStmt.clearBindings();
                    }
                }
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

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
