package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * The number of the last document printed and the count of X or Z reports.
 */
public class DocumentInfo {
    private final int numeroDocumento;
    private final int countXorZ;

    public DocumentInfo(int numeroDocumento, int countXorZ) {
        this.numeroDocumento = numeroDocumento;
        this.countXorZ = countXorZ;
    }
}
