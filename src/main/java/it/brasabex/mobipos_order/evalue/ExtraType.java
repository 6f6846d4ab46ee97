/*
 * Pairs each kind with a fixed integer code, and fromVal turns a code back into its constant.
 */
package it.brasabex.mobipos_order.evalue;

public enum ExtraType {
    PERSONALIZZATA(0),
    VARIANTE(10),
    INGREDIENTE(20),
    ALL(30);

    private final int val;

    ExtraType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * Any code other than 10, 20 or 30, including 0 and negatives, yields PERSONALIZZATA.
     */
    public static ExtraType fromVal(int val) {
        switch (val) {
            case 10:
                return VARIANTE;
            case 20:
                return INGREDIENTE;
            case 30:
                return ALL;
            default:
                return PERSONALIZZATA;
        }
    }
}
