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
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.PianificazioneListini;
import it.brasabex.mobipos_order.models.PriceListino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.PulsanteProdotto;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;
import it.brasabex.mobipos_order.models.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos_order.models.menu.MenuEsplosioneComposizione;
import it.brasabex.mobipos_order.models.menu.MenuMix;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class DBHandler extends SQLiteOpenHelper {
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
        if (type == 0) {
            try {
                return new MenuEsplosioneComposizione(type, prodotto, fk_listino_risto);
            } catch (Exception e) {
                manageError(e);
                // The fallback constructor sits outside the try, so if it also throws, the
                // exception reaches the caller.
                return new MenuEsplosioneComposizione(-1, prodotto, fk_listino_risto);
            }
        }
        if (type == 1 || type == 2 || type == 3) {
            try {
                return new MenuComposizioneGuidata(type, prodotto, fk_listino_risto, multimax, sezioni_mode);
            } catch (Exception e2) {
                manageError(e2);
                return new MenuEsplosioneComposizione(-1, prodotto, fk_listino_risto);
            }
        }
        try {
            if (type == 4) {
                return new MenuMix(type, prodotto, fk_listino_risto, ValueType);
            }
            return new MenuEsplosioneComposizione(-1, prodotto, fk_listino_risto);
        } catch (Exception e3) {
            manageError(e3);
            return new MenuEsplosioneComposizione(-1, prodotto, fk_listino_risto);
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
            PriceListino priceListino = new PriceListino(listino, price);
            return priceListino;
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
                        + idCategoria + (joinType == 1 ? " INNER JOIN " : " LEFT JOIN ")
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
                        + (joinType == 1 ? " INNER JOIN " : " LEFT JOIN ")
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
                    Prodotto prodotto = new Prodotto(cProdotti.getInt(0), cProdotti.getString(1), cProdotti.getString(2), cProdotti.getString(3), cProdotti.getInt(4), cProdotti.getInt(5), cProdotti.getInt(5), cProdotti.getInt(6), cProdotti.getInt(7), cProdotti.getDouble(8), cProdotti.getDouble(9), cProdotti.getDouble(10), cProdotti.getDouble(11), cProdotti.getDouble(12), cProdotti.getString(13), cProdotti.getInt(14), 0.0d, cProdotti.getInt(15), cProdotti.getInt(16), cProdotti.getInt(17), cProdotti.getInt(18), cProdotti.getInt(19), cProdotti.getString(20), cProdotti.getInt(21), cProdotti.getInt(23), cProdotti.getInt(25), cProdotti.getInt(26), cProdotti.getDouble(27), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("outofstock")) == 1, cProdotti.getString(cProdotti.getColumnIndexOrThrow("outofstock_modified")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("qta_min_vendita")), cProdotti.getDouble(cProdotti.getColumnIndexOrThrow("importo_minimo_vendita")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("moltiplicatore_qta")), cProdotti.getString(cProdotti.getColumnIndexOrThrow("descrizione_comanda")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("magazzino")), cProdotti.getInt(cProdotti.getColumnIndexOrThrow("tipo_codici_bilancia")));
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
                    // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that
                    // violates a constraint on the table replaces the existing row instead of
                    // failing.
                    db.insertWithOnConflict("tb_motivazioni", null, MotivazioniTable.cv(descrizione), 5);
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
}
