/*
 * Merges a source table into a destination table on the server through an UNISCI_MOBI_REQUEST. The
 * request carries both table ids, the waiter id and one booking id, and the worker reports the
 * reply code. A progress dialog naming both tables is shown first. The socket exchange in
 * doInBackground is disconnected in finally. onPostExecute sends 0 to Success with the open
 * dialog, and any other code to Error after dismissing the dialog. Nothing is written to the local
 * database here.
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
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class UnisciTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final IOperationTavolo iOperationTavolo;
    private final Cameriere cameriere;
    /**
     * Both must be non-null, since onPreExecute reads their descriptions and doInBackground their
     * ids and bookings.
     */
    private final Tavolo tavoloSorgente, tavoloDestinazione;
    private CustomProgressDialog pd;

    public UnisciTavoloWorker(Context context, Cameriere cameriere, Tavolo tavoloSorgente, Tavolo tavoloDestinazione, IOperationTavolo iOperationTavolo) {
        this.mContext = context;
        this.tavoloDestinazione = tavoloDestinazione;
        this.tavoloSorgente = tavoloSorgente;
        this.cameriere = cameriere;
        this.iOperationTavolo = iOperationTavolo;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getString(R.string.gs23, tavoloSorgente.getDescrizione(), tavoloDestinazione.getDescrizione()));
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            // No connection is attempted without connectivity, and finally then has nothing to
            // close.
            if (!Utils.checkConnectivity(mContext))
                return Parameters.CDC_CONNECTION_ERROR;

            ActivationObject activationObject = MobiOrderApp.getAo(mContext);
            socketConnection = new SocketConnection(activationObject);
            socketConnection.connect();

            JSONObject updateSala = MobiRequest.createHeader("UNISCI_MOBI_REQUEST");
            updateSala.put("IdTavoloSorgente", tavoloSorgente.getId());
            updateSala.put("IdTavoloDestinazione", tavoloDestinazione.getId());
            updateSala.put("IdCameriere", cameriere.getId());
            // The source table's booking is used when it is non-zero, otherwise the destination's.
            // For example, source 5 and destination 12 send 5, source 0 and destination 12 send
            // 12, and both 0 send 0.
            updateSala.put("IdBooking", tavoloSorgente.currentBooking() == 0 ? tavoloDestinazione.currentBooking() : tavoloSorgente.currentBooking());

            JSONObject returnObj = socketConnection.sendToServer(mContext, updateSala);
            // A null reply gives -1, handled by onPostExecute like any other failure code.
            if (returnObj == null)
                return -1;

            // The server's Code is passed through unchanged. If it is missing, a JSONException
            // results in CDC_EXCEPTION.
            return returnObj.getInt("Code");
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // Ordered before the generic catch so that socket failures are reported as
            // CDC_CONNECTION_ERROR rather than CDC_EXCEPTION.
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
    protected void onPostExecute(Integer result) {
        // Every path in doInBackground returns a non-null value, so this comparison is safe to
        // unbox. On success the listener takes over the open dialog.
        if (result == 0) {
            iOperationTavolo.Success(pd);
        } else {
            dismiss();
            iOperationTavolo.Error(result);
        }
    }

    /**
     * Logs instead of propagating any failure while closing the dialog, so Error always follows.
     */
    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
