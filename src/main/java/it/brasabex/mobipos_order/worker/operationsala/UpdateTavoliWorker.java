/*
 * Downloads the tables and open bills from the server and rebuilds the local database copies in
 * the background, behind a progress dialog. A dialog passed by the caller is reused and retitled;
 * otherwise a new one is created. doInBackground sends one request flagged with withTavoli,
 * resyncs tables and bills through DBHandler, and reduces the outcome to an integer code.
 * onPostExecute passes that code and the still-open dialog to ISyncResult.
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

public class UpdateTavoliWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final boolean withTavoli;
    private CustomProgressDialog pd;
    private final DBHandler dbHandler;
    private final ISyncResult iSyncResult;

    public UpdateTavoliWorker(Context mContext, CustomProgressDialog pd, boolean withTavoli, ISyncResult iSyncResult) {
        this.mContext = mContext;
        this.iSyncResult = iSyncResult;
        dbHandler = DBHandler.getInstance(mContext);
        this.withTavoli = withTavoli;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        // Only a null dialog is replaced; a supplied one stays the same object and just gets this
        // task's title and message.
        if (pd == null)
            pd = new CustomProgressDialog(mContext);

        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.loadingTavoli);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... aVoid) {
        SocketConnection connection = null;
        try {
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);

                connection = new SocketConnection(ao);

                connection.connect();

                JSONObject mRequest = MobiRequest.createHeader("UPDATETAVOLI_MOBI_REQUEST");

                mRequest.put("withTavoli", withTavoli ? 1 : 0);

                JSONObject mResponse = connection.sendToServer(mContext, mRequest);

                // Starts at 0 and becomes -6 if either resync reports failure, and both resyncs
                // are attempted regardless. For example, if 3 tables arrive and their resync fails
                // while Conti is empty, the task returns -6 and leaves bills untouched.
                int code = 0;
                if (mResponse != null) {

                    // getJSONArray throws when the key is absent, so a reply missing "Tavoli" or
                    // "Conti" ends in the CDC_EXCEPTION branch.
                    JSONArray tavoli = mResponse.getJSONArray("Tavoli");

                    // An empty array skips the resync, so the stored rows stay as they were and
                    // are not cleared.
                    if (tavoli.length() > 0) {
                        if (!dbHandler.resyncTavoli(tavoli))
                            code = -6;
                    }

                    JSONArray conti = mResponse.getJSONArray("Conti");

                    if (conti.length() > 0) {
                        if (!dbHandler.resyncConti(conti))
                            code = -6;
                    }

                } else
                    return -1;

                return code;
            } else
                return Parameters.CDC_CONNECTION_ERROR;

        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final Integer result) {
        // This class never dismisses the dialog; the callback receives it open for every result
        // code.
        iSyncResult.CompleteOperazione(result, pd);
    }
}
