/*
 * Four payment modes as plain constants with no values or methods.
 */
package it.brasabex.mobipos_order.evalue;

public enum SatisPayType {
    NONE,
    LISTA_PAGAMENTI,
    QRCODE,
    LISTA_OR_QR_CODE
}
