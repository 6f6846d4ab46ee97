/*
 * Configuration for a payment terminal whose settings come from an already decrypted JSON object.
 * The constructor reads the API key, auth code, device id, connection mode and payment mode from
 * it, and reads a paired device name from shared preferences. The class supplies the credentials
 * and loggers that the implemented protocol interface asks for. startLocal decides whether a
 * payment runs locally. getUri builds the payment URI from the token, the amount and the
 * transaction id, so setJwt must run before getUri for the URI to carry a token.
 */
package it.brasabex.mobipos_order.models.configuration.pos;

import android.content.Context;
import android.net.Uri;

import it.brasabex.eletronicpayment.fabrick.IFabrickProtocol;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.mobipos_order.logger.FabrickLogger;
import it.brasabex.mobipos_order.models.model.ModelloPos;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;
import it.brasabex.utilslibrary.interfaces.LogDebug;

import org.json.JSONObject;

public class BfFBPayCf extends AbstractPosCF implements IFabrickProtocol {
    private String jwt;
    private final String apiKey, authCode, deviceId;
    private final TypeConnection typeConnection;
    private final StartTypePayment typePayment;
    private final String nameAssoced;
    private final Context mContext;

    protected static final String JSON_CONF_START = "payment_mode";

    /*Chiavi per leggere il json*/
    protected final static String JSO_IP_DEVICE = "ip_device";
    protected final static String JSO_API_KEY = "api_key";
    protected final static String JSO_AUTH_CODE = "auth_code";
    protected final static String JSO_DEVICE_ID_CLOUD = "uuid";
    protected final static String JSO_TYPECONN = "connection_mode";
    protected final static String SHARED_NAME_ASSOCED = "sh_softpos_assoced";

    public BfFBPayCf(Context ctx, int id, ModelloPos modello, String descrizione, JSONObject json) {
        // The port is fixed at 0 and the IP comes from ip_device; the copy count defaults to 0
        // when copie_ricevuta_pos is absent.
        super(id, modello, descrizione, json.optString(JSO_IP_DEVICE, ""),
                0, json.optInt(JS_COPIE), json);
        // Stored ordinals index the enums directly: a missing payment_mode gives 1, which is
        // LOCAL_UNDER_50, and a missing connection_mode gives BLUETOOTH. An ordinal outside the
        // enum throws ArrayIndexOutOfBoundsException, and reordering the constants changes what
        // stored values mean.
        typePayment = StartTypePayment.values()[json.optInt(JSON_CONF_START, 1)];
        typeConnection = TypeConnection.values()[json.optInt(JSO_TYPECONN, TypeConnection.BLUETOOTH.ordinal())];
        apiKey = json.optString(JSO_API_KEY, "");
        authCode = json.optString(JSO_AUTH_CODE, "");
        deviceId = json.optString(JSO_DEVICE_ID_CLOUD, "");
        mContext = ctx;
        // Read once at construction, so a pairing saved afterwards is not seen by this instance.
        nameAssoced = (String) Utils.LoadPreferences(SHARED_NAME_ASSOCED, ctx, "string", "");
    }

    public String getNameAssoced() {
        return nameAssoced;
    }

    public StartTypePayment getTypePayment() {
        return typePayment;
    }

    public TypeConnection getTypeConnection() {
        return typeConnection;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    /**
     * The amount is sent in cents, rounded to the nearest one: 12.50 gives 1250 and 9.999 gives
     * Math.round(999.9) = 1000.
     */
    public String getUri(double importo, int transactionId) {
        return new Uri.Builder().scheme("fabrickpos").authority("payment")
                .appendQueryParameter("jwt", jwt)
                .appendQueryParameter("callerId", "it.wypos.wynotecloud")
                .appendQueryParameter("amount", String.valueOf(Math.round(importo * 100)))
                .appendQueryParameter("shopTransactionId", String.valueOf(transactionId)).build().toString();
    }

    @Override
    public boolean isDebug() {
        // Always false here, whatever the JSON holds.
        return false;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getAuthCode() {
        return authCode;
    }

    @Override
    public LogDebug getDebugLogger() {
        return DebugLogger.getInstance();
    }

    @Override
    public LoggerDefault writeLogger() {
        return FabrickLogger.getInstance(mContext);
    }

    public enum TypeConnection {
        BLUETOOTH,
        WI_FI
    }

    public enum StartTypePayment {
        /**Enable payment only local*/
        LOCAL,
        /**Enable payment local under 50€, over remote*/
        LOCAL_UNDER_50,
        /**Enable payment only remote*/
        ALWAYS_REMOTE
    }

    /**Determinate type of payment*/
    public boolean startLocal(double importo) {
        // With LOCAL_UNDER_50, 49.99 starts locally and exactly 50 goes remote, because the check
        // is strictly less than. LOCAL always starts locally and ALWAYS_REMOTE never does.
        return (typePayment.equals(StartTypePayment.LOCAL_UNDER_50) && importo < 50) ||
                typePayment.equals(StartTypePayment.LOCAL);
    }

    /**
     * The amount stays a double in euros here, unlike the cents in getUri. A failing put is
     * logged, and whatever was already added is still returned as text.
     */
    public String toJsonPayment(double importo, int transactionId) {
        JSONObject json = new JSONObject();
        try {
            json.put("amount", importo);
            json.put("transactioId", transactionId);
            json.put("type", modello.toString());
        }catch (Exception ex) {
            DebugLogger.getInstance().writeException(ex);
        }

        return json.toString();
    }
}
