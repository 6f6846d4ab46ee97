/*
 * Asks the server for the current room state over a socket and rewrites the local running sales,
 * table totals, open bills and bookings from the reply, on a background thread while a progress
 * dialog is shown. onPreExecute shows the dialog. doInBackground opens the connection, sends an
 * UPDATESALA_REQUEST and applies each array of the response through DBHandler. onPostExecute hands
 * the integer result, together with the still-open dialog, to the ISyncResult listener. The result
 * is 0 when every step worked, -1 when no reply came, -6 when any local resync call returned
 * false, or one of the Parameters error codes.
 */
package it.brasabex.mobipos_order.worker.operationsala;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.interfaces.ISyncResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReSyncSalaWorker extends AsyncTask<Void, Integer, Integer> {

    private final DBHandler dbHandler;
    private final Context mContext;
    private final ISyncResult iSyncResult;
    /**
     * Not final because onPreExecute creates a dialog when the caller passes null; either way the
     * same instance reaches the listener, which is left to dismiss it.
     */
    private CustomProgressDialog pd;

    public ReSyncSalaWorker(Context context, CustomProgressDialog pgb, ISyncResult iSyncResult) {
        this.mContext = context;
        this.iSyncResult = iSyncResult;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pd = pgb;
    }

    @Override
    protected void onPreExecute() {
        if (pd == null) {
            pd = new CustomProgressDialog(mContext);
        }
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.aggSaleLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            // When this check fails no socket is opened, so finally sees a null connection and
            // skips disconnect.
            if (!Utils.checkConnectivity(mContext))
                return Parameters.CDC_CONNECTION_ERROR;
            ActivationObject activationObject = MobiOrderApp.getAo(mContext);
            socketConnection = new SocketConnection(activationObject);
            socketConnection.connect();

            JSONObject updateSala = MobiRequest.createHeader("UPDATESALA_REQUEST");
            JSONObject returnObj = socketConnection.sendToServer(mContext, updateSala);
            // -1 separates a missing reply from a thrown error, which maps to a Parameters code
            // instead.
            if (returnObj == null)
                return -1;

            // A failed step marks the result but the remaining steps still run
            int result = 0;
            // Any other header writes nothing and is reported as an error.
            if (returnObj.getString("Header").equalsIgnoreCase("UPDATESALA_RESPONSE")) {
                //Reset Running Sale
                JSONArray jSale = returnObj.getJSONArray("Sale");
                // An empty array skips the call and leaves the stored sales as they are. A missing
                // Sale, Tavoli or Conti key makes getJSONArray throw a JSONException, which ends
                // the whole sync as CDC_EXCEPTION.
                if (jSale.length() > 0 && !dbHandler.resyncSale(jSale)) {
                    result = -6;
                }

                //Aggiorno Totali Tavolo
                JSONArray jTotals = returnObj.getJSONArray("Tavoli");
                if (jTotals.length() > 0 && !dbHandler.resyncTavoli(jTotals)) {
                    result = -6;
                }

                //Aggiorno Conti Aperti
                JSONArray jConti = returnObj.getJSONArray("Conti");
                if (jConti.length() > 0 && !dbHandler.resyncConti(jConti)) {
                    result = -6;
                }

                // A missing Bookings key leaves the booking tables untouched. A present but empty
                // array clears both tb_booking and tb_booking_tavoli, unlike the three arrays
                // above, where empty means no change.
                if (returnObj.has("Bookings")) {
                    //Aggiorno i Bookings
                    JSONArray jBookings = returnObj.getJSONArray("Bookings");
                    if (jBookings.length() > 0) {
                        if (!dbHandler.resyncBooking(jBookings)) {
                            result = -6;
                        }
                    } else {
                        dbHandler.deleteTable("tb_booking");
                        dbHandler.deleteTable("tb_booking_tavoli");
                    }
                }
            } else {
                // Caught by the generic handler below, so an unexpected header ends as
                // CDC_EXCEPTION rather than -6.
                throw new IllegalStateException("Unexpected header: " + returnObj.getString("Header"));
            }

            return result;
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // IOException has to be caught before Exception, or the later catch would be
            // unreachable. Failures from connect or send map to CDC_CONNECTION_ERROR, and
            // everything else, JSON errors included, maps to CDC_EXCEPTION.
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            // Runs on every exit after the connection object exists, including the early -1 return
            // and both catches.
            if (socketConnection != null)
                socketConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Called on the UI thread for every outcome, success or error, with the dialog still
        // showing.
        iSyncResult.CompleteOperazione(result, pd);
    }
}
