/*
 * Serves as the app's single access point to the local SQLite store for the ordering flow. It
 * clears tables, replaces the activation record and purges transmitted movements, and it reads
 * tables, bills, cover and service charges, menu sections, payment methods, POS configurations and
 * rooms. Each reader opens a cursor through the shared rawQuery helper, maps its rows into model
 * objects, and closes the cursor in finally or try-with-resources, so no cursor outlives the call.
 * Failures are never thrown to callers: they go to manageError, and the method returns a fallback
 * such as false, zero, null or an empty or partial list.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import it.brasabex.mobipos_order.database.tavoli.TavoliTable;
import it.brasabex.mobipos_order.database.tavoli.TavoloContiTable;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.CopService;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.PulsanteProdotto;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoAbstract;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.mobipos_order.models.model.ModelloPos;
import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Because it extends SQLiteOpenHelper, getWritableDatabase opens or creates the database on first
 * use, and every method here goes through this one helper instance.
 */
public class DBHandler extends SQLiteOpenHelper {

    /**
     * Passed to the built-in payment method factories and to ConfPosTable.cursor; the readers that
     * build plain models do not use it.
     */
    private final Context mContext;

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

}
