/*
 * Sends each request of a card-terminal payment and returns the raw HttpResponse, which
 * TypeCall.traduceResponse turns into a typed result. URL, method and headers come from the
 * configuration and the TypeCall constant, and private helpers build the JSON bodies. An intent is
 * created first, its id starts a terminal session, and that session's id is then used to poll,
 * cancel or answer a signature check. Exceptions thrown while sending are logged and returned as a
 * synthetic HTTP 500 response, not thrown.
 */
package it.brasabex.eletronicpayment.dojo.protocol;

import it.brasabex.eletronicpayment.dojo.models.DojoConfiguration;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.util.HashMap;

import org.json.JSONObject;

public class DojoProtocol {

    private final DojoConfiguration conf;
    private final LoggerDefault logger;

    public DojoProtocol(DojoConfiguration conf, LoggerDefault logger) {
        this.conf = conf;
        this.logger = logger;
    }

    private HttpResponse genericCalls(TypeCall type, JSONObject js) {
        try {
            // Suits only calls whose path has no id, since the endpoint is built with an empty
            // parameter.
            return HttpRequestMaker.getInstance().makeRequest(conf.getEndPoint() + type.getEndPoint(""), type.getMethod(), js, getHeaders(type));
        } catch (Exception ex) {
            logger.writeLog("DojoProtocol >> Exception " + ex.getMessage());
            // The synthetic 500 carries the exception message, which traduceResponse maps to a
            // DojoErrorResponse.
            return new HttpResponse(500, "Exception " + ex.getMessage(), ex.getMessage());
        }
    }

    public HttpResponse getTerminalsAvaible() {
        // The path itself filters for terminals whose status is Available.
        return genericCalls(TypeCall.TERMINALS_AVAIBLE, new JSONObject());
    }

    /**
     * Errors while building the body escape as exceptions, unlike errors while sending.
     */
    public HttpResponse startIntent(long amount, String orderId) throws Exception {
        return genericCalls(TypeCall.INTENT, JSStartIntent(amount, orderId));
    }

    public HttpResponse startSession(String paymentIntentId) throws Exception {
        // The session targets the terminal id from the configuration, so that must be set before
        // calling.
        return genericCalls(TypeCall.SESSION_START, JSStartSession(conf.getTerminalId(), paymentIntentId));
    }

    public HttpResponse retrieveSession(String terminalSessionId) {
        try {
            // The session id goes into the path, and no body is sent.
            return HttpRequestMaker.getInstance().makeRequest(conf.getEndPoint() + TypeCall.RETRIEVE_SESSION.getEndPoint(terminalSessionId), "GET", null, getHeaders(TypeCall.RETRIEVE_SESSION));
        } catch (Exception ex) {
            logger.writeLog("DojoProtocol >> Exception " + ex.getMessage());
            return new HttpResponse(500, "Exception " + ex.getMessage(), ex.getMessage());
        }
    }

    public HttpResponse cancelSession(String terminalSessionId) {
        try {
            return HttpRequestMaker.getInstance().makeRequest(conf.getEndPoint() + TypeCall.CANCEL_SESSION.getEndPoint(terminalSessionId), "PUT", null, getHeaders(TypeCall.CANCEL_SESSION));
        } catch (Exception ex) {
            logger.writeLog("DojoProtocol >> Exception " + ex.getMessage());
            return new HttpResponse(500, "Exception " + ex.getMessage(), ex.getMessage());
        }
    }

    public HttpResponse verifySignature(String terminalSessionId, boolean accept) {
        try {
            // The body carries only the accepted flag, approving or rejecting the signature for
            // this session.
            return HttpRequestMaker.getInstance().makeRequest(conf.getEndPoint() + TypeCall.SIGNATURE_VERIFICATION.getEndPoint(terminalSessionId), "PUT", JSSignatureSession(accept), getHeaders(TypeCall.SIGNATURE_VERIFICATION));
        } catch (Exception ex) {
            logger.writeLog("DojoProtocol >> Exception " + ex.getMessage());
            return new HttpResponse(500, "Exception " + ex.getMessage(), ex.getMessage());
        }
    }

    /**
     * INTENT gets only version and Basic authorization; every other type also gets
     * software-house-id and, when configured, reseller-id. The API key is trimmed so stray
     * whitespace never reaches the header, and getApiKey must not return null.
     */
    public HashMap<String, String> getHeaders(TypeCall type) {
        HashMap<String, String> headers = new HashMap<>();
        switch (type) {
            case INTENT:
                headers.put("version", conf.getVersion());
                headers.put("Authorization", "Basic " + conf.getApiKey().trim());
                break;
            case SESSION_START:
            case RETRIEVE_SESSION:
            case SIGNATURE_VERIFICATION:
            case CANCEL_SESSION:
            case TERMINALS_AVAIBLE:
                headers.put("version", conf.getVersion());
                headers.put("Authorization", "Basic " + conf.getApiKey().trim());
                // A null or empty reseller id leaves the header out instead of sending an empty
                // value.
                if (conf.getResellerId() != null && !conf.getResellerId().isEmpty()) {
                    headers.put("reseller-id", conf.getResellerId());
                }
                headers.put("software-house-id", conf.getSoftwareHouseId());
                break;
        }

        return headers;
    }

    private JSONObject JSStartIntent(long amount, String orderId) throws Exception {
        JSONObject js = new JSONObject();
        JSONObject amountJS = new JSONObject();
        amountJS.put("value", amount);
        amountJS.put("currencyCode", "EUR");

        js.put("amount", amountJS);
        // For example, amount 1500 and orderId "A1" give
        // {"amount":{"value":1500,"currencyCode":"EUR"},"reference":"A1"}.
        js.put("reference", orderId);
        return js;
    }

    private JSONObject JSStartSession(String terminalId, String paymentIntentId) throws Exception {
        JSONObject js = new JSONObject();
        JSONObject details = new JSONObject();
        JSONObject sale = new JSONObject();
        sale.put("paymentIntentId", paymentIntentId);

        details.put("sale", sale);
        // The session type is fixed to Sale; paymentIntentId links it to the intent created
        // earlier.
        details.put("sessionType", "Sale");

        js.put("terminalId", terminalId);
        js.put("details", details);

        return js;
    }

    private JSONObject JSSignatureSession(boolean accepted) throws Exception {
        JSONObject js = new JSONObject();
        js.put("accepted", accepted);
        return js;
    }

    public boolean checkStatus() {
        // True only when the configured terminal status equals "Available" exactly, case included;
        // getTerminalStatus must not return null.
        return this.conf.getTerminalStatus().equals(TerminalSessionStatus.AVAILABLE.getDescrizione());
    }

}
