/*
 * Completion callback where Success gets a DialogType, an after string and a comanda flag, and
 * ErrorCode gets a ComandaResponse plus a printer flag.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;

public interface ITrasnferComplete {

    void Success(DialogType type, String after, boolean isComanda);

    void ErrorCode(ComandaResponse error, boolean printer);

}
