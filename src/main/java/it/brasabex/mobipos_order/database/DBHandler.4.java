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
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import it.brasabex.mobipos_order.database.varianti.VariantiPriceTable;
import it.brasabex.mobipos_order.evalue.ExtraType;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.RigaVenditaAbstract;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.extra.Variante;
import it.brasabex.mobipos_order.models.extra.VariantiIngredienti;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

/**
 * Helper for the app's SQLite database; the methods below share only the database reached through
 * rawQuery and getWritableDatabase, and need no particular call order.
 */
public class DBHandler extends SQLiteOpenHelper {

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

}
