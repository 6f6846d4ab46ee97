/*
 * Sends a JSON array of printer command strings, in order, over the shared protocol instance. It
 * returns one JSON object holding the last command reply as "Result" and "message", plus fields
 * read from one particular reply. Rows for status queries call checkPrinterStatus and leave the
 * stored reply alone. Any failure still yields a JSON object, built from the exception's reply
 * data or a local error code. The connection is disconnected in finally.
 */
package it.brasabex.mobipos_order.printer.axon;

import android.content.Context;
import android.view.View;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AxonPrinter {
    
    /**
     * Passed to init as its waitReply argument.
     */
    public static final boolean GESTIONE_ACCODAMENTO = true;
    
    
    public static JSONObject stampaByRowOfCommand(String address, Context c, JSONArray toPrint) throws JSONException {
        // Default reply: an empty array returns Result 0 and an empty message.
        AxonMicrelecReplyPacketData result = new AxonMicrelecReplyPacketData(0, "");
        int numOp = 0;
        IAxonMicrelecProtocol axonPmp = null;
        JSONObject row = new JSONObject();
        try {
            axonPmp = AxonMicrelecProtocol.getInstance();
            ((AxonMicrelecProtocol) axonPmp).init(address, GESTIONE_ACCODAMENTO, false, c, 48);
            for (int i = 0; i < toPrint.length(); i++) {
                String riga = toPrint.getString(i);
                // The status check's outcome is not assigned to result, so the next response still
                // reflects the previous written command.
                if (riga.contains("?/")) {
                    axonPmp.checkPrinterStatus();
                } else {
                    result = axonPmp.writeCommand(riga);
                }
                // Only the first matching row with a non-zero operation number fills the fields,
                // since numOp then stops later matches. The reply is split on "/" and indices 9,
                // 10 and 13 are read. A reply with fewer than 14 parts throws and ends in the
                // generic catch.
                if (riga.contains("q/6/") && numOp == 0) {
                    String[] resultQ = result.getReceivedString().split("/");
                    int n_operazione = Utils.zeroIfNullOrEmptyToIntWClear(resultQ[10]);
                    int z_report = Utils.zeroIfNullOrEmptyToIntWClear(resultQ[9]);
                    String matricola = resultQ[13];
                    row.put("numeroOperazione", n_operazione);
                    row.put("matricola", matricola);
                    row.put("zReport", z_report);
                    numOp = n_operazione;
                }
            }
            return makeResponse(row, result);
        } catch (AxonMicrelecProtocolException e) {
            DebugLogger.getInstance().writeException(e);
            // The protocol exception carries its own reply packet; any fields already put into row
            // are kept.
            return makeResponse(row, e.getReplyPacketData());
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            // Any other exception, including JSON or index errors, becomes status -55002 with the
            // exception's message.
            return makeResponse(row, new AxonMicrelecReplyPacketData(-55002, e.getMessage()));
        } finally {
            // Runs on every path, including after the return statements have built their value.
            if (axonPmp != null) axonPmp.disconnect();
        }
    }
    
    /**
     * Writes into the same row object, so fields collected earlier travel in the response.
     */
    private static JSONObject makeResponse(JSONObject row, AxonMicrelecReplyPacketData result) throws JSONException {
        row.put("Result", result.getStatus());
        row.put("message", result.getReceivedString());
        return row;
    }
    
    /**
     * Logs the library's text for the error code, then shows it in an ERROR dialog with oc as the
     * click listener.
     */
    public static void showGenericErrorSf20(int errorSf20, Context c, View.OnClickListener oc) {
        MainLogger.getInstance(c).writeLog("SF20 ERROR - " + AxonMicrelecReplyPacketData.getErrors(errorSf20));
        MessageController.generateMessage(c,
                null,
                DialogType.ERROR,
                AxonMicrelecReplyPacketData.getErrors(errorSf20),
                oc);
    }
}
