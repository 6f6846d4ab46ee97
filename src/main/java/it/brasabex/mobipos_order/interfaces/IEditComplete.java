/*
 * Completion callback where Success gets a DialogType, a MovimentoRisto, a number string and a
 * comanda flag, and ErrorCode gets a ComandaResponse plus a printer flag.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.MovimentoRisto;

public interface IEditComplete {

    void Success(DialogType type, MovimentoRisto risto, String intNumber, boolean isComanda);

    void ErrorCode(ComandaResponse error, boolean printer);

}
