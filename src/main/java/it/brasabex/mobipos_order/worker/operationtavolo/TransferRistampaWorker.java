/*
 * Asks the server, on a background thread, to reprint a table's order tickets, sending only their
 * ids. doInBackground turns every outcome into a ComandaResponse: ConnectionError when offline or
 * on an IOException, NotFound for an empty list, UnAuthorized when there is no reply or its header
 * does not match, Exception for any other failure, and otherwise the reply's "Code". Any "Errors"
 * array from a matching reply is kept in a field. onPostExecute dismisses the progress dialog and
 * reports to ITrasnferComplete, always passing false as the last argument.
 */
package it.brasabex.mobipos_order.worker.operationtavolo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferRistampaWorker extends AsyncTask<Void, Integer, ComandaResponse> {
    private final Context mContext;
    private final ArrayList<StpComanda> stpComandas;
    private final Cameriere cameriere;
    private final Tavolo tavolo;
    private final boolean forceToLocalNumber;
    private final ITrasnferComplete iTrasnferComplete;
    private CustomProgressDialog pd;
    /**
     * Replaced only by a reply with the expected header; otherwise it stays empty for
     * onPostExecute.
     */
    private JSONArray errors;

    public TransferRistampaWorker(Context context, Tavolo tavolo, Cameriere cameriere, boolean forceToLocalNumber, ArrayList<StpComanda> stpComandas, ITrasnferComplete iTrasnferComplete) {
        super();
        this.mContext = context;
        this.stpComandas = stpComandas;
        this.cameriere = cameriere;
        this.tavolo = tavolo;
        this.forceToLocalNumber = forceToLocalNumber;
        this.iTrasnferComplete = iTrasnferComplete;
        errors = new JSONArray();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.loadingSendComand);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        SocketConnection conn = null;
        try {
            if (Utils.checkConnectivity(mContext)) {

                ActivationObject ao = MobiOrderApp.getAo(mContext);

                JSONObject data;
                JSONObject jResponse;

                conn = new SocketConnection(ao);

                conn.connect();

                // The connection is already open here, so an empty list still connects and
                // disconnects before returning NotFound.
                if (!stpComandas.isEmpty()) {

                    JSONArray vettStpComanda = new JSONArray();
                    // Only each ticket's id is sent, in list order.
                    for (StpComanda s : stpComandas) {
                        vettStpComanda.put(s.getIdStpComanda());
                    }

                    data = MobiRequest.createHeader("RISTAMPACOMANDA_MOBI_REQUEST");
                    data.put("IdTavolo", tavolo.getId());
                    data.put("IdSala", tavolo.getIdSala());
                    data.put("NConto", tavolo.getnConto());
                    data.put("IdCameriere", cameriere.getId());
                    data.put("idSTPComande", vettStpComanda);
                    data.put("forceOfflineNumComanda", forceToLocalNumber ? 1 : 0);

                    jResponse = conn.sendToServer(mContext, data);
                    if (jResponse != null) {
                        // getString throws when "Header" is missing; that JSONException is not an
                        // IOException, so it ends as ComandaResponse.Exception.
                        if (jResponse.getString("Header").equalsIgnoreCase("RISTAMPACOMANDA_MOBI_RESPONSE")) {
                            errors = jResponse.has("Errors") ? jResponse.getJSONArray("Errors") : new JSONArray();
                            // A missing "Code" also throws and ends as Exception, after errors has
                            // already been replaced.
                            return ComandaResponse.byVal(jResponse.getInt("Code"));
                        } else {
                            return ComandaResponse.UnAuthorized;
                        }
                    }
                    return ComandaResponse.UnAuthorized;
                }
                return ComandaResponse.NotFound;
            } else {
                return ComandaResponse.ConnectionError;
            }

        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return ComandaResponse.ConnectionError;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return ComandaResponse.Exception;
        } finally {
            // Runs after the return value has been computed, so every path above closes the
            // socket.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ComandaResponse returnCode) {

        dismiss();
        if (returnCode == ComandaResponse.Success) {

            StringBuilder message = new StringBuilder(mContext.getString(R.string.rePrintCompleted));
            if (errors.length() > 0) {
                // Unlike the reprint text, the error header replaces the message; for one error
                // "X" the result is the header, then "X - " and the erroreStpCon string, trimmed.
                message.setLength(0);
                message.append(mContext.getString(R.string.transmitCompletedWithError));
                try {
                    for (int i = 0; i < errors.length(); i++) {
                        message.append(errors.getString(i)).append(" - ").append(mContext.getString(R.string.erroreStpCon)).append("\n");
                    }
                } catch (JSONException e) {
                    DebugLogger.getInstance().writeException(e);
                }
            }
            iTrasnferComplete.Success(errors.length() > 0 ? DialogType.WARNING : DialogType.SUCCESS, message.toString().trim(), false);

        } else if (returnCode == ComandaResponse.NotFound) {
            // An empty ticket list counts as success with an empty message.
            iTrasnferComplete.Success(DialogType.SUCCESS, "", false);
        } else {
            // ConnectionError, UnAuthorized, Exception and any other server code go here with
            // false.
            iTrasnferComplete.ErrorCode(returnCode, false);
        }
    }

    /**
     * Dismisses without checking isShowing; any exception is only logged.
     */
    private void dismiss() {
        try {
            pd.dismiss();

        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }


}
