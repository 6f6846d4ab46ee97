/*
 * A price list with id, description and decimal count, read-only after construction. The integer
 * scalare becomes true only when it equals 1, so any other value, including 2, reads as false.
 */
package it.brasabex.mobipos_order.models;

public class Listino {
    private final int id, decimali;
    private final String descrizione;
    private final boolean isScalare;

    public Listino(int id, String descrizione, int decimali, int scalare) {
        this.id = id;
        this.descrizione = descrizione;
        this.decimali = decimali;
        this.isScalare = scalare == 1;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getDecimali() {
        return decimali;
    }

    public boolean isScalare() {
        return isScalare;
    }
}
