/*
 * Base for extras holding an id, a description and a separate command description; after
 * construction only the id can change, through setId.
 */
package it.brasabex.mobipos_order.models.extra;

public abstract class ExtraAbstract {
    private long id;
    private final String descrizione, descComanda;

    public ExtraAbstract(long id, String descrizione, String descComanda) {
        this.id = id;
        this.descrizione = descrizione;
        this.descComanda = descComanda;
    }

    public long getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescComanda() {
        return descComanda;
    }

    public void setId(long id) {
        this.id = id;
    }

}
