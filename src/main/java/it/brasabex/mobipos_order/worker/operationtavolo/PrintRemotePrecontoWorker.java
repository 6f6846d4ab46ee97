/*
 * Asks the remote server, over a socket, to print a preconto for one table account and reports the
 * outcome to an IOperationTavolo callback. onPreExecute shows a progress dialog on the UI thread.
 * doInBackground builds and sends the PRINTPRECONTO_MOBI_REQUEST JSON and reduces the reply to an
 * integer code. onPostExecute then marks the table state locally and notifies the caller. The
 * progress dialog is shared across these steps and is handed to the callback on success.
 */
package it.brasabex.mobipos_order.worker.operationtavolo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.interfaces.IOperationTavolo;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class PrintRemotePrecontoWorker extends AsyncTask<Void, Integer, Integer> {

    private final DBHandler dbHandler;
    private final Context mContext;
    private final Tavolo tavolo;
    private final int nConto;
    private final Cameriere cameriere;
    private final ArrayList<StpComanda> stpComandas;
    private final double service;
    /**
     * Created in onPreExecute, so it is non-null from then on; onPostExecute either passes it to
     * the callback or dismisses it.
     */
    private CustomProgressDialog pd;
    private final IOperationTavolo iOperationTavolo;

    public PrintRemotePrecontoWorker(Context context, Tavolo currentTavolo, Cameriere cameriere, int numeroConto,
                                     double service, ArrayList<StpComanda> stpComandas, IOperationTavolo iOperationTavolo) {
        this.mContext = context;
        this.tavolo = currentTavolo;
        this.nConto = numeroConto;
        this.service = service;
        this.cameriere = cameriere;
        this.stpComandas = stpComandas;
        this.iOperationTavolo =  iOperationTavolo;
        dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getResources().getString(R.string.nt14));
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        SocketConnection socketConnection = null;
        try {
            // Without connectivity no socket is opened, and the code returned is the same one an
            // IOException gives, so the caller sees both cases alike.
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject AO = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(AO);
                socketConnection.connect();
                JSONObject submitRequest = MobiRequest.createHeader("PRINTPRECONTO_MOBI_REQUEST");
                submitRequest.put("IdTavolo", this.tavolo.getId());
                submitRequest.put("IdSala", this.tavolo.getIdSala());
                submitRequest.put("NConto", this.nConto);
                submitRequest.put("IdCameriere", cameriere.getId());
                submitRequest.put("stpPreconto", MOrderController.toJsonArray(stpComandas));
                submitRequest.put("service", service);
                // A null reply maps to -1; otherwise the server's Code is returned unchanged, and
                // a reply lacking Code throws a JSONException that the generic catch turns into
                // CDC_EXCEPTION.
                JSONObject responseServer = socketConnection.sendToServer(mContext, submitRequest);
                if (responseServer != null) {
                    return responseServer.getInt("Code");
                } else {
                    return -1;
                }
            } else {
                return Parameters.CDC_CONNECTION_ERROR;
            }
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - ".concat(e.getMessage() + " - " + Arrays.toString(e.getStackTrace())));
            return Parameters.CDC_CONNECTION_ERROR;
        }catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - ".concat(e.getMessage() + " - " + Arrays.toString(e.getStackTrace())));
            return Parameters.CDC_EXCEPTION;
        } finally {
            if (socketConnection != null) {
                socketConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        // The Integer is unboxed here and only 0 counts as success; the server code, -1, or a
        // Parameters constant all reach Error unchanged.
        if (returnCode == 0) {
            // 2 = preconto printed
            dbHandler.updateStatoTavolo(Tavolo.TB_PRECONTO, tavolo.getId(), tavolo.getnConto());
            // On success the dialog is left open and passed to the callback, so closing it is up
            // to the callback.
            iOperationTavolo.Success(pd);
        } else {
            dismiss();
            iOperationTavolo.Error(returnCode);
        }
    }

    /**
     * Swallows and logs any failure from dismiss so that Error is still called afterwards.
     */
    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
