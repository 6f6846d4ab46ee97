package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * What to print of the electronic journal: its type and the date range.
 */
public class EJPrintRequest {
    private final int type;
    private final String from;
    private final String to;

    public EJPrintRequest(int type, String from, String to) {
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
