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

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.database.booking.BookingTable;
import it.brasabex.mobipos_order.database.booking.BookingTavoliTable;
import it.brasabex.mobipos_order.database.copservizi.CopertiServiziTable;
import it.brasabex.mobipos_order.database.copservizi.SaleCopertiTable;
import it.brasabex.mobipos_order.database.copservizi.TraduzioniCopertiServiziTable;
import it.brasabex.mobipos_order.database.tavoli.TavoliTable;
import it.brasabex.mobipos_order.database.tavoli.TavoloContiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiPriceTable;
import it.brasabex.mobipos_order.database.varianti.VariantiProdottiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiTable;
import it.brasabex.mobipos_order.database.varianti.VariantiTipoTable;
import it.brasabex.mobipos_order.evalue.ExtraType;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Commento;
import it.brasabex.mobipos_order.models.CopService;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.Messaggio;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.PianificazioneListini;
import it.brasabex.mobipos_order.models.PriceListino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.PulsanteProdotto;
import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.models.RigaVenditaAbstract;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.models.Turno;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.models.extra.Variante;
import it.brasabex.mobipos_order.models.extra.VariantiIngredienti;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoAbstract;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;
import it.brasabex.mobipos_order.models.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos_order.models.menu.MenuEsplosioneComposizione;
import it.brasabex.mobipos_order.models.menu.MenuMix;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.mobipos_order.models.model.ModelloPos;
import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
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
                        movimentoRisto.updateQty(Precision.round(fraz, 3, BigDecimal.ROUND_HALF_UP));
                    } else
                        movimentoRisto.updateQty(Precision.round(((movimentoRisto.getQty() / originValue) * desideredQtyRemove), 3, BigDecimal.ROUND_HALF_UP));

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
    private TreeNode<MovimentoRisto> getMovimentiByFilter(String filter, String order, TreeNode<MovimentoRisto> parentNode) {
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
            long idRif = parentNode.getValue() == null ? 0 : parentNode.getValue().getId();
            // The id is passed as a string so MessageFormat does not add locale grouping; 1234
            // formatted as a number would become "1,234". MessageFormat also treats single quotes
            // as escapes, so a filter containing quoted literals would be changed.
            String sql = MessageFormat.format(DBHelper.SELECT_MOVIMENTI_RISTO.toString(), filter, String.valueOf(idRif), order);
            cursor = rawQuery(sql);

            // Depth-first: each row is added as a child, then queried again with its own id to
            // fetch its sub-items, which keeps one cursor open per level.
            while (cursor.moveToNext()) {
                //Recursive get of the subvoices
                getMovimentiByFilter(filter, order, parentNode.addChild(MovimentiRistoTable.cursor(cursor)));
            }
            return parentNode;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // After an error the node is returned with the children added so far, not null.
        return parentNode;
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

    /*
     * Serves as the app's single access point to the local SQLite store for the ordering flow. It
     * clears tables, replaces the activation record and purges transmitted movements, and it reads
     * tables, bills, cover and service charges, menu sections, payment methods, POS configurations and
     * rooms. Each reader opens a cursor through the shared rawQuery helper, maps its rows into model
     * objects, and closes the cursor in finally or try-with-resources, so no cursor outlives the call.
     * Failures are never thrown to callers: they go to manageError, and the method returns a fallback
     * such as false, zero, null or an empty or partial list.
     */



    /**
     * Empties a table of every row with a positive _id by building DELETE FROM name WHERE name._id
     * > 0. The name is inserted as raw text, so it must be an existing table with an _id column.
     * Any SQL error goes to manageError. The method is synchronized, so calls on the same handler
     * do not interleave, but no other method here takes that lock.
     */
    public synchronized void deleteTable(String tableName) {
        try {
            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM ");
            query.append(tableName);
            query.append(" WHERE ");
            query.append(tableName);
            query.append(".");
            query.append("_id");
            query.append(" > 0");
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query.toString());
        } catch (Exception failure) {
            manageError(failure);
        }
    }

    /**
     * Keeps exactly one activation record: every tb_activation row with a positive _id is deleted
     * before the server address, token and endpoint are inserted. It returns true only when insert
     * gives a row id other than -1. Any exception, including one from the delete, returns false.
     * The delete runs as its own statement before the insert, so if the insert returns -1 the
     * table is left empty.
     */
    public boolean newActivationObject(ActivationObject activationObject) {
        try {
            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM ");
            query.append("tb_activation");
            query.append(" WHERE ");
            query.append("_id");
            query.append(" > 0");
            getWritableDatabase().execSQL(query.toString());
            ContentValues values = new ContentValues();
            values.put("serveraddress", activationObject.getServerAddress());
            values.put("authtoken", activationObject.getAuthToken());
            values.put("endpoint", activationObject.getEndPoint());
            long value = getWritableDatabase().insert("tb_activation", null, values);
            return value != -1;
        } catch (Exception failure) {
            manageError(failure);
            return false;
        }
    }

    /**
     * Removes from tb_movimenti_risto only the movements already marked trasmesso = 1. Rows with
     * trasmesso = 0, which getQtaProdottoInVenditaNotSync still counts, are kept.
     */
    public void ereaseMovimentiTrasmessi() {
        try {
            StringBuilder clause = new StringBuilder();
            clause.append("_id");
            clause.append(" > 0 AND ");
            clause.append("trasmesso");
            clause.append("=");
            clause.append(1);
            getWritableDatabase().delete("tb_movimenti_risto", clause.toString(), null);
        } catch (Exception failure) {
            manageError(failure);
        }
    }

    /**
     * Looks up one table by appending WHERE _id = ? LIMIT 1 to the TavoliTable select. The loop
     * breaks after the first row, so at most one row is mapped. It returns null both when nothing
     * matches and when the query fails, so callers cannot tell these cases apart.
     */
    public Tavolo getTavoloById(long id) {
        Tavolo table = null;
        Cursor query = null;
        try {
            StringBuilder subQueryWhere = new StringBuilder();
            subQueryWhere.append(" WHERE ");

            subQueryWhere.append("_id");
            subQueryWhere.append("= ? LIMIT 1");

            query = rawQuery(TavoliTable.select().append(subQueryWhere.toString()).toString(), new String[]{String.valueOf(id)});
            while (query.moveToNext()) {
                table = cursorTavolo(query);
                break;
            }
        } catch (Exception failure) {
            manageError(failure);
            return null;
        } finally {
            if (query != null)
                query.close();
        }
        return table;
    }

    /**
     * Returns the highest turno among the bill's open ordinary rows. It skips rows already inconto
     * and rows of type O, SRV or ME. For example, matching rows with turno 1 and 3 give 3. The
     * value starts at 0, so a failed query also reports 0.
     */
    public int getLastTurnoInserted(int idTavolo, int idSala, int nconto) {
        int lastTurno = 0;
        Cursor query = null;
        try {
            // MAX is an aggregate, so the result has a single row and the loop body runs once.
            query = rawQuery("SELECT MAX(turno) FROM tb_movimenti_risto WHERE id_tavolo= ? AND id_sala= ? AND nconto= ? AND inconto = 0 AND tipo NOT IN('O','SRV','ME')", idTavolo, idSala, nconto);
            while (query.moveToNext()) {
                lastTurno = query.getInt(0);
            }
        } catch (Exception failure) {
            manageError(failure);
        } finally {
            if (query != null)
                query.close();
        }
        return lastTurno;
    }

    /**
     * Sums qty over this product's movements that are still untransmitted (trasmesso = 0). For
     * example, rows of 2 and 1.5 give 3.5. Transmitted rows are excluded, and
     * ereaseMovimentiTrasmessi deletes them. The method returns 0 when the query fails.
     */
    public double getQtaProdottoInVenditaNotSync(long idProduct) {
        Cursor query = null;
        double qta = 0;
        try {
            query = rawQuery("SELECT SUM(qty) FROM tb_movimenti_risto WHERE id_prodotto = ? AND trasmesso = 0", idProduct);
            if (query.moveToFirst()) {
                qta = query.getDouble(0);
            }
        } catch (Exception failure) {
            manageError(failure);
            return 0;
        } finally {
            if (query != null)
                query.close();
        }
        return qta;
    }

    /**
     * Lists every bill of a table using TavoloContiTable's select and row mapper. An empty list
     * means either that the table has no bills or that the query failed.
     */
    public ArrayList<ContoTavolo> getContiTavolo(int idTavolo) {
        ArrayList<ContoTavolo> contoTavolos = new ArrayList<>();
        Cursor query = null;
        try {
            StringBuilder subQuery = new StringBuilder();
            subQuery.append(" WHERE ");
            subQuery.append("id_tavolo");
            subQuery.append(" = ?");
            query = rawQuery(TavoloContiTable.select().append(subQuery.toString()).toString(), new String[]{String.valueOf(idTavolo)});
            while (query.moveToNext()) {
                contoTavolos.add(TavoloContiTable.cursor(query));
            }
        } catch (Exception failure) {
            manageError(failure);
        } finally {
            if (query != null)
                query.close();
        }
        return contoTavolos;
    }

    /**
     * Loads the cover or service charges of one type that are configured for a room. Because the
     * WHERE clause filters on tb_sale_coperti.idSala, only charges linked to this room come back,
     * despite the LEFT JOIN.
     */
    public ArrayList<CopService> getCopertiServiceBy(long idSala, CopService.Type type) {
        ArrayList<CopService> services = new ArrayList<>();
        Cursor query = null;
        try {
            // The five values bind the placeholders in order. The enum name is the last fallback
            // in coalesce, the device language selects the preferred translation, "it" selects the
            // Italian one, type.getVal() filters tipo, and idSala filters the room. For example,
            // on a French device the description is the French translation, else the Italian one,
            // else the type name.
            ArrayList<String> args = new ArrayList<>();
            args.add(type.name());
            args.add(Locale.getDefault().getLanguage());
            args.add("it");
            args.add(String.valueOf(type.getVal()));
            args.add(String.valueOf(idSala));

            query = rawQuery("SELECT tb_coperti_servizio._id," +
                    "tb_coperti_servizio.tipo," +
                    "tb_coperti_servizio.id_aliquota," +
                    "ifnull(tb_sale_coperti.idSala,0)," +
                    "ifnull(tb_sale_coperti.importo,0)," +
                    "ifnull(tb_sale_coperti.percentuale,0)," +
                    "coalesce(traduzioneLingua.descrizione,traduzioneIt.descrizione,?) " +
                    "FROM tb_coperti_servizio " +
                    "LEFT JOIN tb_sale_coperti ON tb_coperti_servizio._id = tb_sale_coperti.idCoperto " +
                    "LEFT JOIN tb_traduzioni_coperti_servizi traduzioneLingua ON traduzioneLingua.id_cop_servi = tb_coperti_servizio._id AND traduzioneLingua.lingua = ? " +
                    "LEFT JOIN tb_traduzioni_coperti_servizi traduzioneIt ON traduzioneIt.id_cop_servi = tb_coperti_servizio._id AND traduzioneIt.lingua = ? " +
                    "WHERE tb_coperti_servizio.tipo = ? AND tb_sale_coperti.idSala = ?", args.toArray(new String[]{}));
            while (query.moveToNext()) {
                // The tipo and idSala columns of the row are not read; type and idSala come from
                // the arguments, which the WHERE clause guarantees they equal. Columns 4 and 5 are
                // the room's amount and percentage, each defaulted to 0 by ifnull.
                services.add(new CopService(query.getInt(0),
                        type,
                        query.getInt(2),
                        idSala,
                        query.getDouble(4),
                        query.getDouble(5),
                        query.getString(6)));
            }
        } catch (Exception failure) {
            manageError(failure);
        } finally {
            if (query != null)
                query.close();
        }
        return services;
    }

    /**
     * Lists a room's tables ordered by ordinamento, then by descrizione. Unlike the other list
     * readers, it returns null rather than an empty list on failure, so callers must check for
     * null.
     */
    public ArrayList<Tavolo> getTavoliByIdSala(int idSala) {
        ArrayList<Tavolo> tavolos = new ArrayList<>();
        Cursor query = null;
        try {
            StringBuilder subQuery = new StringBuilder();
            subQuery.append(" WHERE ");
            subQuery.append("id_sala");
            subQuery.append(" =  ?");
            subQuery.append(" ORDER BY ");
            subQuery.append("ordinamento");
            subQuery.append(" ASC,");
            subQuery.append("descrizione");
            query = rawQuery(TavoliTable.select().append(subQuery.toString()).toString(), new String[]{String.valueOf(idSala)});
            while (query.moveToNext()) {
                tavolos.add(cursorTavolo(query));
            }
        } catch (Exception failure) {
            manageError(failure);
            return null;
        } finally {
            if (query != null)
                query.close();
        }
        return tavolos;
    }

    /**
     * All the overloads delegate to the three-argument form; an nconto of 0 means any bill of the
     * table.
     */
    public boolean containMovimentiTavolo(Tavolo table) {
        return containMovimentiTavolo(table.getId(), table.getIdSala(), 0);
    }

    public boolean containMovimentiTavolo(Tavolo table, int nconto) {
        return containMovimentiTavolo(table.getId(), table.getIdSala(), nconto);
    }

    public boolean containMovimentiTavolo(long idTavolo, long idSala) {
        return containMovimentiTavolo(idTavolo, idSala, 0);
    }

    /**
     * Reports whether any movement exists for a table in a room, by counting the rows of the
     * MovimentiRistoTable select. When nconto is non-zero the match is narrowed to that bill
     * number, which is written into the SQL as a literal, while the table and room ids are bound.
     * The method returns false on failure.
     */
    public boolean containMovimentiTavolo(long idTavolo, long idSala, int nconto) {
        Cursor query = null;
        boolean isContain = false;
        try {
            StringBuilder sql = MovimentiRistoTable.select();
            sql.append(" WHERE ");
            sql.append("id_tavolo");
            sql.append(" = ? AND ");
            sql.append("id_sala");
            sql.append("= ?");
            if (nconto != 0) {
                sql.append(" AND ");
                sql.append("nconto");
                sql.append(" = ");
                sql.append(nconto);
            }
            query = rawQuery(sql.toString(), idTavolo, idSala);
            isContain = query.getCount() > 0;
        } catch (Exception failure) {
            manageError(failure);
        } finally {
            if (query != null)
                query.close();
        }
        return isContain;
    }

    /**
     * Builds the sections of a menu product. For each tb_sezioni_menu row of the product, ordered
     * by ordinamento, it runs a second query that joins the section's entries with the product
     * catalog and with the buttons for the menu's category. Each joined row is then mapped into a
     * Prodotto, its PulsanteProdotto and a SezioneProdotto. If a failure happens partway, the
     * sections already added are returned.
     */
    public ArrayList<SezioneMenu> getSezioniMenuByIdMenu(Prodotto idMenu) {
        ArrayList<SezioneMenu> sezioneMenus = new ArrayList<>();
        Cursor query = null, items = null;
        try {
            query = rawQuery("SELECT _id,ordinamento,min_prodotti,max_prodotti,descrizione FROM tb_sezioni_menu WHERE id_prod = " + idMenu.getId() + " ORDER BY ordinamento ASC ");
            while (query.moveToNext()) {
                ArrayList<SezioneProdotto> sezioneProdottos = new ArrayList<>();
                SezioneMenu sezioneMenu = new SezioneMenu(query.getLong(0),
                        idMenu.getId(),
                        query.getInt(1),
                        query.getInt(2),
                        query.getInt(3),
                        query.getString(4),
                        sezioneProdottos);

                // Because the query selects tproduct.* first, then tsezione.*, then tpulsanti.*,
                // every read below is by position. Changing the columns of ProductsTable,
                // sezioneProdottoSql or PulsantiProdottiTable shifts the indices that follow. Both
                // joins are LEFT, so an entry with no product or no button still yields a row,
                // with NULLs in those columns.
                items = rawQuery("SELECT tproduct.*," +
                        "tsezione.*," +
                        "tpulsanti.* FROM ((" + sezioneProdottoSql() + " WHERE id_sezione = " + query.getLong(0) + ") as tsezione" +
                        " LEFT JOIN (" + ProductsTable.select() + " ) as tproduct ON tsezione.idProduct =  tproduct._ID)" +
                        " LEFT JOIN (" + PulsantiProdottiTable.select(idMenu.getIdCategoria()) + ") as tpulsanti ON tpulsanti.idProdotto = tproduct._ID "
                        +
                        "ORDER BY tproduct.descrizione");

                while (items.moveToNext()) {
                    // rows without a matching product are skipped
                    if (items.getString(1) != null) {
                        // The leading indices come from the product columns because tproduct is
                        // selected first; column 0 is the product id that the button below reuses.
                        Prodotto product = new Prodotto(items.getInt(0),
                                items.getString(1),
                                items.getString(2),
                                items.getString(3),
                                items.getInt(4),
                                items.getInt(5),
                                items.getInt(6),
                                items.getInt(7),
                                items.getInt(8),
                                items.getInt(9),
                                items.getInt(10),
                                items.getInt(11),
                                items.getInt(12),
                                items.getInt(13),
                                items.getString(14),
                                items.getInt(15),
                                0, items.getInt(16),
                                items.getInt(17),
                                items.getInt(18),
                                items.getInt(19),
                                items.getInt(20),
                                items.getString(21),
                                items.getInt(22),
                                items.getInt(23),
                                items.getInt(25),
                                items.getInt(26),
                                0,
                                items.getInt(27) == 1,
                                items.getString(28),
                                items.getInt(29),
                                items.getDouble(30),
                                items.getInt(31),
                                items.getString(32),
                                items.getInt(33),
                                items.getInt(34));

                        // The button takes the product id from column 0 and one product field from
                        // column 5, with its own values from the trailing button columns. Those
                        // are NULL when the join found no button for the menu's category.
                        PulsanteProdotto pulsanteProdotto = new PulsanteProdotto(items.getInt(0),
                                items.getString(45),
                                items.getInt(46),
                                items.getInt(5),
                                items.getInt(47),
                                items.getString(48));
                        product.setPulsanteProdottos(pulsanteProdotto);

                        // Links the product to the section being built, using two decimal and two
                        // integer values from the section entry's columns; the last argument is
                        // always 1.
                        SezioneProdotto paramName = new SezioneProdotto(product,
                                sezioneMenu,
                                items.getDouble(39),
                                items.getDouble(40),
                                items.getInt(41),
                                items.getInt(42), 1);
                        sezioneProdottos.add(paramName);
                    }
                }
                sezioneMenus.add(sezioneMenu);
                // Each section's item cursor is closed before the next section reopens the
                // variable, so only one inner cursor is open at a time. If an exception interrupts
                // the loop, the finally block closes the last one.
                items.close();
            }
        } catch (Exception failure) {
            manageError(failure);
        } finally {
            if (query != null)
                query.close();
            if (items != null)
                items.close();
        }
        return sezioneMenus;
    }

    /**
     * Starts with the four built-in methods from the FormaPagamentoAbstract factories, then
     * appends the stored primary methods ordered by descrizione. Each stored method carries its
     * secondary methods, which are loaded by a separate query per primary row. The built-in
     * methods are always present, even when the query fails.
     */
    public ArrayList<FormaPagamentoOne> getFormePagamentoPrimarie() {
        ArrayList<FormaPagamentoOne> formaPagamentos = new ArrayList<>();
        formaPagamentos.add(FormaPagamentoAbstract.FP_CONTANTI(mContext));
        formaPagamentos.add(FormaPagamentoAbstract.FP_CARTE(mContext));
        formaPagamentos.add(FormaPagamentoAbstract.FP_ASSEGNI(mContext));
        formaPagamentos.add(FormaPagamentoAbstract.FP_CREDITO(mContext));
        Cursor query = null;
        Cursor subQuery = null;
        try {
            query = rawQuery(FormePagamentoOneTable.select() + " ORDER BY " + "descrizione");
            // The secondary query text is built once and reused for every primary row, with only
            // the bound id_forma_pagamento changing.
            StringBuilder sb = FormePagamentoTwoTable.select();
            sb.append(" WHERE ");
            sb.append("id_forma_pagamento");
            sb.append(" = ? ORDER BY ");
            sb.append("descrizione");
            while (query.moveToNext()) {
                ArrayList<FormaPagamentoTwo> formaPagamentoTwos = new ArrayList<>();
                subQuery = rawQuery(sb.toString(), new String[]{String.valueOf(query.getInt(0))});
                while (subQuery.moveToNext()) {
                    // Each secondary method also copies the parent row's columns 3, 4, 1 and 5, so
                    // it holds the parent's description and values without needing a reference
                    // back to the FormaPagamentoOne.
                    formaPagamentoTwos.add(new FormaPagamentoTwo(subQuery.getInt(0),
                            subQuery.getInt(1),
                            subQuery.getString(2),
                            subQuery.getInt(3),
                            query.getInt(3),
                            query.getInt(4),
                            query.getString(1),
                            query.getInt(5),
                            subQuery.getDouble(4),
                            0,
                            subQuery.getInt(5) == 1,
                            subQuery.getInt(6) == 1,
                            subQuery.getInt(7)));
                }
                // Closed before the next primary row reassigns the variable; the finally block
                // closes the last one if an exception breaks the loop.
                subQuery.close();
                formaPagamentos.add(new FormaPagamentoOne(query.getInt(0),
                        query.getString(1),
                        query.getInt(2),
                        query.getInt(3),
                        query.getInt(4),
                        query.getInt(5),
                        query.getDouble(6),
                        formaPagamentoTwos,
                        0,
                        query.getInt(7) == 1,
                        query.getInt(8) == 1,
                        query.getInt(9)));
            }
        } catch (Exception failure) {
            manageError(failure);
        } finally {
            if (query != null)
                query.close();
            if (subQuery != null)
                subQuery.close();
        }
        return formaPagamentos;
    }

    /**
     * Reads POS configurations, restricted to the given models when any are passed. Their ids,
     * joined with commas, form WHERE modello IN (...); for example, models 3 and 7 give IN (3,7).
     * With no arguments, or a null array, every configuration is read. Deduplication by id runs
     * only after all rows are mapped, so a failure while reading returns an empty list.
     */
    public ArrayList<AbstractPosCF> getCfPos(ModelloPos... modello) {
        ArrayList<AbstractPosCF> posCFs = new ArrayList<>();
        ArrayList<AbstractPosCF> returnPos = new ArrayList<>();
        String where = "";
        if (modello != null && modello.length > 0) {
            String joinPos = Utils.joinString(",", modello, value -> String.valueOf(value.getId()));
            where = " WHERE modello IN (" + joinPos + ")";
        }
        try (Cursor query = rawQuery(ConfPosTable.select().append(where).toString())) {
            while (query.moveToNext()) {
                posCFs.add(ConfPosTable.cursor(mContext, query));
            }

            // keep only the first configuration for each id
            for (AbstractPosCF pos : posCFs) {
                // A linear scan of the kept list, so the cost grows with the square of the row
                // count; the first configuration seen for an id wins.
                boolean found = false;
                for (AbstractPosCF pos2 : returnPos) {
                    if (pos.getId() == pos2.getId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    returnPos.add(pos);
                }
            }
        } catch (Exception failure) {
            manageError(failure);
        }
        return returnPos;
    }

    /**
     * Finds a room by _id. If several rows matched, the last one read would be kept. It returns
     * null when nothing matches or when the query fails.
     */
    public Sala getSalaById(int idSala) {
        Sala sala = null;
        Cursor query = null;
        try {
            StringBuilder subQueryWhere = new StringBuilder();
            subQueryWhere.append(" WHERE ");
            subQueryWhere.append("_id");
            subQueryWhere.append(" = ?");
            query = rawQuery(SaleTable.select().append(subQueryWhere.toString()).toString(), new String[]{String.valueOf(idSala)});
            while (query.moveToNext()) {
                sala = SaleTable.cursor(query);
            }
        } catch (Exception failure) {
            manageError(failure);
            return null;
        } finally {
            if (query != null)
                query.close();
        }
        return sala;
    }

    /*
     * Reads and maintains the restaurant ordering data in the local SQLite database: the category tree
     * shown for a price list, rooms, tables, and each table's bills and rounds (turno), which are
     * derived from the movement rows in tb_movimenti_risto. Most methods open a cursor through
     * rawQuery, map rows to model objects, close the cursor in finally and pass any exception to
     * manageError, returning a fallback value (placeholder object, empty list, 0, false or null)
     * instead of throwing. The category tree is built in two steps: the allowed category ids and the
     * set of parent categories are computed once, then the recursive getCategorie walks down the
     * parent ids using both. Bill columns on tb_tavolo_conti are recomputed from movements by
     * checkValueConti, and the clearing methods delete movements before they reset the bills.
     */


    /**
     * Looks up one category by _id and only reads the first matching row. When no row matches or
     * the query throws, it returns a placeholder with id 0 and empty strings, so callers never
     * receive null.
     */
    public RaggruppamentoPulsante getCategorie(int id_categoria) {
        Cursor cursor = null;
        try {
            cursor = DBHandler.this.rawQuery(RaggruppamentoPulsantiTable.select().append(" WHERE ").append("_id").append(" = ? ").toString(), new String[]{String.valueOf(id_categoria)});

            if (cursor.moveToNext())
                return RaggruppamentoPulsantiTable.cursor(cursor);
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return new RaggruppamentoPulsante(0, "", "D", "", "", 0, 0);
    }

    /**
     * Builds the comma-separated category ids that the tree query puts inside an IN clause. When
     * presaComandaListinoSala is 1, the query depends on the price list: it is formatted with the
     * list id, and scalare lists use the FASCE variant. Any other presaComandaListinoSala uses the
     * query without prices.
     */
    private String getIdCatByIdListAndProd(int presaComandaListinoSala, Listino listino) {
        ArrayList<Integer> idsCat = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DBHandler.this.rawQuery(presaComandaListinoSala == Configurazione.PRESA_COMANDA_LISTINO_SALA_IMPORTO ? //
                            MessageFormat.format((listino.isScalare() ? DBHelper.SELECT_CATEGORY_TO_SHOW_FASCE : DBHelper.SELECT_CATEGORY_TO_SHOW).toString(), listino.getId()) : //
                            DBHelper.SELECT_CATEGORY_TO_SHOW_NOPRICE.toString() //
            );

            while (cursor.moveToNext()) {
                idsCat.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // For example, ids 3, 7 and 12 give "3,7,12". An empty result gives "0", so the IN clause
        // never ends up empty.
        return idsCat.isEmpty() ? "0" : Utils.joinString(",", idsCat, String::valueOf);
    }

    //RITORNA TRUE SE IL RAGGRUPPAMENTO HA RAGGRUPPAMENTI FIGLI
    private synchronized SparseBooleanArray checkIfRaggruppamentiPadre() {
        // Holds a true entry for every category that is the parent of another one.
        // SparseBooleanArray.get returns false for keys it lacks, so a leaf category needs no
        // entry.
        SparseBooleanArray categorie = new SparseBooleanArray();
        Cursor cursor = null;
        try {
            // id_padre > 0 leaves out top-level rows, whose parent is 0.
            cursor = DBHandler.this.rawQuery("SELECT DISTINCT id_padre FROM tb_categorie WHERE id_padre > 0 ");
            while (cursor.moveToNext()) {
                categorie.put(cursor.getInt(0), true);
            }
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return categorie;
    }

    /**
     * Starts from an empty root. Because the root's value is null, the first query asks for the
     * children of parent "0", which are the top-level categories.
     */
    public TreeNode<RaggruppamentoPulsante> getCategorie(Listino listino, int presaComandaListinoSala) {
        return getCategorie(new TreeNode<>(), DBHandler.this.checkIfRaggruppamentiPadre(), DBHandler.this.getIdCatByIdListAndProd(presaComandaListinoSala, listino));
    }

    /**
     * Queries the children of treeNode's category, limited to idsCat, and adds each one under
     * treeNode. It recurses only into children listed in idsRaggruppamenti, which saves one query
     * per leaf. It returns the node it was given, or null if a query throws. Each level opens its
     * own cursor and closes it before returning.
     */
    public TreeNode<RaggruppamentoPulsante> getCategorie(TreeNode<RaggruppamentoPulsante> treeNode, SparseBooleanArray idsRaggruppamenti, String idsCat) {
        Cursor cursor = null;
        try {
            cursor = DBHandler.this.rawQuery(MessageFormat.format(DBHelper.SELECT_TB_CATEGORIE_WITH_PRODUCT_NEW.toString(), idsCat), new String[]{treeNode.getValue() == null ? "0" : String.valueOf(treeNode.getValue().getId())});
            while (cursor.moveToNext()) {
                RaggruppamentoPulsante raggruppamento = new RaggruppamentoPulsante(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6));

                // The node returned by addChild becomes the parent for the next level. For
                // example, if category 4 has subcategories, get(4) is true and its children are
                // loaded under it.
                if (idsRaggruppamenti.get(raggruppamento.getId()))
                    DBHandler.this.getCategorie(treeNode.addChild(raggruppamento), idsRaggruppamenti, idsCat);
                else treeNode.addChild(raggruppamento);
            }
            return treeNode;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Riallinea totale, date, turni, cameriere e coperti dei conti del tavolo
     * con i movimenti presenti in tb_movimenti_risto.
     */
    public synchronized void checkValueConti(int id_tavolo) {
        try {
            // conto = nconto ties every subquery to the tb_tavolo_conti row being updated, so each
            // bill of the table gets values from its own movements only.
            String conto_join = " FROM tb_movimenti_risto WHERE id_tavolo = " + id_tavolo + " AND tb_tavolo_conti.conto = nconto";
            // The ifnull defaults apply when a bill has no movements: total 0, empty timestamps,
            // waiter 0 and round 1.
            String totale = "SELECT ifNUll(SUM(totale),0)" + conto_join;
            String minDataIns = "SELECT ifNUll(MIN(datains),'')" + conto_join;
            String maxDataIns = "SELECT ifNUll(MAX(datains),'')" + conto_join;
            // The waiter is taken from the movement with the highest _id, which is the last one
            // inserted.
            String numCassiere = "SELECT ifNUll(id_cassiere,0)" + conto_join + " ORDER BY _id DESC LIMIT 1";
            // Covers come from the largest qty among 'O' and 'SRV' rows, not from their sum.
            String numCoperti = "SELECT ifNUll(MAX(qty),0)" + conto_join + " AND tipo IN ('O','SRV')";
            String numTurni = "SELECT ifnull(MAX(turno),1)" + conto_join + " AND tipo IN('MR','P','PR')";
            // current_turno looks only at printed rows, while num_turni counts every round.
            String numTurniStampati = "SELECT ifnull(MAX(turno),1)" + conto_join + " AND stampato = 1 AND tipo IN('MR','P','PR')";
            // A single UPDATE sets every column for all the table's bills at once.
            String sql = "UPDATE tb_tavolo_conti SET totale = (" + totale + "),timpestamp_apertura = (" + minDataIns + "),num_turni= (" + numTurni + "),current_turno= (" + numTurniStampati + "),timestamp_ultima_operazione = (" + maxDataIns + "),id_cameriere = ifNUll((" + numCassiere + "),0),coperti = (" + numCoperti + ") WHERE id_tavolo = " + id_tavolo;
            DBHandler.this.getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        }
    }

    /**
     * Finds every (table, bill) pair that has untransmitted movements, recomputes that table's
     * bills, then sets state 5 through updateStatoTavolo on the pair's bill if it is still in
     * stato 0. For example, table 3 with pending movements on bill 2, in stato 0, leads to
     * updateStatoTavolo(5, 3, 2). A table with two pending bills is recomputed once per pair.
     */
    public synchronized void checkValueConti() {
        Cursor c = null;
        Cursor c2 = null;
        try {
            c = DBHandler.this.rawQuery("SELECT DISTINCT id_tavolo,nconto FROM tb_movimenti_risto WHERE trasmesso = 0 ");
            while (c.moveToNext()) {
                DBHandler.this.checkValueConti(c.getInt(0));
                c2 = DBHandler.this.rawQuery("SELECT conto FROM tb_tavolo_conti WHERE id_tavolo = " + c.getInt(0) + " AND conto = " + c.getInt(1) + " AND stato = 0");
                while (c2.moveToNext()) {
                    DBHandler.this.updateStatoTavolo(Tavolo.TB_OCCUPATO_NON_TRASMESSO, c.getInt(0), c2.getInt(0));
                }
                // Closing c2 on each pass releases it before the next pass reopens it. The finally
                // block covers a c2 left open when an exception occurs inside the loop.
                c2.close();
            }
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (c != null)
                c.close();
            if (c2 != null)
                c2.close();
        }
    }

    /**
     * Changes num_conti only when both the table id and the room match. It returns true if at
     * least one row changed.
     */
    public boolean updateContiTavolo(int id_tavolo, int id_sala, int conti) {
        try {
            ContentValues newValues = new ContentValues();
            newValues.put("num_conti", conti);
            return DBHandler.this.getWritableDatabase().update("tb_tavoli", newValues, "_id=" + id_tavolo + " AND id_sala=" + id_sala, null) > 0;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        }
        return false;
    }

    /**
     * Returns true when any movement of the table in this room uses a price list other than
     * idListino. When nConto is 0 or less, every bill is checked. Otherwise only that bill is
     * checked.
     */
    public boolean checkDifferentListinoMovRisto(int idTavolo, int idSala, int nConto, int idListino) {
        Cursor cursor = null;
        try {
            String sql = "SELECT _id FROM tb_movimenti_risto WHERE id_tavolo = ? AND id_sala = ? AND " + (nConto > 0 ? ("nconto = " + nConto + " AND ") : "") + "id_listino <> ?";
            cursor = DBHandler.this.rawQuery(sql, idTavolo, idSala, idListino);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Elimina i conti del tavolo successivi a quello indicato
     * e azzera i conti fino a quello indicato (incluso)
     *
     * @param id_tavolo IDTavolo
     * @param nconto    ultimo conto mantenuto
     */
    public synchronized void svuotaContiTavolo(int id_tavolo, int nconto) {
        try {
            // The bills after nconto are deleted first, then the rest are reset. For example, with
            // nconto 1, bills 2 and 3 are removed and bill 1 goes back to stato 0 with zero totals
            // and empty timestamps.
            DBHandler.this.getWritableDatabase().delete("tb_tavolo_conti", "id_tavolo = " + id_tavolo + " AND conto > " + nconto, null);
            ContentValues newValues = new ContentValues();
            newValues.put("stato", 0);
            newValues.put("totale", 0);
            newValues.put("coperti", 0);
            newValues.put("id_cameriere", 0);
            newValues.put("timpestamp_apertura", "");
            newValues.put("timestamp_ultima_operazione", "");
            DBHandler.this.getWritableDatabase().update("tb_tavolo_conti", newValues, "id_tavolo = " + id_tavolo + " AND conto <= " + nconto, null);
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        }
    }

    /**
     * Frees a table. It deletes the table's movements in this room, then deletes its round-advance
     * rows for the table id in any room. It then sets the table to stato 0 with one bill and cuts
     * the bills down to bill 1. It returns false if a step throws, and the steps already done stay
     * applied.
     */
    public boolean svuotaTavoloAndSetLibero(int idTavolo, int idSala) {
        try {
            String where = "id_tavolo=" + idTavolo + " AND id_sala=" + idSala;
            DBHandler.this.getWritableDatabase().delete("tb_movimenti_risto", where, null);
            DBHandler.this.getWritableDatabase().delete("tb_avanza_turni_tavoli", "id_tavolo=" + idTavolo, null);
            ContentValues newValues = new ContentValues();
            newValues.put("stato", 0);
            newValues.put("num_conti", 1);
            DBHandler.this.getWritableDatabase().update("tb_tavoli", newValues, "_id=" + idTavolo, null);

            //SVUOTA I CONTI DEL TAVOLO
            DBHandler.this.svuotaContiTavolo(idTavolo, 1);

            return true;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        }
        return false;
    }

    /**
     * Sums the totals of one bill's movements. It returns 0 when the cursor has no row or the
     * query throws.
     */
    public double getTotaleFromTavoloAndSalaAndConto(int idTavolo, int idSala, int idConto) {
        Cursor cursor = null;
        try {
            String query = "SELECT SUM(totale) FROM tb_movimenti_risto WHERE id_tavolo = ? AND id_sala = ? AND nconto = ?";
            cursor = DBHandler.this.rawQuery(query, idTavolo, idSala, idConto);
            if (cursor.moveToFirst())
                return cursor.getDouble(0);
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Counts covers as the sum of qty over 'O' rows. When onlyNotPrinted is true, only rows with
     * trasmesso = 0 are counted.
     */
    public int getCopertiFromTavoloAndSalaAndConto(int idTavolo, int idSala, int idConto, boolean onlyNotPrinted) {
        Cursor cursor = null;
        try {
            String query = "SELECT SUM(qty) FROM tb_movimenti_risto WHERE tipo = ? AND id_tavolo = ? AND id_sala = ? AND nconto= ? " + (onlyNotPrinted ? " AND trasmesso = 0 " : "");
            cursor = DBHandler.this.rawQuery(query, "O", idTavolo, idSala, idConto);
            if (cursor.moveToFirst())
                return cursor.getInt(0);
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * The room and bill filters are added only when their values are above 0. A value of 0 or less
     * matches any room or any bill.
     */
    public boolean haveMovimentByTavol(int id_tavolo, int id_sala, int nconto) {
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM tb_movimenti_risto WHERE id_tavolo = ? ";
            if (id_sala > 0)
                sql = "SELECT * FROM tb_movimenti_risto WHERE id_tavolo = ?  AND id_sala=" + id_sala;
            if (nconto > 0)
                sql += " AND nconto=" + nconto;

            cursor = DBHandler.this.rawQuery(sql, id_tavolo);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * If the waiter has active rooms, only the ids from querySale are loaded. Otherwise every room
     * is loaded. Both cases are ordered by descrizione.
     */
    public ArrayList<Sala> getSale(Cameriere cameriere) {
        ArrayList<Sala> listSale = new ArrayList<>();
        Cursor cursor = null;
        try {
            StringBuilder sb = SaleTable.select();
            if (cameriere.checkSaleActive()) {
                sb.append(" WHERE ");
                sb.append("_id");
                sb.append(" IN (");
                sb.append(cameriere.querySale());
                sb.append(")");
            }
            sb.append(" ORDER BY ");
            sb.append("descrizione");

            cursor = DBHandler.this.rawQuery(sb.toString());
            while (cursor.moveToNext()) {
                listSale.add(SaleTable.cursor(cursor));
            }

        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return listSale;
    }

    public ArrayList<Turno> getTurniByTavoloAndSala(Tavolo tavolo, boolean onlyStampato) {
        return getTurniByTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), onlyStampato);
    }

    /**
     * Lists the distinct rounds from 'P' and 'MR' rows in ascending order, each labelled "TURNO
     * n". It gives an empty list when there are none and null when the query throws.
     */
    public ArrayList<Turno> getTurniByTavoloAndSala(int idTab, int idSala, int nConto, boolean onlyStampato) {
        ArrayList<Turno> listTurni = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "SELECT DISTINCT turno FROM tb_movimenti_risto WHERE id_tavolo= ? AND id_sala= ? AND nconto= ? AND " + (onlyStampato ? "stampato = 1  AND " : "") + "tipo IN ('P','MR') " + "ORDER BY turno ASC ";

            cursor = DBHandler.this.rawQuery(query, idTab, idSala, nConto);
            while (cursor.moveToNext()) {
                listTurni.add(new Turno(cursor.getInt(0), "TURNO " + cursor.getInt(0)));
            }
            return listTurni;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public ArrayList<Turno> getTurniByTavoloAndSala(int idTab, int idSala, int nConto) {
        return getTurniByTavoloAndSala(idTab, idSala, nConto, false);
    }

    /**
     * Loads the tables in the given id list, ordered by ordinamento and then descrizione. Each
     * table's bills are attached while the row is read. It returns null if the query throws.
     */
    public ArrayList<Tavolo> getTavoliById(ArrayList<Long> id) {
        ArrayList<Tavolo> listTavoli = new ArrayList<>();
        Cursor cursor = null;
        try {
            StringBuilder sb = TavoliTable.select();

            sb.append(" WHERE ");
            sb.append("_id");
            sb.append(" IN (");
            sb.append(Utils.joinString(",", id, String::valueOf));
            sb.append(")");

            sb.append(" ORDER BY ");
            sb.append("ordinamento");
            sb.append(" ASC,");
            sb.append("descrizione");

            cursor = DBHandler.this.rawQuery(sb.toString());
            while (cursor.moveToNext()) {
                Tavolo t = TavoliTable.cursor(cursor, DBHandler.this.getContiTavolo(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                listTavoli.add(t);
            }
            return listTavoli;
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Renumbers a bill's rounds so they run without gaps from 1. For example, rounds 1, 3 and 4
     * give a max of 4 against a count of 3, so 3 becomes 2 and 4 becomes 3. Nothing is renumbered
     * when the max equals the count.
     */
    public synchronized void riordinaTurni(Tavolo tavolo) {
        Cursor cursor = null;
        try {
            String query = "SELECT DISTINCT turno FROM tb_movimenti_risto WHERE id_tavolo =? AND id_sala = ? AND nconto = ? AND turno > 0 " + "AND tipo IN ('P','ME','MR','PR') ORDER BY turno ASC";

            cursor = DBHandler.this.rawQuery(query, tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());

            if (DBHandler.this.getMaxTurnoByTavoloAndSalaAndNConto(tavolo) != cursor.getCount()) {
                int newTurno = 1;
                // The old round number is bound as the parameter. The rows are processed in
                // ascending order and each new number is never above the old one, so a renamed
                // round can't merge with one not yet processed.
                String where = "turno" + " = ? AND " + "id_tavolo" + " = " + tavolo.getId() + " AND " + "id_sala" + " = " + tavolo.getIdSala() + " AND " + "nconto" + " = " + tavolo.getnConto();
                ContentValues cv = new ContentValues();
                while (cursor.moveToNext()) {
                    cv.put("turno", newTurno);
                    DBHandler.this.getWritableDatabase().update("tb_movimenti_risto", cv, where, new String[]{String.valueOf(cursor.getInt(0))});
                    newTurno++;
                }
            }
        } catch (Exception e) {
            DBHandler.this.manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Delegates to the overload that takes the id, room and bill number.
     */
    public int getLastTurnoByTavolo(Tavolo t) {
        return DBHandler.this.getLastTurnoByTavolo(t.getId(), t.getIdSala(), t.getnConto());
    }

    /*
     * Answers questions about a restaurant's order lines (tb_movimenti_risto) and related tables on
     * the local SQLite database: the latest turn for a table, room and bill, whether lines are still
     * to transmit or print, and whether another waiter holds a table. It also marks lines as printed
     * and transmitted, lists variants and ingredients with their prices, and loads the configuration
     * and a product. It stores messages as well. Each reader opens a cursor through rawQuery, binds
     * its arguments in order to the ? placeholders and closes the cursor in finally. On any exception
     * it passes the error to manageError and returns a fixed fallback (1, false or null), so callers
     * never see the exception.
     */


    /**
     * Returns the highest turn recorded for the table, room and bill, or 1 when there is none or
     * the query fails; for example, with stored turns 1, 2 and 3 it returns 3.
     */
    public int getLastTurnoByTavolo(int idTavolo, int idSala, int conto) {
        Cursor rs = null;
        int out = 1;
        try {
            rs = rawQuery("SELECT DISTINCT turno FROM tb_movimenti_risto WHERE " +
                    "id_tavolo= ? AND id_sala" +
                    "= ? AND nconto= ?" +
                    " ORDER BY turno DESC LIMIT 1", idTavolo, idSala, conto);

            // Reset to 0 so that "no rows" can be told apart; the DESC LIMIT 1 query yields at
            // most one row, so the loop reads the maximum at most once.
            out = 0;
            while (rs.moveToNext()) {
                out = rs.getInt(0);
            }

            // Both "no rows" and a stored turno of 0 come out as 1, so the result is always at
            // least 1 unless a negative turno is stored.
            out = out == 0 ? 1 : out;
        } catch (Exception ex) {
            manageError(ex);
            out = 1;
        } finally {
            if (rs != null) rs.close();
        }
        return out;
    }

    /**
     * True when at least one line of the table and room is already marked trasmesso = 1; conto 0
     * means any bill.
     */
    public boolean thereIsSomethingJustSync(int idTavolo, int idSala, int conto) {
        boolean out = false;
        Cursor rs = null;
        try {
            String query = "SELECT " +
                    "_id FROM tb_movimenti_risto WHERE id_tavolo = ? AND " +
                    "id_sala = ? AND trasmesso = 1 ";

            // The bill number goes into the SQL text rather than a placeholder, which is why only
            // two arguments are bound below.
            if (conto != 0)
                query += " AND nconto=" + conto;

            rs = rawQuery(query + " LIMIT 1", idTavolo, idSala);
            if (rs.getCount() != 0) {
                out = true;
            }
        } catch (Exception ex) {
            manageError(ex);
            out = false;
        } finally {
            if (rs != null) rs.close();
        }

        return out;
    }

    public boolean checkMovimentiRistoToTrasmitOrPrint(int idTavolo, int idSala, int conto) {
        boolean out = false;
        Cursor rs = null;
        try {
            // The non-printable types are joined with "','" inside quotes, so a list of A and B
            // becomes tipo NOT IN ('A','B'). A line counts when it is untransmitted, or unprinted
            // and of a printable type.
            String getMovimentiNotSaved = "SELECT " +
                    "_id," +
                    "trasmesso FROM " +
                    "tb_movimenti_risto WHERE (trasmesso = 0 OR " +
                    "(stampato = 0 AND tipo NOT IN ('" + Utils.joinString("','", RigaVenditaAbstract.TIPO_STP_NOT_PRINTABLE, String::toString) + "'))" +
                    ") AND id_tavolo = ? AND id_sala = ?";
            // Both branches use the third placeholder, so the three bound arguments always match;
            // with conto 0 the second branch covers every bill numbered 1 or higher.
            if (conto > 0) {
                getMovimentiNotSaved += " AND nconto = ?";
            } else {
                getMovimentiNotSaved += " AND nconto > ?";
            }

            rs = rawQuery(getMovimentiNotSaved, idTavolo, idSala, conto);
            out = rs.getCount() > 0;
        } catch (Exception ex) {
            manageError(ex);
            out = false;
        } finally {
            if (rs != null) rs.close();
        }

        return out;
    }

    /**
     * Same bill rule as checkMovimentiRistoToTrasmitOrPrint but only looks at trasmesso = 0,
     * ignoring the print state.
     */
    public boolean checkMovimentiRistoNotrasmitted(int idTavolo, int idSala, int conto) {
        boolean out = false;
        Cursor rs = null;
        try {
            String getMovimentiNotSaved;
            if (conto > 0)
                getMovimentiNotSaved = "SELECT " +
                        "_id,trasmesso FROM tb_movimenti_risto" +
                        " WHERE trasmesso = 0 AND id_tavolo = ? AND id_sala = ? AND nconto = ?";
            else
                getMovimentiNotSaved = "SELECT " +
                        "_id,trasmesso FROM tb_movimenti_risto" +
                        " WHERE trasmesso = 0 AND id_tavolo = ? AND id_sala = ? AND nconto > ?";

            rs = rawQuery(getMovimentiNotSaved, idTavolo, idSala, conto);
            out = rs.getCount() > 0;
        } catch (Exception ex) {
            manageError(ex);
            out = false;
        } finally {
            if (rs != null) rs.close();
        }

        return out;
    }

    /**
     * Existence check for untransmitted lines. Unlike checkMovimentiRistoNotrasmitted, conto 0
     * adds no bill filter at all, so lines with nconto 0 also count here.
     */
    public boolean thereIsSomethingToTransmitt(int idTavolo, int idSala, int conto) {
        boolean out = false;
        Cursor rs = null;
        try {
            String query = "SELECT _id FROM tb_movimenti_risto" +
                    " WHERE id_tavolo = ? AND id_sala= ?";
            if (conto != 0)
                query += " AND nconto=" + conto;
            query += " AND trasmesso = 0";

            rs = rawQuery(query + " LIMIT 1", idTavolo, idSala);
            if (rs.getCount() != 0) {
                out = true;
            }
        } catch (Exception ex) {
            manageError(ex);
            out = false;
        } finally {
            if (rs != null) rs.close();
        }

        return out;
    }

    /**
     * True when tb_tavolo_conti holds a row for the table assigned to a different waiter. Rows
     * with id_cameriere 0 or below count as unassigned: with rows for waiters 0 and 3, caller 3
     * gets false and caller 7 gets true.
     */
    public boolean handledByOtherUser(int idCameriere, int idTavolo) {
        Cursor rs = null;
        boolean out = false;
        try {
            rs = rawQuery("SELECT _id FROM tb_tavolo_conti" +
                            " WHERE id_cameriere > 0 AND " +
                            "id_tavolo = ? AND " +
                            "id_cameriere <> ? LIMIT 1",
                    idTavolo, idCameriere
            );
            if (rs.getCount() != 0) {
                out = true;
            }
        } catch (Exception ex) {
            manageError(ex);
            out = false;
        } finally {
            if (rs != null) rs.close();
        }
        return out;
    }

    /**
     * Sets both stampato and trasmesso to 1. The text from MovimentiRistoTable.listIdByRif is
     * placed inside "in (...)" as an id list. ifnull(riferimento,_id) matches a line by its
     * riferimento, or by its own _id when riferimento is null, so linked lines are updated
     * together.
     */
    public void updatePrintStatus(MovimentoRisto mov) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("stampato", 1);
            cv.put("trasmesso", 1);
            getWritableDatabase().update("tb_movimenti_risto",
                    cv,
                    "ifnull(riferimento,_id)" + " in (" + MovimentiRistoTable.listIdByRif(mov.getId()) + ")",
                    null);
        } catch (Exception ex) {
            manageError(ex);
        }
    }

    /**
     * Marks every line of one table, room and bill as printed and transmitted. nconto must match
     * exactly, so conto 0 updates only lines with nconto 0, unlike the checks above where 0 means
     * every bill.
     */
    public void updatePrintStatusByTavoloAndSala(int idTavolo, int idSala, int conto) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("stampato", 1);
            cv.put("trasmesso", 1);
            getWritableDatabase().update("tb_movimenti_risto",
                    cv,
                    "id_tavolo=" + idTavolo + " AND id_sala=" + idSala + " AND nconto=" + conto,
                    null);
        } catch (Exception ex) {
            manageError(ex);
        }
    }

    /**
     * True when the line's price list holds a price for at least one variant that
     * tb_varianti_prodotti links to the line's product. The filter is appended to the query from
     * VariantiPriceTable.select().
     */
    public boolean hasVarianti(RigaVenditaAbstract rv) {
        Cursor rs = null;
        boolean out = false;

        try {
            rs = rawQuery(VariantiPriceTable.select()
                            .append(" WHERE ").append("id_variante").append(" IN (SELECT ")
                            .append("id_variante").append(" FROM ").append("tb_varianti_prodotti")
                            .append(" WHERE ").append("id_prodotto").append(" = ? ) AND ").append("id_listino").append("= ? LIMIT 1")
                            .toString(),
                    rv.getIdProdotto(), rv.getIdListino()
            );
            out = rs.getCount() > 0;
        } catch (Exception ex) {
            manageError(ex);
            out = false;
        } finally {
            if (rs != null) rs.close();
        }
        return out;
    }

    /**
     * Lists catalogue variants priced in the given list, custom variants and catalogue ingredients
     * whose description contains search. Returns an empty list when nothing matches and null on
     * error.
     */
    public ArrayList<VariantiIngredienti> getAllVarianti(String search, long listino, long idProdotto) {
        Cursor rs = null;
        try {
            ArrayList<VariantiIngredienti> out = new ArrayList<>();

            // Outer column order, read back below: 0 id, 1 description, 2 summed price, 3
            // isPersonalizzata, 4 isNegativa, 5 summed type, 6 order-ticket description.
            StringBuilder query = new StringBuilder("SELECT extra._id,extra.descrizione,sum(extra.importo),extra.isPersonalizzata,extra.isNegativa,SUM(extra.type),extra.descComanda FROM ( ");
            query
                    .append("SELECT tb_varianti._id,tb_varianti.descrizione,tb_prezzi_varianti.importo,0 as isPersonalizzata,0 as isNegativa,tb_varianti_tipo.tipo as type,tb_varianti.descrizione_comanda as descComanda FROM tb_varianti ")
                    .append("INNER JOIN tb_varianti_tipo ON tb_varianti._id = tb_varianti_tipo.id_variante ")
                    .append("INNER JOIN tb_prezzi_varianti ON ")
                    .append("tb_prezzi_varianti.id_variante = ")
                    .append("tb_varianti._id AND ")
                    .append("tb_prezzi_varianti.id_listino = ")
                    .append(listino);

            // With idProdotto 0 the product join and its filter are left out, so every priced
            // variant is offered regardless of product.
            if (idProdotto != 0) {
                query.append(" INNER JOIN tb_varianti_prodotti ON ")
                        .append("tb_varianti._id = ")
                        .append("tb_varianti_prodotti.id_variante");
            }

            // First LIKE placeholder; the variant branch keeps only rows of type VARIANTE.
            query.append(" WHERE tb_varianti.descrizione LIKE ? ")
                    .append("AND tb_varianti_tipo.tipo=").append(ExtraType.VARIANTE.getVal());

            if (idProdotto != 0) {
                query.append(" AND ")
                        .append("tb_varianti_prodotti.id_prodotto=").append(idProdotto).append(" ")
                        .append("AND tb_varianti_prodotti.tipo=").append(ExtraType.VARIANTE.getVal());
            }

            // Custom variants have no price-list or product filter; they carry isPersonalizzata 1,
            // their own negativo flag and type 0.
            query.append(" UNION ").append("SELECT _id,descrizione,importo,1 as isPersonalizzata,negativo as isNegativa,0 as type,descrizione as descComanda FROM tb_varianti_personalizzate")
                    .append(" WHERE descrizione LIKE ? ");

            query.append(" UNION ");
            // The ingredient branch has no price join and always reports price 0, so ingredients
            // appear even without a price in the list.
            query.append("SELECT tb_varianti._id,tb_varianti.descrizione,0,0 as isPersonalizzata,0 as isNegativa,tb_varianti_tipo.tipo as type,tb_varianti.descrizione_comanda as descComanda FROM tb_varianti ")
                    .append("INNER JOIN tb_varianti_tipo ON tb_varianti._id = tb_varianti_tipo.id_variante");

            if (idProdotto != 0) {
                query.append(" INNER JOIN tb_varianti_prodotti ON ")
                        .append("tb_varianti._id = ")
                        .append("tb_varianti_prodotti.id_variante");
            }

            query.append(" WHERE tb_varianti.descrizione LIKE ? ")
                    .append("AND tb_varianti_tipo.tipo=").append(ExtraType.INGREDIENTE.getVal());

            if (idProdotto != 0) {
                query.append(" AND ")
                        .append("tb_varianti_prodotti.id_prodotto=").append(idProdotto).append(" ")
                        .append("AND tb_varianti_prodotti.tipo=").append(ExtraType.INGREDIENTE.getVal());
            }

            // GROUP BY _id and isPersonalizzata keeps a custom variant apart from a catalogue one
            // with the same id. A catalogue id found in both the variant and ingredient branches
            // collapses into one row whose price and type are sums. Ordering by type groups rows
            // by kind.
            query.append(") as extra GROUP by extra._id,extra.isPersonalizzata order by extra.type");

            // The same pattern is bound to all three LIKE placeholders; search "pan" becomes
            // "%pan%" and matches descriptions containing it anywhere, while a null search becomes
            // "%null%" through string concatenation.
            String like = "%" + search + "%";
            rs = rawQuery(query.toString(), like, like, like);
            while (rs.moveToNext()) {
                Variante p = new Variante(rs.getInt(0),
                        rs.getString(1), rs.getString(6),
                        rs.getDouble(2),
                        rs.getInt(3),
                        rs.getInt(4));
                // The negative flag is passed both to the Variante and to the wrapper, together
                // with the summed type.
                VariantiIngredienti sc = new VariantiIngredienti(p, rs.getInt(4), rs.getInt(5));
                out.add(sc);
            }
            return out;
        } catch (Exception ex) {
            manageError(ex);
            return null;
        } finally {
            if (rs != null) rs.close();
        }
    }

    /**
     * Reads only the first configuration row; returns null when the table is empty or the query
     * fails.
     */
    public Configurazione getConfiguration() {
        Configurazione out = null;
        Cursor rs = null;
        try {
            rs = rawQuery(ConfigurationTable.select().toString());
            if (rs.moveToFirst()) {
                out = ConfigurationTable.cursor(rs);
            }
        } catch (Exception ex) {
            manageError(ex);
            out = null;
        } finally {
            if (rs != null) rs.close();
        }
        return out;
    }

    /**
     * Loads the product with the given _id; if several rows came back, the last one would win, and
     * null means none or an error. idListino is used only when loading a menu.
     */
    public Prodotto getProductById(long idProdotto, int idListino) {
        Cursor rs = null;
        try {
            Prodotto prodotto = null;

            rs = rawQuery(ProductsTable.select()
                    .append(" WHERE ").append("tb_prodotti").append(".").append("_id").append("= ?")
                    .toString(), idProdotto);

            while (rs.moveToNext()) {
                prodotto = new Prodotto(rs.getInt(0),
                        rs.getString(1),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getInt(4),
                        rs.getInt(5),
                        rs.getInt(6),
                        rs.getInt(7),
                        rs.getInt(8),
                        rs.getDouble(9),
                        rs.getDouble(10),
                        rs.getDouble(11),
                        rs.getDouble(12),
                        rs.getDouble(13),
                        rs.getString(14),
                        rs.getInt(15),
                        0.0,
                        rs.getInt(16),
                        rs.getInt(17),
                        rs.getInt(18),
                        rs.getInt(19),
                        rs.getInt(20),
                        rs.getString(21),
                        rs.getInt(22),
                        rs.getInt(23),
                        rs.getInt(25),
                        rs.getInt(26),
                        0.0,
                        rs.getInt(27) == 1,
                        rs.getString(28),
                        rs.getInt(rs.getColumnIndexOrThrow("qta_min_vendita")),
                        rs.getDouble(rs.getColumnIndexOrThrow("importo_minimo_vendita")),
                        rs.getInt(rs.getColumnIndexOrThrow("moltiplicatore_qta")),
                        rs.getString(rs.getColumnIndexOrThrow("descrizione_comanda")),
                        rs.getInt(rs.getColumnIndexOrThrow("magazzino")),
                        rs.getInt(rs.getColumnIndexOrThrow("tipo_codici_bilancia"))
                );

                // For menu products the menu settings are read by column name and handed to
                // getMenuByProductId together with the price list.
                if (prodotto.isMenu()) {
                    prodotto.setMenu(getMenuByProductId(
                            prodotto,
                            rs.getInt(rs.getColumnIndexOrThrow("tipo_menu")),
                            idListino,
                            rs.getInt(rs.getColumnIndexOrThrow("menu_multimax")) == 1,
                            rs.getInt(rs.getColumnIndexOrThrow("menu_sezioni_mode")),
                            rs.getInt(rs.getColumnIndexOrThrow("menu_value_type"))
                    ));
                }
            }
            return prodotto;
        } catch (Exception ex) {
            manageError(ex);
            return null;
        } finally {
            if (rs != null) rs.close();
        }
    }

    /**
     * Inserts a message with CONFLICT_REPLACE, so a row clashing on a unique key is replaced
     * instead of failing. Errors go to manageError and nothing is returned, so callers cannot tell
     * whether the insert happened.
     */
    public void newMessaggio(String desc) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("descrizione", desc);
            getWritableDatabase().insertWithOnConflict("tb_messaggi", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            manageError(ex);
        }
    }

    /*
     * Reads and writes the order app's local SQLite data: menu sections with their products, the
     * product rows of a menu line, comments, messages, StpComanda records, custom variants, and
     * restaurant movement rows keyed by table, room and bill number. Read methods run a raw query,
     * turn each cursor row into a model object and close their cursors in finally. Write methods build
     * ContentValues and call insert, update or delete on the writable database. Errors go to
     * manageError, after which most readers return null. getMenuItemsRow relies on getSezioniMenuById
     * to tell section items apart from modifier rows.
     */


    /**
     * Loads one tb_sezioni_menu row by id and fills its SezioneProdotto list from the section's
     * product links, each joined to its product row. The SezioneMenu is built before the loop
     * around the same list instance, so products added afterwards show up in the returned object.
     * Returns null when no row matches or on error.
     */
    public SezioneMenu getSezioniMenuById(long id) {
        Cursor c = null, cSP = null;
        try {
            c = rawQuery("SELECT _id,ordinamento,min_prodotti,max_prodotti,descrizione,id_prod FROM tb_sezioni_menu WHERE _id = ? LIMIT 1", id);
            if (c.moveToNext()) {
                ArrayList<SezioneProdotto> list = new ArrayList<>();
                // The link rows are the outer side of the LEFT JOIN, so every link of the section
                // comes back, with null product columns when its product row is missing;
                // c.getLong(0) is the section id.
                cSP = rawQuery("SELECT tproduct.*,tsezione.* FROM (" + sezioneProdottoSql() + " WHERE id_sezione = " + c.getLong(0) + ") as tsezione LEFT JOIN  (" + ProductsTable.select() + " ) as tproduct ON " + "tsezione" + '.' + "idProduct" + " =  " + "tproduct" + '.' + "_ID" + " ");

                SezioneMenu sm = new SezioneMenu(c.getLong(0), c.getLong(5), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), list);

                while (cSP.moveToNext()) {
                    // A null in column 1 means the join found no product, so that link is skipped.
                    boolean isNull = cSP.getString(1) == null;
                    if (!isNull) {
                        // Indexes are positional over tproduct.* followed by tsezione.*, so they
                        // depend on the column order of ProductsTable.select() and
                        // sezioneProdottoSql(); column 24 is never read and columns 39 to 42 come
                        // from the section link.
                        list.add(new SezioneProdotto(new Prodotto(cSP.getInt(0), cSP.getString(1), cSP.getString(2), cSP.getString(3), cSP.getInt(4), cSP.getInt(5), cSP.getInt(6), cSP.getInt(7), cSP.getInt(8), cSP.getInt(9), cSP.getInt(10), cSP.getInt(11), cSP.getInt(12), cSP.getInt(13), cSP.getString(14), cSP.getInt(15), 0.0, cSP.getInt(16), cSP.getInt(17), cSP.getInt(18), cSP.getInt(19), cSP.getInt(20), cSP.getString(21), cSP.getInt(22), cSP.getInt(23), cSP.getInt(25), cSP.getInt(26), 0.0, cSP.getInt(27) == 1, cSP.getString(28), cSP.getInt(29), cSP.getDouble(30), cSP.getInt(31), cSP.getString(32), cSP.getInt(33), cSP.getInt(34)), sm, cSP.getDouble(39), cSP.getDouble(40), cSP.getInt(41), cSP.getInt(42), 1));
                    }
                }
                // The finally block still closes both cursors after this return.
                return sm;
            } else if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (cSP != null) {
                cSP.close();
            }
        }
        return null;
    }

    /**
     * Rebuilds the chosen items of a menu movement, grouped by menu section id. getMovimentBy
     * supplies the tree of rows; each row whose section exists becomes a SezioneProdotto, while a
     * modifier row without a section is attached to the item built just before it, so the value
     * list must keep modifiers after the item they modify. Returns null on error.
     */
    public LongSparseArray<ArrayList<SezioneProdotto>> getMenuItemsRow(MovimentoRisto mr) {
        LongSparseArray<ArrayList<SezioneProdotto>> listMenuItems = new LongSparseArray<>();
        Cursor c = null;
        try {
            TreeNode<MovimentoRisto> mrMenu = getMovimentBy(mr);

            // The menu product is used only for its menu type, which decides how child quantities
            // are scaled.
            Prodotto product = getProductById(mr.getIdProdotto(), mr.getIdListino());

            SezioneProdotto last_row = null;
            for (MovimentoRisto row : mrMenu.toValueList()) {
                SezioneMenu sezioneMenu = this.getSezioniMenuById(row.getIdSezioneMenu());
                if (sezioneMenu != null) {
                    // Here the product query is the outer side of the LEFT JOIN, so the product
                    // row is returned even if it has no link to this section; the link columns are
                    // then null.
                    String query = ProductsTable.select() + " WHERE " + "tb_prodotti" + '.' + "_id" + "=" + row.getIdProdotto() + " LIMIT 1";
                    query = "SELECT tproduct.*,tsezione.* FROM (" + query + ") as tproduct LEFT JOIN  (" + this.sezioneProdottoSql() + " WHERE " + "id_sezione" + " = " + sezioneMenu.getId() + ") as tsezione ON " + "tsezione" + '.' + "idProduct" + " =  " + "tproduct" + '.' + "_ID" + " ";
                    Cursor cSP = c = rawQuery(query);
                    while (cSP.moveToNext()) {

                        double baseValue;

                        // quantity per single menu, except for menus of type 3
                        double qtyBase = row.getQty();
                        // Example: a menu row with qty 2 and a child row with qty 6 gives 3 per
                        // menu; for menu type 3 the child qty 6 is kept as it is.
                        baseValue = (product.getMenu().getTipoMenu() == MenuAbstract.MENU_COMPOSIZIONE_OSPITE) ? qtyBase : qtyBase / mr.getQty();
                        baseValue = Precision.round(baseValue, 0, BigDecimal.ROUND_HALF_UP);

                        Prodotto prodotto = new Prodotto(cSP.getInt(0), cSP.getString(1), cSP.getString(2), cSP.getString(3), cSP.getInt(4), cSP.getInt(5), cSP.getInt(6), cSP.getInt(7), cSP.getInt(8), cSP.getInt(9), cSP.getInt(10), cSP.getInt(11), cSP.getInt(12), cSP.getInt(13), cSP.getString(14), cSP.getInt(15), 0.0, cSP.getInt(16), cSP.getInt(17), cSP.getInt(18), cSP.getInt(19), cSP.getInt(20), cSP.getString(21), cSP.getInt(22), cSP.getInt(23), cSP.getInt(25), cSP.getInt(26), 0.0, cSP.getInt(27) == 1, cSP.getString(28), cSP.getInt(29), cSP.getDouble(30), cSP.getInt(31), cSP.getString(32), cSP.getInt(33), cSP.getInt(34));

                        // Carries the row's extra-menu flag, per-menu quantity and turn; the
                        // printed and transmitted state and the row id copied next tie the item
                        // back to its tb_movimenti_risto row.
                        SezioneProdotto sp = new SezioneProdotto(prodotto, sezioneMenu, cSP.getDouble(39), cSP.getDouble(40), cSP.getInt(41), cSP.getInt(42), row.isExtraMenu(), baseValue, row.getnTurno());
                        sp.setStampato(row.getStampato());
                        sp.setTrasmesso(row.getTrasmesso());
                        sp.setIdVenbanRow(row.getId());
                        last_row = sp;
                        // The first item of a section creates its list and later items append to
                        // it.
                        if (listMenuItems.get(sp.getSezione().getId()) != null) {
                            listMenuItems.get(sp.getSezione().getId()).add(sp);
                        } else {
                            ArrayList<SezioneProdotto> t = new ArrayList<>();
                            t.add(sp);
                            listMenuItems.append(sp.getSezione().getId(), t);
                        }
                    }
                    // Closed on every pass because c is reassigned for the next section; the
                    // finally only reaches the last cursor.
                    c.close();
                } else if (row.isModifierType() && last_row != null) {
                    double baseValue;

                    double qtyBase = row.getQty();
                    baseValue = (product.getMenu().getTipoMenu() == MenuAbstract.MENU_COMPOSIZIONE_OSPITE) ? qtyBase : qtyBase / mr.getQty();
                    baseValue = Precision.round(baseValue, 0, BigDecimal.ROUND_HALF_UP);
                    // Rewrites the modifier row's own quantity to the per-menu value, changing the
                    // object taken from the tree.
                    row.updateQty(baseValue);

                    last_row.addMovimento(row);
                }
            }
            return listMenuItems;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Stores only the description; the new row id is not written back into com.
     */
    public void newCommentoPersonalizzato(Commento com) {
        try {
            ContentValues values = new ContentValues();
            values.put("descrizione", com.getDescrizione());
            getWritableDatabase().insert("tb_commenti_personalizzati", null, values);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * All messages sorted by description, or null on error.
     */
    public ArrayList<Messaggio> getAllMessages() {
        ArrayList<Messaggio> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = rawQuery(MessaggiTable.select().append(" ORDER BY ").append("descrizione").toString());
            while (c.moveToNext()) {
                list.add(MessaggiTable.cursor(c));
            }
            return list;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Deletes the rows of one riferimento group that are not listed. Example: notIn [4, 7] with
     * riferimento 2 removes every row of group 2 except ids 4 and 7.
     */
    public synchronized void deleteRigheMenuRistoNotIn(ArrayList<Long> notIn, long riferimento) {
        try {
            this.getWritableDatabase().delete("tb_movimenti_risto", String.format("_id NOT IN (%s) AND riferimento = %d", Utils.joinString(",", notIn, Object::toString), riferimento), null);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * On error this returns the rows read so far instead of null.
     */
    public ArrayList<StpComanda> getStampanti() {
        ArrayList<StpComanda> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = rawQuery(StpComandeTable.select().toString());
            while (c.moveToNext()) {
                list.add(StpComandeTable.cursor(c));
            }
            return list;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Same read as getStampanti, limited to rows whose _id is greater than 0.
     */
    public ArrayList<StpComanda> getStpComande() {
        ArrayList<StpComanda> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = rawQuery(StpComandeTable.select().append(" WHERE ").append("_id").append(" > 0").toString());
            while (c.moveToNext()) {
                list.add(StpComandeTable.cursor(c));
            }
            return list;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Merges standard and custom comments into one sorted list. When condizione is not blank both
     * selects get a LIKE filter, and one argument is added per filter in the same order as the ?
     * markers. UNION also drops rows that are identical across the two tables. condizione must not
     * be null, since trim() is called on it.
     */
    public ArrayList<Commento> getAllCommenti(String condizione) {
        ArrayList<Commento> list = new ArrayList<>();
        Cursor c = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            StringBuilder qry = CommentiTable.select();
            if (!condizione.trim().isEmpty()) {
                qry.append(" WHERE ").append("descrizione").append(" LIKE ?");
                args.add("%" + condizione + "%");
            }
            qry.append(" UNION ").append(CommentiPersonalizzatiTable.select());
            if (!condizione.trim().isEmpty()) {
                qry.append(" WHERE ").append("descrizione").append(" LIKE ?");
                args.add("%" + condizione + "%");
            }
            // Placed after the UNION, so it sorts the combined result.
            qry.append(" ORDER BY ").append("descrizione");

            c = rawQuery(qry.toString(), args.toArray(new String[0]));
            while (c.moveToNext()) {
                // Custom rows are read with CommentiTable.cursor too, which needs both selects to
                // produce the same columns.
                list.add(CommentiTable.cursor(c));
            }
            return list;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Category is always 0. The id returned by insert is stored into d, so a failed insert, which
     * makes insert return -1, leaves d with id -1.
     */
    public void newVariantePersonalizzata(Variante d) {
        try {
            ContentValues values = new ContentValues();
            values.put("descrizione", d.getDescrizione());
            values.put("importo", d.getImporto());
            values.put("negativo", d.isNegativa() ? 1 : 0);
            values.put("id_categoria", 0);
            long id = getWritableDatabase().insert("tb_varianti_personalizzate", null, values);
            d.setId(id);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * Lowest turno among unprinted rows of the table, room and bill, skipping rows in the bill and
     * types ME, SRV and O; ifnull turns an empty MIN into -1, and -1 is also returned on error.
     */
    public int firstTurnoNotPrinted(int idTavolo, int idSala, int nconto) {
        Cursor c = null;
        try {
            c = rawQuery("SELECT ifnull(MIN(turno),-1) FROM tb_movimenti_risto WHERE inconto  = 0 AND tipo NOT IN ('ME','SRV','O') AND stampato = 0 AND id_tavolo= ? AND id_sala = ? AND nconto = ? LIMIT 1", idTavolo, idSala, nconto);
            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * True when any printed row exists for the table and room, ignoring types MG and SC; nconto
     * filters only when it is positive, so 0 checks every bill.
     */
    public boolean checkMovimentiRistoIsTrasmit(int idTavolo, int idSala, int nconto) {
        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder("SELECT " + "_id" + ',' + "stampato" + " FROM " + "tb_movimenti_risto" + " WHERE " + "stampato" + " = 1 AND " + "id_tavolo" + " = ? AND " + "id_sala" + "= ? AND tipo NOT IN ('MG','SC')");
            if (nconto > 0) sb.append(" AND nconto = ").append(nconto);
            c = rawQuery(sb.toString(), idTavolo, idSala);
            // getCount runs the query and counts the rows without moving the cursor.
            return c.getCount() > 0;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * True only when no eligible unprinted row is still untransmitted and at least one transmitted
     * unprinted row exists. Example: one row with trasmesso 1 and one with trasmesso 0, both
     * unprinted, gives countAll 1 and so false.
     */
    public boolean thereAreMovimentiRistoTrasmittedNotPrinted(int idTavolo, int idSala, int nconto) {
        Cursor c = null;
        try {
            c = rawQuery("SELECT " + "_id" + " FROM " + "tb_movimenti_risto" + " WHERE " + "inconto" + "  = 0 AND tipo NOT IN('ME','SRV','O') AND " + "trasmesso" + " = 0 AND " + "stampato" + " = 0 AND " + "id_tavolo" + " = ? AND " + "id_sala" + " = ? AND " + "nconto" + " = ? LIMIT 1", idTavolo, idSala, nconto);
            int countAll = c.getCount();
            // Closed before c is reassigned, because the finally only closes the second cursor.
            c.close();
            c = rawQuery("SELECT " + "_id"
                    + " FROM " + "tb_movimenti_risto" + " WHERE "
                    + "inconto" + "  = 0 AND tipo NOT IN ('ME','SRV','O') AND "
                    + "trasmesso" + " = 1  AND "
                    + "stampato" + " = 0 AND "
                    + "id_tavolo" + "= ? AND "
                    + "id_sala" + " = ? AND "
                    + "nconto" + "= ? LIMIT 1", idTavolo, idSala, nconto);
            return (countAll == 0 && c.getCount() > 0);
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Stamps datains and datavar with today's date on every movement row of the table, room and
     * bill.
     */
    public void updateDataInsMovimentiRistoByTavoloSalaNCont(int idTavolo, int idSala, int nconto) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("datains", DateController.internToday());
            cv.put("datavar", DateController.internToday());

            this.getWritableDatabase().update("tb_movimenti_risto", cv, "id_tavolo" + "=" + idTavolo + " AND " + "id_sala" + " = " + idSala + " AND " + "nconto" + " = " + nconto, null);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * A row matches when its riferimento, or its own _id when riferimento is null, is in the list
     * from MovimentiRistoTable.listIdByRif, so the head row and its children are stamped together.
     */
    public synchronized void updateDataInsMovimentiRistoByRiferimento(long rif) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("datains", DateController.internToday());
            cv.put("datavar", DateController.internToday());
            this.getWritableDatabase().update("tb_movimenti_risto", cv, "ifnull" + '(' + "riferimento" + ',' + "_id" + ')' + " in (" + MovimentiRistoTable.listIdByRif(rif) + ")", null);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * Defaults to updating the whole riferimento group.
     */
    public synchronized boolean updateTurnoMovimentoRisto(MovimentoRisto mr) {
        return this.updateTurnoMovimentoRisto(mr, true);
    }

    /**
     * Copies mr's turn into the matched rows and returns true, or false after an error. withRif
     * false narrows the update to mr's own row, but an MR row always updates its whole group
     * whatever withRif says.
     */
    public synchronized boolean updateTurnoMovimentoRisto(MovimentoRisto mr, boolean withRif) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("turno", mr.getnTurno());

            String whereClause = "ifnull" + '(' + "riferimento" + ',' + "_id" + ')' + " in (" + MovimentiRistoTable.listIdByRif(mr.getId()) + ")";
            if (!withRif) {
                whereClause = "_id" + "=" + mr.getId();
            }
            // The type check ignores case, so "mr" is handled like "MR".
            if (!mr.getTipo().equalsIgnoreCase("MR")) {
                this.getWritableDatabase().update("tb_movimenti_risto", cv, whereClause, null);
                return true;
            }

            whereClause = "ifnull" + '(' + "riferimento" + ',' + "_id" + ')' + " in (" + MovimentiRistoTable.listIdByRif(mr.getId()) + ")";
            this.getWritableDatabase().update("tb_movimenti_risto", cv, whereClause, null);
            return true;
        } catch (Exception e) {
            manageError(e);
        }
        return false;
    }

    /*
     * Reads and writes the local SQLite store for restaurant order lines (tb_movimenti_risto), product
     * prices, price lists, per-table turn tracking and down-payment rows. Each method opens the
     * database through getWritableDatabase or the rawQuery helper, passes any exception to
     * manageError, and returns a fallback value (0, -1, 1, null or false) instead of throwing;
     * WriteVenbanAcconto is the only method that does not catch. Order lines are linked through the
     * riferimento column, which points a dependent row at its parent _id, so deletions and quantity
     * changes follow that link. The current turn of a table and account is kept in
     * tb_avanza_turni_tavoli, while the highest and next turns are worked out from order lines whose
     * inconto is 0.
     */

    /**
     * Returns where clause to get the movimenti generated by the {@param id} row (or {@param id} row itself)
     * @param id the {@link MovimentoRisto} id details
     * @return the where clause String
     */
    private String getMovimentiRistoTreeByIdWhere(long id)
    {
        // The id list is pasted into the SQL text as produced by MovimentiRistoTable.listIdByRif,
        // so the clause matches exactly the ids that helper returns and needs no selection
        // arguments.
        return "_id IN (" + MovimentiRistoTable.listIdByRif(id) + ")";
    }

    /**
     * Delete {@link MovimentoRisto} and all dependencies having the {@param rif} as reference (riferimento or id)
     * @param rif the {@link MovimentoRisto} id related to dependencies
     */
    public void deleteMovimentoRistoById(long rif)
    {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            // The number of deleted rows is discarded, so callers cannot tell whether anything
            // matched; failures only reach manageError.
            db.delete("tb_movimenti_risto", getMovimentiRistoTreeByIdWhere(rif), null);
        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * Get {@link MovimentoRisto} id where remote id equals to {@param remoteId}
     * @param remoteId the remote id to search
     * @return the movimento id
     */
    public int getIdByRemoteId(long remoteId)
    {
        // 0 stands for "not found"; if several rows share the remote id, the loop keeps the _id of
        // the last row read.
        int id = 0;
        Cursor cr = null;

        try {
            cr = rawQuery("SELECT _id FROM " +
                    "tb_movimenti_risto WHERE " +
                    "remote_id = ?", remoteId);

            while (cr.moveToNext()) {
                id = cr.getInt(0);
            }

        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cr != null)
                cr.close();
        }
        return id;
    }

    /**
     * Get remote id for the {@link MovimentoRisto}
     * @param movimento the current {@link MovimentoRisto} details
     * @return the remote id, 0 if not found
     */
    public int getRemoteIdByMovimento(long movimento)
    {
        int id = 0;
        Cursor cr = null;

        try {
            cr = rawQuery("SELECT remote_id FROM " +
                    "tb_movimenti_risto WHERE _id = ?",
                    movimento);

            // _id is the row key, so at most one row is read here.
            while (cr.moveToNext()) {
                id = cr.getInt(0);
            }

        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cr != null)
                cr.close();
        }
        return id;
    }

    public int getRemoteIdByMovimento(MovimentoRisto movimento)
    {
        // Only the id of movimento is used; movimento must not be null.
        return getRemoteIdByMovimento(movimento.getId());
    }

    /**
     * Looks for an untransmitted line that matches mov on product, price list, description,
     * discount, type, price, table, room, account and turn, and that has no dependent rows, so a
     * new identical line can be merged into it. Returns its _id, or -1 when none matches or the
     * query fails.
     */
    public long checkNewMovimentoRistoRaggruppa(MovimentoRisto mov)
    {
        Cursor cr = null;
        long id = -1;

        try {
            // Only the description is bound as a parameter; the other values are written into the
            // SQL text. The inner count checks for rows whose riferimento equals the candidate's
            // _id, read through the alias idRisto, so a line that already has dependents is never
            // chosen.
            String base = "SELECT _id as idRisto FROM tb_movimenti_risto WHERE "
                    + "id_prodotto = " + mov.getIdProdotto() + " AND "
                    + "id_listino = " + mov.getIdListino() + " AND "
                    + "desc_prodotto = ? AND "
                    + "sconto = " + mov.getSconto() + " AND "
                    + "tipo = '" + mov.getTipo() + "' AND "
                    + "prezzo = " + mov.getPrezzo() + " AND "
                    + "id_tavolo = " + mov.getIdTavolo() + " AND "
                    + "id_sala = " + mov.getIdSala() + " AND "
                    + "nconto = " + mov.getnConto() + " AND "
                    + "turno = " + mov.getnTurno() + " AND "
                    + "trasmesso = 0 "
                    + " AND 0 = (SELECT count(*) FROM tb_movimenti_risto WHERE "
                    + "riferimento = idRisto" + ")";

            cr = rawQuery(base, mov.getDescrizioneProdotto());

            // Only the first matching row is taken, even if several qualify.
            if (cr.moveToNext()) {
                id = cr.getLong(0);
            }

        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cr != null)
                cr.close();
        }

        return id;
    }

    /**
     * Removes only the rows that point at m; the _id<> guard keeps m itself even when its
     * riferimento holds its own id. Returns false both when no rows point at m and when the delete
     * fails.
     */
    public boolean deleteMovimentiRistoOnlyRiferimento(MovimentoRisto m)
    {
        int i = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            i = db.delete("tb_movimenti_risto", "riferimento=" + m.getId() + " AND _id<>" + m.getId(), null);
        } catch (Exception e) {
            manageError(e);
            i = 0;
        }
        return i > 0;
    }

    /**
     * Both id_venban and id_venban_row take the same value, rva.getId(), and tipo_movimento is
     * always 1. Exceptions go to the caller, and the insert result is not checked.
     */
    public void WriteVenbanAcconto(RigaVenditaAbstract rva) {
        ContentValues cv = new ContentValues();
        cv.put("id_venban" , rva.getId());
        cv.put("id_venban_row" , rva.getId());
        cv.put("totale" , rva.getTotale());
        cv.put("id_iva" , rva.getIdIva());
        cv.put("descrizione" , rva.getDescrizioneProdotto());
        cv.put("tipo_movimento" , 1);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("tb_venban_acconto", null, cv);
    }

    public long newMovimentoRisto(MovimentoRisto movimentoRisto)
    {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            // SQLiteDatabase.insert returns -1 on failure, so the object's id becomes -1 in that
            // case; on success the caller's object carries the new row id.
            movimentoRisto.setId(db.insert("tb_movimenti_risto", null, MovimentiRistoTable.cv(movimentoRisto)));
            return movimentoRisto.getId();
        } catch (Exception e) {
            manageError(e);
            return -1;
        }
    }

    /**
     * Removes every line of one account at one table in one room. Returns true even when no row
     * matched; false only when an exception occurs.
     */
    public boolean deleteMovimentiRistoBySalaAndTavolo(int idTavolo, int idSala, int conto)
    {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            db.delete("tb_movimenti_risto", "id_tavolo=" + idTavolo + " AND id_sala=" + idSala + " AND nconto=" + conto, null);
            return true;
        } catch (Exception e) {
            manageError(e);
            return false;
        }
    }

    /**
     * Rows that point at m are deleted first, then m itself. Only one level of dependents is
     * removed; rows pointing at those dependents stay, unlike deleteMovimentoRistoById, which uses
     * the full listIdByRif set.
     */
    public boolean deleteMovimentoRistoBySalaAndTavolo(MovimentoRisto m)
    {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            db.delete("tb_movimenti_risto", "riferimento=" + m.getId(), null);
            db.delete("tb_movimenti_risto", "_id=" + m.getId(), null);
            return true;
        } catch (Exception e) {
            manageError(e);
            return false;
        }
    }

    /**
     * The last matching row wins. 0 is returned both for a missing price and after an error, so it
     * looks the same as a real price of zero.
     */
    public double getPriceByProductId(long id, int listino)
    {
        double price = 0;

        try (Cursor cr = rawQuery("SELECT importo FROM " +
                "cl_prezzi WHERE " +
                "id_listino = ? AND " +
                "id_prodotto = ?", listino, id)) {

            while (cr.moveToNext()) {
                price = cr.getDouble(0);
            }
        } catch (Exception e) {
          manageError(e);
          price = 0;
        }

        return price;
    }

    /**
     * Only lines still outside a bill (inconto = 0) count. A result of 0 becomes 1, so an empty
     * table starts at turn 1.
     */
    public int getMaxTurnoByTavoloAndSalaAndNConto(int idTavolo,int idSala,int nconto)
    {
        Cursor cr = null;
        int turno = 1;

        try {
            cr = rawQuery("SELECT MAX(turno) FROM " +
                            "tb_movimenti_risto WHERE id_tavolo = ? AND " +
                            "id_sala = ? AND nconto = ? AND " +
                            "inconto = 0", idTavolo, idSala, nconto);

            while (cr.moveToNext())
                turno = cr.getInt(0);

            if(turno == 0)
                turno = 1;
        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return turno;
    }

    /**
     * The row is deleted and then inserted again, which keeps one stored turn per table and
     * account. The key is id_tavolo and nconto only, not the room.
     */
    public void updateAvanzaTurnoByTavoloAndNConto(Tavolo t,int turno)
    {
        try {
            final SQLiteDatabase rdb = getWritableDatabase();
            rdb.delete("tb_avanza_turni_tavoli", "id_tavolo=" + t.getId() + " AND nconto=" + t.getnConto(), null);

            ContentValues cv = new ContentValues();
            cv.put("turno",turno);
            cv.put("id_tavolo", t.getId());
            cv.put("nconto", t.getnConto());
            final SQLiteDatabase wdb = getWritableDatabase();
            wdb.insert("tb_avanza_turni_tavoli", null, cv);

        } catch (Exception e) {
            manageError(e);
        }
    }

    /**
     * Returns the smallest open turn above homeTurno. Example: with open lines in turns 1, 3 and
     * 4, homeTurno 1 gives 3, while homeTurno 4 finds no row and returns 4. After an error it
     * returns 1, not homeTurno.
     */
    public int getNextTurnoByTavoloAndSalaAndNConto(Tavolo t,int homeTurno)
    {
        Cursor cr = null;
        int turno = homeTurno;

        try {
            cr = rawQuery("SELECT turno FROM " +
                            "tb_movimenti_risto WHERE id_tavolo = ? AND " +
                            "id_sala = ? AND nconto = ? AND " +
                            "inconto = 0 AND turno > ? ORDER BY turno ASC LIMIT 1", t.getId(), t.getIdSala(), t.getnConto()
                    , homeTurno);

            while (cr.moveToNext())
                turno = cr.getInt(0);

            if(turno == 0)
                turno = homeTurno;
        } catch (Exception e) {
            manageError(e);
            turno = 1;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return turno;
    }

    /**
     * After this runs, getCurrentTurnoByTavoloAndSalaAndNConto falls back to 1 for this table and
     * account.
     */
    public synchronized void deleteAvanzaTurni(Tavolo t)
    {
        try {
            getWritableDatabase().delete("tb_avanza_turni_tavoli", "id_tavolo=" + t.getId() + " AND nconto=" + t.getnConto(), null);
        } catch (Exception e) {
            manageError(e);
        }
    }

    public int getCurrentTurnoByTavoloAndSalaAndNConto(Tavolo t)
    {
        // The room of t is not used; stored turns are keyed by table and account only.
        return getCurrentTurnoByTavoloAndSalaAndNConto(t.getId(), t.getnConto());
    }

    public int getCurrentTurnoByTavoloAndSalaAndNConto(int idTavolo, int nconto)
    {
        Cursor cr = null;
        // 1 is the default when no turn has been stored for this table and account; on error it is
        // also 1.
        int turno = 1;

        try {
            cr = rawQuery("SELECT turno FROM " +
                    "tb_avanza_turni_tavoli WHERE " +
                    "id_tavolo = ? AND " +
                    "nconto= ? ORDER BY " +
                    "turno DESC LIMIT 1", idTavolo, nconto);

            while (cr.moveToNext())
                turno = cr.getInt(0);

        } catch (Exception e) {
            manageError(e);
            turno = 1;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return turno;
    }

    public int getMaxTurnoByTavoloAndSalaAndNConto(Tavolo t)
    {
        return getMaxTurnoByTavoloAndSalaAndNConto(t.getId(),t.getIdSala(),t.getnConto());
    }

    /**
     * Rescales the quantity and total of the rows that depend on m after m's quantity has changed
     * from quantitaOld. It returns true at once when the quantity is exactly the same, or when the
     * product is a menu of type 2 or 3; those dependent rows keep their values.
     */
    public synchronized boolean updateQtaRiferimentiMovRisto(MovimentoRisto m, double quantitaOld)
    {
        Cursor child = null;
        boolean t = false;

        try {
            if (Double.compare(m.getQty(), quantitaOld) == 0)
                return true;

            final Prodotto p = getProductById(m.getIdProdotto(),m.getIdListino());
            if(p != null && p.isMenu()) {
                if (p.getMenu().getTipoMenu() == MenuAbstract.MENU_ALL_Y_CAN_EAT || p.getMenu().getTipoMenu() == MenuAbstract.MENU_COMPOSIZIONE_OSPITE)
                    return true;
            }

            ContentValues cv = new ContentValues();
            // Dependent rows are those whose riferimento is in the set returned by listIdByRif for
            // m, so nested levels are included.
            child = rawQuery("SELECT"
                    + " " + "_id"
                    + "," + "qty"
                    + "," + "id_prodotto"
                    + "," + "tipo"
                    + "," + "prezzo_scontato"
                    + "," + "id_listino"
                    + "," + "id_sezione_menu"
                    + "," + "taglia"
                    + " FROM " + "tb_movimenti_risto"
                    + " WHERE " + "riferimento" + " IN (" + MovimentiRistoTable.listIdByRif(m.getId()) + ")");
            while (child.moveToNext()) {
                cv.clear();
                double qtyChild = 0;
                // Rows with a non-empty taglia are scaled from the absolute id_sezione_menu value
                // and m's frazionato. Other rows keep their ratio to the parent, e.g. a dependent
                // qty of 2 with quantitaOld 1 and a new parent qty of 3 gives 3 * (2 / 1) = 6.
                if (!child.getString(child.getColumnIndexOrThrow("taglia")).isEmpty())
                    qtyChild = Precision.round((m.getQty() * (Math.abs(child.getInt(child.getColumnIndexOrThrow("id_sezione_menu"))) / m.getFrazionato())), 3, BigDecimal.ROUND_HALF_UP);
                else
                    qtyChild = Precision.round((m.getQty() * (child.getDouble(child.getColumnIndexOrThrow("qty")) / quantitaOld)), 3, BigDecimal.ROUND_HALF_UP);

                cv.put("qty", qtyChild);
                // The total is recomputed from the dependent row's discounted price, rounded to 2
                // places: 4.50 * 6 = 27.00.
                cv.put("totale",
                        Precision.round(child.getDouble(child.getColumnIndexOrThrow("prezzo_scontato")) * qtyChild, 2, BigDecimal.ROUND_HALF_UP)
                );

                final SQLiteDatabase db = getWritableDatabase();
                // Each dependent row is updated on its own, so an error partway leaves the earlier
                // rows changed and the method returns false.
                db.update("tb_movimenti_risto", cv, "_id = " + child.getLong(child.getColumnIndexOrThrow("_id")), null);
            }

            t = true;

        } catch (Exception e) {
            manageError(e);
            t = false;
        } finally {
            if (child != null)
                child.close();
        }

        return t;
    }

    public synchronized boolean updateMovimentoRistoById(MovimentoRisto movimento)
    {
        // This form never rescales dependent rows.
        return updateMovimentoRistoById(movimento,false);
    }

    public synchronized boolean updateMovimentoRistoById(MovimentoRisto movimento, boolean aggiornaQtaRiferimenti)
    {
        boolean t = false;
        int r = -1;
        Cursor cursor = null;
        try {
            // The stored quantity has to be read before the update overwrites it, since it is the
            // divisor for the dependent rows. If the row is missing, 1 is used.
            cursor = rawQuery("SELECT qty FROM tb_movimenti_risto WHERE _id = ?", new String[]{String.valueOf(movimento.getId())});
            double oldQuantity = 1;
            if(cursor.moveToFirst())
                oldQuantity = cursor.getDouble(0);

            ContentValues cv = new ContentValues();
            cv.put("qty", movimento.getQty());
            cv.put("turno", movimento.getnTurno());
            cv.put("prezzo", movimento.getPrezzo());
            cv.put("prezzo_scontato", movimento.getPrezzoScontato());
            cv.put("sconto", movimento.getSconto());
            cv.put("totale", movimento.getTotale());
            cv.put("desc_prodotto", movimento.getDescrizioneProdotto());
            cv.put("desc_prodotto_ecr", movimento.getDescrizioneProdottoEcr());
            cv.put("descrizione_comanda", movimento.getDescComanda());
            cv.put("inconto", movimento.getInConto());

            final SQLiteDatabase db = getWritableDatabase();
            // Only the listed columns change; product, table, room, account and riferimento stay
            // as stored.
            r = db.update("tb_movimenti_risto", cv, "_id = " + movimento.getId(), null);

            // The result of the rescale is ignored; the return value reflects only whether the
            // main row was updated.
            if(aggiornaQtaRiferimenti)
                updateQtaRiferimentiMovRisto(movimento,oldQuantity);

            if (r > 0)
                t = true;

        } catch (Exception e) {
            manageError(e);
            t = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return t;
    }

    public MovimentoRisto getMovimentoRistoById(long id)
    {
        MovimentoRisto t = null;
        Cursor report = null;

        try {
            // LIMIT 1 yields at most one row; null means not found or failed.
            report = rawQuery(MovimentiRistoTable.select()
                    .append(" WHERE ").append("_id").append(" = ? LIMIT 1")
                    .toString(), id);
            while (report.moveToNext())
                t = MovimentiRistoTable.cursor(report);

            report.close();

        } catch (Exception e) {
            manageError(e);
            t = null;
        } finally {
            if (report != null) {
                report.close();
            }
        }

        return t;
    }

    public int getLastListinoByMovment(int idTavolo,int idSala,int conto)
    {
        int n = 0;
        Cursor cr = null;
        try {
            // The newest line (highest _id) with a positive price list wins; 0 means none was
            // found.
            cr = rawQuery("SELECT id_listino FROM " +
                            "tb_movimenti_risto WHERE id_tavolo = ? AND id_sala = ? AND nconto = ? AND id_listino > 0 "+" ORDER BY _id DESC LIMIT 1"
                    , new String[]{String.valueOf(idTavolo),String.valueOf(idSala),String.valueOf(conto)});
            while(cr.moveToNext())
                n = cr.getInt(0);

        } catch (Exception e) {
            manageError(e);
            n = 0;
        } finally{
            if (cr != null) {
                cr.close();
            }
        }
        return n;
    }

    public Listino getListinoBy(int id)
    {
        Cursor cr = null;
        Listino l = null;
        try {
            cr = rawQuery(ListiniTable.select()
                    .append(" WHERE ").append("_id").append(" = ?")
                    .toString(), id);

            // Returns null when no price list has this id.
            while(cr.moveToNext())
                l = ListiniTable.cursor(cr);

        } catch (Exception e) {
            manageError(e);
            l = null;
        } finally{
            if (cr != null) {
                cr.close();
            }
        }
        return l;
    }

    public boolean todayAfterNowIsPresentPianificazione(long idSala)
    {
        Cursor cur = null;

        try {
            // Only checks whether any planning row lists idSala in its comma-separated id_sale
            // column; the query has no date or time condition. Wrapping both sides in commas
            // matches whole ids: with id_sale "2,5,12", idSala 5 matches ",2,5,12," against
            // "%,5,%", while idSala 1 does not match the ",12," entry.
            cur = rawQuery("SELECT _id FROM tb_pianificazione_listini WHERE (',' || id_sale || ',' LIKE '%,' ||" + idSala + "||',%')");
            int rowCount = cur.getCount();
            if(rowCount > 0)
                return true;
        } catch (Exception e) {
            manageError(e);
            return false;
        }  finally {
            if (cur!=null)
                cur.close();
        }
        return false;
    }

    /*
     * Reads and writes the point-of-sale data held in the local SQLite database: which price-list
     * schedule applies to a room right now, the products for a category or a search text together with
     * their price in a given list, tiered price bands, whether an order movement was already
     * transmitted or printed, and inserting a reason text when it is missing. Every query goes through
     * rawQuery, and the cursor is closed on every exit path. Exceptions go to manageError, and the
     * caller then gets a fallback value (null, false or a default object) rather than the exception.
     * Both getProductsBy overloads call getMenuByProductId for each menu product while their own
     * product cursor is still open.
     */

    /**
     * Returns the first schedule whose id_sale list contains id_sala and which has a time band
     * covering the current time, or null when none matches or the query fails. id_sale is a
     * comma-separated list, so both the list and the id are wrapped in commas to match whole ids
     * only. For example, with id_sale "3,12" the test ",3,12," LIKE '%,12,%' is true for id 12,
     * but '%,2,%' is false for id 2. The time test compares the formatOre text of now against
     * ore_inizio and ore_fine as strings.
     */
    public PianificazioneListini getPianificazioneCurrent(long id_sala) {
        Cursor cPianificazioni = null;
        try {
            try {
                Calendar calendar = Calendar.getInstance();
                // Both time strings come from the same Calendar instance, so the lower and upper
                // bound checks use the same instant.
                String queryPianificazioneCurrent = PianificazioneListiniTable.select().append(" WHERE ").append("(',' || ").append("id_sale").append(" || ',' LIKE '%,' ||").append(id_sala).append("||',%'").append(") AND ").append("_id").append(" IN (SELECT ").append("id_pianificazione").append(" FROM ").append("tb_fasce_pianificazione_listini").append(" WHERE ").append("ore_inizio").append(" <= '").append(PianificazioneListini.formatOre.format(calendar.getTime())).append("' AND ").append("ore_fine").append(" >= '").append(PianificazioneListini.formatOre.format(calendar.getTime())).append("')").toString();
                cPianificazioni = rawQuery(queryPianificazioneCurrent);
                // Only the first row is used. The query has no ORDER BY, so when schedules
                // overlap, SQLite decides which one is returned.
                if (cPianificazioni.moveToNext()) {
                    PianificazioneListini pianificazioneListini = PianificazioneListiniTable.cursor(cPianificazioni);
                    cPianificazioni.close();
                    return pianificazioneListini;
                }
                if (cPianificazioni != null) {
                    cPianificazioni.close();
                }
            } catch (Exception e) {
                manageError(e);
                if (cPianificazioni != null) {
                    cPianificazioni.close();
                }
            }
            return null;
        } catch (Throwable th) {
            if (cPianificazioni != null) {
                cPianificazioni.close();
            }
            throw th;
        }
    }

    /**
     * Chooses the menu model by type. Type 0 builds MenuEsplosioneComposizione, 1 to 3 build
     * MenuComposizioneGuidata (the only case that uses multimax and sezioni_mode), and 4 builds
     * MenuMix (the only case that uses ValueType). Any other type, or a constructor that throws,
     * gives a MenuEsplosioneComposizione built with type -1.
     */
    public MenuAbstract getMenuByProductId(Prodotto prodotto, int type, int fk_listino_risto, boolean multimax, int sezioni_mode, int ValueType) {
        if (type == MenuAbstract.MENU_ESPLOSIONE) {
            try {
                return new MenuEsplosioneComposizione(type, prodotto, fk_listino_risto);
            } catch (Exception e) {
                manageError(e);
                // The fallback constructor sits outside the try, so if it also throws, the
                // exception reaches the caller.
                return new MenuEsplosioneComposizione(MenuAbstract.MENU_NOTHING, prodotto, fk_listino_risto);
            }
        }
        if (type == MenuAbstract.MENU_COMPOSIZIONE || type == MenuAbstract.MENU_ALL_Y_CAN_EAT || type == MenuAbstract.MENU_COMPOSIZIONE_OSPITE) {
            try {
                return new MenuComposizioneGuidata(type, prodotto, fk_listino_risto, multimax, sezioni_mode);
            } catch (Exception e2) {
                manageError(e2);
                return new MenuEsplosioneComposizione(MenuAbstract.MENU_NOTHING, prodotto, fk_listino_risto);
            }
        }
        try {
            if (type == MenuAbstract.MENU_MIX) {
                return new MenuMix(type, prodotto, fk_listino_risto, ValueType);
            }
            return new MenuEsplosioneComposizione(MenuAbstract.MENU_NOTHING, prodotto, fk_listino_risto);
        } catch (Exception e3) {
            manageError(e3);
            return new MenuEsplosioneComposizione(MenuAbstract.MENU_NOTHING, prodotto, fk_listino_risto);
        }
    }

    /**
     * A row counts when ifnull(riferimento,_id) equals the movement id and trasmesso is 1. That
     * covers the movement's own row (riferimento null) and any row whose riferimento points to it.
     * For example, for movement 40, a row with riferimento 40 and trasmesso 1 makes the result
     * true.
     */
    public boolean checkMovimentoRistoIsTrasmit(MovimentoRisto movRisto) {
        String rawCountRecordsTrasmessi;
        boolean isTrasmit = false;
        Cursor cRecordsTrasmessi = null;
        try {
            int count;
            try {
                rawCountRecordsTrasmessi = "SELECT ifnull(riferimento,_id) as idRif FROM tb_movimenti_risto WHERE idRif = " + movRisto.getId() + " AND trasmesso = 1 LIMIT 1";
                // No bind arguments are passed because the id is already written into the SQL
                // text. LIMIT 1 keeps the count at 0 or 1.
                cRecordsTrasmessi = rawQuery(rawCountRecordsTrasmessi, null);
                count = cRecordsTrasmessi.getCount();
            } catch (Exception e) {
                manageError(e);
                // A query failure returns false, which callers cannot tell apart from "not
                // transmitted". The finally block still closes the cursor on this early return.
                return false;
            }
            if (count > 0) {
                isTrasmit = true;
            }
            return isTrasmit;
        } finally {
            if (cRecordsTrasmessi != null) {
                cRecordsTrasmessi.close();
            }
        }
    }

    /**
     * Same lookup as checkMovimentoRistoIsTrasmit, but it tests the stampato flag. It also returns
     * false on error.
     */
    public boolean checkMovimentoRistoIsPrint(MovimentoRisto movRisto) {
        String rawCountPrintCopies;
        boolean isTrasmit = false;
        Cursor cPrintCopies = null;
        try {
            int count;
            try {
                rawCountPrintCopies = "SELECT ifnull(riferimento,_id) as idRif FROM tb_movimenti_risto WHERE idRif = " + movRisto.getId() + " AND stampato = 1 LIMIT 1";
                cPrintCopies = rawQuery(rawCountPrintCopies);
                count = cPrintCopies.getCount();
            } catch (Exception e) {
                manageError(e);
                return false;
            }
            if (count > 0) {
                isTrasmit = true;
            }
            return isTrasmit;
        } finally {
            if (cPrintCopies != null) {
                cPrintCopies.close();
            }
        }
    }

    /**
     * Builds the price of a product for a list. For a list that is not tiered, getPriceByProductId
     * gives one flat price. For a tiered list, the quantity bands are loaded instead, and the
     * PriceListino carries them with no flat price.
     */
    public PriceListino getPriceScalare(Listino listino, long productId) {
        if (!listino.isScalare()) {
            double price = getPriceByProductId(productId, listino.getId());
            return new PriceListino(listino, price);
        }
        PriceListino priceListino2 = new PriceListino(listino);
        LinkedHashMap<Double, Double> fasceListino = new LinkedHashMap<>();
        Cursor cFasce = null;
        try {
            try {
                // The bands are read in ascending qta_min order. The LinkedHashMap keeps that
                // insertion order, so callers iterating the map see the bands from smallest to
                // largest. For example, rows (1, 5.00) and (10, 4.50) give the map {1.0=5.0,
                // 10.0=4.5}.
                cFasce = rawQuery("SELECT qta_min,importo FROM cl_fasce_prezzi WHERE id_prodotto = ? AND id_listino = ? ORDER BY qta_min ASC", Long.valueOf(productId), Integer.valueOf(listino.getId()));
                while (cFasce.moveToNext()) {
                    // If two rows share a qta_min, the later importo overwrites the value but
                    // keeps the key's first position.
                    fasceListino.put(Double.valueOf(cFasce.getDouble(0)), Double.valueOf(cFasce.getDouble(1)));
                }
            } catch (Exception e2) {
                // On error the method does not return null. It returns the PriceListino with
                // whatever bands were read before the failure, possibly none.
                manageError(e2);
            }
            if (cFasce != null) {
                cFasce.close();
            }
            priceListino2.setFasce(fasceListino);
            return priceListino2;
        } catch (Throwable th) {
            if (cFasce != null) {
                cFasce.close();
            }
            throw th;
        }
    }

    /**
     * Lists enabled products that are shown as buttons and whose main category or any of
     * categoria1 to categoria5 equals idCategoria. Results are ordered by button position, then by
     * description.
     */
    public ArrayList<Prodotto> getProductsBy(int idCategoria, Listino listino, int joinType) {
        ArrayList<Prodotto> lProdotts = new ArrayList<>();
        Cursor cProdotti = null;
        try {
            try {
                String strListinoPrice = "cl_prezzi.importo";
                if (listino.isScalare()) {
                    strListinoPrice = "0";
                }
                // The button join is limited to this category, so button data belongs to the
                // category being shown. When a product has no button row, ifnull supplies template
                // 'D', position 0, riga_vuota 0 and colour '#000000'. With joinType 1 the INNER
                // JOIN drops products that have no entry in this list; any other value keeps them.
                // For a tiered list, the join uses distinct (list, product) pairs from
                // cl_fasce_prezzi and the price column is the constant 0, because the real prices
                // come from getPriceScalare.
                String strQuery = "SELECT DISTINCT tb_prodotti._id ,tb_prodotti.codice,tb_prodotti.descrizione,tb_prodotti.descrizione_scontrino,tb_prodotti.id_iva,tb_prodotti.id_um,tb_prodotti.escludi_fiscale,tb_prodotti.abilitato,tb_prodotti.scorta_min,tb_prodotti.scorta_max,tb_prodotti.esistenza,tb_prodotti.pezzixconf,tb_prodotti.peso,tb_prodotti.note,tb_prodotti.show_as_button,tb_prodotti.categoria1,tb_prodotti.categoria2,tb_prodotti.categoria3,tb_prodotti.categoria4,tb_prodotti.categoria5,tb_prodotti.imagebutton,tb_prodotti.a_peso,tb_prodotti.menu,tb_prodotti.tipo_menu,tb_prodotti.prodotto_civetta,tb_prodotti.turno_immediato,tb_pulsanti_prodotti._id,tb_pulsanti_prodotti.id_prodotto,ifnull(tb_pulsanti_prodotti.template,'D'),ifnull(tb_pulsanti_prodotti.ordinamento,0) as prodOrdinamento,ifnull(tb_pulsanti_prodotti.riga_vuota,0),ifnull(tb_pulsanti_prodotti.foreground_colour,'#000000'),"
                        + strListinoPrice
                        + ",tb_prodotti.outofstock,tb_prodotti.outofstock_modified,tb_prodotti.qta_min_vendita,tb_prodotti.importo_minimo_vendita,tb_prodotti.moltiplicatore_qta,tb_prodotti.menu_sezioni_mode,tb_prodotti.menu_multimax,tb_prodotti.menu_value_type,tb_prodotti.descrizione_comanda,tb_prodotti.magazzino,tb_prodotti.tipo_codici_bilancia FROM tb_prodotti LEFT JOIN tb_pulsanti_prodotti ON tb_prodotti._id = tb_pulsanti_prodotti.id_prodotto AND tb_pulsanti_prodotti.id_categoria="
                        + idCategoria + (joinType == Configurazione.PRESA_COMANDA_LISTINO_SALA_IMPORTO ? " INNER JOIN " : " LEFT JOIN ")
                        + (listino.isScalare() ? "(SELECT DISTINCT id_listino,id_prodotto FROM cl_fasce_prezzi) as cl_prezzi" : "cl_prezzi")
                        + " ON tb_prodotti._id=cl_prezzi.id_prodotto AND cl_prezzi.id_listino=" + listino.getId()
                        + " WHERE (tb_prodotti.id_categoria=" + idCategoria
                        + " OR tb_prodotti.categoria1=" + idCategoria
                        + " OR tb_prodotti.categoria2=" + idCategoria
                        + " OR tb_prodotti.categoria3=" + idCategoria
                        + " OR tb_prodotti.categoria4=" + idCategoria
                        + " OR tb_prodotti.categoria5=" + idCategoria
                        + ") AND abilitato = 1 AND show_as_button = 1 ORDER BY ifnull(tb_pulsanti_prodotti.ordinamento,0) ASC,tb_prodotti.descrizione";
                cProdotti = rawQuery(strQuery);
                while (cProdotti.moveToNext()) {
                    // Indexes 0 to 32 are read by position, so inserting a column before the price
                    // in the SELECT shifts every one of these reads. Columns after the price are
                    // looked up by name. The product gets the requested idCategoria, not the
                    // category stored in the row.
                    Prodotto prodotto = new Prodotto(cProdotti.getInt(0), cProdotti.getString(1), cProdotti.getString(2), cProdotti.getString(3), cProdotti.getInt(4), idCategoria, cProdotti.getInt(5), cProdotti.getInt(6), cProdotti.getInt(7), cProdotti.getDouble(8), cProdotti.getDouble(9), cProdotti.getDouble(10), cProdotti.getDouble(11), cProdotti.getDouble(12), cProdotti.getString(13), cProdotti.getInt(14), cProdotti.getInt(15), cProdotti.getInt(16), cProdotti.getInt(17), cProdotti.getInt(18), cProdotti.getInt(19), cProdotti.getString(20), cProdotti.getInt(21), cProdotti.getInt(22), cProdotti.getInt(24), cProdotti.getInt(25), new PulsanteProdotto(cProdotti.getInt(26), cProdotti.getInt(27), cProdotti.getString(28), cProdotti.getInt(29), idCategoria, cProdotti.getInt(30), cProdotti.getString(31)), cProdotti.getDouble(32), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("outofstock")) == 1, cProdotti.getString(cProdotti.getColumnIndexOrThrow("outofstock_modified")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("qta_min_vendita")), cProdotti.getDouble(cProdotti.getColumnIndexOrThrow("importo_minimo_vendita")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("moltiplicatore_qta")), cProdotti.getString(cProdotti.getColumnIndexOrThrow("descrizione_comanda")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("magazzino")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("tipo_codici_bilancia")));
                    lProdotts.add(prodotto);
                    if (prodotto.isMenu()) {
                        // The menu flags are read by name from the same row. The menu is attached
                        // after the product has been added to the list, and the list holds the
                        // same object.
                        MenuAbstract menuAbstract = getMenuByProductId(prodotto, cProdotti.getInt(cProdotti.getColumnIndexOrThrow("tipo_menu")), listino.getId(), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("menu_multimax")) == 1, cProdotti.getInt(cProdotti.getColumnIndexOrThrow("menu_sezioni_mode")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("menu_value_type")));
                        prodotto.setMenu(menuAbstract);
                    }
                }
            } catch (Exception e) {
                manageError(e);
                if (cProdotti != null) {
                    cProdotti.close();
                }
                // Any failure throws away the rows built so far and returns null. A category with
                // no matching products instead gives an empty list, so callers must handle both
                // results.
                return null;
            }
            if (cProdotti != null) {
                cProdotti.close();
            }
            return lProdotts;
        } catch (Throwable th) {
            if (cProdotti != null) {
                cProdotti.close();
            }
            throw th;
        }
    }

    /**
     * Searches enabled products whose codice or descrizione contains strSearch, sorted by
     * description. Unlike the category overload, it has no button join and no show_as_button
     * filter. The price join works the same way: joinType 1 keeps only products in the list, and a
     * tiered list selects 0 as the price.
     */
    public ArrayList<Prodotto> getProductsBy(String strSearch, Listino listino, int joinType) {
        ArrayList<Prodotto> lProdotts = new ArrayList<>();
        Cursor cProdotti = null;
        try {
            try {
                String strListinoPrice = "cl_prezzi.importo";
                if (listino.isScalare()) {
                    strListinoPrice = "0";
                }
                String strQuery = "SELECT DISTINCT tb_prodotti._id ,tb_prodotti.codice,tb_prodotti.descrizione,tb_prodotti.descrizione_scontrino,tb_prodotti.id_iva,tb_prodotti.id_categoria,tb_prodotti.id_um,tb_prodotti.escludi_fiscale,tb_prodotti.abilitato,tb_prodotti.scorta_min,tb_prodotti.scorta_max,tb_prodotti.esistenza,tb_prodotti.pezzixconf,tb_prodotti.peso,tb_prodotti.note,tb_prodotti.show_as_button,tb_prodotti.categoria1,tb_prodotti.categoria2,tb_prodotti.categoria3,tb_prodotti.categoria4,tb_prodotti.categoria5,tb_prodotti.imagebutton,tb_prodotti.a_peso,tb_prodotti.menu,tb_prodotti.tipo_menu,tb_prodotti.prodotto_civetta,tb_prodotti.turno_immediato,"
                        + strListinoPrice
                        + ",tb_prodotti.outofstock,tb_prodotti.outofstock_modified,tb_prodotti.qta_min_vendita,tb_prodotti.importo_minimo_vendita,tb_prodotti.moltiplicatore_qta,tb_prodotti.menu_sezioni_mode,tb_prodotti.menu_multimax,tb_prodotti.menu_value_type,tb_prodotti.descrizione_comanda,tb_prodotti.magazzino,tb_prodotti.tipo_codici_bilancia FROM tb_prodotti"
                        + (joinType == Configurazione.PRESA_COMANDA_LISTINO_SALA_IMPORTO ? " INNER JOIN " : " LEFT JOIN ")
                        + (listino.isScalare() ? "(SELECT DISTINCT id_listino,id_prodotto FROM cl_fasce_prezzi) as cl_prezzi" : "cl_prezzi")
                        + " ON tb_prodotti._id = cl_prezzi.id_prodotto AND cl_prezzi.id_listino=" + listino.getId()
                        + " WHERE (codice LIKE ? OR descrizione LIKE ?) AND abilitato = 1 ORDER BY descrizione";
                // The search text is wrapped for a contains match and passed as a bind argument,
                // not concatenated into the SQL. For example, "pizza" becomes "%pizza%" for both
                // LIKE tests.
                String strLike = "%" + strSearch + "%";
                cProdotti = rawQuery(strQuery, new String[]{strLike, strLike});
                while (cProdotti.moveToNext()) {
                    // The positional reads follow this SELECT's column order, which differs from
                    // the category query because id_categoria sits at index 5. They also use a
                    // different Prodotto constructor, with no PulsanteProdotto. Columns after the
                    // price are again read by name.
                    Prodotto prodotto = new Prodotto(cProdotti.getInt(0), cProdotti.getString(1), cProdotti.getString(2), cProdotti.getString(3), cProdotti.getInt(4), cProdotti.getInt(5), cProdotti.getInt(6), cProdotti.getInt(7), cProdotti.getInt(8), cProdotti.getDouble(9), cProdotti.getDouble(10), cProdotti.getDouble(11), cProdotti.getDouble(12), cProdotti.getDouble(13), cProdotti.getString(14), cProdotti.getInt(15), 0.0d, cProdotti.getInt(16), cProdotti.getInt(17), cProdotti.getInt(18), cProdotti.getInt(19), cProdotti.getInt(20), cProdotti.getString(21), cProdotti.getInt(22), cProdotti.getInt(23), cProdotti.getInt(25), cProdotti.getInt(26), cProdotti.getDouble(27), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("outofstock")) == 1, cProdotti.getString(cProdotti.getColumnIndexOrThrow("outofstock_modified")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("qta_min_vendita")), cProdotti.getDouble(cProdotti.getColumnIndexOrThrow("importo_minimo_vendita")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("moltiplicatore_qta")), cProdotti.getString(cProdotti.getColumnIndexOrThrow("descrizione_comanda")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("magazzino")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("tipo_codici_bilancia")));
                    lProdotts.add(prodotto);
                    if (prodotto.isMenu()) {
                        MenuAbstract menuAbstract = getMenuByProductId(prodotto, cProdotti.getInt(cProdotti.getColumnIndexOrThrow("tipo_menu")), listino.getId(), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("menu_multimax")) == 1, cProdotti.getInt(cProdotti.getColumnIndexOrThrow("menu_sezioni_mode")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("menu_value_type")));
                        prodotto.setMenu(menuAbstract);
                    }
                }
            } catch (Exception e) {
                manageError(e);
                if (cProdotti != null) {
                    cProdotti.close();
                }
                // As in the category overload, an error returns null, not a partial or empty list.
                return null;
            }
            if (cProdotti != null) {
                cProdotti.close();
            }
            return lProdotts;
        } catch (Throwable th) {
            if (cProdotti != null) {
                cProdotti.close();
            }
            throw th;
        }
    }

    /**
     * Inserts a reason only when no row already has the same descrizione. The method is
     * synchronized, so two calls on this handler cannot both see a count of 0 and insert twice.
     * Errors are passed to manageError and nothing is returned, so callers are not told whether
     * the insert happened.
     */
    public synchronized void createMotivazione(String descrizione) {
        Cursor cMotivazioni = null;
        try {
            try {
                String queryMotivazioni = MotivazioniTable.select().append(" WHERE ").append("descrizione").append(" = ?").toString();
                cMotivazioni = rawQuery(queryMotivazioni, new String[]{descrizione});
                if (cMotivazioni.getCount() == 0) {
                    // A writable database is requested only when an insert is actually needed.
                    SQLiteDatabase db = getWritableDatabase();
                    // With CONFLICT_REPLACE, a row that
                    // violates a constraint on the table replaces the existing row instead of
                    // failing.
                    db.insertWithOnConflict("tb_motivazioni", null, MotivazioniTable.cv(descrizione), SQLiteDatabase.CONFLICT_REPLACE);
                }
                if (cMotivazioni != null) {
                    cMotivazioni.close();
                }
            } catch (Exception e) {
                manageError(e);
                if (cMotivazioni != null) {
                    cMotivazioni.close();
                }
            }
        } catch (Throwable th) {
            if (cMotivazioni != null) {
                cMotivazioni.close();
            }
            throw th;
        }
    }



    //region methods POS
    /*****************************************
     *
     *
     * methods POS
     *
     *
     ****************************************/
    public boolean savePos(ArrayList<AbstractPosCF> list) {
        try {
            getWritableDatabase().delete("tb_conf_pos", "_id > 0", null);
            for (AbstractPosCF obj : list) {
                long result = getWritableDatabase().insertWithOnConflict("tb_conf_pos", null, ConfPosTable.cv(obj, mContext), SQLiteDatabase.CONFLICT_REPLACE);
                if (result < 0)
                    return false;
            }
        } catch (Exception e) {
            manageError(e);
            return false;
        }
        return true;
    }
    //endregion

    //region methods motivazioni

    public ArrayList<String> getMotivazioniList() {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = rawQuery(MotivazioniTable.select().toString());
            while (cursor.moveToNext())
                list.add(MotivazioniTable.cursor(cursor));

        } catch (Exception e) {
            manageError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }
    //endregion

    //region methods activation
    public ActivationObject getActivationObject() {
        try (Cursor cursor = rawQuery(ActivationTable.select().toString())) {
            if (cursor.moveToNext()) {
                return ActivationTable.cursor(cursor);
            }
        } catch (Exception e) {
            manageError(e);
        }

        return null;
    }
    //endregion

    //region methods camerieri
    public Cameriere getCameriereByPsw(String psw) {
        Cameriere cameriere = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery(CamerieriTable.select().append(" WHERE ").append("password").append(" = ? LIMIT 1").toString(), psw);
            while (cursor.moveToNext()) {
                cameriere = CamerieriTable.cursor(cursor);
            }
        } catch (Exception e) {
            manageError(e);
            cameriere = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return cameriere;
    }
    //endregion

    //region error and upgrade db
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DBHelper.upgradeDatabase(db, mContext, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DBHelper.onDowngrade(mContext, db, oldVersion, newVersion);
    }

    private void manageError(Exception e) {
        DBHelper.manageError(e, mContext);
    }
    //endregion

    //region Resyncronize DB
    public synchronized boolean resyncStpComande(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_stp_comande", "_id <> 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_stp_comande")
                    .append(" (")
                    .append(TextUtils.join(",", StpComandeTable.COLUMNS))
                    .append(") ")
                    .append("VALUES (?,?,?,?,?,?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;

            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("IdStampante"));
                sqLiteStatement.bindString(2, obj.getString("Descrizione"));
                sqLiteStatement.bindLong(3, obj.getInt("IdModelloComanda"));
                sqLiteStatement.bindString(4, obj.getString("IpAddress"));
                sqLiteStatement.bindLong(5, obj.getInt("IdPuntoCassa"));
                sqLiteStatement.bindLong(6, obj.getInt("ReportType"));
                sqLiteStatement.bindLong(7, obj.getInt("TextSize"));
                sqLiteStatement.bindLong(8, obj.getInt("Beep"));

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncSale(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_sale", "_id > 0", null);
            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_sale")
                    .append(" (")
                    .append(TextUtils.join(",", SaleTable.COLUMNS))
                    .append(") ")
                    .append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;

            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("IdSala"));
                sqLiteStatement.bindString(2, obj.getString("Descrizione"));
                sqLiteStatement.bindDouble(3, obj.getDouble("Coperto"));
                sqLiteStatement.bindLong(4, obj.getInt("IdListino"));
                sqLiteStatement.bindLong(5, obj.getInt("IdPuntoVendita"));
                sqLiteStatement.bindLong(6, obj.getInt("CopertoObbligatorio"));
                sqLiteStatement.bindLong(7, obj.has("flag_vis_sala_coperti") ? obj.getInt("flag_vis_sala_coperti") : 1);
                sqLiteStatement.bindLong(8, obj.has("flag_vis_sala_totale") ? obj.getInt("flag_vis_sala_totale") : 1);
                sqLiteStatement.bindLong(9, obj.has("flag_vis_sala_ultima_operazione") ? obj.getInt("flag_vis_sala_ultima_operazione") : 1);
                sqLiteStatement.bindLong(10, obj.has("flag_vis_sala_timer_apertura") ? obj.getInt("flag_vis_sala_timer_apertura") : 1);
                sqLiteStatement.bindLong(11, obj.has("flag_vis_sala_conti") ? obj.getInt("flag_vis_sala_conti") : 1);
                sqLiteStatement.bindLong(12, obj.has("flag_vis_sala_turni") ? obj.getInt("flag_vis_sala_turni") : 1);
                sqLiteStatement.bindLong(13, obj.has("tipo_assegnazione_servizio") ? obj.getInt("tipo_assegnazione_servizio") : 0);

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncCoperti(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_coperti_servizio", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_coperti_servizio")
                    .append(" (")
                    .append(TextUtils.join(",", CopertiServiziTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("Id"));
                sqLiteStatement.bindLong(2, obj.getInt("Tipo"));
                sqLiteStatement.bindLong(3, obj.getInt("IdAliquota"));

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncCopertiSale(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_sale_coperti", "idCoperto > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_sale_coperti")
                    .append(" (")
                    .append(TextUtils.join(",", SaleCopertiTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("IdCoperto"));
                sqLiteStatement.bindLong(2, obj.getInt("IdSala"));
                sqLiteStatement.bindDouble(3, obj.getDouble("Importo"));
                sqLiteStatement.bindDouble(4, obj.getDouble("Percentuale"));

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncCopertiTraduzioni(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_traduzioni_coperti_servizi", "id_cop_servi > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_traduzioni_coperti_servizi")
                    .append(" (")
                    .append(TextUtils.join(",", TraduzioniCopertiServiziTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("IdCoperto"));
                sqLiteStatement.bindString(2, obj.getString("Lingua"));
                sqLiteStatement.bindString(3, obj.getString("Descrizione"));

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncCamerieri(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_camerieri", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_camerieri")
                    .append(" (")
                    .append(TextUtils.join(",", CamerieriTable.COLUMNS))
                    .append(") ")
                    .append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("IdCameriere"));
                sqLiteStatement.bindString(2, obj.getString("Nominativo"));
                sqLiteStatement.bindLong(3, obj.getInt("AbilitatoAltriTavoli"));
                sqLiteStatement.bindLong(4, obj.getInt("AbilitatoAnnullaComande"));
                sqLiteStatement.bindString(5, obj.getString("Password"));
                sqLiteStatement.bindLong(6, obj.getInt("AbilitatoPreconto"));
                sqLiteStatement.bindLong(7, obj.getInt("AbilitatoSvuotaTavoli"));
                sqLiteStatement.bindLong(8, obj.getInt("AbilitatoDividiTavoli"));
                sqLiteStatement.bindLong(9, obj.getInt("AbilitatoSpostaTavoli"));
                sqLiteStatement.bindLong(10, obj.getInt("AbilitatoUnisciTavoli"));
                sqLiteStatement.bindLong(11, obj.getInt("AbilitatoMessaggi"));
                sqLiteStatement.bindLong(12, obj.getInt("ModificaProdotto"));
                sqLiteStatement.bindLong(13, obj.getInt("EliminaProdotto"));
                sqLiteStatement.bindLong(14, obj.getInt("RistampaComanda"));
                sqLiteStatement.bindLong(15, obj.getInt("StampaTurni"));
                sqLiteStatement.bindLong(16, obj.getInt("ChiediPasswordTavolo"));
                sqLiteStatement.bindLong(17, obj.getInt("MessaggiPersonalizzati"));
                sqLiteStatement.bindLong(18, obj.getInt("Varianti"));
                sqLiteStatement.bindLong(19, obj.getInt("VariantiPersonalizzate"));
                sqLiteStatement.bindLong(20, obj.getInt("Commenti"));
                sqLiteStatement.bindLong(21, obj.getInt("CommentiPersonalizzati"));
                sqLiteStatement.bindLong(22, obj.getInt("Turni"));
                sqLiteStatement.bindLong(23, obj.has("SaltaCoperto") ? obj.getInt("SaltaCoperto") : 0);
                sqLiteStatement.bindLong(24, obj.has("GestioneTurni") ? obj.getInt("GestioneTurni") : 0);
                sqLiteStatement.bindLong(25, obj.has("GestionePrenotazione") ? obj.getInt("GestionePrenotazione") : 0);
                sqLiteStatement.bindLong(26, obj.has("CambiaStatoPrenotazione") ? obj.getInt("CambiaStatoPrenotazione") : 0);
                sqLiteStatement.bindLong(27, obj.has("AssegnaPrenotazioni") ? obj.getInt("AssegnaPrenotazioni") : 0);
                sqLiteStatement.bindLong(28, obj.has("StampaAnnulloComanda") ? obj.getInt("StampaAnnulloComanda") : 2);
                sqLiteStatement.bindLong(29, obj.has("ModificaMovTras") ? obj.getInt("ModificaMovTras") : 0);
                sqLiteStatement.bindLong(30, obj.has("flag_add_variante_zero") ? obj.getInt("flag_add_variante_zero") : 1);
                sqLiteStatement.bindLong(31, obj.has("flag_vis_sala_coperti") ? obj.getInt("flag_vis_sala_coperti") : 1);
                sqLiteStatement.bindLong(32, obj.has("flag_vis_sala_totale") ? obj.getInt("flag_vis_sala_totale") : 1);
                sqLiteStatement.bindLong(33, obj.has("flag_vis_sala_ultima_operazione") ? obj.getInt("flag_vis_sala_ultima_operazione") : 1);
                sqLiteStatement.bindLong(34, obj.has("flag_vis_sala_timer_apertura") ? obj.getInt("flag_vis_sala_timer_apertura") : 1);
                sqLiteStatement.bindLong(35, obj.has("flag_vis_sala_conti") ? obj.getInt("flag_vis_sala_conti") : 1);
                sqLiteStatement.bindLong(36, obj.has("flag_vis_sala_turni") ? obj.getInt("flag_vis_sala_turni") : 1);
                sqLiteStatement.bindString(37, obj.has("richiedi_motivazione") ? obj.getString("richiedi_motivazione") : "00000");
                if (obj.has("sale") && !obj.isNull("sale"))
                    sqLiteStatement.bindString(38, obj.getString("sale"));
                else
                    sqLiteStatement.bindNull(38);
                sqLiteStatement.bindLong(39, obj.has("flag_proponi_varianti_automatico") ? obj.getInt("flag_proponi_varianti_automatico") : 0);
                sqLiteStatement.bindLong(40, obj.has("consulta_esistenza") ? obj.getInt("consulta_esistenza") : 0);
                sqLiteStatement.bindLong(41, obj.has("stampa_comanda") ? obj.getInt("stampa_comanda") : 0);
                sqLiteStatement.bindLong(42, obj.has("flag_gestione_pin") ? obj.getInt("flag_gestione_pin") : 0);
                sqLiteStatement.bindLong(43, obj.has("stampa_scontrino") ? obj.getInt("stampa_scontrino") : 0);
                sqLiteStatement.bindLong(44, obj.has("pagamenti_elettronici") ? obj.getInt("pagamenti_elettronici") : 0);

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncVariantiPrezzi(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("tb_prezzi_varianti", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_prezzi_varianti")
                    .append(" (")
                    .append(TextUtils.join(",", VariantiPriceTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("Id"));
                sqLiteStatement.bindLong(2, obj.getInt("IdVariante"));
                sqLiteStatement.bindLong(3, obj.getInt("IdListino"));
                sqLiteStatement.bindDouble(4, obj.getDouble("Importo"));
                sqLiteStatement.bindString(5, obj.getString("Updated"));

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public synchronized boolean resyncPrezziListino(JSONArray results) {
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            db.delete("cl_prezzi", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("cl_prezzi")
                    .append(" (")
                    .append(TextUtils.join(",", PriceTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?,?,?,?,?,?,?);");

            sqLiteStatement = db.compileStatement(sql.toString());

            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);

                sqLiteStatement.bindLong(1, obj.getInt("Id"));
                sqLiteStatement.bindLong(2, obj.getInt("IdProdotto"));
                sqLiteStatement.bindLong(3, obj.getInt("IdListino"));
                sqLiteStatement.bindDouble(4, obj.getDouble("Importo"));
                sqLiteStatement.bindDouble(5, obj.getDouble("Sconto1"));
                sqLiteStatement.bindDouble(6, obj.getDouble("Sconto2"));
                sqLiteStatement.bindDouble(7, obj.getDouble("Sconto3"));
                sqLiteStatement.bindDouble(8, obj.getDouble("Sconto4"));
                sqLiteStatement.bindLong(9, obj.getInt("Ivato"));

                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }
    //endregion

    /*
     * Replaces the contents of local SQLite tables with rows built from JSON payloads, one table per
     * public resync method. Every method follows the same path: take the writable database, check the
     * connection lock, then inside one transaction clear the target table, compile one INSERT OR
     * REPLACE statement, and bind and execute it once per JSON element. All methods lock the same
     * DBHandler monitor, either through a synchronized block or the synchronized modifier, so two
     * resyncs never run at once on one instance. A method returns true once every element has been bound and
     * inserted. When a JSON lookup or insert throws, it returns false after handing the exception to
     * manageError, and the transaction is rolled back, so the table keeps its old rows.
     */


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

                db.beginTransaction();
                // The where clause removes every row with a positive _id and leaves any row whose
                // _id is zero or negative.
                db.delete("cl_fasce_prezzi", "_id > 0", null);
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
                db.setTransactionSuccessful();
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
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

                db.beginTransaction();
                db.delete("tb_forme_pagamento_one", "_id > 0", null);

                // Compiled once and reused for every element.
                // FormePagamentoOneTable.createStatment must bind every placeholder that
                // insertScript declares.
                SQLiteStatement stmt = db.compileStatement(FormePagamentoOneTable.insertScript());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject product = array.getJSONObject(i);
                    FormePagamentoOneTable.createStatment(stmt, product);
                    stmt.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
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
                db.beginTransaction();
                db.delete("tb_forme_pagamento_two", "_id > 0", null);

                SQLiteStatement stmt = db.compileStatement(FormePagamentoTwoTable.insertScript());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject product = array.getJSONObject(i);
                    FormePagamentoTwoTable.createStatment(stmt, product);
                    stmt.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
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
                db.beginTransaction();
                db.delete("tb_configuration", "_id > 0", null);
                // The thirteen placeholders must match both the length of
                // ConfigurationTable.COLUMNS and the bind indexes 1 to 13 below. Adding a column
                // means changing all three.
                String conf_query = "INSERT OR REPLACE INTO tb_configuration (" + TextUtils.join(",", ConfigurationTable.COLUMNS) + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";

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
                db.setTransactionSuccessful();
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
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
            db.beginTransaction();
            db.delete("tb_prodotti_menu", "_id > 0", null);
            // The three placeholders are bound as _id, IdMenu and IdProd, so
            // ProductsMenuTable.COLUMNS must list the columns in that order.
            String query = "INSERT OR REPLACE INTO tb_prodotti_menu (" + TextUtils.join(",", ProductsMenuTable.COLUMNS) + ") VALUES (?,?,?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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
            db.beginTransaction();
            db.delete("tb_sezioni_prodotti_menu", "_id > 0", null);
            // The placeholder list is generated from the column count. For seven columns, repeat
            // yields "?,?,?,?,?,?," and the trailing "?" makes seven. The loop binds indexes 1 to
            // 7, so the list must have at least seven entries, or binding a missing index throws.
            String query = "INSERT OR REPLACE INTO tb_sezioni_prodotti_menu (" + TextUtils.join(",", SezioneProdottiMenuTable.COLUMNS) + ") VALUES (" + StringUtils.repeat("?,", SezioneProdottiMenuTable.COLUMNS.length - 1) + "?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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
            db.beginTransaction();
            db.delete("tb_sezioni_menu", "_id > 0", null);
            // The six placeholders follow SezioniMenuTable.COLUMNS: Id, IdMenu, Descrizione,
            // MaxProdotti, MinProdotti, Ordinamento.
            String query = "INSERT OR REPLACE INTO tb_sezioni_menu (" + TextUtils.join(",", SezioniMenuTable.COLUMNS) + ") VALUES (?,?,?,?,?,?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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
                db.beginTransaction();
                // Unlike the other resyncs, this delete removes only rows whose trasmesso is 1.
                // Rows with any other trasmesso value stay and sit alongside the incoming remote
                // rows.
                db.delete("tb_movimenti_risto", "_id > 0 AND trasmesso = 1", null);
                String query = MovimentiRistoTable.insertScript();

                SQLiteStatement stmt = db.compileStatement(query);
                // Passing 0 as the parent id makes every top-level element store a NULL parent.
                syncMovimentiRemoti(stmt, array, 0);
                db.setTransactionSuccessful();
            } catch (Exception exception) {
                manageError(exception);
                return false;
            } finally {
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
            db.beginTransaction();
            db.delete("tb_pulsanti_prodotti", "_id > 0", null);
            // The seven placeholders are bound in PulsantiProdottiTable.COLUMNS order: Id,
            // IdProdotto, BackgroundColor, Ordinamento, IdCategoria, RigaVuota, ForegroundColor.
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_pulsanti_prodotti (" + TextUtils.join(",", PulsantiProdottiTable.COLUMNS) + ") values(?,?,?,?,?,?,?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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

            db.beginTransaction();
            db.delete("tb_categorie", "_id > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_categorie(" + TextUtils.join(",", RaggruppamentoPulsantiTable.COLUMNS) + ") values(?,?,?,?,?,?,?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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
            db.beginTransaction();
            db.delete("tb_varianti", "_id > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_varianti (" + TextUtils.join(",", VariantiTable.COLUMNS) + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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
            db.beginTransaction();
            // This table is cleared by filtering on id_variante instead of _id, so only rows with
            // a positive variant id are removed.
            db.delete("tb_varianti_tipo", "id_variante > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_varianti_tipo (" + TextUtils.join(",", VariantiTipoTable.COLUMNS) + ") VALUES (?,?,?);";
            SQLiteStatement stmte = db.compileStatement(query_addPulsantiProdotti);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                stmte.bindLong(1, object.getInt("IdVariante"));
                stmte.bindLong(2, object.getInt("Tipo"));
                stmte.bindDouble(3, object.getDouble("Importo"));
                stmte.executeInsert();
                stmte.clearBindings();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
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
            db.beginTransaction();
            // As with the variant types, the delete filters on id_variante, so rows with a zero or
            // negative variant id are kept.
            db.delete("tb_varianti_prodotti", "id_variante > 0", null);
            String query_addPulsantiProdotti = "INSERT OR REPLACE INTO tb_varianti_prodotti (" + TextUtils.join(",", VariantiProdottiTable.COLUMNS) + ") VALUES (?,?,?);";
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
            db.setTransactionSuccessful();
        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /*
     * Replaces locally cached data with JSON arrays: comments, products, deposits, table accounts,
     * price-list schedules and time bands, bookings, price lists, tables and shift progress. Every
     * resync method follows the same steps: get the writable database, give up if it is locked, begin
     * a transaction, delete the old rows, and compile one INSERT OR REPLACE whose column list comes
     * from a table class's COLUMNS array. It then binds and executes that statement once per JSON
     * element. All these methods are synchronized on the same handler, so two of them never run at
     * once through one instance. Failures go to manageError, roll the transaction back and are
     * reported as false, except in resyncAvanzamentoTurni, which returns nothing.
     */


    //Resync Commenti
    public synchronized boolean resyncCommenti(JSONArray commenti) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Returns false without deleting or inserting anything when the connection is already
            // locked by this thread or another one.
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                return false;
            } else {
                db.beginTransaction();
                // Removes every row with a positive _id; rows whose _id is zero or negative
                // survive the resync.
                db.delete("tb_commenti", "_id > 0", null);

                // The VALUES list has exactly two placeholders, so CommentiTable.COLUMNS must name
                // two columns, in the order bound below: the id first, then the description.
                String sql = "INSERT OR REPLACE INTO tb_commenti (" + TextUtils.join(",", CommentiTable.COLUMNS) + ") VALUES (?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            // Any JSON or SQLite exception from the loop ends up here, so later elements are not
            // inserted.
            manageError(exception);
            return false;
        } finally {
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
                db.beginTransaction();
                db.delete("tb_prodotti", "_id > 0", null);

                // Builds one placeholder per column: COLUMNS.length - 1 copies of "?," plus a
                // final "?". For the 43 indexes bound below, COLUMNS must hold 43 names, giving 42
                // copies of "?," and one "?".
                String sql = "INSERT OR REPLACE INTO tb_prodotti (" + TextUtils.join(",", ProductsTable.COLUMNS) + ") VALUES( " + StringUtils.repeat("?,", ProductsTable.COLUMNS.length - 1) + "?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // Only deposits whose id_venban points at a tb_movimenti_risto row with trasmesso = 1
            // are removed; deposits linked to other movements stay in the table.
            db.delete("tb_venban_acconto", "_id > 0 AND id_venban IN (SELECT _id FROM tb_movimenti_risto WHERE trasmesso = 1)", null);

            // Eight placeholders, matching the eight bindings in the loop, so
            // VenbanAccontoTable.COLUMNS must list eight columns in that order.
            String sql = "INSERT OR REPLACE INTO tb_venban_acconto (" + TextUtils.join(",", VenbanAccontoTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // All table accounts with a positive _id are cleared before the new list is inserted.
            db.delete("tb_tavolo_conti", "_id > 0", null);

            // Twelve placeholders, one per binding below, so TavoloContiTable.COLUMNS must name
            // twelve columns in this order.
            String sql = "INSERT OR REPLACE INTO tb_tavolo_conti (" + TextUtils.join(",", TavoloContiTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // Clears every schedule with a positive _id before the new schedules are inserted.
            db.delete("tb_pianificazione_listini", "_id > 0", null);

            String sql = "INSERT OR REPLACE INTO tb_pianificazione_listini (" + TextUtils.join(",", PianificazioneListiniTable.COLUMNS) + ") VALUES(?,?,?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // Both the bookings and their table links are cleared, so a booking removed on the
            // other side leaves no orphaned links behind.
            db.delete("tb_booking", "_id > 0", null);
            db.delete("tb_booking_tavoli", "_id > 0", null);

            String sql = "INSERT OR REPLACE INTO tb_booking (" + TextUtils.join(",", BookingTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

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
                stmt.bindDouble(12, obj.getDouble("acconto"));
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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // Clears every band with a positive _id before the new bands are inserted.
            db.delete("tb_fasce_pianificazione_listini", "_id > 0", null);

            // Four placeholders, matching the four bindings, so
            // PianificazioneListiniFasceTable.COLUMNS must list exactly four columns.
            String sql = "INSERT OR REPLACE INTO tb_fasce_pianificazione_listini (" + TextUtils.join(",", PianificazioneListiniFasceTable.COLUMNS) + ") VALUES(?,?,?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // Clears every price list with a positive _id before the new lists are inserted.
            db.delete("tb_listini", "_id > 0", null);

            String sql = "INSERT OR REPLACE INTO tb_listini (" + TextUtils.join(",", ListiniTable.COLUMNS) + ") VALUES(?,?,?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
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

            db.beginTransaction();
            // Only the shift-progress rows of the given table are removed; rows for other tables
            // are left untouched.
            db.delete("tb_avanza_turni_tavoli", "id_tavolo=" + tavolo.getId(), null);

            String sql = "INSERT OR REPLACE INTO tb_avanza_turni_tavoli (" + TextUtils.join(",", AvanzaTurniTavoliTable.COLUMNS) + ") VALUES (?,?,?);";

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

            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
        } finally {
            db.endTransaction();
        }
    }

    //Resync Tavoli
    public synchronized boolean resyncTavoli(JSONArray tavoli) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
                return false;

            db.beginTransaction();
            // Clears every table with a positive _id; shift-progress rows are cleared per table
            // inside the loop instead.
            db.delete("tb_tavoli", "_id > 0", null);

            String sql1 = "INSERT OR REPLACE INTO tb_avanza_turni_tavoli (" + TextUtils.join(",", AvanzaTurniTavoliTable.COLUMNS) + ") VALUES (?,?,?);";
            String sql = "INSERT OR REPLACE INTO tb_tavoli (" + TextUtils.join(",", TavoliTable.COLUMNS) + ") VALUES(?,?,?,?,?,?,?,?,?,?,?);";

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
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            manageError(exception);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
