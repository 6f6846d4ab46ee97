/*
 * Converts raw terminal output into readable forms for PagamentoElettronic17. It gives Italian
 * messages for error and operation codes, a cleaned receipt wrapped at 24 characters, and a reply
 * separated by '|' turned into both plain text and a small XML document. All methods are static
 * and keep no state.
 */
package it.brasabex.eletronicpayment.protocol17;

import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.OperationCode;

class TraduceResponse {

    /**
     * The three connection and socket errors share one message; every other code, OK included,
     * falls to the generic message.
     */
    public static String traduceErrorCode(ErrorCode errore) {
        switch (errore) {
            case ERR_CONN:
            case ERR_WRITE_SOCK:
            case ERR_READ_SOCK:
                return "Errore - Connessione con il terminale pos";
            case ERR_COMMAND:
                return "Errore - Esecuzione comando sul terminale pos";
            case TIMEOUT_COMMAND:
                return "Errore - Timeout sul terminale pos ";
            default:
                return "Errore - Transazione non eseguita";
        }
    }

    /**
     * Labels both the text header and the TRANSAZIONE element; any code not listed falls back to
     * Pagamento.
     */
    public static String traduceOperation(OperationCode operationCode) {
        switch (operationCode) {
            case PAGAMENTO:
                return "Pagamento";
            case PAGAMENTOESTESO:
                return "Pagamento Esteso";
            case PAGAMENTOCASHBACK:
                return "Pagamento Cashback";
            case STORNO:
                return "Storno";
            case ACCREDITO:
                return "Accredito";
            case STATO:
                return "Richiesta Stato";
            case VER_CARTA:
                return "Verifica Carta";
            case TOTALI:
                return "Totali";
            case CHIUSURA:
                return "Chiusura Cassa";
            default:
                return "Pagamento";
        }
    }

    /**
     * Returns the input unchanged at index 0 and the wrapped text at index 1, and callers take the
     * raw receipt from index 0.
     */
    public static String[] traduceScontrini(String scontrini) {
        StringBuilder cleanedString = new StringBuilder();

        // strips the terminal's control characters
        for (int i = 0; i < scontrini.length(); i++) {
            char c = scontrini.charAt(i);
            // Characters 127 and 27 are the ASCII DEL and ESC control codes.
            if (c != '{' && c != '|' && c != '}' && c != '~' && c != (char) 127 && c != '^' && c != (char) 27) {
                cleanedString.append(c);
            }
        }

        StringBuilder finalString = new StringBuilder();

        // wraps the text into lines of 24 characters
        boolean eval = true;
        while (eval) {
            // A length above 23 means at least 24 characters remain, so 50 cleaned characters give
            // lines of 24, 24 and 2. Newlines already in the text count as ordinary characters and
            // do not start a new line.
            if (cleanedString.length() > 23) {
                finalString.append(cleanedString.substring(0, 24));
                finalString.append("\n");
                if (cleanedString.length() > 24) {
                    cleanedString = new StringBuilder(cleanedString.substring(24));
                } else {
                    cleanedString = new StringBuilder();
                }
            } else {
                // Because an empty remainder is skipped, input of exactly 48 characters ends with
                // two lines and no trailing blank one.
                if (cleanedString.length() > 0) {
                    finalString.append(cleanedString).append("\n");
                }
                eval = false;
            }
        }
        return new String[]{scontrini, finalString.length() > 0 ? finalString.toString() : ""};
    }

    /**
     * Each field before a '|' becomes one text line. Only fields containing ':' also become an XML
     * element, named by the text before the first ':' and holding the trimmed rest as its value;
     * an empty field gives a blank text line only.
     */
    public static String[] readRisposte(String coded_risposte, OperationCode operationCode) {

        StringBuilder XMLRispoDev = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<RESPONSE>\n"
                + "   <TRANSAZIONE>");

        StringBuilder TEXTRispoDev = new StringBuilder("TRANSAZIONE: " + traduceOperation(operationCode) + "\n");

        XMLRispoDev.append(traduceOperation(operationCode));
        XMLRispoDev.append("</TRANSAZIONE>\n");

        // fields are separated by '|', each as "key:value"
        boolean eval = true;
        while (eval) {
            if (!coded_risposte.isEmpty()) {
                int index = coded_risposte.indexOf("|");
                if (index > -1) {
                    String sub = coded_risposte.substring(0, index);
                    coded_risposte = coded_risposte.substring(index + 1);

                    TEXTRispoDev.append(sub).append("\n");
                    index = sub.indexOf(":");
                    if (index > -1) {
                        XMLRispoDev.append("   <").append(sub.substring(0, index)).append(">").append(sub.substring(index + 1).trim()).append("</").append(sub.substring(0, index)).append(">\n");
                    }
                } else {
                    // Text after the last '|' is discarded: "A:1|B: 2|C:3" yields elements A and
                    // B, with B's value trimmed to 2, and drops C:3.
                    coded_risposte = "";
                }
            } else {
                eval = false;
            }
        }
        XMLRispoDev.append("</RESPONSE>\n");

        return new String[]{TEXTRispoDev.toString(), XMLRispoDev.toString()};
    }

}
