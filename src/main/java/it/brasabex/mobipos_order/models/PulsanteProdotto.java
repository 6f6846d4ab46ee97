/*
 * Holds the display settings of one product button: colours, ordering, category and rigaVuota.
 * Null colours are replaced at construction, the background by the literal "D" and the foreground
 * by "#000000"; an empty string is kept as given.
 */
package it.brasabex.mobipos_order.models;

public class PulsanteProdotto {

    private final int id;
    private final int idProdotto;
    private final String backgroundColour;
    private final int ordinamento;
    private final int idCategoria;
    /**
     * Stored as a plain int and not interpreted here.
     */
    private final int rigaVuota;
    private final String foregroundColour;

    public PulsanteProdotto(int id, int idProdotto, String backgroundColour, int ordinamento, int idCategoria, int rigaVuota, String foregroundColour) {
        this.id = id;
        this.idProdotto = idProdotto;
        // The default applies only to null, so neither colour getter ever returns null.
        this.backgroundColour = (backgroundColour == null)? "D" : backgroundColour;
        this.ordinamento = ordinamento;
        this.idCategoria = idCategoria;
        this.rigaVuota = rigaVuota;
        this.foregroundColour = (foregroundColour == null)? "#000000" : foregroundColour;
    }

    /**
     * Same as the full constructor with id fixed at 0.
     */
    public PulsanteProdotto(int idProdotto, String backgroundColour, int ordinamento, int idCategoria, int rigaVuota, String foregroundColour) {
        this(0, idProdotto, backgroundColour, ordinamento, idCategoria, rigaVuota, foregroundColour);
    }

    public String getBackgroundColour() {
        return backgroundColour;
    }

    public String getForegroundColour() {
        return foregroundColour;
    }

    public int getRigaVuota() {
        return rigaVuota;
    }

    public int getId() {
        return id;
    }

    public int getIdProdotto() {
        return idProdotto;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    public int getIdCategoria() {
        return idCategoria;
    }
}
