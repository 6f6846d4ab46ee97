/*
 * Configuration for a protocol-17 terminal, built either from a JSON object or from explicit
 * fields. It holds the cash-desk and device ids plus a command timeout. The interface getters map
 * onto the base class's ip and port, and getConf writes the two ids back into the parameter JSON.
 */
package it.brasabex.mobipos_order.models.configuration.pos;

import it.brasabex.eletronicpayment.protocol17.models.IConfiguration17;
import it.brasabex.mobipos_order.models.model.ModelloPos;
import it.brasabex.mobipos_order.utils.DebugLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class EPay17 extends AbstractPosCF implements IConfiguration17{
    /*Nome delle chiavi per leggere il json*/
    private final static String JS_ID_CASSA = "ingenico17_cassa";
    private final static String JS_ID_DEV = "ingenico17_device";

    private final String idCassa, idDev;
    private int timeOutSo;

    public EPay17(int id, ModelloPos modello,  String descrizione, String ip, int porta, JSONObject json) {
        super(id, modello, descrizione, ip,porta,json.optInt(JS_COPIE, 0), json);
        idCassa = json.optString(JS_ID_CASSA, "");
        idDev = json.optString(JS_ID_DEV, "");
        // The timeout starts at 0, is never read from JSON, and changes only through
        // setTimeoutComando.
        timeOutSo = 0;
    }

    public EPay17(int id, ModelloPos modello,  String descrizione, String ip, int porta, int copie, String idCassa, String idDev) {
        // Starts from an empty JSON object, so getConf later holds only the two ids and no copy
        // count.
        super(id, modello, descrizione, ip,porta,copie, new JSONObject());
        this.idCassa = idCassa;
        this.idDev = idDev;
        timeOutSo = 0;
    }

    @Override
    public JSONObject getConf() {
        // Puts the ids into the object stored as jspParm itself, so each call rewrites those keys
        // on that object and returns it.
        JSONObject json = super.getConf();
        try {
            json.put(JS_ID_CASSA, idCassa);
            json.put(JS_ID_DEV, idDev);
        } catch (JSONException e) {
            DebugLogger.getInstance().writeException(e);
        }
        return json;
    }

    @Override
    public String getIDcassa() {
        return idCassa;
    }

    @Override
    public String getIDdev() {
        return idDev;
    }

    @Override
    public String getIPdev() {
        return getIp();
    }

    @Override
    public int getPortadev() {
        return getPorta();
    }

    @Override
    public int getTimeoutComando() {
        return timeOutSo;
    }

    @Override
    public void setTimeoutComando(int timeout) {
        timeOutSo = timeout;
    }
}
