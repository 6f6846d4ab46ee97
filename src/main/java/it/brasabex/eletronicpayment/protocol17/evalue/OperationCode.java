package it.brasabex.eletronicpayment.protocol17.evalue;

/**
 * Operations of the protocol 17 terminal; the comments give the command letter each one sends.
 */
public enum OperationCode {
    PAGAMENTO,          // P
    PAGAMENTOESTESO,    // X
    PAGAMENTOCASHBACK,  // M
    STORNO,             // S
    ACCREDITO,          // A
    STATO,              // s
    VER_CARTA,          // H
    TOTALI,             // T
    CHIUSURA            // C
}
