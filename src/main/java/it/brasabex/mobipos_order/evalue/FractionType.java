/*
 * Each constant names a fraction whose numerator and denominator come from two separate switches,
 * so both methods must be kept in step when a constant is added.
 */
package it.brasabex.mobipos_order.evalue;

public enum FractionType {
    NESSUNO,
    INTERO,
    MEZZO,
    UNODI3,
    UNODI4,
    DUEDI3,
    TREDI4;

    /**
     * NESSUNO returns 0, so a numerator over denominator quotient is undefined for it, while every
     * other constant gives at least 1.
     */
    public int getDenominatore() {
        switch (this) {
            case NESSUNO:
                return 0;
            case INTERO:
                return 1;
            case MEZZO:
                return 2;
            case UNODI3:
            case DUEDI3:
                return 3;
            case UNODI4:
            case TREDI4:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Paired with getDenominatore, DUEDI3 gives 2/3, TREDI4 gives 3/4 and INTERO gives 1/1.
     */
    public int getNumeratore() {
        switch (this) {
            case NESSUNO:
                return 0;
            case INTERO:
            case MEZZO:
            case UNODI3:
            case UNODI4:
                return 1;
            case DUEDI3:
                return 2;
            case TREDI4:
                return 3;
            default:
                return 0;
        }
    }
}
