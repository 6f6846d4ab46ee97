/*
 * Sends a free-text message with its waiter, optional table, optional image and the selected items
 * to the server for printing, in one socket request with no encrypted body. onPreExecute shows a
 * new progress dialog, doInBackground builds and sends the request and returns the server's Code
 * or an error code, and onPostExecute dismisses the dialog and passes the code to the ISyncResult
 * callback. A message that gets any reply is also stored locally through DBHandler.
 */
package it.brasabex.mobipos_order.worker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.interfaces.ISyncResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ItemMessaggio;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintMessageWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private CustomProgressDialog pd;
    private final ItemMessaggio itemMessaggio;
    private final ISyncResult iSyncResult;

    public PrintMessageWorker(Context mContext, ItemMessaggio itemMessaggio, ISyncResult iSyncResult) {
        this.mContext = mContext;
        this.itemMessaggio = itemMessaggio;
        this.iSyncResult = iSyncResult;
    }

    @Override
    protected void onPreExecute() {
        // Always creates its own dialog; onPostExecute relies on pd being set here.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(mContext.getString(R.string.d9));
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            if (Utils.checkConnectivity(mContext)) {
                var ao = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(ao);
                socketConnection.connect();

                JSONObject jRequest = MobiRequest.createHeader("PRINTMESSAGE_MOBI_REQUEST");
                // The auth token is sent as its MD5 hash, not in clear.
                jRequest.put("AuthToken", Utils.md5FromString(ao.getAuthToken()));

                jRequest.put("Message", itemMessaggio.getTextMessage());
                // getCameriere() must not be null; if it is, the NullPointerException is caught
                // below and CDC_EXCEPTION is returned.
                jRequest.put("IdCameriere", itemMessaggio.getCameriere().getId());
                if(itemMessaggio.getTavolo() != null) {
                    jRequest.put("IdTavolo", itemMessaggio.getTavolo().getId());
                }
                if (itemMessaggio.getBitmap() != null) {
                    // The bitmap goes through getPrintableImage and is then Base64-encoded with
                    // DEFAULT flags, which inserts line breaks into the string.
                    jRequest.put("imageBit", Base64.encodeToString(Utils.getPrintableImage(itemMessaggio.getBitmap()), Base64.DEFAULT));
                }
                var array = new JSONArray();
                // An empty selection still sends an empty StpComande array.
                for(var item : itemMessaggio.getSelezionati()) {
                    array.put(item.toJsonObject());
                }
                jRequest.put("StpComande", array);

                var response = socketConnection.sendToServer(mContext, jRequest);

                if (response != null) {
                    // The message is saved locally whenever a reply arrives, whatever its Code
                    // value.
                    DBHandler.getInstance(mContext).newMessaggio(itemMessaggio.getTextMessage());
                    return response.getInt("Code");
                } else {
                    // No reply gives -1, unlike the CDC_CONNECTION_ERROR used when there is no
                    // network.
                    return -1;
                }
            } else {
                return Parameters.CDC_CONNECTION_ERROR;
            }
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            // Log lines include the waiter and the full stack trace.
            MainLogger.getInstance(mContext).writeLog(itemMessaggio.getCameriere(),"MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog(itemMessaggio.getCameriere(),"MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            if (socketConnection != null) {
                socketConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer ret) {
        if(pd.isShowing()) {
            pd.dismiss();
        }
        // null is passed as the dialog since it was already dismissed above.
        this.iSyncResult.CompleteOperazione(ret, null);
    }
}
