package it.brasabex.eletronicpayment.dojo.workers;

import android.os.AsyncTask;

import it.brasabex.eletronicpayment.dojo.models.DojoConfiguration;
import it.brasabex.eletronicpayment.dojo.protocol.DojoProtocol;
import it.brasabex.eletronicpayment.dojo.results.DojoErrorResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoTerminalsResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

/**
 * Worker responsabile del recupero della lista dei terminali disponibili nel sistema DOJO.
 * <p>
 * Questa classe estende {@link AsyncTask} per eseguire la chiamata API di rete in background,
 * evitando di bloccare il thread principale (UI) durante l'operazione di rete.
 * <p>
 * Implementa uno schema di gestione delle eccezioni per garantire il ritorno di una risposta
 * sempre coerente, distinguendo tra successo ({@link DojoTerminalsResponse}) ed errore ({@link DojoErrorResponse}).
 */
public class GetTerminalsDojoWorker extends AsyncTask<Void, Void, DojoResponse> {
    protected final DojoProtocol dojoProtocol; // Protocollo per la gestione delle chiamate API DOJO
    protected final LoggerDefault loggerDefault; // Logger di default per il tracciamento delle attività

    /**
     * Costruttore della classe GetTerminalsDojoWorker.
     *
     * @param dojoConfiguration Configurazione DOJO
     * @param loggerDefault     Interfaccia per la scrittura di log standard
     */
    public GetTerminalsDojoWorker(DojoConfiguration dojoConfiguration, LoggerDefault loggerDefault){
        // Each worker builds its own DojoProtocol from the configuration it receives, and an
        // AsyncTask runs only once, so a new search needs a new worker.
        this.dojoProtocol = new DojoProtocol(dojoConfiguration,loggerDefault);
        this.loggerDefault = loggerDefault;
    }

    /**
     * Esegue la richiesta di rete per recuperare i terminali in un thread separato.
     *
     * @param voids Void...
     * @return Oggetto {@link DojoResponse} contenente la lista dei terminali ({@link DojoTerminalsResponse})
     * oppure un errore ({@link DojoErrorResponse}) in caso di fallimento.
     */
    @Override
    protected DojoResponse doInBackground(Void... voids) {
        try {
            loggerDefault.writeLog("GetTerminalsDojoWorker >> Search Avaible");
            // Esegue la chiamata REST tramite il protocollo DOJO
            return new DojoTerminalsResponse(dojoProtocol.getTerminalsAvaible());
        }catch (Exception e){
            // Every exception, runtime ones included, becomes a DojoErrorResponse with code 500,
            // so the caller never gets a thrown exception from this task. A null message produces
            // "Exception null".
            loggerDefault.writeLog("GetTerminalsDojoWorker >> Exception " + e.getMessage());
            // Incapsula l'eccezione in una risposta di errore strutturata con status 500
            return new DojoErrorResponse(500,"Exception " + e.getMessage());
        }
    }

    /**
     * Callback eseguito nel thread UI dopo il completamento di {@code doInBackground}.
     *
     * @param dojoResponse Risultato dell'operazione di rete.
     */
    @Override
    protected void onPostExecute(DojoResponse dojoResponse) {
        // This only delegates to the superclass. A caller that needs the terminal list must
        // override this method.
        super.onPostExecute(dojoResponse);
    }
}
