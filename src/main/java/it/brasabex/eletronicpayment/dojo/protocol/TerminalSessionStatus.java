/*
 * Maps each session or terminal state to the exact text the API uses, which the response classes
 * compare with case-sensitive equals.
 */
package it.brasabex.eletronicpayment.dojo.protocol;

public enum TerminalSessionStatus {
    INITIATEREQUESTED("InitiateRequested"), INITIATED("Initiated"), AUTHORIZED("Authorized"), CAPTURED("Captured"), CANCELREQUESTED("CancelRequested"), CANCELED("Canceled"), SIGNATUREVERIFICATIONACCEPTED("SignatureVerificationAccepted"), SIGNATUREVERIFICATIONREJECTED("SignatureVerificationRejected"),
    SIGNATUREVERIFICATIONREQUIRED("SignatureVerificationRequired"), EXPIRED("Expired"), DECLINED("Declined"), CREATED("Created"), AVAILABLE("Available");

    private String descrizione;

    private TerminalSessionStatus(String descrizione) {
        this.descrizione = descrizione;
    }

    /**
     * For example, CANCELREQUESTED gives "CancelRequested".
     */
    public String getDescrizione() {
        return descrizione;
    }

}
