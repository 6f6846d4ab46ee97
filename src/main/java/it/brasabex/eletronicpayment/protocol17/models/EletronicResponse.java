package it.brasabex.eletronicpayment.protocol17.models;

import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.OperationCode;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;

/**
 * Result of one protocol 17 operation, as built by PagamentoElettronic17: the outcome, the
 * terminal's reply as text and XML, and the receipt (raw and wrapped to 24 columns) when the
 * operation succeeded.
 */
public class EletronicResponse {
    private final TranctionStatus tranctionStatus;
    private final OperationCode operationCode;
    private final ErrorCode errorCode;
    private final String errorMessage;
    private final String resultTxt;
    private final String resultXml;
    private final String resultString;
    private final String scontrino;

    public EletronicResponse(TranctionStatus tranctionStatus, OperationCode operationCode, ErrorCode errorCode, String errorMessage, String resultTxt, String resultXml, String resultString, String scontrino) {
        this.tranctionStatus = tranctionStatus;
        this.operationCode = operationCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.resultTxt = resultTxt;
        this.resultXml = resultXml;
        this.resultString = resultString;
        this.scontrino = scontrino;
    }

    public TranctionStatus getTranctionStatus() {
        return tranctionStatus;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    /**
     * The receipt wrapped to 24 columns; empty unless the operation succeeded with a receipt.
     */
    public String getResultString() {
        return resultString;
    }
}
