package it.brasabex.mobipos_order.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import it.brasabex.mobipos_order.database.copservizi.CopertiServiziTable;
import it.brasabex.mobipos_order.database.copservizi.SaleCopertiTable;
import it.brasabex.mobipos_order.database.copservizi.TraduzioniCopertiServiziTable;
import it.brasabex.mobipos_order.database.varianti.VariantiPriceTable;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DBHandler extends SQLiteOpenHelper {

    private final Context mContext;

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

            db.delete("tb_stp_comande", "_id <> 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_stp_comande")
                    .append(" (")
                    .append(TextUtils.join(",", StpComandeTable.COLUMNS))
                    .append(") ")
                    .append("VALUES (?,?,?,?,?,?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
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

            db.delete("tb_sale", "_id > 0", null);
            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_sale")
                    .append(" (")
                    .append(TextUtils.join(",", SaleTable.COLUMNS))
                    .append(") ")
                    .append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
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

            db.delete("tb_sale_coperti", "idCoperto > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_sale_coperti")
                    .append(" (")
                    .append(TextUtils.join(",", SaleCopertiTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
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

            db.delete("tb_traduzioni_coperti_servizi", "id_cop_servi > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_traduzioni_coperti_servizi")
                    .append(" (")
                    .append(TextUtils.join(",", TraduzioniCopertiServiziTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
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

            db.delete("tb_camerieri", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_camerieri")
                    .append(" (")
                    .append(TextUtils.join(",", CamerieriTable.COLUMNS))
                    .append(") ")
                    .append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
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

            db.delete("tb_prezzi_varianti", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("tb_prezzi_varianti")
                    .append(" (")
                    .append(TextUtils.join(",", VariantiPriceTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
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

            db.delete("cl_prezzi", "_id > 0", null);

            StringBuilder sql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO ")
                    .append("cl_prezzi")
                    .append(" (")
                    .append(TextUtils.join(",", PriceTable.COLUMNS))
                    .append(") ")
                    .append("values(?,?,?,?,?,?,?,?,?);");

            db.beginTransaction();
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

        } catch (Exception e) {
            manageError(e);
            return false;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }
    //endregion
}
