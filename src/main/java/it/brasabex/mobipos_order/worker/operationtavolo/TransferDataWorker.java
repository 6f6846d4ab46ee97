/*
 * Sends one table's order data to the server over a socket on a background thread, picking the
 * request from the TransferType: print only, send the movements still to print (with or without
 * printing), or update the booking. onPreExecute shows a progress dialog. doInBackground builds
 * and sends a single request and keeps any "Errors" array from the reply in a field. onPostExecute
 * maps the reply's "Code" to a ComandaResponse, marks the movements printed on success, closes the
 * database handler, dismisses the dialog and reports to the ITrasnferComplete callback. AsyncTask
 * runs onPostExecute after doInBackground, so the errors field written on the worker thread is
 * visible there.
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
import it.brasabex.mobipos_order.evalue.TransferType;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferDataWorker extends AsyncTask<Void, Integer, JSONObject> {
    private final Context mContext;
    private final Tavolo tavolo;
    private final Cameriere cameriere;
    private final ITrasnferComplete iTrasnferComplete;
    private final DBHandler dbHandler;
    private final TransferType operation;
    /**
     * Sent as forceOfflineNumComanda (1 or 0) in the print and send requests, but not in the
     * booking request.
     */
    private final boolean forceToLocal;
    private CustomProgressDialog pd;
    /**
     * Starts empty so onPostExecute can call length() even when no reply ever set it.
     */
    private JSONArray errors = new JSONArray();

    public TransferDataWorker(Context context, Tavolo tavolo, boolean forceToLocal, Cameriere cameriere, TransferType operation, ITrasnferComplete iTrasnferComplete) {
        super();
        this.mContext = context;
        this.tavolo = tavolo;
        this.cameriere = cameriere;
        this.iTrasnferComplete = iTrasnferComplete;
        this.dbHandler = DBHandler.getInstance(this.mContext);
        this.operation = operation;
        this.forceToLocal = forceToLocal;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.loadingSendComand);
        pd.show();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // Declared outside the try so the finally block can disconnect even when connect or send
        // throws.
        SocketConnection conn = null;
        try {
            // Stays null when there is no connectivity, and onPostExecute reports a null result as
            // ComandaResponse.Exception.
            JSONObject jResponse = null;
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                conn = new SocketConnection(ao);

                conn.connect();

                JSONObject jData;
                switch (operation) {
                    case STAMPA:
                        jData = MobiRequest.createHeader("ONLYPRINT_MOBI_REQUEST");
                        jData.put("IdTavolo", tavolo.getId());
                        jData.put("IdSala", tavolo.getIdSala());
                        jData.put("NConto", tavolo.getnConto());
                        jData.put("IdCameriere", cameriere.getId());
                        jData.put("forceOfflineNumComanda", forceToLocal ? 1 : 0);

                        jResponse = conn.sendToServer(mContext, jData);
                        if (jResponse != null) {
                            // A reply without "Errors" resets the field to an empty array, so
                            // errors never come from an earlier run.
                            errors = jResponse.has("Errors") ? jResponse.getJSONArray("Errors") : new JSONArray();
                        }
                        break;
                    case INVIA:
                    case INVIAESTAMPA:
                        dbHandler.updateDataInsMovimentiRistoByTavoloSalaNCont(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());

                        TreeNode<MovimentoRisto> treeMovimenti = dbHandler.getMovimentiRistoToPrintByTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());

                        //SE HO PIù DI UN SEGNAPOSTO O ELEMENTI MI SUFFICIENTO QUA
                        if (!treeMovimenti.isEmpty() || tavolo.currentBooking() != 0) {

                            jData = MobiRequest.createHeader("PRINTDATA_MOBI_REQUEST");
                            JSONArray movimentiArray = MOrderController.getJsonMovimenti(treeMovimenti);
                            jData.put("IdTavolo", tavolo.getId());
                            jData.put("IdSala", tavolo.getIdSala());
                            jData.put("NConto", tavolo.getnConto());
                            jData.put("IdCameriere", cameriere.getId());
                            jData.put("NewMovimenti", movimentiArray);
                            jData.put("Turni", dbHandler.getAvanzaTurnoJSON(tavolo.getId()));
                            // True only for INVIAESTAMPA, so the server prints for that case and
                            // only stores the data for INVIA.
                            jData.put("Stampare", operation.ordinal() == TransferType.INVIAESTAMPA.ordinal());
                            jData.put("IdBooking", tavolo.currentBooking());
                            jData.put("acconti", dbHandler.accontiTransmit(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()));
                            jData.put("forceOfflineNumComanda", forceToLocal ? 1 : 0);

                            jResponse = conn.sendToServer(mContext, jData);
                            if (jResponse != null) {
                                errors = jResponse.has("Errors") ? jResponse.getJSONArray("Errors") : new JSONArray();
                            }
                        } else {
                            // nothing to send: an empty response is reported as "no movements"
                            jResponse = new JSONObject();
                        }

                        break;
                    case INVIA_BOOKING:
                        jData = MobiRequest.createHeader("UPDATE_BOOKING_MOBI_REQUEST");
                        jData.put("IdTavolo", tavolo.getId());
                        jData.put("IdSala", tavolo.getIdSala());
                        jData.put("IdCameriere", cameriere.getId());
                        jData.put("IdBooking", tavolo.currentBooking());
                        jResponse = conn.sendToServer(mContext, jData);
                        if (jResponse != null) {
                            errors = jResponse.has("Errors") ? jResponse.getJSONArray("Errors") : new JSONArray();
                        }
                        break;
                    default:
                        // An object without "Code" makes onPostExecute keep its default
                        // noMovSynOrNotAssociated code.
                        jResponse = new JSONObject();
                        break;
                }

            }
            return jResponse;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jObject) {

        try {
            // Default used when the reply has no "Code", such as the empty object built when there
            // is nothing to send.
            ComandaResponse returnCode = ComandaResponse.noMovSynOrNotAssociated;
            boolean confirmBoolean = false;
            if (jObject == null) {
                returnCode = ComandaResponse.Exception;
            } else if (jObject.has("Code")) {
                returnCode = ComandaResponse.byVal(jObject.getInt("Code"));

                // "Action" true only changes the last argument of the success callback.
                if (jObject.has("Action") && jObject.getBoolean("Action")) {
                    confirmBoolean = true;
                }
            }
            // GenericError takes an early exit: dialog and database handler are closed before the
            // callback runs.
            if (returnCode == ComandaResponse.GenericError) {
                dismiss();
                close();
                iTrasnferComplete.ErrorCode(returnCode, true);
                return;
            }

            close();
            // On errors, the error header and one line per error are appended after the completion
            // text; for errors "A" and "B" the message is that text, the header, then "A - " and
            // "B - " each followed by the erroreStpCon string and a newline, with the last newline
            // removed by trim().
            StringBuilder message = new StringBuilder(mContext.getString(R.string.transmitCompleted));
            if (returnCode == ComandaResponse.Success) {
                // Only on Success are this table's, room's and account's movements marked as
                // printed.
                dbHandler.updatePrintStatusByTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
                if (errors.length() > 0) {
                    message.append(mContext.getString(R.string.transmitCompletedWithError));
                    for (int j = 0; j < errors.length(); j++) {
                        message.append(errors.getString(j)).append(" - ").append(mContext.getString(R.string.erroreStpCon)).append("\n");
                    }
                }
                dismiss();
                // WARNING instead of SUCCESS whenever the server returned at least one error.
                iTrasnferComplete.Success(errors.length() > 0 ? DialogType.WARNING : DialogType.SUCCESS, message.toString().trim(), confirmBoolean);
            } else {
                dismiss();
                // Every other code, including Exception and noMovSynOrNotAssociated, is reported
                // as an error with true.
                iTrasnferComplete.ErrorCode(returnCode, true);
            }


        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    /**
     * Checks isShowing first and swallows exceptions so the callback still runs if the dialog is
     * already gone.
     */
    private void dismiss() {
        try {
            if (pd.isShowing())
                pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    /**
     * Closes the DBHandler instance from DBHandler.getInstance; any failure is only logged.
     */
    private void close() {
        try {
            dbHandler.close();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }


}
