/*
 * Changes a table's temporary description on the server in the background while a progress dialog
 * is shown. onPreExecute builds and shows the dialog. doInBackground opens a socket connection,
 * sends one request with the table id and the new text, and turns the reply or any failure into an
 * integer code. onPostExecute passes that code to the IOperationTavolo callback. The dialog is the
 * only state shared across these phases: onPreExecute creates it, and onPostExecute either hands
 * it on or dismisses it.
 */
package it.brasabex.mobipos_order.worker.operationsala;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.interfaces.IOperationTavolo;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateDescTempTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    /**
     * Assigned only in onPreExecute, so it stays null until the task runs; dismiss depends on that
     * order.
     */
    private CustomProgressDialog pd;
    private final String newDesc;
    private final Tavolo tavoloSorgente;
    private final IOperationTavolo iOperationTavolo;

    public UpdateDescTempTavoloWorker(Context mContext, Tavolo tavoloSorgente, String newDesc, IOperationTavolo iOperationTavolo) {
        this.mContext = mContext;
        this.iOperationTavolo = iOperationTavolo;
        this.newDesc = newDesc;
        this.tavoloSorgente = tavoloSorgente;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.updateDescTempLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... aVoid) {
        SocketConnection connection = null;
        try {
            // Without connectivity no connection is created, so the finally block has nothing to
            // close and the connection-error code is returned at once.
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);

                connection = new SocketConnection(ao);

                connection.connect();

                JSONObject mRequest = MobiRequest.createHeader("UPDATE_DESC_TAV_REQUEST");
                mRequest.put("IdTavolo", tavoloSorgente.getId());
                mRequest.put("newDesc", newDesc);

                JSONObject mResponse = connection.sendToServer(mContext, mRequest);

                // The server's "Code" is passed through unchanged. A null reply becomes -1, and a
                // reply without "Code" throws and ends in the CDC_EXCEPTION branch.
                if (mResponse != null) {
                    return mResponse.getInt("Code");
                } else {
                    return -1;
                }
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
        // On code 0 the dialog is still open when it is given to Success, which then has to close
        // it. Every other code closes it here before Error receives the code.
        if (result == 0) {
            iOperationTavolo.Success(pd);
        } else {
            dismiss();
            iOperationTavolo.Error(result);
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
