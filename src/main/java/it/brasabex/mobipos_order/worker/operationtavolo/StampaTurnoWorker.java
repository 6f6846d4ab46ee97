/*
 * Asks the remote server to print a turno for a table account, with an Avanza flag, and reports
 * the result to the user through message dialogs. onPreExecute shows a progress dialog naming the
 * turno. doInBackground sends PRINTTURNO_MOBI_REQUEST over a socket, reduces the reply to an
 * integer code and keeps any per-item errors in a shared field. onPostExecute closes the dialog
 * and picks a message for that code. The supplied IOperation is called only from the click
 * handlers of the success and warning messages.
 */
package it.brasabex.mobipos_order.worker.operationtavolo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.IOperation;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Turno;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampaTurnoWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final Configurazione configurazione;
    /**
     * Sent unchanged as the Avanza field of the request and not read anywhere else here.
     */
    private final boolean avanza;
    private final int idCameriere;
    private final Turno turno;
    private final Tavolo thisTavolo;
    private final IOperation iOperation;
    private CustomProgressDialog pd;
    /**
     * Filled in doInBackground from the reply's Errors array and read in onPostExecute; it starts
     * empty, so a failed request leaves a zero-length array, and AsyncTask makes the value set in
     * the background visible on the UI thread.
     */
    private JSONArray errors;

    /**
     * Supplies a no-op IOperation so the success handlers can call it without a null check.
     */
    public StampaTurnoWorker(Context context, int idCameriere, Configurazione configurazione, Turno turno, Tavolo thisTavolo, boolean avanza){
        this(context, idCameriere, configurazione, turno, thisTavolo, avanza, new IOperation() {
            @Override
            public void SuccessOperation() {

            }

            @Override
            public void ErrorOperation(int code) {

            }
        });
    }

    public StampaTurnoWorker(Context context, int idCameriere, Configurazione configurazione, Turno turno, Tavolo thisTavolo, boolean avanza, IOperation iOperation) {
        this.mContext = context;
        this.idCameriere = idCameriere;
        this.turno = turno;
        this.thisTavolo = thisTavolo;
        this.avanza = avanza;
        this.configurazione = configurazione;
        this.iOperation = iOperation;
        this.errors = new JSONArray();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        // Turno id 0 takes its label from the configuration's getDescTurno0(); any other id, say
        // 3, uses that Turno's own getDescrizione().
        pd.setMessage(mContext.getString(R.string.d17, turno.getId()==0?configurazione.getDescTurno0():turno.getDescrizione()));
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        SocketConnection socketConnection = null;
        try {
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject AO = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(AO);
                socketConnection.connect();
                JSONObject submitRequest = MobiRequest.createHeader("PRINTTURNO_MOBI_REQUEST");
                submitRequest.put("IdTavolo", this.thisTavolo.getId());
                submitRequest.put("IdSala", this.thisTavolo.getIdSala());
                // Unlike the turno and waiter, the account number is read from the Tavolo itself
                // rather than passed in separately.
                submitRequest.put("NConto", this.thisTavolo.getnConto());
                submitRequest.put("Turno", this.turno.getId());
                submitRequest.put("IdCameriere", this.idCameriere);
                submitRequest.put("Avanza", this.avanza);
                JSONObject responseServer = socketConnection.sendToServer(mContext, submitRequest);
                if (responseServer != null) {
                    // Errors are kept whatever the Code, and a reply without the key resets the
                    // field to an empty array, so onPostExecute can always call length().
                    errors = responseServer.has("Errors")?responseServer.getJSONArray("Errors"):new JSONArray();
                    // Any non-zero server code collapses to -6, so a server Code of, say, 5 ends
                    // in the generic error message instead of a case of its own.
                    if (responseServer.getInt("Code") == 0) {
                        return 0;
                    }
                    return -6;
                } else {
                    // A null reply maps to -1, which is shown as an authentication error below.
                    return -1;
                }
            } else {
                // No connectivity and an IOException share CDC_CONNECTION_ERROR, so both show the
                // same message.
                return Parameters.CDC_CONNECTION_ERROR;
            }
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - ".concat(e.getMessage() + " - " + Arrays.toString(e.getStackTrace())));
            return Parameters.CDC_CONNECTION_ERROR;
        }catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - ".concat(e.getMessage() + " - " + Arrays.toString(e.getStackTrace())));
            // Any other failure, including a JSONException from a reply without Code, becomes
            // CDC_EXCEPTION.
            return Parameters.CDC_EXCEPTION;
        } finally {
            // Runs on every exit so that any socket that was created is disconnected.
            if (socketConnection != null) {
                socketConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        // The dialog is closed before any message is chosen, whatever the code.
        if(pd.isShowing()){
            pd.dismiss();
        }

        // The Integer is unboxed for the switch; a code with no matching case shows no message and
        // calls nothing.
        switch(returnCode) {
            case -14:
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), mContext.getString(R.string.nt17));
                break;
            case -1:
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), mContext.getString(R.string.erroreAuthServer));
                break;
            case Parameters.CDC_EXCEPTION:
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), mContext.getString(R.string.erroreException));
                break;
            case Parameters.CDC_CONNECTION_ERROR:
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), mContext.getString(R.string.errorStpStatus));
                break;
            case -4:
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), mContext.getString(R.string.d20));
                break;
            case -6:
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), mContext.getString(R.string.erroreGenerico));
                break;
            case 0:
                StringBuilder sb = new StringBuilder();
                // With no errors reported the plain success dialog is shown, and tapping it
                // triggers SuccessOperation.
                if (errors.length() <= 0) {
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, mContext.getString(R.string.d19), view -> iOperation.SuccessOperation());
                }else {
                    // Reported errors turn success into a warning made of a header, a second text
                    // line, then one line per error.
                    sb.append(mContext.getString(R.string.d18)).append(" \n\n");
                    sb.append(mContext.getString(R.string.nt12));
                    try {
                        for (int i = 0; i < errors.length(); i++) {
                            // Each entry adds a line of the form " :<error> - <text>", so errors A
                            // and B give two such lines; a JSONException ends the loop but keeps
                            // the lines built so far.
                            sb.append(" :").append(errors.getString(i)).append(" - ").append(mContext.getString(R.string.erroreStpCon)).append("\n");
                        }
                    } catch (JSONException e) {
                        DebugLogger.getInstance().writeException(e);
                    }

                    // Falls back to the plain success dialog only if the assembled text trims to
                    // nothing; in both branches the click triggers SuccessOperation.
                    if (!sb.toString().trim().isEmpty()) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, mContext.getString(R.string.warning), sb.toString().trim(),view -> iOperation.SuccessOperation());
                    } else {
                        MessageController.generateMessage(mContext, DialogType.SUCCESS,  mContext.getString(R.string.d19),view -> iOperation.SuccessOperation());
                    }
                }
                break;
        }
    }
}
