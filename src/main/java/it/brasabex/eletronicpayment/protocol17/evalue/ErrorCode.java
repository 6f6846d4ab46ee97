package it.brasabex.eletronicpayment.protocol17.evalue;

/**
 * Outcome of a protocol 17 command. The codes are the states EletronicProtocol leaves in
 * StatoDev: 0 and 1 while the command runs, 2 when it succeeded, 3 to 11 for the errors it sets.
 * TIMEOUT_COMMAND never comes from the device: the polling loop sets it when its deadline passes.
 */
public enum ErrorCode {
    NOT_STARTED(0),
    IN_PROGRESS(1),
    OK(2),
    ERR_WRITE_SOCK(3),      // I/O error before the command was sent
    ERR_READ_SOCK(4),       // I/O error or malformed reply after the command was sent
    ERR_COMMAND(5),         // the terminal answered NAK
    ERR_CONN(7),            // no connection to the terminal
    ERR_TRANSACTION(9),     // the terminal reported a failed operation
    ERR_CANCELLED(10),      // transaction "ANNULLATA"
    ERR_DENIED(11),         // transaction "NEGATA" or "RIFIUTATA"
    TIMEOUT_COMMAND(-1);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * A code with no constant gives ERR_TRANSACTION.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code)
                return errorCode;
        }
        return ERR_TRANSACTION;
    }
}
