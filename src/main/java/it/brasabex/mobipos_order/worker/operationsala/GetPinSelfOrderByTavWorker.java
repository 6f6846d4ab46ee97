/*
 * Requests a self-order PIN for a table from the server and shows it to the user in a dialog.
 * doInBackground returns the PIN, or an empty string on every failure path: no connectivity, no
 * reply, a non-zero Code or any exception. onPostExecute closes the progress dialog, then shows
 * either a success message with the PIN or a generic error when the string is empty.
 */
package it.brasabex.mobipos_order.worker.operationsala;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

public class GetPinSelfOrderByTavWorker extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final Tavolo tavolo;
    private final Cameriere cameriere;
    private CustomProgressDialog pd;

    public GetPinSelfOrderByTavWorker(Context mContext, Cameriere cameriere, Tavolo tavolo) {
        this.mContext = mContext;
        this.tavolo = tavolo;
        this.cameriere = cameriere;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.requestPin);
        pd.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(ao);
                socketConnection.connect();

                String pin;
                JSONObject jo = MobiRequest.createHeader("SELFORDER_MOBI_REQUEST");
                jo.put("IdTavolo", tavolo.getId());
                jo.put("IdCameriere", cameriere.getId());
                JSONObject obj = socketConnection.sendToServer(mContext, jo);
                // The short-circuit keeps getInt from running on a null reply. A missing Pin field
                // makes getString throw, and the catch turns that into an empty string.
                if (obj != null && obj.getInt("Code") == 0)
                    pin = obj.getString("Pin");
                else
                    pin = "";

                return pin;
            } else
                return "";
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            return "";
        } finally {
            if (socketConnection != null)
                socketConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String pin) {
        pd.dismiss();
        // Only emptiness is tested, so a Code 0 reply carrying an empty Pin is also shown as an
        // error.
        if (pin.isEmpty())
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.erroreGenerico);
        else
            MessageController.generateMessage(mContext, DialogType.SUCCESS, mContext.getString(R.string.pinGenerate, pin));
    }
}
