/*
 * Read-only result holding an amount, a getRicevuta string, cancel and error flags, and a message.
 */
package it.brasabex.mobipos_order.interfaces;

public interface IResultSoftPos {

    double getAmount();

    String getRicevuta();

    boolean isCancel();

    boolean haveError();
    String messageToShow();


}
