/*
 * A priced extra that adds an editable amount and two flags to the base description fields. Both
 * flags arrive as ints and are true only when the value is exactly 1.
 */
package it.brasabex.mobipos_order.models.extra;

public class Variante extends ExtraAbstract {
    private double importo;
    private final boolean isNegativa;
    private final boolean isPersonalizzata;

    public Variante(String descrizione, double importo, int personalizzata, int negativa) {
        // Uses id 0 and repeats descrizione as the command description, so getDescrizione and
        // getDescComanda return the same text.
        this(0, descrizione, descrizione, importo, personalizzata, negativa);
    }

    public Variante(long id, String descrizione, String descComanda, double importo, int personalizzata, int negativa) {
        super(id, descrizione, descComanda);
        this.importo = importo;
        this.isNegativa = negativa == 1;
        this.isPersonalizzata = personalizzata == 1;
    }

    public double getImporto() {
        return importo;
    }

    public boolean isNegativa() {
        return isNegativa;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public boolean isPersonalizzata() {
        return isPersonalizzata;
    }
}
