/*
 * Moves one table onto another by sending a SPOSTA_MOBI_REQUEST with the source and destination
 * table ids, the waiter id and the updateTotali flag, then reports the server's reply code. A
 * progress dialog naming both tables is shown in onPreExecute and the socket exchange runs in
 * doInBackground. onPostExecute sends 0 to IOperationTavolo.Success and any other code to Error.
 * No local database change is made here.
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

public class SpostaTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final IOperationTavolo iOperationTavolo;
    private final Cameriere cameriere;
    private final Tavolo tavoloDestinazione;
    private final Tavolo tavoloSorgente;
    private final boolean aggiornaTotali;
    /**
     * Created in onPreExecute. On success it is passed still open to Success; on failure it is
     * dismissed here before Error is called.
     */
    private CustomProgressDialog pd;

    /**
     * tAvvio is the table being moved from and spostaTavDes the one it moves to. Both, and
     * cameriere, must be non-null, since their descriptions and ids are read later.
     */
    public SpostaTavoloWorker(Context context, Tavolo tAvvio, Tavolo spostaTavDes, Cameriere cameriere, boolean updateTotali, IOperationTavolo iOperationTavolo) {
        this.mContext = context;
        this.iOperationTavolo = iOperationTavolo;
        this.cameriere = cameriere;
        aggiornaTotali = updateTotali;
        this.tavoloSorgente = tAvvio;
        this.tavoloDestinazione = spostaTavDes;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getResources().getString(R.string.gs28, tavoloSorgente.getDescrizione(), tavoloDestinazione.getDescrizione()));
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

            JSONObject spostaTavoloRequest = MobiRequest.createHeader("SPOSTA_MOBI_REQUEST");
            spostaTavoloRequest.put("IdTavoloSorgente", this.tavoloSorgente.getId());
            spostaTavoloRequest.put("IdTavoloDestinazione", this.tavoloDestinazione.getId());
            spostaTavoloRequest.put("IdCameriere", this.cameriere.getId());
            // Sent as a JSON boolean exactly as passed to the constructor.
            spostaTavoloRequest.put("updateTotali", this.aggiornaTotali);

            JSONObject response = socketConnection.sendToServer(mContext, spostaTavoloRequest);
            // A null reply gives -1, which onPostExecute treats like any other non-zero code.
            if (response == null)
                return -1;

            // The server's Code is returned unchanged, so only 0 counts as success. A reply
            // without Code throws a JSONException and becomes CDC_EXCEPTION.
            return response.getInt("Code");
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // Connection and transport failures are reported as CDC_CONNECTION_ERROR; any other
            // exception falls to the catch below.
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            // Closes the socket on every path once it has been created, including after
            // exceptions.
            if (socketConnection != null)
                socketConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Unboxing cannot throw here because every return path in doInBackground yields a non-null
        // value.
        if (result == 0) {
            iOperationTavolo.Success(pd);
        } else {
            dismiss();
            iOperationTavolo.Error(result);
        }
    }

    /**
     * Wraps dismiss so that any exception from it is only logged and Error is still reached
     * afterwards.
     */
    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
