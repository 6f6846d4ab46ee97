/*
 * Asks the server to split a table's bill, sending the table's id, room id and account number from
 * the local database. It returns the server's Code or a local error value. onPreExecute shows a
 * progress dialog. When the code is 0, onPostExecute passes that dialog, still open, to
 * IOperationTavolo.Success, so the callback owns it. Otherwise onPostExecute closes the dialog
 * itself before calling Error.
 */
package it.brasabex.mobipos_order.worker.operationsala;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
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

public class DividiTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    /**
     * Fetched once in the constructor from the shared instance.
     */
    private final DBHandler dbHandler;
    private final Context mContext;
    private final IOperationTavolo iOperationTavolo;
    private final int idTavolo;
    private CustomProgressDialog pd;

    public DividiTavoloWorker(Context mContext, int idTavolo, IOperationTavolo iOperationTavolo) {
        this.mContext = mContext;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.iOperationTavolo = iOperationTavolo;
        this.idTavolo = idTavolo;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.aggSaleLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(ao);
                // The connection is opened before the table lookup. A missing table still connects
                // and is then disconnected in finally.
                socketConnection.connect();

                Tavolo tavolo = dbHandler.getTavoloById(idTavolo);
                // -2 means the table id was not found in the local database.
                if (tavolo == null)
                    return -2;

                JSONObject jo = MobiRequest.createHeader("DIVIDI_MOBI_REQUEST");
                jo.put("IdTavolo", tavolo.getId());
                jo.put("IdSala", tavolo.getIdSala());
                jo.put("NConto", tavolo.getnConto());
                JSONObject obj = socketConnection.sendToServer(mContext, jo);
                if (obj != null)
                    return obj.getInt("Code");

                return -1;
            } else
                return Parameters.CDC_CONNECTION_ERROR;
        } catch (IOException io) {
            DebugLogger.getInstance().writeException(io);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + io.getMessage() + " - " + Arrays.toString(io.getStackTrace()));
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            if (socketConnection != null)
                socketConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Only 0 is success, and any other code, such as -1 or -2, goes to Error. Success receives
        // pd without dismissing it here, so the receiver has to close it.
        if (integer == 0)
            iOperationTavolo.Success(pd);
        else {
            dismiss();
            iOperationTavolo.Error(integer);
        }
    }

    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
