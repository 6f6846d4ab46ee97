/*
 * Single callback that receives an int result code together with the CustomProgressDialog in use.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;

public interface ISyncResult {

    void CompleteOperazione(int result_code, CustomProgressDialog dialog);

}
