package it.brasabex.library.printerlibrary;

/**
 * A sale row as seen by the discount spreading in AbstractCommand.
 */
public interface IVenRow {
    boolean isRowSconto();

    boolean isRowMag();

    double getQty();

    double getTotale();

    void removeScontoFromRow(double sconto);
}
