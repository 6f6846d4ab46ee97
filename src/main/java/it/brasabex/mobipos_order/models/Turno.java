package it.brasabex.mobipos_order.models;

public class Turno {
    private final int id;
    private final String descrizione;

    public Turno(int id, String descrizione) {
        this.id = id;
        this.descrizione = descrizione;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
