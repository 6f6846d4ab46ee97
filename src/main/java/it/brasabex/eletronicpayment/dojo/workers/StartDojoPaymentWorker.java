package it.brasabex.eletronicpayment.dojo.workers;

import android.os.AsyncTask;

import it.brasabex.eletronicpayment.dojo.models.DojoConfiguration;
import it.brasabex.eletronicpayment.dojo.models.IVerificationSignature;
import it.brasabex.eletronicpayment.dojo.protocol.DojoProtocol;
import it.brasabex.eletronicpayment.dojo.protocol.TypeCall;
import it.brasabex.eletronicpayment.dojo.results.DojoCreateSessionResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoErrorResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoIntentResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoRetrieveResponse;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

/**
 * Worker principale per la gestione del flusso di pagamento DOJO in background.
 * <p>
 * Questa classe implementa una macchina a stati asincrona (tramite {@link AsyncTask}) per guidare
 * il terminale attraverso i passaggi di pagamento:
 * 1. Creazione Intento (Importo)
 * 2. Creazione Sessione Terminale
 * 3. Polling dello stato della sessione (Retrieve)
 * 4. Gestione interazioni utente (es. Verifica Firma)
 * 5. Completamento o Cancellazione
 * <p>
 * Utilizza il pattern di comunicazione con l'UI tramite {@link IVerificationSignature} per notificare
 * eventi come la necessità di firma.
 */
public class StartDojoPaymentWorker extends AsyncTask<Void, String, DojoResponse> {
    /**
     * With the 1 second sleep per attempt this gives roughly 120 s of polling plus request time.
     * The first signature request resets the counter, so the worst case is about twice that.
     */
    private static final int MAX_RETRY = 120; // Massimo numero di tentativi di polling (stato sessione)
    protected final DojoProtocol dojoProtocol; // Gestore delle chiamate API DOJO
    protected final LoggerDefault loggerDefault; // Logger per il tracciamento
    protected final double amount; // Importo del pagamento da addebitare
    protected final DojoConfiguration configuration; // Configurazione terminale DOJO
    protected final long venbanId; // ID del venban associato a questo pagamento
    protected IVerificationSignature iVerificationSignature; // Callback per interazione UI (es. firma)
    protected String paymentIntentId; // ID dell'intent di pagamento creato su DOJO
    protected String terminalSessionId; // ID della sessione terminale attiva
    /**
     * This starts false and is set only once, so the signature dialog is published at most once
     * per worker.
     */
    protected boolean isFirstTimeSignature; // Flag per gestire la richiesta di verifica firma
    protected int retry = 0; // Contatore tentativi per il loop di polling

    /**
     * Costruttore del Worker di pagamento.
     *
     * @param configuration           Configurazione DOJO
     * @param loggerDefault           Logger per il salvataggio dei log operativi
     * @param amount                  Importo da addebitare (es. 10.00)
     * @param venbanId                ID univoco del venban associato al pagamento
     * @param iVerificationSignature  Interfaccia per comunicare gli eventi di firma all'UI
     */
    public StartDojoPaymentWorker(DojoConfiguration configuration, LoggerDefault loggerDefault, double amount, long venbanId, IVerificationSignature iVerificationSignature){
        this.dojoProtocol = new DojoProtocol(configuration, loggerDefault);
        this.loggerDefault = loggerDefault;
        this.amount = amount;
        this.configuration = configuration;
        this.venbanId = venbanId;
        this.iVerificationSignature = iVerificationSignature;
    }

    /**
     * Aggiorna l'UI dall'interno del thread in background.
     * Utilizzato per segnalare la richiesta di verifica firma.
     *
     * @param desc Parametri di progresso. desc[0] è l'ID della sessione terminale.
     */
    @Override
    protected void onProgressUpdate(String... desc) {
        // This runs on the UI thread. desc[0] must be present; the only caller, publishProgress in
        // doInBackground, always passes terminalSessionId.
        super.onProgressUpdate(desc);
        // Notifica al controller/activity che è richiesta una verifica firma
        iVerificationSignature.ShowConfirmSignature(desc[0]);
    }

    /**
     * Logica principale del pagamento in background.
     *
     * @param voids Void... (non utilizzato)
     * @return {@link DojoResponse} finale (Successo o Errore).
     */
    @Override
    protected DojoResponse doInBackground(Void... voids) {
        try {
            // Fase 0: Verifica disponibilità servizio
            if(dojoProtocol.checkStatus()) {
                // Fase 1: Creazione Payment Intent
                HttpResponse rwIntent = dojoProtocol.startIntent(Math.round(amount * 100), String.valueOf(venbanId));
                DojoResponse drIntent = TypeCall.INTENT.traduceResponse(rwIntent, loggerDefault);
                // Both checks need a DojoIntentResponse. Any other response type fails both and
                // ends at the generic Intent error after the outer if.
                if (drIntent instanceof DojoIntentResponse && drIntent.haveError()) {
                    loggerDefault.writeLog("StartDojoPaymentWorker >> Errore : Payment Intent ID non trovato");
                    return new DojoErrorResponse(500, "Payment Intent ID non trovato ");
                }
                // An intent that is neither in error nor created also ends at the generic Intent
                // error.
                if (drIntent instanceof DojoIntentResponse && ((DojoIntentResponse) drIntent).isCreated()) {
                    loggerDefault.writeLog("StartDojoPaymentWorker >> Intent di pagamento creato con successo ");
                    paymentIntentId = ((DojoIntentResponse) drIntent).getPaymentIntentId();
                    // Fase 2: Creazione Terminal Session (collegamento terminale ad Intent)
                    HttpResponse rwSession = dojoProtocol.startSession(paymentIntentId);
                    DojoResponse drSession = TypeCall.SESSION_START.traduceResponse(rwSession, loggerDefault);

                    // A response of another type skips this check and goes to the else branch
                    // below, which returns the session-creation error.
                    if (drSession instanceof DojoCreateSessionResponse && drSession.haveError()) {
                        loggerDefault.writeLog("StartDojoPaymentWorker >> Errore : Terminal Session ID  non trovato");
                        return new DojoErrorResponse(500, "Terminal Session ID non trovato ");
                    }
                    if (drSession instanceof DojoCreateSessionResponse && ((DojoCreateSessionResponse) drSession).isInitiateRequested()) {
                        terminalSessionId = ((DojoCreateSessionResponse) drSession).getIdSession();
                        loggerDefault.writeLog("StartDojoPaymentWorker >> Richiesta di creazione Sessione di pagamento avvenuta con successo ");

                        // Fase 3: Polling Stato Sessione (Retrive)
                        while (MAX_RETRY > retry) {
                            // The loop ends after MAX_RETRY attempts without a terminal state. It
                            // then requests cancellation of the session and returns a timeout
                            // error.
                            HttpResponse rwRetrieve = dojoProtocol.retrieveSession(terminalSessionId);
                            DojoResponse drRetrieve = TypeCall.RETRIEVE_SESSION.traduceResponse(rwRetrieve, loggerDefault);

                            // A response that is not a DojoRetrieveResponse does not end the loop.
                            // It only uses up one attempt.
                            if (drRetrieve instanceof DojoRetrieveResponse) {
                                // The checks run in this order and the first state that matches
                                // wins. An initiated session is not terminal, so polling
                                // continues.
                                if (((DojoRetrieveResponse) drRetrieve).isSessionInitiated()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Sessione creata con successo ");
                                } else if (((DojoRetrieveResponse) drRetrieve).isExpired()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Pagamento scaduto ");
                                    return drRetrieve;
                                } else if (((DojoRetrieveResponse) drRetrieve).isCancelled()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Pagamento cancellato");
                                    return drRetrieve;
                                } else if (((DojoRetrieveResponse) drRetrieve).isDeclined()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Pagamento declinato");
                                    return drRetrieve;
                                }
                                // Gestione intermedia: Cancellazione richiesta
                                else if (((DojoRetrieveResponse) drRetrieve).isCancelRequested()) {
                                    // Cancel is requested again on every poll while the state
                                    // stays cancel-requested. The loop only ends when a later poll
                                    // reports cancelled, expired, declined or another terminal
                                    // state.
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Avvenuta richiesta di cancellazione sessione ");
                                    // Avviamo la cancellazione della sessione
                                    HttpResponse rwSessionCancel = dojoProtocol.cancelSession(terminalSessionId);
                                    DojoResponse drSessionCancel = TypeCall.CANCEL_SESSION.traduceResponse(rwSessionCancel, loggerDefault);
                                    if (drSessionCancel.haveError()) {
                                        loggerDefault.writeLog("StartDojoPaymentWorker >> Cancellazione Sessione negata ");
                                    } else {
                                        loggerDefault.writeLog("StartDojoPaymentWorker >> Cancellazione sessione in corso...");
                                    }
                                }
                                // Gestione firma: richiesta di verifica
                                else if (((DojoRetrieveResponse) drRetrieve).isSignatureVerificationRequired()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Avvenuta richiesta di verifica firma ");
                                    // Solo alla prima richiesta si azzera il polling e si notifica l'UI
                                    if (!isFirstTimeSignature) {
                                        // Resetting the counter gives the operator a fresh window
                                        // of MAX_RETRY polls to check the signature.
                                        retry = 0;
                                        isFirstTimeSignature = true;
                                        publishProgress(terminalSessionId); // Invoca onProgressUpdate per mostrare il dialog firma utente
                                    }
                                }

                                // Gestione firma: firma accettata
                                else if (((DojoRetrieveResponse) drRetrieve).isSignatureVerificationAccepted()) {
                                    // On acceptance the worker itself confirms the signature and
                                    // returns the translated verification response, not the
                                    // retrieve response. Polling stops here.
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Firma verificata con successo");
                                    // Conferma programmaticamente la firma al terminale
                                    HttpResponse rwSignature = dojoProtocol.verifySignature(terminalSessionId, true);
                                    return TypeCall.SIGNATURE_VERIFICATION.traduceResponse(rwSignature, loggerDefault);
                                } else if (((DojoRetrieveResponse) drRetrieve).isSignatureVerificationRejected()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Firma rifiutata");
                                    return drRetrieve;
                                }
                                // Successo pagamento
                                else if (((DojoRetrieveResponse) drRetrieve).isSuccess()) {
                                    loggerDefault.writeLog("StartDojoPaymentWorker >> Pagamento effettuato con successo");
                                    return drRetrieve;
                                }
                            }
                            // Attesa prima del prossimo tentativo (1 secondo)
                            Thread.sleep(1000);
                            // The sleep comes before the increment. An interrupt during the sleep
                            // is caught below and returned as a 500 error.
                            retry++;

                        }
                        // Polling terminato senza esito: si richiede la cancellazione della sessione
                        loggerDefault.writeLog("StartDojoPaymentWorker >> Polling terminato senza esito, richiesta cancellazione sessione ");
                        HttpResponse rwTimeoutCancel = dojoProtocol.cancelSession(terminalSessionId);
                        DojoResponse drTimeoutCancel = TypeCall.CANCEL_SESSION.traduceResponse(rwTimeoutCancel, loggerDefault);
                        if (drTimeoutCancel.haveError()) {
                            loggerDefault.writeLog("StartDojoPaymentWorker >> Cancellazione Sessione negata ");
                        }
                        return new DojoErrorResponse(500, "Tempo scaduto per la sessione di pagamento ");
                    } else {
                        return new DojoErrorResponse(500, "Errore nella creazione della Sessione ");
                    }
                }
            }else{
                // checkStatus is called before any intent is created. When it is false, no intent
                // or session is opened.
                return new DojoErrorResponse(500, "Dojo non disponibile");
            }
            // Fallback errore se l'Intent non è stato creato
            return new DojoErrorResponse(500, "Errore nella creazione dell'Intent ");
        } catch (Exception e) {
            // Any exception in any phase becomes a 500 error. The intent or session already
            // created is not cancelled here.
            loggerDefault.writeLog("StartDojoPaymentWorker >> Exception " + e.getMessage());
            return new DojoErrorResponse(500, "Exception " + e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(DojoResponse dojoResponse) {
        super.onPostExecute(dojoResponse);
        // This runs for every result, errors included, so any open signature dialog is closed.
        // After cancel(), AsyncTask calls onCancelled instead, so this is skipped.
        iVerificationSignature.dismissConfirm();
    }
}
