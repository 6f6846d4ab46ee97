/*
 * Four booking states as plain constants with no values or methods.
 */
package it.brasabex.mobipos_order.evalue;

public enum StatoBooking {
    APERTE_INCORSO,
    CHIUSE,
    NO_SHOW,
    ANNULLATE
}
