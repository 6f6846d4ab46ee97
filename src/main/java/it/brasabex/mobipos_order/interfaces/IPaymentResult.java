/*
 * Single callback that receives an int result code and the related CustomProgressDialog.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;

public interface IPaymentResult {

    void CompleteOperazione(int resultCode, CustomProgressDialog dialog);

}
