/*
 * Holds one reply from a printer web service: a numeric status, a message and the raw reply text.
 * The status decides everything else. Success means 0 or 1000, paper end means one of the listed
 * codes, and the error text is looked up by status in OlivettiWSErrors.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.library.printerlibrary.olivetti.OlivettiWSErrors;

public class OlivettiWSResponse extends ReplyPacketData {
    private int numeroOperazione;

    @Override
    public int getNumeroOperazione() {
        return numeroOperazione;
    }

    @Override
    public void setNumeroOperazione(int numeroOperazione) {
        this.numeroOperazione = numeroOperazione;
    }

    private final String rawData;

    public OlivettiWSResponse(final int status, final String message, final String rawData) {
        // The third superclass argument is fixed at 0. The operation-number getter and setter
        // above use this class's own field, which stays 0 until set.
        super(status, message, 0);
        this.rawData = rawData;
    }

    @Override
    public String getErrorMessage() {
        return OlivettiWSErrors.getErrorMessage(getStatus());
    }

    public String getRawData() {
        return rawData;
    }

    public boolean isPaperEnd() {
        return getStatus() == 1998 || getStatus() == 1013 || getStatus() == 1015 || getStatus() == 1016 || getStatus() == 1017;
    }

    /**
     * 1000 is one of the two codes isSuccess accepts, so this marks the reply as successful.
     */
    public void setSuccess() {
        setStatus(1000);
    }

    @Override
    public boolean isSuccess() {
        return getStatus() == 0 || getStatus() == 1000;
    }

}
