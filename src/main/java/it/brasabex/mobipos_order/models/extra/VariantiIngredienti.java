/*
 * Wraps a Variante with a type, a negative flag, a check state and a quantity for selection.
 * Description, command text, amount, id and personalised flag are read through to the wrapped
 * Variante. The negative flag is stored here, apart from the Variante's own. A new instance starts
 * unchecked with quantity 1, and getTotale prices it as amount times quantity.
 */
package it.brasabex.mobipos_order.models.extra;

import java.math.BigDecimal;

import it.brasabex.mobipos_order.evalue.ExtraType;
import it.brasabex.utilslibrary.Precision;

public class VariantiIngredienti {
    private final Variante extra;
    private final ExtraType type;
    private final boolean negativa;

    protected CheckType checkType;
    private int qty;

    public VariantiIngredienti(Variante extra, int negativa , int tipo) {
        this(extra, negativa==1, tipo);
    }

    public VariantiIngredienti(Variante extra, boolean negativa, int tipo) {
        this.extra = extra;
        this.type = ExtraType.fromVal(tipo);
        this.negativa = negativa;
        this.checkType = CheckType.UNCHECK;
        this.qty = 1;
    }

    public String getDescrizione() {
        return getExtra().getDescrizione();
    }

    public String getDescComanda() {
        return getExtra().getDescComanda();
    }

    public double getImporto(){
        return getExtra().getImporto();
    }

    public boolean isPersonalizzata(){
        return getExtra().isPersonalizzata();
    }

    public long getId() {
        return getExtra().getId();
    }

    public Variante getExtra() {
        return extra;
    }

    public ExtraType getType() {
        return type;
    }

    public boolean isNegativa() {
        return negativa;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getTotale(){
        // Rounds half-up to two decimals, e.g. importo 1.5 with qty 3 gives 4.5.
        return Precision.round(this.getImporto()*this.getQty(), 2 , BigDecimal.ROUND_HALF_UP);
    }

    public boolean isChecked() {
        return checkType != CheckType.UNCHECK;
    }

    public void setCheckType(CheckType checkType) {
        this.checkType = checkType;
        // Any change of check state, including back to UNCHECK, puts the quantity back to 1, so
        // set the check state before setQty.
        this.qty = 1;
    }

    public enum CheckType {
        UNCHECK, POSITIVE, NEGATIVE
    }
}
