/*
 * Wraps the reply to a signature accept or reject request, keeping the session status and
 * timestamps.
 */
package it.brasabex.eletronicpayment.dojo.results;

import it.brasabex.eletronicpayment.dojo.protocol.TerminalSessionStatus;

import org.json.JSONObject;

public class DojoSignatureSessionResponse extends DojoResponse {

    private final String createdAt, expiredAt, status;

    public DojoSignatureSessionResponse(int responseCode, String error) {
        super(responseCode, error);
        this.createdAt = "";
        this.expiredAt = "";
        this.status = "";
    }

    public DojoSignatureSessionResponse(int responseCode, JSONObject jsonObject) {
        super(responseCode, jsonObject);

        this.status = jsonObject.optString("status");
        this.createdAt = jsonObject.optString("createdAt");
        this.expiredAt = jsonObject.optString("expiredAt");

    }

    @Override
    public boolean haveError() {
        // Only SignatureVerificationRejected counts as an error, so neither an accepted signature
        // nor the empty status of an error instance does.
        return status.equals(TerminalSessionStatus.SIGNATUREVERIFICATIONREJECTED.getDescrizione());
    }

}
