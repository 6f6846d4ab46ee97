package it.brasabex.library.printerlibrary.interfaces;

/**
 * Reply of one device operation: a status code, the text received from the device and an
 * operation number. Each device type decides which statuses mean success and how they read.
 */
public abstract class ReplyPacketData {
    private int status;
    private final String receivedString;
    private int numeroOperazione;

    public ReplyPacketData(int status, String receivedString, int numeroOperazione) {
        this.status = status;
        this.receivedString = receivedString;
        this.numeroOperazione = numeroOperazione;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReceivedString() {
        return receivedString;
    }

    public int getNumeroOperazione() {
        return numeroOperazione;
    }

    public void setNumeroOperazione(int numeroOperazione) {
        this.numeroOperazione = numeroOperazione;
    }

    public abstract String getErrorMessage();

    public abstract boolean isSuccess();
}
