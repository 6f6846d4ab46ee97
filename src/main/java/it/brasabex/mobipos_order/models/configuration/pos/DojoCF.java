package it.brasabex.mobipos_order.models.configuration.pos;

import it.brasabex.eletronicpayment.dojo.models.DojoConfiguration;
import it.brasabex.mobipos_order.models.model.ModelloPos;

import org.json.JSONObject;

/**
 * ip and porta come from the caller. Missing dojo_* keys become empty strings, but for
 * dojo_end_point.
 */
public class DojoCF extends AbstractPosCF implements DojoConfiguration {
    private final String apiKey, terminalId, terminalStatus, reseller;

    //Nome delle chiavi per leggere il json
    protected final static String JSO_API_KEY = "dojo_api_key";
    protected final static String JSO_TERMINAL_ID = "dojo_terminal_id";
    protected final static String JSO_TERMINAL_STATUS = "dojo_terminal_status";
    protected final static String JSO_RESELLER_ID = "dojo_reseller_id";
    protected final static String JSO_END_POINT = "dojo_end_point";

    public DojoCF(int id, ModelloPos modello, String descrizione, String ip, int porta, JSONObject json) {
        // A missing copies key defaults to 1, so a receipt is printed unless set otherwise.
        super(id, modello, descrizione, ip, porta, json.optInt(JS_COPIE, 1), json);
        apiKey = json.optString(JSO_API_KEY, "");
        terminalId = json.optString(JSO_TERMINAL_ID, "");
        terminalStatus = json.optString(JSO_TERMINAL_STATUS, "");
        reseller = json.optString(JSO_RESELLER_ID, "");
    }

    /**
     * Base URL of the Dojo API: the dojo_end_point key when set, otherwise END_POINT.
     */
    @Override
    public String getEndPoint() {
        return jspParm.optString(JSO_END_POINT, END_POINT);
    }

    @Override
    public String getResellerId() {
        return reseller;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    @Override
    public String getTerminalStatus() {
        return terminalStatus;
    }
}
