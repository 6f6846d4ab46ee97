/*
 * Sends the movements linked to one selected MovimentoRisto to the server as a print-data request
 * for one table, and reports the outcome as a ComandaResponse. onPreExecute shows a progress
 * dialog. doInBackground opens the socket, updates the rows by reference, reads the movements,
 * builds the JSON request and maps the reply. onPostExecute closes the dialog, records the print
 * status only on Success, and then calls ITrasnferComplete. The socket opened in doInBackground is
 * disconnected in its finally block whichever path returns.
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
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class TrasmettiMovimentoWorker extends AsyncTask<Void, Integer, ComandaResponse> {

    private final Context mContext;
    private final DBHandler dbHandler;
    private final int idCameriere;
    private final ITrasnferComplete iTrasnferComplete;
    private final MovimentoRisto selectedMovimentoRisto;
    private final Tavolo thisTavolo;

    /**
     * Created in onPreExecute and dismissed in onPostExecute; the null check there covers a task
     * whose dialog was never created.
     */
    private CustomProgressDialog pd;

    public TrasmettiMovimentoWorker(Context c, MovimentoRisto selectedMovimentoRisto, Tavolo thisTavolo, int idCameriere, final ITrasnferComplete iTrasnferComplete) {
        this.mContext = c;
        this.thisTavolo = thisTavolo;
        this.idCameriere = idCameriere;
        this.iTrasnferComplete = iTrasnferComplete;
        this.dbHandler = DBHandler.getInstance(c);
        this.selectedMovimentoRisto = selectedMovimentoRisto;
    }

    @Override
    protected void onPreExecute(){
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.loadingSendComand);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        SocketConnection sc = null;
        try{
            if(Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                sc = new SocketConnection(ao);
                sc.connect();
                // Runs only after connect returns, so an exception from connect leaves these rows
                // unchanged.
                dbHandler.updateDataInsMovimentiRistoByRiferimento(selectedMovimentoRisto.getId());
                final TreeNode movimenti = new TreeNode<>(dbHandler.getMovimentBy(selectedMovimentoRisto));
                // With no movements, no request is sent; the finally block still closes the
                // socket.
                if(!movimenti.isEmpty()) {
                    JSONObject jo = MobiRequest.createHeader("PRINTDATA_MOBI_REQUEST");
                    jo.put("NewMovimenti", MOrderController.getJsonMovimenti(movimenti));
                    jo.put("IdTavolo", thisTavolo.getId());
                    jo.put("IdSala", thisTavolo.getIdSala());
                    jo.put("NConto", thisTavolo.getnConto());
                    jo.put("IdCameriere", idCameriere);
                    jo.put("IdBooking", thisTavolo.currentBooking());
                    jo.put("acconti", dbHandler.accontiTransmit(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()));
                    // These two flags are fixed for every request sent by this worker.
                    jo.put("Stampare", false);
                    jo.put("ForcePrinted", true);
                    JSONObject from = sc.sendToServer(mContext, jo);
                    // A null reply is reported as UnAuthorized; otherwise the server's integer
                    // "Code" is mapped through ComandaResponse.byVal.
                    if(from != null) {
                        return ComandaResponse.byVal(from.getInt("Code"));
                    } else {
                        return ComandaResponse.UnAuthorized;
                    }
                } else {
                    return ComandaResponse.noMovSynOrNotAssociated;
                }
            } else {
                return ComandaResponse.ConnectionError;
            }
        }catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " +
                    Arrays.toString(e.getStackTrace()));
        }finally {
            if(sc != null) {
                sc.disconnect();
            }
        }
        return ComandaResponse.Exception;
    }

    @Override
    protected void onPostExecute(ComandaResponse code) {
        // The dismissal is guarded so that an error while closing the dialog does not stop the
        // callback below from running.
        try {
            if(pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
        switch (code) {
            case Success:
                // The local print status changes only on Success, and before the listener is
                // notified.
                dbHandler.updatePrintStatus(selectedMovimentoRisto);
                iTrasnferComplete.Success(DialogType.SUCCESS, mContext.getString(R.string.movTransmittSucces), false);
                break;
            default:
                // Every other code, including ConnectionError, UnAuthorized and Exception, goes to
                // ErrorCode with true.
                iTrasnferComplete.ErrorCode(code, true);
                break;
        }
    }
}
