package it.brasabex.mobipos_order.models;

public class Messaggio {
    private final String descrizione;

    public Messaggio(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
