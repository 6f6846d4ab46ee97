package it.brasabex.eletronicpayment.paytef.results;

import org.json.JSONObject;

/**
 * Common fields of a PayTef result; each subclass decides what counts as an error.
 */
public abstract class PayTefResponse {

    protected final int httpCode;
    protected final JSONObject response;
    protected String message;

    public PayTefResponse(int httpCode, JSONObject jsonObject) {
        this.httpCode = httpCode;
        this.response = jsonObject;
        this.message = jsonObject.optString("message", "");
    }

    public PayTefResponse(int httpCode, String message) {
        this.httpCode = httpCode;
        this.response = new JSONObject();
        this.message = message;
    }

    public abstract boolean haveError();
}
