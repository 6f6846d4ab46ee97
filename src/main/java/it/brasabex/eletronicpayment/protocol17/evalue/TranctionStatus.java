package it.brasabex.eletronicpayment.protocol17.evalue;

/**
 * COMPLETE: the command ended with ErrorCode.OK. COMPLETWERR: it ended with any other code.
 */
public enum TranctionStatus {
    COMPLETE,
    COMPLETWERR
}
