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
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;
import it.brasabex.mobipos_order.database.tavoli.TavoliTable;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.Turno;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;

public class DBHandler extends SQLiteOpenHelper {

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
     * idTavolo is 1, the query depends on the price list: it is formatted with the list id, and
     * scalare lists use the FASCE variant. Any other idTavolo uses the query without prices.
     */
    private String getIdCatByIdListAndProd(int idTavolo, Listino idListino) {
        ArrayList<Integer> idsCat = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DBHandler.this.rawQuery(idTavolo == 1 ? //
                            MessageFormat.format((idListino.isScalare() ? DBHelper.SELECT_CATEGORY_TO_SHOW_FASCE : DBHelper.SELECT_CATEGORY_TO_SHOW).toString(), idListino.getId()) : //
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
    public TreeNode<RaggruppamentoPulsante> getCategorie(Listino listino, int idTavolo) {
        return getCategorie(new TreeNode<>(), DBHandler.this.checkIfRaggruppamentiPadre(), DBHandler.this.getIdCatByIdListAndProd(idTavolo, listino));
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
                    DBHandler.this.updateStatoTavolo(5, c.getInt(0), c2.getInt(0));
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
}
