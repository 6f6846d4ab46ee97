/*
 * Asks the server for the current state of one table and bill, then rewrites local data from the
 * reply. doInBackground sends the UPDATETAVOLO request and checks the reply's errorMsg and Header.
 * It then resyncs movements (or erases transmitted ones when none come back), deposits and shift
 * advancement, and returns an integer status. The errorMsg field is written in the background and
 * read in onPostExecute, which either passes the status straight to ISyncResult or first shows an
 * error message. The progress dialog is not dismissed here; it is handed to the callback.
 */
package it.brasabex.mobipos_order.worker.operationtavolo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.ISyncResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateThisTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    private CustomProgressDialog pd;
    private final DBHandler dbHandler;
    private final int nConto;

    private final Tavolo tavolo;
    private final Context mContext;
    /**
     * Starts as "" so that failure paths that never read a reply go straight to the callback
     * without a message.
     */
    private String errorMsg;
    private final ISyncResult result;

    public UpdateThisTavoloWorker(Context c, Tavolo tavolo, int nConto, final ISyncResult result) {
        this.mContext = c;
        this.tavolo = tavolo;
        this.dbHandler = DBHandler.getInstance(c);
        this.nConto = nConto;
        this.errorMsg = "";
        this.result = result;
    }

    @Override
    protected void onPreExecute(){
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getResources().getString(R.string.nt10));
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        SocketConnection sc = null;
        try{
            if(Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                sc = new SocketConnection(ao);
                sc.connect();
                final JSONObject jo = MobiRequest.createHeader("UPDATETAVOLO_MOBI_REQUEST");
                jo.put("IdTavolo", tavolo.getId());
                jo.put("IdSala", tavolo.getIdSala());
                jo.put("NConto", nConto);
                JSONObject from = sc.sendToServer(mContext, jo);
                if(from != null) {
                    // A non-empty server message skips every local change and yields -7.
                    errorMsg = from.has("errorMsg") ? from.getString("errorMsg") : "";
                    if(errorMsg.isEmpty()) {
                        final String header = from.getString("Header");
                        // A reply with any other header is rejected with -2 before the database is
                        // touched.
                        if (header.equalsIgnoreCase("UPDATETAVOLO_MOBI_RESPONSE")) {
                            final JSONArray movimenti = from.getJSONArray("NewMovimenti");
                            int ok = 0;
                            if (movimenti.length() > 0) {
                                // A failed resync sets -6. An empty list instead clears the
                                // transmitted movements, leaving ok at 0.
                                ok = !dbHandler.resyncMovimentiRemoti(movimenti) ? -6 : 0;
                            } else {
                                dbHandler.ereaseMovimentiTrasmessi();
                            }
                            // "Acconti" is optional; a missing key is treated as an empty array,
                            // so deposits are left alone.
                            final JSONArray acconti = from.has("Acconti") ?
                                    from.getJSONArray("Acconti") : new JSONArray();
                            if (acconti.length() > 0) {
                                // On success this keeps the earlier ok, so a movement failure is
                                // not cleared. For example, a failed movements resync (-6)
                                // followed by a successful deposits resync still returns -6.
                                ok = !dbHandler.resyncAcconti(acconti) ? -6 : ok;
                            }
                            final JSONArray avzTurni = from.has("AvanzamentoTurno") ?
                                    from.getJSONArray("AvanzamentoTurno") : new JSONArray();
                            if(avzTurni.length() > 0) {
                                // The outcome of this resync is not checked and never changes ok.
                                dbHandler.resyncAvanzamentoTurni(tavolo, avzTurni);
                            }
                            // 0 means every resync that ran reported success, or only the erase
                            // was needed.
                            return  ok;
                        } else {
                            return -2;
                        }
                    } else {
                        return -7;
                    }
                } else {
                    // A null reply from sendToServer is reported as -1.
                    return -1;
                }
            } else {
                return Parameters.CDC_CONNECTION_ERROR;
            }

        }catch(IOException e) {
            // I/O failures map to CDC_CONNECTION_ERROR, kept apart from other exceptions, which
            // map to CDC_EXCEPTION below.
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " +
                    e.getMessage() + " - " +
                    Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " +
                    e.getMessage() + " - " +
                    Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            // Runs after every return inside try as well as after the catch blocks, so an opened
            // socket is disconnected on all paths.
            if(sc != null) {
                sc.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        // With no server message, the code goes straight to the callback. Otherwise the error is
        // shown and the callback runs from the listener passed to generateMessage, still receiving
        // the undismissed dialog.
        if(errorMsg.isEmpty()) {
            result.CompleteOperazione(code, pd);
        } else {
            MessageController.generateMessage(mContext, DialogType.ERROR, errorMsg, v -> result.CompleteOperazione(code, pd));
        }
    }

}
