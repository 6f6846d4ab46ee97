package it.brasabex.mobipos_order.models;

public class Comunicazione {
    private final int id;
    private final String titolo;
    private final String descrizione;

    public Comunicazione(int id, String titolo, String descrizione) {
        this.id = id;
        this.titolo = titolo;
        this.descrizione = descrizione;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
