/*
 * Reads and writes the order app's local SQLite data: menu sections with their products, the
 * product rows of a menu line, comments, messages, StpComanda records, custom variants, and
 * restaurant movement rows keyed by table, room and bill number. Read methods run a raw query,
 * turn each cursor row into a model object and close their cursors in finally. Write methods build
 * ContentValues and call insert, update or delete on the writable database. Errors go to
 * manageError, after which most readers return null. getMenuItemsRow relies on getSezioniMenuById
 * to tell section items apart from modifier rows.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LongSparseArray;
import it.brasabex.mobipos_order.models.Commento;
import it.brasabex.mobipos_order.models.Messaggio;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.models.extra.Variante;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

public class DBHandler extends SQLiteOpenHelper {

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
                        baseValue = (product.getMenu().getTipoMenu() == 3) ? qtyBase : qtyBase / mr.getQty();
                        baseValue = Precision.round(baseValue, 0, 4);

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
                    baseValue = (product.getMenu().getTipoMenu() == 3) ? qtyBase : qtyBase / mr.getQty();
                    baseValue = Precision.round(baseValue, 0, 4);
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
}
