/*
 * Holds one button grouping: description, template, ordering, colours and an idPadre link. Only
 * getForegound substitutes a default, "#000000" for an empty foreground; getBackground returns its
 * value unchanged.
 */
package it.brasabex.mobipos_order.models;

public class RaggruppamentoPulsante {

    private final int id;
    private final String descrizione;
    private final String buttonTemplate;
    private final int ordinamento;
    private final String background;
    private final String foregound;
    private final int idPadre;

    /**
     * background and foreground are stored exactly as given, with no defaults applied at
     * construction.
     */
    public RaggruppamentoPulsante(int id, String descrizione, String template, String background, String foreground, int ordini, int idPadre) {
        this.id = id;
        this.descrizione = descrizione;
        this.buttonTemplate = template;
        this.ordinamento = ordini;
        this.background = background;
        this.foregound = foreground;
        this.idPadre = idPadre;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getButtonTemplate() {
        return buttonTemplate;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    public String getBackground() {
        return background;
    }

    /**
     * An empty foreground reads as "#000000"; the field must not be null here, since isEmpty is
     * called on it directly.
     */
    public String getForegound() {
        return foregound.isEmpty() ? "#000000" : foregound;
    }

    public int getIdPadre() {
        return idPadre;
    }
}
