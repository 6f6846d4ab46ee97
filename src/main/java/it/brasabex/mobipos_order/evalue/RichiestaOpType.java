/*
 * Decodes an integer setting: 1 and 2 select the later constants, and any other value gives MAI.
 */
package it.brasabex.mobipos_order.evalue;

public enum RichiestaOpType {
    MAI,
    A_RICHIESTA,
    SEMPRE;

    public static RichiestaOpType fromValue(int val) {
        return switch (val) {
            case 1 -> A_RICHIESTA;
            case 2 -> SEMPRE;
            default -> MAI;
        };
    }
}
