/*
 * Sends an edit of an already ordered item (quantity, discounted price, description and turn) to
 * the server as an AsyncTask. After showing a dialog, the background step builds an
 * "EDITPIETANZA_MOBI_REQUEST" from the MovimentoRisto plus the waiter id, reason, print flag and
 * offline-number flag, then maps the reply's Code to a ComandaResponse and keeps the reply's
 * errors for onPostExecute. Unlike the cancel worker it changes nothing in the local database and
 * does not close the handler. On success it passes the same MovimentoRisto back to the caller.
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
import it.brasabex.mobipos_order.interfaces.IEditComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questo worker viene utilizzato per la modifica di un prodotto all'interno dell'ordinazione
 */
public class EditMovimentoWorker extends AsyncTask<Void, Integer, ComandaResponse> {
    private CustomProgressDialog pd;
    private final Context mContext;
    private final int idCameriere;
    private final MovimentoRisto selectedMovimentoRisto;
    private final DBHandler dbHandler;
    /**
     * Starts empty so the Success branch can test length() even when the reply carried no
     * "Errors"; it is replaced only when a reply arrives.
     */
    private JSONArray errors;
    private final IEditComplete iTrasnferComplete;
    private final String motivazione;
    private final boolean print;
    /**
     * Sent as "forceOfflineNumComanda", encoded as 1 or 0.
     */
    private final boolean retryNumLocal;

    public EditMovimentoWorker(Context context, MovimentoRisto selectedRistro, int idCameriere, boolean print, boolean retryLocalNum, String motivazione, IEditComplete iEditTransferComplete) {
        this.mContext = context;
        this.idCameriere = idCameriere;
        this.iTrasnferComplete = iEditTransferComplete;
        this.dbHandler = DBHandler.getInstance(context);
        this.motivazione = motivazione;
        this.selectedMovimentoRisto = selectedRistro;
        this.print = print;
        this.retryNumLocal = retryLocalNum;
        this.errors = new JSONArray();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getResources().getString(R.string.updateMovimentoloading));
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        // The socket lives outside the try so finally disconnects it on every return and exception
        // path.
        SocketConnection sct = null;
        try {
            //Controllo la connessione di rete
            if (Utils.checkConnectivity(mContext)) {
                //carico i dati relativi all'attivazione
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                sct = new SocketConnection(ao);
                sct.connect();
                // The remote id is looked up after connecting, so a zero id opens and closes the
                // socket without sending a request.
                int remoteId = dbHandler.getRemoteIdByMovimento(selectedMovimentoRisto);
                DebugLogger.getInstance().write("REMOTE_ID", " " + remoteId);

                if (remoteId != 0) {
                    JSONObject jsonRequest = MobiRequest.createHeader("EDITPIETANZA_MOBI_REQUEST");
                    jsonRequest.put("IdTavolo", selectedMovimentoRisto.getIdTavolo());
                    jsonRequest.put("IdSala", selectedMovimentoRisto.getIdSala());
                    jsonRequest.put("NConto", selectedMovimentoRisto.getnConto());
                    jsonRequest.put("IdCameriere", idCameriere);
                    jsonRequest.put("RemoteId", remoteId);
                    // The new values are read from selectedMovimentoRisto at run time, so the
                    // caller must have applied the edits to that object before executing the task.
                    jsonRequest.put("newQty", selectedMovimentoRisto.getQty());
                    jsonRequest.put("newPrice", selectedMovimentoRisto.getPrezzoScontato());
                    jsonRequest.put("newDesc", selectedMovimentoRisto.getDescrizioneProdotto());
                    jsonRequest.put("newTurno", selectedMovimentoRisto.getnTurno());
                    jsonRequest.put("motivazione", motivazione);
                    jsonRequest.put("print", (print ? 1 : 0));
                    jsonRequest.put("forceOfflineNumComanda", (retryNumLocal ? 1 : 0));

                    //Invio la richiesta al server
                    JSONObject json = sct.sendToServer(mContext, jsonRequest);
                    if (json != null) {
                        errors = (json.has("Errors") ? json.getJSONArray("Errors") : new JSONArray());
                        // A reply without "Code" makes getInt throw, and the generic catch then
                        // returns Exception even though errors was already replaced.
                        return ComandaResponse.byVal(json.getInt("Code"));
                    }

                    // A null reply is mapped to UnAuthorized.
                    return ComandaResponse.UnAuthorized;
                }
                // With a zero remote id nothing is sent and Success is returned with errors still
                // empty, so the caller receives the plain SUCCESS message.
                return ComandaResponse.Success;
            }
            return ComandaResponse.ConnectionError;
        } catch (IOException ex) {
            DebugLogger.getInstance().writeException(ex);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + ex.getMessage());
            return ComandaResponse.ConnectionError;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage());
            return ComandaResponse.Exception;
        } finally {
            if (sct != null) {
                sct.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ComandaResponse s) {
        // The dialog is dismissed first and its failures are only logged, so one of the callbacks
        // below always runs.
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }

        // Only Success reaches the Success callback; every other response, ConnectionError and
        // UnAuthorized included, goes to ErrorCode unchanged.
        switch (s) {
            case Success:
                // Reported errors turn success into a warning. The text is the
                // editMovimentoWithError header, a blank line, nt12 and ": ", then one "entry -
                // erroreStpCon" line per error.
                if (errors.length() > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(mContext.getResources().getString(R.string.editMovimentoWithError));
                    builder.append(" " + "\n" + "\n");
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
                    // The fixed header makes the builder non-empty in practice, so the SUCCESS
                    // fallback applies only if all appended texts trim to empty.
                    if (!builder.toString().trim().isEmpty()) {
                        iTrasnferComplete.Success(DialogType.WARNING, selectedMovimentoRisto, builder.toString().trim(), false);
                    } else {
                        iTrasnferComplete.Success(DialogType.SUCCESS, selectedMovimentoRisto, mContext.getString(R.string.editMovimento), false);
                    }
                } else {
                    iTrasnferComplete.Success(DialogType.SUCCESS, selectedMovimentoRisto, mContext.getString(R.string.editMovimento), false);
                }
                break;
            default:
                // The response value is forwarded as is, and the caller chooses the message for
                // it.
                iTrasnferComplete.ErrorCode(s, false);
        }
    }
}
