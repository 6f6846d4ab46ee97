/*
 * Shows a list of printers. On creation it starts a background load and fills the subclass's
 * recycler view with the result. withPreconto chooses which DBHandler query runs, and withCheck is
 * handed on to the adapter. Subclasses must assign recyclerView before the load ends, because the
 * result is set on it from onPostExecute.
 */
package it.brasabex.mobipos_order.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.StpComandeAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.utils.DebugLogger;

import java.util.ArrayList;

public abstract class BaseStpDialog extends BasicDialog {

    protected StpComandeAdapter adapter;

    protected RecyclerView recyclerView;

    /**
     * withPreconto makes the loader call getStampanti instead of getStpComande; withCheck goes
     * unchanged to StpComandeAdapter.
     */
    protected boolean withPreconto, withCheck;

    public BaseStpDialog(Context mContext, boolean withPreconto, boolean withCheck) {
        super(mContext);
        this.withPreconto = withPreconto;
        this.withCheck = withCheck;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, int layoutRes) {
        super.onCreate(savedInstanceState, layoutRes);

        // Runs after the base onCreate, so the layout is in place before the worker starts; the
        // result arrives later on the UI thread.
        new LoadStampantiWorker(getMContext()).execute();
    }

    /**
     * Loads the printer list off the UI thread behind a progress dialog; a null list or any
     * exception counts as failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadStampantiWorker extends AsyncTask<Void, Boolean, Boolean> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private ArrayList<StpComanda> stpComande;

        public LoadStampantiWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (withPreconto){
                    stpComande = DBHandler.getInstance(mContext).getStampanti();
                }
                else{
                    stpComande = DBHandler.getInstance(mContext).getStpComande();
                }

                // Only a null list is failure; an empty list is success and produces an empty
                // adapter.
                return stpComande != null;
            } catch (Exception ex) {
                DebugLogger.getInstance().writeException(ex);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The progress dialog is closed first, so neither the error message nor the list opens
            // underneath it.
            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!success) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.wait, R.string.erroreGenerico);
            } else {
                // The adapter is rebuilt from the loaded list each time a load succeeds.
                adapter = new StpComandeAdapter(getMContext(), stpComande, withCheck);

                recyclerView.setAdapter(adapter);
            }
        }
    }
}
