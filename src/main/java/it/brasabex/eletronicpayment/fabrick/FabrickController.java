package it.brasabex.eletronicpayment.fabrick;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.network.SecurityHeaderUtils;
import it.brasabex.utilslibrary.interfaces.LogDebug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller Singleton per la gestione delle comunicazioni verso le API Fabrick (Sara Hub).
 * <p>
 * Si occupa di:
 * 1. Registrazione API Key (Management del Device).
 * 2. Scambio Chiave -> AuthToken.
 * 3. Gestione del ciclo di vita del Token (Personification).
 * 4. Generazione del JWT.
 */
public class FabrickController {

    // Headers standard richiesti dalle API Fabrick
    private static final String HEADER_API_KEY = "X-Api-Key";
    private static final String HEADER_AUTH_TOKEN = "AuthToken";
    private static final String HEADER_X_NONCE = "X-Nonce";
    private static final String HEADER_X_TIMESTAMP = "X-Timestamp";

    // Istanza Singleton
    private static FabrickController instance;

    // Configurazione ambiente (true: Staging, false: Produzione)
    private boolean isDebug;

    // Logger per debug e errori
    private LogDebug debugLogger;

    // AuthToken ottenuto dallo scambio dell'authCode
    private String authToken;

    // Ultimo token di personificazione valido
    private String lastPersonification;

    // Timestamp di scadenza della personificazione (UTC)
    private String personificationTime;

    // Host impostato dall'app al posto di staging/produzione, null se non impostato
    private String endPoint;

    // Formatter per parsare le date in formato UTC
    private static final SimpleDateFormat ISO_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        // Text with no zone is read as UTC, whatever the device time zone, so the expiry compares
        // correctly with System.currentTimeMillis().
        ISO_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Restituisce l'URL base per le chiamate di autenticazione (Key/Auth).
     * Seleziona automaticamente Staging o Produzione basandosi sul flag isDebug.
     */
    private String endPointBase() {
        // isDebug can change through getInstance, so the host is worked out on each call rather
        // than cached. A host set with setEndPoint takes the place of both.
        return (endPoint != null ? endPoint : this.isDebug ?  "https://staging-payments.sara-hub.cloud" : "https://payments.sara-hub.cloud")
                .concat("/api/routes.php/auth/");
    }

    /**
     * Imposta l'host delle chiamate (es. "http://host:porta"); null torna a staging o produzione.
     */
    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    private String getPaymentsBaseKey() {
        return endPointBase().concat("key/");
    }

    private String getPaymentsBaseToken() {
        return endPointBase().concat("token/");
    }

    private String getPaymentsRegisterKey() {
        return getPaymentsBaseKey().concat("register");
    }

    public String getPaymentsKeyToToken() {
        return getPaymentsBaseKey().concat("createAuthToken");
    }

    private String getPaymentsPersonification() {
        return getPaymentsBaseToken().concat("personification");
    }

    private String getPaymentsJwt() {
        return getPaymentsBaseToken().concat("createJwtToken");
    }

    /**
     * Ottiene l'istanza singleton del controller.
     */
    public static FabrickController getInstance(boolean isDebug, LogDebug debugLogger) {
        // The instance is created lazily once. Later calls overwrite isDebug and the logger, so
        // the last caller's settings apply to every holder, while the stored tokens survive the
        // switch.
        if (instance == null) {
            instance = new FabrickController(isDebug, debugLogger);
        }else{
            FabrickController.instance.isDebug = isDebug;
            FabrickController.instance.debugLogger = debugLogger;
        }
        return instance;
    }

    private FabrickController(boolean isDebug, LogDebug debugLogger) {
        this.isDebug = isDebug;
        this.debugLogger = debugLogger;
        // These start as empty strings, not null, so the isEmpty checks in isPersonificationValid
        // work before any login. authToken starts as null.
        this.lastPersonification = "";
        this.personificationTime = "";
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getPersonificationTime() {
        return personificationTime;
    }

    public void setPersonificationTime(String personificationTime) {
        this.personificationTime = personificationTime;
    }

    public String getLastPersonification() {
        return lastPersonification;
    }

    public void setLastPersonification(String lastPersonification) {
        this.lastPersonification = lastPersonification;
    }

    /**
     * Converte una stringa data UTC in epoch time (millisecondi).
     * Usato per confrontare la validità della personificazione con l'ora locale.
     */
    public static long parseUtcToEpochMs(String dateText) throws ParseException {
        // This throws ParseException when the text does not start with yyyy-MM-dd HH:mm:ss.
        // Trailing characters after the seconds are ignored.
        Date date = ISO_UTC.parse(dateText);
        return date.getTime();
    }

    /**
     * Verifica se la personificazione attuale è ancora valida temporalmente.
     *
     * @return true se il token non è scaduto e presente.
     */
    public boolean isPersonificationValid() {
        // Both token and expiry are required. Valid means the expiry is strictly later than now;
        // an expiry that cannot be parsed counts as expired.
        if(!this.lastPersonification.isEmpty() && !this.personificationTime.isEmpty()) {
            try {
                if (System.currentTimeMillis() < parseUtcToEpochMs(personificationTime)) {
                    return true;
                }
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    public void resetPersonification(){
        this.lastPersonification = "";
        this.personificationTime = "";
        // authToken is cleared too, so the next personification needs a fresh createAuthCode.
        this.authToken = "";
    }

    /**
     * Registra una chiave API sul backend Fabrick.
     *
     * @param apiKey   La chiave API fornita.
     * @param deviceId Identificativo univoco del device.
     * @param platform Piattaforma di esecuzione.
     * @return Risposta del backend alla registrazione.
     */
    public HttpResponse registerApiKey(String apiKey, String deviceId, Platform platform) throws JSONException {
        HashMap<String, String> header = new HashMap<>();
        header.put(HEADER_API_KEY, apiKey);
        // Every request gets a new 16-character nonce and the current timestamp, so headers are
        // never reused between calls.
        header.put(HEADER_X_NONCE, SecurityHeaderUtils.generateXNonce(16));
        header.put(HEADER_X_TIMESTAMP, SecurityHeaderUtils.generateXTimestamp());
        JSONObject objRegistrazione = new JSONObject();
        objRegistrazione.put("deviceId", deviceId);
        objRegistrazione.put("platform", platform.getVal());
        return HttpRequestMaker.getInstance(debugLogger).makeRequest(getPaymentsRegisterKey(),"POST",objRegistrazione, header);
    }

    /**
     * Scambia il codice di autorizzazione con l'AuthToken.
     */
    public HttpResponse createAuthCode(String apiKey, String authCode) throws JSONException {
        HashMap<String, String> header = new HashMap<>();
        header.put(HEADER_API_KEY, apiKey);
        header.put(HEADER_X_NONCE, SecurityHeaderUtils.generateXNonce(16));
        header.put(HEADER_X_TIMESTAMP, SecurityHeaderUtils.generateXTimestamp());
        JSONObject objRegistrazione = new JSONObject();
        objRegistrazione.put("authCode", authCode);
        return HttpRequestMaker.getInstance(debugLogger).makeRequest(getPaymentsKeyToToken(),"POST",objRegistrazione, header);
    }

    /**
     * Crea un nuovo Personification Token utilizzando l'AuthToken valido.
     */
    public HttpResponse createPersonification() {
        HashMap<String, String> header = new HashMap<>();
        // This sends whatever setAuthToken stored last. It is null before any exchange and empty
        // after resetPersonification.
        header.put(HEADER_AUTH_TOKEN, getAuthToken());
        header.put(HEADER_X_NONCE, SecurityHeaderUtils.generateXNonce(16));
        header.put(HEADER_X_TIMESTAMP, SecurityHeaderUtils.generateXTimestamp());
        return HttpRequestMaker.getInstance(debugLogger).makeRequest(getPaymentsPersonification(),"POST", null, header);
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Crea un nuovo token JWT a partire dall'ultima personificazione.
     */
    public HttpResponse createJwt() throws JSONException {
        HashMap<String, String> header = new HashMap<>();
        header.put(HEADER_AUTH_TOKEN, getAuthToken());
        header.put(HEADER_X_NONCE, SecurityHeaderUtils.generateXNonce(16));
        header.put(HEADER_X_TIMESTAMP, SecurityHeaderUtils.generateXTimestamp());
        JSONObject objJwt = new JSONObject();
        // After resetPersonification this sends an empty personificationToken.
        objJwt.put("personificationToken", getLastPersonification());
        return HttpRequestMaker.getInstance(debugLogger).makeRequest(getPaymentsJwt(),"POST", objJwt, header);
    }
}
