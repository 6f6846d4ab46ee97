/*
 * A selectable comment with an id, text and a personalised flag fixed at construction. The only
 * mutable part is the checked flag, which starts false and is changed through setChecked.
 */
package it.brasabex.mobipos_order.models;

public class Commento {
    private final int id;
    private final boolean personalizzato;
    private final String descrizione;
    private boolean checked;

    public Commento(int id, String descrizione, boolean personalizzato) {
        this.id = id;
        this.descrizione = descrizione;
        this.personalizzato = personalizzato;
        this.checked = false;
    }

    public boolean isPersonalizzato() {
        return personalizzato;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getId() {
        return id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
