/*
 * Cancels one ordered item on the server as an AsyncTask. onPreExecute shows a progress dialog,
 * then doInBackground checks connectivity, opens a socket from the activation data, looks up the
 * item's remote id and sends an "ANNULLAPIETANZA_MOBI_REQUEST". The background step hands over
 * both the returned ComandaResponse and the errors field, which it fills from the reply before
 * onPostExecute reads it. The local row is deleted only on Success, and in every branch the
 * database handler is closed and the dialog dismissed before the callback fires.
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
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questo worker viene utilizzato per la cancellazione di un prodotto da un'ordinazione
 */
public class AnnulloMovimentoWorker extends AsyncTask<Void, Integer, ComandaResponse> {
    private final ITrasnferComplete iTrasnferComplete;
    private final Context mContext;
    private CustomProgressDialog pd;
    private final MovimentoRisto selectedMovimentoRisto;
    private final Cameriere cameriere;
    private final String motivazione;
    private final boolean print;
    private final DBHandler dbHandler;
    /**
     * Starts as an empty array so onPostExecute can call length() even when no reply arrived; it
     * is replaced by the reply's "Errors" array when one is present.
     */
    private JSONArray errors;

    public AnnulloMovimentoWorker(Context mContext, MovimentoRisto selectedMovimentoRisto, Cameriere cameriere, boolean print, String motivazione, ITrasnferComplete iTrasnferComplete) {
        this.mContext = mContext;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.selectedMovimentoRisto = selectedMovimentoRisto;
        this.print = print;
        this.iTrasnferComplete = iTrasnferComplete;
        this.cameriere = cameriere;
        this.motivazione = motivazione;
        this.errors = new JSONArray();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.loadingAnnulloMov);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        SocketConnection sct = null;
        // The socket is declared outside the try so finally can disconnect it on every return or
        // throw. An IOException maps to ConnectionError, and any other exception, including a
        // JSONException from building or reading the JSON, maps to Exception.
        try {
            //Controllo la connessione di rete
            if (Utils.checkConnectivity(mContext)) {
                //carico i dati relativi all'attivazione
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                sct = new SocketConnection(ao);
                sct.connect();
                // The remote id is read after connecting, so a zero id still opens the socket,
                // which finally then closes without anything having been sent.
                int remoteId = dbHandler.getRemoteIdByMovimento(selectedMovimentoRisto);

                DebugLogger.getInstance().write("REMOTE_ID", String.valueOf(remoteId));

                // A remote id of 0 means the request cannot name the server row, so GenericError
                // is returned instead of sending.
                if (remoteId != 0) {

                    JSONObject jsonRequest = MobiRequest.createHeader("ANNULLAPIETANZA_MOBI_REQUEST");
                    jsonRequest.put("IdTavolo", selectedMovimentoRisto.getIdTavolo());
                    jsonRequest.put("IdSala", selectedMovimentoRisto.getIdSala());
                    jsonRequest.put("RemoteId", remoteId);
                    jsonRequest.put("IdCameriere", cameriere.getId());
                    jsonRequest.put("NConto", selectedMovimentoRisto.getnConto());
                    // The flag travels as an integer, 1 or 0, not as a JSON boolean.
                    jsonRequest.put("print", (print ? 1 : 0));
                    jsonRequest.put("motivazione", motivazione);

                    //Invio la richiesta al server
                    JSONObject json = sct.sendToServer(mContext, jsonRequest);
                    if (json != null) {
                        // Errors are read before Code, so if "Code" is missing, getInt throws
                        // after errors has already been replaced and the catch returns Exception.
                        errors = (json.has("Errors") ? json.getJSONArray("Errors") : new JSONArray());
                        return ComandaResponse.byVal(json.getInt("Code"));
                    }

                    // A reply of null is reported as UnAuthorized, not as a connection error.
                    return ComandaResponse.UnAuthorized;
                }

                return ComandaResponse.GenericError;
            }
            return ComandaResponse.ConnectionError;
        } catch (IOException ex) {
            DebugLogger.getInstance().writeException(ex);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
            return ComandaResponse.ConnectionError;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return ComandaResponse.Exception;
        } finally {
            if (sct != null) {
                sct.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ComandaResponse s) {

        // Only a server Success removes the local row; any other response leaves it in place.
        if (s == ComandaResponse.Success) {
            dbHandler.deleteMovimentoRistoById(selectedMovimentoRisto.getId());
            // Success with reported errors becomes a warning made of nt29, a blank line, nt12 and
            // ": ", then one line per entry. For example, entries "A" and "B" give "A - " plus the
            // erroreStpCon text, a newline, then "B - " plus that text.
            if (errors.length() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(mContext.getResources().getString(R.string.nt29));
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
                close();
                dismiss();
                // The builder already holds the fixed header texts, so this SUCCESS fallback
                // applies only when every appended piece trims to empty.
                if (!builder.toString().trim().isEmpty()) {
                    iTrasnferComplete.Success(DialogType.WARNING, builder.toString().trim(), false);
                } else {
                    iTrasnferComplete.Success(DialogType.SUCCESS, mContext.getResources().getString(R.string.nt30), false);
                }
            } else {
                close();
                dismiss();
                iTrasnferComplete.Success(DialogType.SUCCESS, mContext.getResources().getString(R.string.nt30), false);
            }

        } else {
            close();
            dismiss();
            // The raw ComandaResponse goes to the caller, which decides the message for each error
            // kind.
            iTrasnferComplete.ErrorCode(s, false);
        }
    }

    /**
     * Closes the handler obtained from DBHandler.getInstance. Exceptions are swallowed and logged
     * so that dismiss and the callback still run.
     */
    private void close() {
        try {
            dbHandler.close();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    /**
     * pd is set in onPreExecute. Any exception from dismissing is logged so the callback after it
     * is still reached.
     */
    private void dismiss() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
