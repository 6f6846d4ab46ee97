package it.brasabex.eletronicpayment.dojo.models;

/**
 * Callbacks to ask the operator to confirm a customer signature and then hide the prompt.
 */
public interface IVerificationSignature {
    /**
     * Mostra un messaggio di conferma per la firma.
     */
    void ShowConfirmSignature(String id);
   
    /**
     * Nasconde il messaggio di conferma.
     */
    void dismissConfirm();
}
