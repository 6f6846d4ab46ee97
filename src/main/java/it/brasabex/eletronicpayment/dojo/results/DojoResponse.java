/*
 * Base for every parsed reply, holding the HTTP code, the raw body and its "version" field; each
 * subclass decides what counts as an error.
 */
package it.brasabex.eletronicpayment.dojo.results;

import org.json.JSONObject;

public abstract class DojoResponse {

    protected final JSONObject response;
    protected final int httpCode;
    protected final String version;
    protected String message;

    /**
     * message stays null on this path unless a subclass assigns it.
     */
    public DojoResponse(int responseCode, JSONObject jsonObject) {
        this.httpCode = responseCode;
        this.response = jsonObject;
        this.version = jsonObject.optString("version", "");

    }

    /**
     * Error path: the body is an empty JSONObject, so getResponse does not return null, and
     * version is empty.
     */
    public DojoResponse(int responseCode, String error) {
        this.httpCode = responseCode;
        this.message = error;
        this.response = new JSONObject();
        this.version = "";
    }

    public abstract boolean haveError();

    public String getMessage() {
        return message;
    }

    public JSONObject getResponse() {
        return response;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getVersion() {
        return version;
    }

}
