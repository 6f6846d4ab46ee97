/*
 * Decodes a stored integer: 1 gives PESO, 2 gives LIBERO, and any other value gives LISTINO.
 */
package it.brasabex.mobipos_order.evalue;

public enum VenditaProdottoType {
    LISTINO,
    PESO,
    LIBERO;

    public static VenditaProdottoType fromInt(int val) {
        return switch (val) {
            case 1 -> PESO;
            case 2 -> LIBERO;
            default -> LISTINO;
        };
    }
}
