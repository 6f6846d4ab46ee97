/*
 * SQLite access layer for the ordering app: it opens the database under a name taken from
 * resources, hands schema creation to DBHelper, and offers reads and writes for tables, turns,
 * order movements, deposits, bookings, menu products and custom comments and variants. Reads go
 * through the private rawQuery overloads, which run on the readable database, and writes use
 * getWritableDatabase directly. Each public method catches its own exceptions, passes them to
 * manageError and returns a fallback such as null, false, -1 or a partly filled result. Movements
 * form a tree through riferimento: getMovimentiByFilter builds it recursively, and
 * copyMovRistoAndRemoveqta splits a movement by copying it and its children with scaled
 * quantities.
 */
package it.brasabex.mobipos_order.database;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.database.booking.BookingTable;
import it.brasabex.mobipos_order.database.booking.BookingTavoliTable;
import it.brasabex.mobipos_order.database.tavoli.TavoliTable;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;

import java.text.MessageFormat;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * Version handed to SQLiteOpenHelper, which compares it with the version stored in the
     * database file when it opens it to decide whether the schema must be created or upgraded.
     */
    private static final int SCHEMA_VERSION = 109;

    /**
     * Kept only so that onCreate can pass a Context to DBHelper.createDatabase.
     */
    private final Context mContext;

    /**
     * The application context must be a MobiOrderApp or the cast throws. When the app already
     * holds an instance, that one is returned; otherwise a new helper is built and not stored
     * here, so repeated calls in that state return different objects.
     */
    public static DBHandler getInstance(Context context) {
        if (((MobiOrderApp) context.getApplicationContext()).getDbInstace() == null)
            return new DBHandler(context);
        return ((MobiOrderApp) context.getApplicationContext()).getDbInstace();
    }

    private DBHandler(final Context context) {
        // The database file name comes from the dbName string resource, and the null argument
        // selects the default cursor factory.
        super(context, context.getString(R.string.dbName), null, SCHEMA_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no schema yet, so later
        // schema changes made in DBHelper do not reach devices that already have the file.
        DBHelper.createDatabase(db, mContext);
    }

    private Cursor rawQuery(String sql) {
        // The cast makes the call bind to the String[] overload, so the query runs with no bind
        // arguments.
        return rawQuery(sql, (String[]) null);
    }

    private Cursor rawQuery(String sql, Object... params) {
        // Each argument is converted with String.valueOf so ints and longs bind as text; for
        // example (5, 2L, 1) becomes {"5", "2", "1"}, and a null element becomes the text "null".
        String[] sparams = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            sparams[i] = String.valueOf(params[i]);
        }
        return rawQuery(sql, sparams);
    }

    private Cursor rawQuery(String sql, String[] params) {
        // The caller owns the returned cursor and must close it, which every method below does in
        // a finally block or a try-with-resources.
        return getReadableDatabase().rawQuery(sql, params);
    }

    /**
     * Query selecting the distinct products of the menu sections with their surcharge,
     * extra flag and sale quantities
     *
     * @return the sql query
     */
    public String sezioneProdottoSql() {
        // Only builds the SQL text and does not run it; id_prodotto is aliased to idProduct so
        // readers of the result must use that column name.
        return "SELECT DISTINCT "
                + "id_prodotto" + " as " + "idProduct"
                + "," + "sovraprezzo"
                + "," + "extra"
                + "," + "qta_min_vendita"
                + "," + "moltiplicatore_qta"
                + " FROM " + "tb_sezioni_prodotti_menu";
    }

    private Tavolo cursorTavolo(Cursor cursor) {
        // The cursor must already be on a row. The table's bills are loaded with a second query
        // keyed by the row's _id.
        return TavoliTable.cursor(cursor, getContiTavolo(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
    }
    //----------------------- END TAVOLI TABLE

    /**
     * @param idTavolo id del tavolo
     * @return JSONArray of { IdTavolo , NConto , NTurno } for each turn of the table, null on error
     */
    public JSONArray getAvanzaTurnoJSON(int idTavolo) {
        Cursor cursor = null;
        try {
            JSONArray array = new JSONArray();
            // AvanzaTurniTavoliTable.select() returns a StringBuilder, so the WHERE clause is
            // appended to it and the id is bound as the single parameter.
            cursor = rawQuery(AvanzaTurniTavoliTable.select()
                            .append(" WHERE ").append("id_tavolo").append(" = ?")
                            .toString(),
                    String.valueOf(idTavolo));

            // Each row becomes one object. A table with no turn rows gives an empty array, and
            // null is returned only after an exception.
            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();
                object.put("IdTavolo", idTavolo);
                object.put("NConto", cursor.getInt(cursor.getColumnIndexOrThrow("nconto")));
                object.put("NTurno", cursor.getInt(cursor.getColumnIndexOrThrow("turno")));
                array.put(object);
            }
            return array;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    //----------------------- END AVANZA TURNO TAVOLI TABLE

    /**
     * @param stato  stato da settare nel tavolo
     * @param Idtv   codice id del tavolo da aggiornare
     * @param nConto codice numero conto del tavolo da aggiornare
     */
    public void updateStatoTavolo(int stato, int Idtv, int nConto) {
        try {
            // The three ints are written straight into the statement text, and the update applies
            // to one table and bill pair.
            getWritableDatabase().execSQL("UPDATE tb_tavolo_conti SET stato=" + stato + " WHERE id_tavolo = " + Idtv + " AND conto = " + nConto);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * @param table_id il codice id del tavolo
     * @param room_id  il codice id della sala
     * @param numConto il numero del conto
     * @return boolean
     * Ritorna true se ci sono dei movimenti sul tavolo altrimenti false
     */
    public boolean thereAreMovimentiTavolo(final int table_id, final int room_id, final int numConto) {
        Cursor cursor = null;
        try {
            // LIMIT 1 caps the count at one row, so the result only tells whether any movement
            // exists that is still outside a bill (inconto = 0) and already transmitted.
            cursor = rawQuery("SELECT _id"
                            + " FROM tb_movimenti_risto"
                            + " WHERE inconto = 0 AND "
                            + "id_tavolo = ? AND "
                            + "id_sala = ? AND "
                            + "nconto = ? AND trasmesso = 1"
                            + " ORDER BY riferimento,_id"
                            + " LIMIT 1"
                    , table_id, room_id, numConto);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * @return gli acconti del conto in formato JSON
     */
    public JSONArray accontiTransmit(long idTavolo, int idSala, int nConto) {
        Cursor cursor = null;
        JSONArray array = new JSONArray();
        try {
            // Selects deposits of type 1 whose id_venban belongs to any movement of the given
            // table, room and bill. The bind order follows the placeholders: the three subquery
            // values first, then the type.
            cursor = rawQuery(VenbanAccontoTable.select().append(" WHERE ")
                            .append("id_venban").append(" IN(SELECT ").append("_id").append(" FROM ").append("tb_movimenti_risto")
                            .append(" WHERE ").append("id_tavolo").append(" = ? AND ").append("id_sala").append(" = ? AND ").append("nconto").append(" = ?) AND ")
                            .append("tipo_movimento").append(" = ?")
                            .toString()
                    , idTavolo, idSala, nConto, 1);

            while (cursor.moveToNext()) {
                array.put(VenbanAccontoTable.cursorJs(cursor));
            }
            return array;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // On an exception the array is returned with whatever rows were added before the failure,
        // so this method never returns null.
        return array;
    }

    /**
     * @return true se ci sono acconti sul conto
     */
    public boolean containsAcconto(long idTavolo, int idSala, int nConto) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT id_venban_row"
                            + " FROM tb_venban_acconto"
                            + " WHERE "
                            + "id_venban"
                            + " IN(SELECT _id"
                            + " FROM tb_movimenti_risto"
                            + " WHERE id_tavolo = ? AND id_sala = ? AND nconto = ?) AND "
                            + "tipo_movimento = ?"
                    , idTavolo, idSala, nConto, 1);

            // Unlike the LIMIT 1 checks, this counts every matching deposit row, but only presence
            // matters.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * @param id                riferiemnto
     * @param desideredQtyRemove qta da rimuovere
     */
    public long copyMovRistoAndRemoveqta(long id, double desideredQtyRemove) {
        // Both split methods lock the same monitor, so the nested call from this method re-enters
        // the lock rather than blocking.
        synchronized (this) {
            //Start division
            MovimentoRisto movimentoRisto = getMovimentoRistoById(id);
            // The original quantity is saved before updateQty changes the object, because the copy
            // needs it to scale the children.
            double productQty = movimentoRisto.getQty();

            // The quantity removed must lie strictly between zero and the current quantity. With
            // quantity 3, removing 1 is accepted, while removing 3 or 0 returns -1 before anything
            // is written.
            if (desideredQtyRemove >= productQty || desideredQtyRemove <= 0) {
                //Error the desired quantity is not acceptable
                return -1;
            }

            // From here the loaded object stands for the new copy and carries only the removed
            // quantity.
            movimentoRisto.updateQty(desideredQtyRemove);
            long idResult = copyMovRistoAndRemoveqta(movimentoRisto, productQty, desideredQtyRemove);

            if (idResult > 0) {
                // The original is reloaded because the in-memory object was turned into the copy
                // and its id reset. With 3 and a removal of 1, the stored row drops to 2.
                movimentoRisto = getMovimentoRistoById(id);
                movimentoRisto.updateQty(movimentoRisto.getQty() - desideredQtyRemove);

                // A failed update makes the method return -1 even though the copy was already
                // inserted by the overload.
                if (!updateMovimentoRistoById(movimentoRisto, true)) {
                    //Abort the division the qty is not removed
                    return -1;
                }
            }
            return idResult;
        }
    }

    /**
     * Inserts a copy of the given movement under a new id, then copies each of its children with a
     * scaled quantity, re-pointed at the new parent, and recurses into their children. It returns
     * the new id or -1 on error.
     */
    private long copyMovRistoAndRemoveqta(MovimentoRisto movimentoRistoMain, double originValue, double desideredQtyRemove) {
        Cursor cursor = null;
        synchronized(this){
            try {
                // The children are read before setId(0), while the object still has its original
                // id to filter on.
                cursor = rawQuery("SELECT _id FROM tb_movimenti_risto WHERE riferimento = ?",
                                movimentoRistoMain.getId());

                // Resetting the id makes newMovimentoRisto insert a new row, and the id read
                // afterwards is used as the new parent reference.
                movimentoRistoMain.setId(0);
                newMovimentoRisto(movimentoRistoMain);

                while (cursor.moveToNext()) {
                    MovimentoRisto movimentoRisto = getMovimentoRistoById(cursor.getLong(0));
                    //Fraction mixes scale by fraction, the others by quantity ratio
                    if (!movimentoRisto.getFrazioneMix().isEmpty()) {
                        // Fraction-mix children scale by the parent's fraction. For example, a
                        // child fraction of 0.5 with a parent fraction of 1 and a removal of 1
                        // gives 0.5.
                        double fraz = ((movimentoRisto.getFrazionato() * desideredQtyRemove) / movimentoRistoMain.getFrazionato());
                        movimentoRisto.updateQty(Precision.round(fraz, 3, 4));
                    } else
                        movimentoRisto.updateQty(Precision.round(((movimentoRisto.getQty() / originValue) * desideredQtyRemove), 3, 4));

                    // Points the child at the copy just inserted, so its own copy lands under the
                    // new parent and not under the original.
                    movimentoRisto.setRiferimento(movimentoRistoMain.getId());
                    copyMovRistoAndRemoveqta(movimentoRisto, originValue, desideredQtyRemove);
                }
                return movimentoRistoMain.getId();
            } catch (Exception e) {
                manageError(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return -1;
        }
    }

    /**
     * @param tavolo il tavolo
     * @return true se sul conto del tavolo ci sono movimenti su piu' turni
     */
    public boolean haveTurni(Tavolo tavolo) {
        Cursor cursor = null;
        try {
            // DISTINCT turno over the types P, MR and PR returns one row per turn used, so more
            // than one row means the bill spans several turns.
            cursor = rawQuery("SELECT DISTINCT "
                            + "turno"
                            + " FROM tb_movimenti_risto"
                            + " WHERE "
                            + "id_tavolo = ? "
                            + " AND id_sala = ? "
                            + " AND nconto = ? "
                            + " AND tipo IN ('P','MR','PR')"
                    , tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
            //la query mi restituisce il numero di turni
            return (cursor.getCount() > 1);
        } catch (Exception ex) {
            manageError(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    public TreeNode<MovimentoRisto> getMovimentiRistoToPrintByTavoloAndSala(int tavolo, int room, int numConto) {
        // Selects movements of the table's bill that are neither printed nor transmitted.
        String filter = "stampato = 0 "
                + "AND trasmesso = 0 "
                + "AND id_tavolo = " + tavolo + " AND id_sala=" + room + " AND nconto=" + numConto;
        // Sorting on ifnull(riferimento,_id) keeps each root movement together with its sub-items,
        // and _id orders them inside the group.
        String order = " ORDER BY ifnull(riferimento,_id),_id";
        return getMovimentiByFilter(filter, order, new TreeNode<>());
    }

    public TreeNode<MovimentoRisto> getMovimentBy(final long idMovRisto) {
        return getMovimentBy(getMovimentoRistoById(idMovRisto));
    }

    /**
     * Metodo per il recupero di tutti i movimenti appartenenti al movimento risto passato come parametro
     *
     * @param movimentoRisto il movimento ristorazione di riferimento
     * @return l'albero contente il movimento richiesto
     */
    public TreeNode<MovimentoRisto> getMovimentBy(final MovimentoRisto movimentoRisto) {
        // A null filter becomes " 1 = 1 " in getMovimentiByFilter, so the tree holds every
        // movement under the given one, whatever its table.
        String filter = null;
        String order = " ORDER BY ifnull(riferimento,_id),_id";
        return getMovimentiByFilter(filter, order, new TreeNode<>(movimentoRisto, null));
    }

    public TreeNode<MovimentoRisto> getMovimentBy(final Tavolo tavolo) {
        return getMovimentBy(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
    }

    public TreeNode<MovimentoRisto> getMovimentBy(final int IdTable, final int roomId, final int numConto) {
        // Sorting by turn first groups the tree by turn before the root and child ordering.
        String order = " ORDER BY "
                + "turno,"
                + "ifnull(riferimento,_id),_id";
        String filter = "inconto = 0 "
                + "AND id_tavolo=" + IdTable + " "
                + "AND id_sala=" + roomId + " "
                + "AND nconto=" + numConto;
        return getMovimentiByFilter(filter, order, new TreeNode<>());
    }

    /**
     * @param filter specifica il tipo di risultato che si vuole ottenere
     * @param order  ordinamento del risultato
     * @return il nodo ricevuto con i movimenti figli aggiunti ricorsivamente
     */
    private TreeNode<MovimentoRisto> getMovimentiByFilter(String filter, String order, TreeNode<MovimentoRisto> movimentoTameTreeNode) {
        Cursor cursor = null;
        try {
            // An empty filter is replaced by an always-true condition so the template still gets a
            // valid expression before the appended AND.
            if (filter == null || filter.isEmpty()) {
                filter = " 1 = 1 ";
            }

            if (order == null || order.isEmpty()) {
                order = " ORDER BY turno,ifnull(riferimento,_id),_id";
            }

            // The filter must end in AND because the template adds the parent condition after it.
            // For example, "inconto = 0 AND id_tavolo=3" becomes "inconto = 0 AND id_tavolo=3
            // AND". On recursion it already ends in AND and is left as it is.
            if (!filter.trim().endsWith("AND")) {
                filter = filter.trim() + " AND";
            }

            // A root node with no value passes 0 as the parent id, which selects the first level
            // of the tree.
            long idRif = movimentoTameTreeNode.getValue() == null ? 0 : movimentoTameTreeNode.getValue().getId();
            // The id is passed as a string so MessageFormat does not add locale grouping; 1234
            // formatted as a number would become "1,234". MessageFormat also treats single quotes
            // as escapes, so a filter containing quoted literals would be changed.
            String sql = MessageFormat.format(DBHelper.SELECT_MOVIMENTI_RISTO.toString(), filter, String.valueOf(idRif), order);
            cursor = rawQuery(sql);

            // Depth-first: each row is added as a child, then queried again with its own id to
            // fetch its sub-items, which keeps one cursor open per level.
            while (cursor.moveToNext()) {
                //Recursive get of the subvoices
                getMovimentiByFilter(filter, order, movimentoTameTreeNode.addChild(MovimentiRistoTable.cursor(cursor)));
            }
            return movimentoTameTreeNode;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // After an error the node is returned with the children added so far, not null.
        return movimentoTameTreeNode;
    }

    /**
     * @return la somma di tutti i valori presenti in tabella con ifnull(riferimento,idRisto)=parametro ricevuto
     */
    public double getTotaleVariantiIngredientiByRiferimento(long Riferimento) {
        double importo = 0;
        // Sums the root movement and every row that references it; the id is written into the SQL
        // text.
        try (Cursor cursor = rawQuery("SELECT SUM (totale) FROM tb_movimenti_risto WHERE ifnull(riferimento,_id)= " + Riferimento)) {
            while (cursor.moveToNext()) {
                importo = cursor.getDouble(0);
            }
        } catch (Exception e) {
            manageError(e);
        }
        return importo;
    }

    //----------------------- END MOVIMENTI RISTO TABLE


    /**
     * @param idTavolo codice id del tavolo
     * @param idSala   numero id  della sala
     * @return true se ci sono movimenti da stampare altrimenti false
     */
    public boolean checkMovToPrint(final int idTavolo, final int idSala) {
        // A bill number of 0 drops the bill condition, so every bill of the table is checked.
        return checkMovToPrint(idTavolo, idSala, 0);
    }

    public boolean checkMovToPrint(final int idTavolo, final int idSala, final int numConto) {
        Cursor cursor = null;
        try {
            cursor = rawQuery(
                    "SELECT _id"
                            + " FROM tb_movimenti_risto"
                            + " WHERE inconto = 0"
                            + " AND tipo"
                            + " NOT IN ('ME','SRV','O')"
                            + " AND stampato = 0"
                            + " AND id_tavolo = ?"
                            + " AND id_sala = ?"
                            + ((numConto > 0) ? " AND nconto=" + numConto : "")
                            + " LIMIT 1"
                    , idTavolo, idSala);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }
    //----------------------- END STAMPANTI TABLE

    //----------------------- START COMMENTI PERSONALIZZATI TABLE

    /**
     * @param id codice id del commento da eliminare
     * @return true se l'istruzione ha successo altrimenti false
     */
    public boolean deleteCommentoPersonalizzato(int id) {
        // Returns true even when no row had that id, because the delete count is not checked.
        synchronized (this) {
            try {
                getWritableDatabase().delete("tb_commenti_personalizzati", "_id = " + id, null);
            } catch (Exception e) {
                manageError(e);
                return false;
            }
        }
        return true;
    }

    //----------------------- START VARIANTI PERSONALIZZATE


    /**
     * @param id codice id dellavariante da eliminare
     * @return true se l'eliminazione ha successo altrimenti false
     */
    public boolean deleteVariantePersonalizzata(long id) {
        int deleted;
        try {
            deleted = getWritableDatabase().delete("tb_varianti_personalizzate", "_id = " + id, null);
        } catch (Exception e) {
            manageError(e);
            return false;
        }
        // True only when exactly one row was removed, so a missing id gives false.
        return deleted == 1;
    }

    /**
     * @param idBooking booking id
     * @return BookingOnline {@link BookingOnline}, null if not found
     */
    public BookingOnline getBooking(long idBooking) {
        Cursor cursor = null;
        try {
            // The booked tables are read first and the cursor is closed by hand, because the same
            // variable is reused for the booking row.
            cursor = rawQuery(BookingTavoliTable.select().append(" WHERE ").append("id_booking").append(" = ? ").toString(), String.valueOf(idBooking));
            ArrayList<Long> bookingTavoli = BookingTavoliTable.cursor(cursor);
            cursor.close();

            cursor = rawQuery(BookingTable.select().append(" WHERE ").append("_id").append(" = ? ").toString(), String.valueOf(idBooking));
            // Returns null when no booking has that id.
            return cursor.moveToNext() ? BookingTable.cursor(cursor, bookingTavoli) : null;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * @param idSala  room id
     * @param idTable table id
     * @return ArrayList BookingOnline  {@link BookingOnline}
     */
    public ArrayList<BookingOnline> getBookings(long idSala, long idTable) {
        Cursor cursor = null, cursorBT = null;
        String selectBT = BookingTavoliTable.select().append(" WHERE ").append("id_booking").append(" = ? ").toString();
        ArrayList<BookingOnline> bookingOnlines = new ArrayList<>();
        try {
            StringBuilder builder = BookingTable.select();
            // With only a room given (for example idSala 2, idTable 0), bookings are matched
            // through their tables' room. Any table id takes precedence and ignores the room, and
            // with neither set, every booking is listed.
            if (idSala > 0 && idTable == 0) {
                builder.append(" WHERE ").append("_id").append(" IN (")
                        .append("SELECT DISTINCT ").append("id_booking").append(" FROM ").append("tb_booking_tavoli")
                        .append(" LEFT JOIN ").append("tb_tavoli").append(" ON ").append("id_tavolo").append(" = ")
                        .append("tb_tavoli").append(".").append("_id")
                        .append(" WHERE ").append("id_sala").append(" = ").append(idSala)
                        .append(")");
            } else if (idTable > 0) {
                builder.append(" WHERE ").append("_id").append(" IN (")
                        .append("SELECT DISTINCT ").append("id_booking").append(" FROM ").append("tb_booking_tavoli")
                        .append(" WHERE ").append("id_tavolo").append(" = ").append(idTable)
                        .append(")");
            }
            // Orders by the date and time columns joined into one datetime value, earliest first.
            cursor = rawQuery(builder.append(" ORDER BY datetime(").append("from_data")
                    .append(" || ").append("from_ora").append(") ASC ").toString());
            while (cursor.moveToNext()) {
                // One extra query per booking loads its table ids.
                cursorBT = rawQuery(selectBT, String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
                bookingOnlines.add(BookingTable.cursor(cursor, BookingTavoliTable.cursor(cursorBT)));
            }
            return bookingOnlines;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            if (cursorBT != null)
                cursorBT.close();
        }
        // Returns null after an error, whereas no matches give an empty list.
        return null;
    }

    /**
     * @param conti        true elimina i commenti personalizzati
     * @param varianti     true elimina le varianti personalizzate
     * @param messaggi     true elimina i messaggi
     * @return true se l'esito dell'eliminazione ha esito positivo altrimenti false
     */
    public boolean svuotaTabelle(boolean conti, boolean varianti, boolean messaggi) {
        try {
            // The conti flag clears custom comments. Each delete runs on its own, so a failure
            // after the first leaves earlier tables emptied and returns false.
            if (conti)
                getWritableDatabase().delete("tb_commenti_personalizzati", "_id > 0", null);
            if (varianti)
                getWritableDatabase().delete("tb_varianti_personalizzate", "_id > 0", null);
            if (messaggi)
                getWritableDatabase().delete("tb_messaggi", "_id > 0", null);
        } catch (Exception e) {
            manageError(e);
            return false;
        }
        return true;
    }

    public ArrayList<Prodotto> getProdottiEsplosioneMenu(long idProdotto) {
        // Listino 0 keeps the prices as stored on the products.
        return getProdottiEsplosioneMenu(0, idProdotto);
    }

    /**
     * @param listino        listino dei prezzi, se maggiore di 0
     * @param idProdottoMenu id prodotto menu
     * @return i prodotti che compongono il menu ordinati per descrizione
     */
    public ArrayList<Prodotto> getProdottiEsplosioneMenu(int listino, long idProdottoMenu) {
        ArrayList<Prodotto> prodottis = new ArrayList<>();
        // Loads the products linked to the menu id in tb_prodotti_menu, sorted by description.
        try (Cursor cursor = rawQuery(ProductsTable.select().append(" WHERE ").append("_id").append(" IN (SELECT ")
                .append("id_prodotto").append(" FROM ").append("tb_prodotti_menu").append(" WHERE ")
                .append("id_menu").append("=").append(idProdottoMenu).append(") ORDER BY ").append("descrizione")
                .toString())) {
            while (cursor.moveToNext()) {
                Prodotto prodotto = ProductsTable.cursor(cursor);
                // A positive price list makes each product take its price from
                // getPriceByProductId, which costs one more lookup per product.
                if (listino > 0)
                    prodotto.setPrice(getPriceByProductId(prodotto.getId(), listino));
                prodottis.add(prodotto);
            }
        } catch (Exception e) {
            manageError(e);
        }
        return prodottis;
    }

    public void deleteActivation() {
        try {
            // Removes every activation row with a positive id.
            getWritableDatabase().delete("tb_activation", "_id > 0", null);
        } catch (Exception e) {
            manageError(e);
        }
    }

    public synchronized void deleteTableBy(String tableName, String columnOrder) {
        try {
            // The WHERE clause is the column itself, so only rows where that column is non-zero
            // and non-null are deleted. For example, tableName tb_x and column flag removes the
            // rows with flag set.
            getWritableDatabase().execSQL("DELETE FROM " + tableName + " WHERE " + tableName + "." + columnOrder);
        } catch (Exception e) {
            manageError(e);
        }
    }
    //----------------------- END UTILS METHODS

}
