package it.brasabex.eletronicpayment.fabrick;

import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.utilslibrary.interfaces.LogDebug;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interfaccia per la gestione automatizzata del protocollo di autenticazione Fabrick.
 * <p>
 * Fornisce un meccanismo di "Retry Automator" per garantire la validità dei token.
 */
public interface IFabrickProtocol {

    /**
     * Entry point per la creazione di un JWT.
     */
    default String createJwt() throws Exception {
        // Avvia il ciclo con 0 tentativi e messaggio vuoto
        return checkPersonificationAndGetJwt(0, 0, "");
    }

    /**
     * Interroga il controller per ottenere il JWT e lo restituisce.
     */
    private String getJwt() throws Exception {
        HttpResponse rCreateJwt = FabrickController.getInstance(isDebug(), getDebugLogger()).createJwt();
        if (rCreateJwt.getHttpCode() == 200) {
            // This succeeds only on HTTP 200 with a "jwt" string. A missing field throws
            // JSONException, which the caller retries.
            return rCreateJwt.getJsonObject().getString("jwt");
        } else {
            // The message is the bare HTTP code and the cause holds the full text. The caller
            // relies on the message to detect 401 and on the cause for the error it reports.
            throw new IOException(
                    String.valueOf(rCreateJwt.getHttpCode()),
                    new Throwable("Error Http : " + rCreateJwt.getHttpCode() + " - " + getMessage(rCreateJwt))
            );
        }
    }

    /**
     * Metodo ricorsivo che gestisce il flusso di autenticazione.
     * @param retry      Numero di tentativi effettuati.
     * @param statusCode Ultimo codice di errore HTTP Code ricevuto.
     * @param errorMsg   Ultimo messaggio di errore.
     */
    private String checkPersonificationAndGetJwt(int retry, int statusCode, String errorMsg) throws Exception {
        // Condizione di uscita: troppi tentativi falliti.
        if (retry > 2) {
            // retry values 0, 1 and 2 give three attempts. The fourth call throws with the last
            // recorded error text.
            throw new Exception(errorMsg);
        }
        String nextError = errorMsg;
        int nextStatus = statusCode;

        try {
            // Attesa tra i tentativi
            if (retry > 0) {
                writeLogger().writeLog("FabrickProtocol >> Error Creation JWT - retry " + retry);
                // There is a 10 s wait before the second and third attempts, up to about 20 s in
                // total, and it blocks the calling thread. An interrupt here restores the interrupt
                // flag and stops the retries.
                Thread.sleep(10000);
            }
            writeLogger().writeLog("FabrickProtocol >> Creation JWT ");

            // Se la personificazione non è valida si rigenera l'intera catena, altrimenti si crea subito il JWT
            if (!FabrickController.getInstance(isDebug(), getDebugLogger()).isPersonificationValid()) {
                // The old chain is cleared before rebuilding, so a failure in a later step never
                // leaves a stale token that looks valid.
                FabrickController.getInstance(isDebug(), getDebugLogger()).resetPersonification();
                writeLogger().writeLog("FabrickProtocol >> Personification is not valid -> Creation AuthCode");

                // STEP 1: Richiesta AuthCode
                HttpResponse rAuthToken = FabrickController.getInstance(isDebug(), getDebugLogger())
                        .createAuthCode(getApiKey(), getAuthCode());
                // A 200 response without "authToken" is treated as a failure, like any other
                // status.
                if (rAuthToken.getHttpCode() == 200 && rAuthToken.getJsonObject().has("authToken")) {
                    String authToken = rAuthToken.getJsonObject().optString("authToken", "");
                    writeLogger().writeLog("FabrickProtocol >> AuthCode Ok -> Creation Personification");

                    // STEP 2: Creazione Personification
                    FabrickController.getInstance(isDebug(), getDebugLogger()).setAuthToken(authToken);
                    HttpResponse rPersonification = FabrickController.getInstance(isDebug(), getDebugLogger()).createPersonification();
                    if (rPersonification.getHttpCode() == 200) {
                        // A missing "personification", "token" or "expireAt" throws JSONException,
                        // which the generic catch retries.
                        JSONObject objPersonification = rPersonification.getJsonObject().getJSONObject("personification");
                        String personification = objPersonification.getString("token");
                        String personificationTime = objPersonification.getString("expireAt");
                        FabrickController.getInstance(isDebug(), getDebugLogger()).setLastPersonification(personification);
                        // The expiry is stored before the empty-token check.
                        // isPersonificationValid still rejects an empty token.
                        FabrickController.getInstance(isDebug(), getDebugLogger()).setPersonificationTime(personificationTime);

                        if (!personification.isEmpty()) {
                            writeLogger().writeLog("FabrickProtocol >> Personification Ok -> Creation JWT");
                            // Se tutto ok, proviamo a prendere il JWT
                            return getJwt();
                        } else {
                            // Errore logico: token vuoto
                            nextStatus = rPersonification.getHttpCode();
                            nextError = getMessage(rPersonification);
                            throw new Exception("Error Http : " + rPersonification.getHttpCode() + " - " + nextError);
                        }
                    } else {
                        nextStatus = rPersonification.getHttpCode();
                        nextError = getMessage(rPersonification);
                        throw new Exception("Error Http : " + rPersonification.getHttpCode() + " - " + nextError);
                    }
                } else {
                    nextStatus = rAuthToken.getHttpCode();
                    nextError = getMessage(rAuthToken);
                    // These are plain Exceptions, not IOExceptions, so they never trigger the 401
                    // reset. Their message already includes "Error Http".
                    throw new Exception("Error Http : " + rAuthToken.getHttpCode() + " - " + nextError);
                }
            } else {
                return getJwt();
            }

        } catch (IOException e) {
            this.getDebugLogger().writeException(e);
            this.writeLogger().writeLog("FabrickProtocol >> Exception " + e.getMessage());
            // Se l'errore è 401 (Unauthorized), resettiamo la personificazione
            if (e.getMessage().contains(String.valueOf(401))) {
                // The check matches any message containing "401". getJwt puts only the HTTP code
                // in the message, so an expired token forces the full chain on the next attempt.
                FabrickController.getInstance(isDebug(), getDebugLogger()).resetPersonification();
            }
            if(e.getCause() != null){
                // The cause holds "Error Http : code - message", which becomes the error thrown
                // after the last attempt.
                nextError = e.getCause().getMessage();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            this.getDebugLogger().writeException(e);
            this.writeLogger().writeLog("FabrickProtocol >> Exception " + e.getMessage());
            nextError = e.getMessage();
        }

        // Recursive call
        return checkPersonificationAndGetJwt(retry + 1, nextStatus, nextError);
    }

    /**
     * Helper per parsare la risposta in caso di errore.
     */
    static String getMessage(HttpResponse httpResponse) {
        try {
            // When the body has no "message" string, this falls back to the HttpResponse's own
            // message.
            return httpResponse.getJsonObject().getString("message");
        } catch (JSONException e) {
            return httpResponse.getMessage();
        }
    }

    // --- Getter da implementare nella classe concreta ---
    LoggerDefault writeLogger();
    LogDebug getDebugLogger();
    String getApiKey();
    String getDeviceId();
    String getAuthCode();
    boolean isDebug();
}
