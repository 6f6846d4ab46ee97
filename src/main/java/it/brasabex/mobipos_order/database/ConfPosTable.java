/*
 * Stores POS configurations in SQLite and converts them between JSON objects, table rows and
 * AbstractPosCF subclasses. JSON enters through insertScript and compileStatement, one object per
 * execution of the prepared statement. cursor() rebuilds the right subclass from a row by its
 * model id, and cv() turns a configuration back into ContentValues. The extra configuration is a
 * JSON string encrypted with CipherController only for the BF_PAY model, so cv() and cursor()
 * apply the same model check.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.controllers.CipherController;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.models.configuration.pos.BfFBPayCf;
import it.brasabex.mobipos_order.models.configuration.pos.DojoCF;
import it.brasabex.mobipos_order.models.configuration.pos.EPay17;
import it.brasabex.mobipos_order.models.model.ModelloPos;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

interface ConfPosTable extends BaseColumns {
    String TABLE_NAME = "tb_conf_pos";
    String CL_DESCRIZIONE = "descrizione";
    String CL_MODELLO = "modello";
    String CL_IP = "ip";
    String CL_PORTA = "porta";
    String CL_COPIE = "copie";
    String CL_CONFIGURAZIONI_AGGIUNTIVE = "configurazione_aggiuntive";
    String CL_IS_LOCAL_CONF = "local_conf";
    /**
     * Holds only id, description and model, not all eight columns, so a query projecting COLUMNS
     * gets no ip, port or configuration.
     */
    String[] COLUMNS = {_ID, CL_DESCRIZIONE, CL_MODELLO};

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} INTEGER NOT NULL, {6} INTEGER NOT NULL, {7} TEXT, {8} INTEGER NOT NULL);", TABLE_NAME, _ID, CL_DESCRIZIONE, CL_MODELLO, CL_IP, CL_PORTA, CL_COPIE, CL_CONFIGURAZIONI_AGGIUNTIVE, CL_IS_LOCAL_CONF);
    }

    static String insertScript() {
        return "INSERT INTO " + TABLE_NAME + " (" + _ID + "," + CL_DESCRIZIONE + "," + CL_MODELLO + "," + CL_IP + "," + CL_PORTA + "," + CL_COPIE + "," + CL_CONFIGURAZIONI_AGGIUNTIVE + "," + CL_IS_LOCAL_CONF + ") values(?,?,?,?,?,?,?,?);";
    }

    /**
     * Binds one JSON object to the statement from insertScript, in its placeholder order 1 to 8.
     * clearBindings drops the previous object's values, so the statement can be reused. _ID,
     * descrizione and modello are required and throw JSONException when absent. ip, porta, copie
     * and the extra configuration fall back to "", 0, 0 and "{}", and local_conf is always bound
     * as 0.
     */
    static void compileStatement(SQLiteStatement sqLiteStatement, JSONObject obj) throws JSONException {
        sqLiteStatement.clearBindings();
        sqLiteStatement.bindLong(1, obj.getLong(_ID));
        sqLiteStatement.bindString(2, obj.getString(CL_DESCRIZIONE));
        sqLiteStatement.bindLong(3, obj.getLong(CL_MODELLO));
        sqLiteStatement.bindString(4, obj.has(CL_IP) ? obj.getString(CL_IP) : "");
        sqLiteStatement.bindLong(5, obj.has(CL_PORTA) ? obj.getLong(CL_PORTA) : 0);
        sqLiteStatement.bindLong(6, obj.has(CL_COPIE) ? obj.getLong(CL_COPIE) : 0);
        sqLiteStatement.bindString(7, obj.has(CL_CONFIGURAZIONI_AGGIUNTIVE) ? obj.getString(CL_CONFIGURAZIONI_AGGIUNTIVE) : "{}");
        sqLiteStatement.bindLong(8, 0);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * Chooses the subclass by the model id read from the row. BF_PAY decrypts its configuration
     * with the Context before parsing and takes no ip or port. DOJO and PROTOCOLLO_17 parse the
     * stored text directly and take ip and port. Any other model returns null, which callers must
     * check, and a null model would make the switch throw NullPointerException.
     */
    static AbstractPosCF cursor(Context context, Cursor cursor) throws JSONException {
        ModelloPos modello = ModelloPos.getModelloByID(cursor.getInt(cursor.getColumnIndexOrThrow(CL_MODELLO)));
        switch (modello) {
            case BF_PAY:
                return new BfFBPayCf(context,
                        cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                        modello,
                        cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                        new JSONObject(CipherController.decryptGCM(cursor.getString(cursor.getColumnIndexOrThrow(CL_CONFIGURAZIONI_AGGIUNTIVE)), context)));
            case DOJO:
                return new DojoCF(
                        cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                        modello,
                        cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(CL_IP)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA)),
                        new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(CL_CONFIGURAZIONI_AGGIUNTIVE))));
            case PROTOCOLLO_17:
                return new EPay17(
                        cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                        modello,
                        cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(CL_IP)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA)),
                        new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(CL_CONFIGURAZIONI_AGGIUNTIVE))));
            default:
                return null;
        }
    }

    static ContentValues cv(AbstractPosCF cf, Context ctx) {
        ContentValues cv = new ContentValues();
        // Omits _ID when the id is 0 or less, so an insert lets SQLite assign the id; for example,
        // a configuration with id 0 gets the next AUTOINCREMENT value.
        if (cf.getId() > 0)
            cv.put(_ID, cf.getId());
        cv.put(CL_DESCRIZIONE, cf.getDescrizione());
        cv.put(CL_IP, cf.getIp());
        cv.put(CL_MODELLO, cf.getModello().getId());
        cv.put(CL_PORTA, cf.getPorta());
        cv.put(CL_COPIE, cf.getCopie());
        String conf = cf.getModello().equals(ModelloPos.BF_PAY) ? CipherController.encryptGCM(cf.getConf().toString(), ctx) : cf.getConf().toString();
        cv.put(CL_CONFIGURAZIONI_AGGIUNTIVE, conf);
        // Writes false, which SQLite stores as 0, the same value compileStatement binds.
        cv.put(CL_IS_LOCAL_CONF, false);
        return cv;
    }
}
