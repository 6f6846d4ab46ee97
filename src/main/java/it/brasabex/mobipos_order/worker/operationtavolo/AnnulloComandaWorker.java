/*
 * Cancels a table's current order. It asks the server to void the bill, then deletes the local
 * order lines and marks the table free. doInBackground first checks the local database and skips
 * the server entirely when nothing for this table, room and bill number has been synced. Otherwise
 * it sends one request with table, room, bill, waiter, reason and print flag, and maps the reply's
 * code to a ComandaResponse. onPostExecute does the local cleanup only on Success and reports
 * through ITrasnferComplete, turning any per-item errors from the server into a warning text.
 */
package it.brasabex.mobipos_order.worker.operationtavolo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnulloComandaWorker extends AsyncTask<Void, Integer, ComandaResponse> {
    private final Context mContext;
    private CustomProgressDialog pd;
    private final Cameriere cameriere;
    private final Tavolo tavolo;
    private final boolean print;
    private final String motivazione;
    /**
     * Starts as an empty array so the length check in onPostExecute works when the server sends no
     * "Errors" or the server call is skipped. doInBackground may replace it, and onPostExecute
     * reads it afterwards.
     */
    private JSONArray errors;
    private final DBHandler dbHandler;
    private final ITrasnferComplete iTrasnferComplete;

    public AnnulloComandaWorker(Context mContext, Tavolo tavolo, Cameriere cameriere, boolean print, String motivazione, ITrasnferComplete iTrasnferComplete) {
        this.mContext = mContext;
        dbHandler = DBHandler.getInstance(mContext);
        this.tavolo = tavolo;
        this.print = print;
        this.cameriere=cameriere;
        this.motivazione = motivazione;
        this.errors = new JSONArray();
        this.iTrasnferComplete = iTrasnferComplete;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.loadingAnnulloComand);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... aVoid) {
        SocketConnection connection = null;
        try {

            // A false check returns Success without any network use, so onPostExecute still
            // deletes the local rows and frees the table.
            if (!dbHandler.thereIsSomethingJustSync(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()))
                return ComandaResponse.Success;

            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);

                connection = new SocketConnection(ao);

                connection.connect();

                JSONObject mRequest = MobiRequest.createHeader("ANNULLA_MOBI_REQUEST");
                mRequest.put("IdTavolo", tavolo.getId());
                mRequest.put("IdSala", tavolo.getIdSala());
                mRequest.put("NConto", tavolo.getnConto());
                mRequest.put("IdCameriere", cameriere.getId());
                mRequest.put("motivazione", motivazione);
                mRequest.put("print", print ? 1 : 0);

                JSONObject mResponse = connection.sendToServer(mContext, mRequest);

                if (mResponse != null) {

                    // Errors are kept whatever the code, but only the Success path reads them.
                    if (mResponse.has("Errors")) {
                        errors = mResponse.getJSONArray("Errors");
                    }

                    // A reply without "Code" throws JSONException, and the generic catch turns it
                    // into ComandaResponse.Exception.
                    return ComandaResponse.byVal(mResponse.getInt("Code"));
                } else
                    return ComandaResponse.GenericError;

            } else
                return ComandaResponse.ConnectionError;

        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return ComandaResponse.ConnectionError;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return ComandaResponse.Exception;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final ComandaResponse code) {
        if (code == ComandaResponse.Success) {
            // Local lines are deleted before the table's state is set to free. Both steps happen
            // before any message is shown, so the table is cleared even when the reply carries
            // errors.
            dbHandler.deleteMovimentiRistoBySalaAndTavolo(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
            dbHandler.updateStatoTavolo(Tavolo.TB_LIBERO, tavolo.getId(), tavolo.getnConto());
            if (errors.length() > 0) {
                dismiss();
                // For two errors "A" and "B", the text is the nt18 string, a blank line, the nt12
                // string with ": ", then "A - " plus the erroreStpCon string and a newline, and
                // the same for "B".
                StringBuilder builder = new StringBuilder();
                builder.append(mContext.getResources().getString(R.string.nt18));
                builder.append("\n\n");
                builder.append(mContext.getResources().getString(R.string.nt12));
                builder.append(": ");

                try {
                    for (int i = 0; i < errors.length(); i++) {
                        builder.append(errors.getString(i));
                        builder.append(" - ");
                        builder.append(mContext.getResources().getString(R.string.erroreStpCon));
                        builder.append("\n");
                    }
                } catch (JSONException e) {
                    DebugLogger.getInstance().writeException(e);
                }

                // Trimming drops the last newline; if the result is blank, the plain success
                // message is shown instead.
                if(!builder.toString().trim().isEmpty())
                    iTrasnferComplete.Success(DialogType.WARNING, builder.toString().trim(), true);
                else
                    iTrasnferComplete.Success(DialogType.SUCCESS, mContext.getResources().getString(R.string.nt19), true);
            } else {
                dismiss();
                iTrasnferComplete.Success(DialogType.SUCCESS, mContext.getResources().getString(R.string.nt19), true);
            }
        } else {
            dismiss();
            // Every result other than Success skips the local cleanup, so the table's local order
            // and state stay unchanged.
            iTrasnferComplete.ErrorCode(code, true);
        }
    }

    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception ex) {
            DebugLogger.getInstance().writeException(ex);
        }
    }
}
