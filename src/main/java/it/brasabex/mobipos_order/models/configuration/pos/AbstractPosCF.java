/*
 * Base for payment-terminal configurations, holding id, model, description, address, port, receipt
 * copy count and the raw JSON parameters, plus a selection flag that can change later. The static
 * factory fromJson reads the model id from a JSON record and picks the subclass to build. For one
 * model it first decrypts the parameter string; for the others it reads the parameters as a nested
 * object. The subclasses built there read their own keys out of that JSON. The enum lists the
 * contexts a terminal can be active in.
 */
package it.brasabex.mobipos_order.models.configuration.pos;

import android.content.Context;

import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.CipherController;
import it.brasabex.mobipos_order.models.model.ModelloPos;

import org.json.JSONObject;

public abstract class AbstractPosCF {
    /**
     * Key for the receipt copy count inside the parameter JSON; the default used when it is
     * missing differs by subclass.
     */
    protected static final String JS_COPIE = "copie_ricevuta_pos";

    protected final int id;
    protected final int porta, copie;
    protected final String descrizione, ip;
    protected final ModelloPos modello;
    protected final JSONObject jspParm;
    /**
     * Only base field that changes after construction; it starts false.
     */
    protected boolean select;

    public AbstractPosCF(int id, ModelloPos pos, String descrizione, String ip, int porta, int copie, JSONObject json) {
        this.id = id;
        this.modello = pos;
        this.descrizione = descrizione;
        this.ip = ip;
        this.porta = porta;
        this.copie = copie;
        this.jspParm = json;
        this.select = false;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getId() {
        return id;
    }

    public ModelloPos getModello() {
        return modello;
    }

    public String getIp() {
        return ip;
    }

    public int getPorta() {
        return porta;
    }

    public int getCopie() {
        return copie;
    }

    public boolean haveChiusura () {
        return modello.haveChiusura();
    }

    /**
     * Receipts are printed only when at least one copy is configured, so a count of 0 or below
     * means none.
     */
    public boolean stampaRicevuta () {
        return getCopie() > 0;
    }

    public JSONObject getConf() {
        return jspParm;
    }

    /**
     * The BF_PAY branch expects jspParm as an encrypted string, passes it with the value from
     * MobiOrderApp.getAo to CipherController.decryptGCM, and parses the result; its ip comes from
     * that decrypted JSON, not from the record. PROTOCOLLO_17 and DOJO read jspParm as a nested
     * object and take ip and porta from the record. getString and getJSONObject throw when jspParm
     * is absent or of the wrong type, while a missing id or porta becomes 0.
     */
    public static AbstractPosCF fromJson(Context ctx, JSONObject json)throws Exception {
        ModelloPos modello = ModelloPos.getModelloByID(json.optInt("modello"));
        switch (modello) {
            case BF_PAY:
                return new BfFBPayCf(ctx, json.optInt("id"), modello, json.optString("descrizione"),
                            new JSONObject(CipherController.decryptGCM(json.getString("jspParm"),
                                    MobiOrderApp.getAo(ctx))));
            case PROTOCOLLO_17:
                return new EPay17(json.optInt("id"), modello, json.optString("descrizione"), json.optString("ip"),
                        json.optInt("porta") ,json.getJSONObject("jspParm"));
            case DOJO:
                return new DojoCF(json.optInt("id"), modello, json.optString("descrizione"), json.optString("ip"),
                        json.optInt("porta") ,json.getJSONObject("jspParm"));
        }

        // Reached for any model without a case above, so the caller gets null rather than an
        // exception.
        return null;
    }

    /**Casistica su cui è attivo il POS*/
    public enum PlateForm {
        PUNTO_CASSA (10),
        ORDER (30);
        private int val;
        PlateForm (int val) {
            this.val = val;
        }
        public int getVal() {
            return val;
        }
    }
}
