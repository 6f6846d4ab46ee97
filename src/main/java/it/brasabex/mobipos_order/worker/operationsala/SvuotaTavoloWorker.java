/*
 * Empties a table. It sends the table as JSON, the waiter id and a reason in a
 * SVUOTA_MOBI_REQUEST. When the server answers with code 0, it clears the table locally and marks
 * it free through DBHandler. A dialog naming the table is shown before the background exchange. On
 * the UI thread, onPostExecute does the local update first and then passes the open dialog to
 * Success; otherwise it dismisses the dialog and reports the code to Error.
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
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class SvuotaTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final IOperationTavolo iOperationTavolo;
    private final Cameriere cameriere;
    private final Tavolo tavolo;
    /**
     * Passed through as given under the motivazione key of the request.
     */
    private final String motivazione;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;

    public SvuotaTavoloWorker(Context context, Tavolo tavolo, Cameriere cameriere, String motivazione, IOperationTavolo iOperationTavolo) {
        this.mContext = context;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.motivazione = motivazione;
        this.cameriere = cameriere;
        this.tavolo = tavolo;
        this.iOperationTavolo = iOperationTavolo;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getString(R.string.gs27, tavolo.getDescrizione()));
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            if (!Utils.checkConnectivity(mContext))
                return Parameters.CDC_CONNECTION_ERROR;

            ActivationObject ao = MobiOrderApp.getAo(mContext);
            socketConnection = new SocketConnection(ao);
            socketConnection.connect();

            JSONObject svuotaTavolo = MobiRequest.createHeader("SVUOTA_MOBI_REQUEST");
            // Unlike the move and merge requests, the whole table goes out in its toJsonObject
            // form rather than just its id.
            svuotaTavolo.put("Tavolo", tavolo.toJsonObject());
            svuotaTavolo.put("IdCameriere", cameriere.getId());
            svuotaTavolo.put("motivazione", motivazione);

            JSONObject returnObj = socketConnection.sendToServer(mContext, svuotaTavolo);

            // -1 for no reply; the table then stays as it was on the device.
            if (returnObj == null)
                return -1;

            // Only a Code of 0 triggers the local clear. A reply without Code throws a
            // JSONException and becomes CDC_EXCEPTION.
            return returnObj.getInt("Code");

        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // IOException must precede the generic catch; it maps to CDC_CONNECTION_ERROR, and all
            // other exceptions map to CDC_EXCEPTION.
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            // Disconnects on every exit once the connection object exists.
            if (socketConnection != null)
                socketConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            // Local state changes only after the server has confirmed with 0, so a failed or lost
            // request never frees the table on the device. This write runs on the UI thread,
            // before Success receives the dialog.
            dbHandler.svuotaTavoloAndSetLibero(tavolo.getId(), tavolo.getIdSala());
            iOperationTavolo.Success(pd);
        } else {
            dismiss();
            iOperationTavolo.Error(result);
        }
    }

    /**
     * Any exception from closing the dialog is logged and swallowed, so Error is still called.
     */
    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
