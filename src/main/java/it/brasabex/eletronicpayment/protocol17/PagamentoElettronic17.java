/*
 * Runs one operation on a payment terminal reached at a configured IP address and port, and wraps
 * the result in an EletronicResponse. Every public operation follows the same order: check the
 * address and port, build a new EletronicProtocol from the shared configuration and logger, and
 * call initStatoDev. It then sends the command, polls the device state in handlerStato until it
 * leaves the waiting codes or the command timeout passes, and passes the reply and receipt strings
 * to getResponse. An invalid address or port skips the device and returns ERR_CONN with empty
 * text, and the calling thread blocks for the whole exchange.
 */
package it.brasabex.eletronicpayment.protocol17;

import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.OperationCode;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;
import it.brasabex.eletronicpayment.protocol17.models.EletronicResponse;
import it.brasabex.eletronicpayment.protocol17.models.IConfiguration17;
import it.brasabex.eletronicpayment.protocol17.protocol.EletronicProtocol;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

public class PagamentoElettronic17 {

    public static final String VERSIONE = "1.0.0";

    /**
     * Shared by every call: it supplies the address, port and command timeout used here, and it is
     * passed to each protocol instance.
     */
    private final IConfiguration17 iConfiguration17;
    private LoggerDefault logger;

    public PagamentoElettronic17(IConfiguration17 iConfiguration17, LoggerDefault logger) {
        this.iConfiguration17 = iConfiguration17;
        this.logger = logger;
    }

    /**
     * Each operation builds its own protocol instance, so no protocol object is reused across
     * calls; the state is polled only after the command call returns.
     */
    public EletronicResponse pagamento(String totale, boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Pagamento(totale, auth);
            // Blocks until the device reports a code above 1 or the timeout passes, and the
            // resulting code decides between a complete response and an error response.
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.PAGAMENTO);
        } else {
            // No connection is attempted here; with an empty reply and ERR_CONN, getResponse
            // returns an error response carrying the connection message.
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.PAGAMENTO);
        }
    }

    public EletronicResponse pagamentoEsteso(String totale, boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.PagamentoEsteso(totale, auth);
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.PAGAMENTOESTESO);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.PAGAMENTOESTESO);
        }
    }

    public EletronicResponse pagamentoCashback(String totale, String cashback, boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.PagamentoCashback(totale, cashback, auth);
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.PAGAMENTOCASHBACK);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.PAGAMENTOCASHBACK);
        }
    }

    /**
     * cod_auth is passed unchanged to the protocol's Storno call together with the amount and the
     * auth flag.
     */
    public EletronicResponse storno(String totale, String cod_auth, boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Storno(totale, cod_auth, auth);
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.STORNO);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.STORNO);
        }
    }

    public EletronicResponse accredito(String totale, boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Accredito(totale, auth);
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.ACCREDITO);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.ACCREDITO);
        }
    }

    /**
     * Takes no amount, and the reply is labelled as a status request in the text and XML output.
     */
    public EletronicResponse checkStato() throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Stato();
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.STATO);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.STATO);
        }
    }

    /**
     * Results are tagged VER_CARTA, so the translated output is labelled Verifica Carta.
     */
    public EletronicResponse verifica() throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Verifica();
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.VER_CARTA);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.VER_CARTA);
        }
    }

    public EletronicResponse totali(boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Totali(auth);
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.TOTALI);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.TOTALI);
        }
    }

    public EletronicResponse chiusura(boolean auth) throws InterruptedException {
        if (checkIpEPorta()) {
            EletronicProtocol eletronicProtocol = new EletronicProtocol(iConfiguration17, logger);
            eletronicProtocol.initStatoDev();
            eletronicProtocol.Chiusura(auth);
            ErrorCode errorCode = handlerStato(eletronicProtocol);
            return getResponse(errorCode, eletronicProtocol.getRispoDev(), eletronicProtocol.getScontrinoDev(), OperationCode.CHIUSURA);
        } else {
            return getResponse(ErrorCode.ERR_CONN, "", "", OperationCode.CHIUSURA);
        }
    }

    private boolean checkIpEPorta() {
        boolean result = true;

        if (iConfiguration17.getIPdev().isEmpty() || iConfiguration17.getIPdev().equals("0.0.0.0")) {
            result = false;
        }

        if (iConfiguration17.getPortadev() == 0) {
            result = false;
        }

        return result;
    }

    private ErrorCode handlerStato(EletronicProtocol eletronicProtocol) {
        ErrorCode errorCode = ErrorCode.OK;
        boolean eval = true;
        // Zero means no deadline: with a configured timeout of zero or less, polling continues
        // until the device reports a code above 1.
        long time_max = 0;

        if (iConfiguration17.getTimeoutComando() > 0) {
            // For a 30-second timeout the deadline is the current time plus 30000 ms; the 1000L
            // keeps the multiplication in long arithmetic.
            time_max = System.currentTimeMillis() + iConfiguration17.getTimeoutComando() * 1000L;
        }

        // polls the device state until it is past "in progress" or the timeout expires
        while (eval) {
            int stati_code = eletronicProtocol.getStatoDev();
            // Each pass maps the latest state, so the returned code comes from the last poll
            // unless the timeout replaces it.
            errorCode = ErrorCode.fromCode(stati_code);

            // Codes of 1 or below mean keep waiting; any higher code ends the loop and is returned
            // as mapped by fromCode.
            if (stati_code <= 1) {
                if (time_max > 0 && System.currentTimeMillis() > time_max) {
                    errorCode = ErrorCode.TIMEOUT_COMMAND;
                    eval = false;
                }
            } else {
                eval = false;
            }
        }

        return errorCode;
    }

    /**
     * Builds the caller's response. readRisposte turns the reply into plain text at index 0 and
     * XML at index 1. For an OK code, traduceScontrini gives the raw receipt at index 0 and the
     * same receipt wrapped into 24-character lines at index 1.
     */
    private EletronicResponse getResponse(ErrorCode errorCode, String risposta, String scontrini, OperationCode operationCode) {
        String[] result_traduce = null;

        if (!risposta.isEmpty()) {
            result_traduce = TraduceResponse.readRisposte(risposta, operationCode);
        } else if (errorCode == ErrorCode.OK) {
            // An empty reply overrides an OK from polling, so no success is reported without
            // data.
            errorCode = ErrorCode.ERR_READ_SOCK;
        }

        // Both outputs need at least two array entries, or they stay empty.
        String result_xml = result_traduce != null && result_traduce.length > 1 ? result_traduce[1] : "";
        String result_txt = result_traduce != null && result_traduce.length > 1 ? result_traduce[0] : "";
        String result_string = "";
        String scontrino = "";

        switch (errorCode) {
            case OK:
                String[] traduct_scontrini = null;
                if (!scontrini.isEmpty()) {
                    traduct_scontrini = TraduceResponse.traduceScontrini(scontrini);
                }
                // scontrino keeps the receipt exactly as received, while result_string gets the
                // cleaned and wrapped version.
                scontrino = traduct_scontrini != null && traduct_scontrini.length > 1 ? traduct_scontrini[0] : "";
                result_string = traduct_scontrini != null && traduct_scontrini.length > 1 ? traduct_scontrini[1] : "";
                return new EletronicResponse(TranctionStatus.COMPLETE, operationCode, errorCode, "", result_txt, result_xml, result_string, scontrino);
            default:
                // Any code other than OK, including a timeout or an empty reply, yields
                // COMPLETWERR with the translated error message; reply text and XML are kept but
                // the receipts are dropped.
                return new EletronicResponse(TranctionStatus.COMPLETWERR, operationCode, errorCode, TraduceResponse.traduceErrorCode(errorCode), result_txt, result_xml, "", "");
        }

    }

}
