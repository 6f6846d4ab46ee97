/*
 * Asks the server for the stock of one product and combines it with a locally stored quantity.
 * After showing a progress dialog, the background step sends "ESISTENZAPRODOTTO_MOBI_REQUEST" with
 * the product id, builds a ProductStock from the reply's "stock" object and adds the local
 * not-yet-synced quantity to it. Every failure (no connectivity, a null reply, a non-zero Code or
 * any exception) yields null, and onPostExecute turns null into ErrorOperation(-4) after
 * dismissing the dialog.
 */
package it.brasabex.mobipos_order.worker.operationtavolo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.interfaces.IOperationStock;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.ProductStock;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

/**
 * Wrker che verifica la disponibilità di un prodotto
 */
public class CheckEsistenzaProductWorker extends AsyncTask<Void, Void, ProductStock> {
    private CustomProgressDialog pd;
    private final Context mContext;
    private final IOperationStock iOperationStock;
    private final Prodotto prodotto;

    public CheckEsistenzaProductWorker(Context context, Prodotto prodotto, IOperationStock iOperationStock) {
        this.mContext = context;
        this.prodotto = prodotto;
        this.iOperationStock = iOperationStock;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.checkEsistenza);
        pd.show();
    }

    @Override
    protected ProductStock doInBackground(Void... voids) {
        SocketConnection sct = null;
        try {
            // Without connectivity no socket is opened and the method falls through to return
            // null.
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                sct = new SocketConnection(ao);
                sct.connect();
                JSONObject jsonRequest = MobiRequest.createHeader("ESISTENZAPRODOTTO_MOBI_REQUEST");
                jsonRequest.put("IdProduct", prodotto.getId());
                JSONObject json = sct.sendToServer(mContext, jsonRequest);
                // Only Code 0 counts as success. A null reply and any other code both give null,
                // so the caller cannot tell them apart.
                if (json != null && json.getInt("Code") == 0) {
                    ProductStock productStock = new ProductStock(json.getJSONObject("stock"));
                    // The value from getQtaProdottoInVenditaNotSync for this product is added to
                    // the server figure through addInVendita. This database read runs on the
                    // background thread, not the UI thread.
                    productStock.addInVendita(DBHandler.getInstance(mContext).getQtaProdottoInVenditaNotSync(prodotto.getId()));
                    return productStock;
                } else {
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage());
            return null;
        } finally {
            if (sct != null) {
                sct.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ProductStock s) {
        try {
            // The dialog is checked for null and for showing before dismissing, and any exception
            // is logged so the callback is still invoked.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }

        if (s != null) {
            iOperationStock.SuccessOperation(s);
        } else {
            // Every failure path reaches the caller as this single code -4.
            iOperationStock.ErrorOperation(-4);
        }
    }
}
