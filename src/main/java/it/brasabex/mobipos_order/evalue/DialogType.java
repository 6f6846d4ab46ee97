/*
 * Four dialog kinds as plain constants with no values attached.
 */
package it.brasabex.mobipos_order.evalue;

public enum DialogType {
    SUCCESS,
    ERROR,
    WARNING,
    INFO;
}
