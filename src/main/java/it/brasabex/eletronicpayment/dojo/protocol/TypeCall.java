/*
 * Names each API call with its HTTP method, its path relative to the configured base URL, and how
 * its reply becomes a DojoResponse subclass. DojoProtocol uses the first two to send, and
 * traduceResponse parses the result.
 */
package it.brasabex.eletronicpayment.dojo.protocol;

import it.brasabex.eletronicpayment.dojo.results.DojoCancelSessionResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoCreateSessionResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoErrorResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoIntentResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoRetrieveResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoSignatureSessionResponse;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

public enum TypeCall {
    TERMINALS_AVAIBLE, INTENT, SESSION_START, SIGNATURE_VERIFICATION, CANCEL_SESSION, RETRIEVE_SESSION;

    public String getMethod() {
        switch (this) {
            case INTENT:
            case SESSION_START:
                return "POST";
            case SIGNATURE_VERIFICATION:
            case CANCEL_SESSION:
                return "PUT";
        }
        // TERMINALS_AVAIBLE and RETRIEVE_SESSION fall through to GET.
        return "GET";
    }

    /**
     * Only the three session paths use paramId; for example CANCEL_SESSION with "s1" gives
     * "/terminal-sessions/s1/cancel", and other constants ignore it.
     */
    public String getEndPoint(String paramId) {
        switch (this) {
            case TERMINALS_AVAIBLE:
                return "/terminals?statuses=Available";
            case INTENT:
                return "/payment-intents";
            case SESSION_START:
                return "/terminal-sessions";
            case SIGNATURE_VERIFICATION:
                return "/terminal-sessions/" + paramId + "/signature";
            case CANCEL_SESSION:
                return "/terminal-sessions/" + paramId + "/cancel";
            case RETRIEVE_SESSION:
                return "/terminal-sessions/" + paramId;
        }
        return null;
    }

    /**
     * Only a 200 yields a success type; any other code, including DojoProtocol's synthetic 500,
     * yields a DojoErrorResponse built from the message, so its code stays empty and the body's
     * errors object is not parsed.
     */
    public DojoResponse traduceResponse(HttpResponse httpResponse, LoggerDefault logger) {
        if (httpResponse.getHttpCode() == 200) {
            logger.writeLog("Dojo >> TraduceCall >> " + this + " >> " + httpResponse.getJsonObject());
            switch (this) {
                // Each subclass gets the whole body and extracts its own fields.
                case INTENT:
                    return new DojoIntentResponse(httpResponse.getHttpCode(), httpResponse.getJsonObject());
                case SESSION_START:
                    return new DojoCreateSessionResponse(httpResponse.getHttpCode(), httpResponse.getJsonObject());
                case SIGNATURE_VERIFICATION:
                    return new DojoSignatureSessionResponse(httpResponse.getHttpCode(), httpResponse.getJsonObject());
                case CANCEL_SESSION:
                    return new DojoCancelSessionResponse(httpResponse.getHttpCode(), httpResponse.getJsonObject());
                case RETRIEVE_SESSION:
                    return new DojoRetrieveResponse(httpResponse.getHttpCode(), httpResponse.getJsonObject());
            }
            // TERMINALS_AVAIBLE has no case here, so a 200 for it returns null;
            // DojoTerminalsResponse has its own constructor taking the HttpResponse.
            return null;
        } else if (httpResponse.getHttpCode() == 500) { // verifica errore
            logger.writeLog("Dojo >> TraduceCall On Error >> " + this + " >> " + httpResponse.getJsonObject());
            return new DojoErrorResponse(httpResponse.getHttpCode(), httpResponse.getMessage());
        }
       
        // Same result as the 500 branch, reached for every other non-200 code.
        logger.writeLog("Dojo >> TraduceCall On Error >> " + this + " >> " + httpResponse.getJsonObject());
        return new DojoErrorResponse(httpResponse.getHttpCode(), httpResponse.getMessage());
    }
}
