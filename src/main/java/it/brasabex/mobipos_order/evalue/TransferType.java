/*
 * Five transfer modes as plain constants with no values attached.
 */
package it.brasabex.mobipos_order.evalue;

public enum TransferType {
    NOTHING,
    INVIAESTAMPA,
    INVIA,
    STAMPA,
    INVIA_BOOKING
}
