/*
 * Outcome callback: an int code on error, or a CustomProgressDialog handed over on success.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;

public interface IOperationTavolo {

    void Error(int code);

    void Success(CustomProgressDialog dialog);

}
