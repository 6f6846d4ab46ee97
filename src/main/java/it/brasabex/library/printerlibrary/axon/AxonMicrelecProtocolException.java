package it.brasabex.library.printerlibrary.axon;

/**
 * Raised when the printer answers with a status other than success, or cannot answer at all. The
 * reply that caused it is kept, so callers can read its status and received text.
 */
public class AxonMicrelecProtocolException extends Exception {

    private final AxonMicrelecReplyPacketData replyPacketData;

    public AxonMicrelecProtocolException(AxonMicrelecReplyPacketData replyPacketData) {
        super(replyPacketData.getStatus() + " - " + replyPacketData.getErrorMessage());
        this.replyPacketData = replyPacketData;
    }

    public AxonMicrelecReplyPacketData getReplyPacketData() {
        return replyPacketData;
    }
}
