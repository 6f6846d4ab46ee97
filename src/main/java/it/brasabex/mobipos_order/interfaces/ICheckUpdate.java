/*
 * Single callback, updateTotale, that takes no arguments and returns nothing.
 */
package it.brasabex.mobipos_order.interfaces;

public interface ICheckUpdate {

    void updateTotale();

}
