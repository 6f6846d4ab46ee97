package it.brasabex.eletronicpayment.dojo.workers;

import android.os.AsyncTask;

import it.brasabex.eletronicpayment.dojo.models.DojoConfiguration;
import it.brasabex.eletronicpayment.dojo.protocol.DojoProtocol;
import it.brasabex.eletronicpayment.dojo.protocol.TypeCall;
import it.brasabex.eletronicpayment.dojo.results.DojoErrorResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoResponse;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

/**
 * Worker asincrono specializzato per la gestione della conferma della firma digitale.
 * <p>
 * Questa classe estende {@link AsyncTask} ed è responsabile di inviare al sistema DOJO
 * l'esito della verifica della firma effettuata manualmente dall'operatore.
 */
public class VerificationSignatureWorker extends AsyncTask<Void, Void, DojoResponse> {
    protected final DojoProtocol dojoProtocol; // Gestore delle chiamate API DOJO
    protected final LoggerDefault loggerDefault; // Logger per il tracciamento delle operazioni
    protected final DojoConfiguration configuration; // Configurazione DOJO corrente
    protected final String terminalSessionId; // ID della sessione terminale a cui inviare il comando
    protected final boolean isAccepted; // Flag true se la firma è accettata, false se rifiutata

    /**
     * Costruttore della classe VerificationSignatureWorker.
     *
     * @param configuration    Configurazione del terminale DOJO
     * @param loggerDefault    Logger per l'audit trail
     * @param idSession        ID della sessione su cui operare
     * @param isAccepted       Esito della scelta operatore (true = Firma valida, false = Firma non valida)
     */
    public VerificationSignatureWorker(DojoConfiguration configuration, LoggerDefault loggerDefault, String idSession,boolean isAccepted){
        // The worker builds its own protocol, independent of the one in the payment worker that
        // published the session id.
        this.dojoProtocol = new DojoProtocol(configuration,loggerDefault);
        this.loggerDefault = loggerDefault;
        this.configuration = configuration;
        this.terminalSessionId = idSession;
        this.isAccepted = isAccepted;
    }

    /**
     * Esegue l'operazione di rete in background per notificare al terminale l'esito della firma.
     *
     * @param voids Void...
     * @return Risultato dell'operazione ({@link DojoResponse})
     */
    @Override
    protected DojoResponse doInBackground(Void... voids) {
        try {
            // The log is written before the network call, so the operator's choice is traced even
            // if the call throws.
            loggerDefault.writeLog("VerificationSignatureWorker payment : "+ terminalSessionId + " >> isAccepted : " + isAccepted );
            // Invia la verifica al protocollo
            HttpResponse rwSignature = dojoProtocol.verifySignature(terminalSessionId, isAccepted);
            // Traduce la risposta (successo/errore)
            return TypeCall.SIGNATURE_VERIFICATION.traduceResponse(rwSignature,loggerDefault );
        }catch (Exception e){
            // Any failure returns a 500 DojoErrorResponse. It is not known whether the terminal
            // received the choice.
            loggerDefault.writeLog("VerificationSignatureWorker >> Exception " + e.getMessage());
            return new DojoErrorResponse(500,"Exception " + e.getMessage());
        }
    }

    /**
     * Callback eseguito al termine dell'operazione nel thread UI.
     *
     * @param dojoResponse Risultato della conferma firma
     */
    @Override
    protected void onPostExecute(DojoResponse dojoResponse) {
        // This only delegates. A caller must override it to react to the confirmation result.
        super.onPostExecute(dojoResponse);
    }
}
