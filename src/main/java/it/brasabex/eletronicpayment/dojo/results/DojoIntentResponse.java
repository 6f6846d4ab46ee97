/*
 * Wraps the reply to a payment intent creation, keeping the intent id that the session start
 * needs, plus status and timestamps.
 */
package it.brasabex.eletronicpayment.dojo.results;

import it.brasabex.eletronicpayment.dojo.protocol.TerminalSessionStatus;

import org.json.JSONObject;

public class DojoIntentResponse extends DojoResponse {

    private final String paymentIntentId, status, createdAt, expireAt;

    public DojoIntentResponse(int responseCode, String error) {
        super(responseCode, error);
        this.paymentIntentId = "";
        this.status = "";
        this.createdAt = "";
        this.expireAt = "";
    }

    public DojoIntentResponse(int responseCode, JSONObject jsonObject) {
        super(responseCode, jsonObject);
        this.paymentIntentId = jsonObject.optString("id");
        this.status = jsonObject.optString("status");
        this.createdAt = jsonObject.optString("createdAt");
        // Reads the "expireAt" key, while the session replies read "expiredAt".
        this.expireAt = jsonObject.optString("expireAt");
    }

    @Override
    public boolean haveError() {
        // Failure is detected by an empty id, which the error constructor always produces.
        return paymentIntentId.isEmpty();
    }

    public String getPaymentIntentId() {
        return paymentIntentId;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpireAt() {
        return expireAt;
    }

    public boolean isCreated() {
        // Requires HTTP 200 and status exactly "Created".
        return this.httpCode == 200 && this.status.equals(TerminalSessionStatus.CREATED.getDescrizione());
    }

}
