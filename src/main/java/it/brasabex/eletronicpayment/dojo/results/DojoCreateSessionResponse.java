/*
 * Wraps the reply to a terminal session start, keeping the session id needed by later retrieve,
 * cancel and signature calls, plus status and timestamps.
 */
package it.brasabex.eletronicpayment.dojo.results;

import it.brasabex.eletronicpayment.dojo.protocol.TerminalSessionStatus;

import org.json.JSONObject;

public class DojoCreateSessionResponse extends DojoResponse {

    private final String idSession, status, createdAt, expiredAt;

    public DojoCreateSessionResponse(int responseCode, String error) {
        super(responseCode, error);
        this.idSession = "";
        this.status = "";
        this.createdAt = "";
        this.expiredAt = "";
    }

    public DojoCreateSessionResponse(int responseCode, JSONObject jsonObject) {
        super(responseCode, jsonObject);
        this.idSession = jsonObject.optString("id");
        this.status = jsonObject.optString("status");
        this.createdAt = jsonObject.optString("createdAt");
        this.expiredAt = jsonObject.optString("expiredAt");
    }

    @Override
    public boolean haveError() {
        // An empty id means failure; the error constructor sets it to "", so such instances always
        // report an error.
        return idSession.isEmpty();
    }

    public String getIdSession() {
        return idSession;
    }

    public String getExpiredAt() {
        return expiredAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStatus() {
        return status;
    }

    public boolean isInitiateRequested() {
        // Requires both HTTP 200 and status "InitiateRequested"; an error instance fails on its
        // empty status.
        return this.httpCode == 200 && this.status.equals(TerminalSessionStatus.INITIATEREQUESTED.getDescrizione());
    }

}
