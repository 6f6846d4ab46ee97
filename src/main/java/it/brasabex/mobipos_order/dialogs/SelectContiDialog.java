/*
 * Shows the accounts of one table as a grid of tappable cells and acts on the one picked. Tapping
 * a cell stores its tag as the table's account number. In return mode the dialog then simply
 * closes. Otherwise it opens TavoloActivity for the waiter, asking for a login first when that
 * waiter requires a password at the table, and finishes the hosting activity. The cells are added
 * by a ContiWorker started 200 ms after creation, once the grid has a width to size them from.
 */
package it.brasabex.mobipos_order.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.gui.ContiLayout;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.Parameters;

public class SelectContiDialog extends BasicDialog {

    private final Configurazione configurazione;
    private final Tavolo thisTavolo;
    private final Cameriere cameriere;
    private GridLayout tableLayout;
    private ImageButton btnAnnulla;
    /**
     * Cleared when an account is picked in return mode, so after dismissal true means the dialog
     * was cancelled with no account chosen. Without return mode it stays false.
     */
    private boolean isReturn;
    private final View.OnClickListener contiClickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            // The cell's Integer tag becomes the table's account number before any branch, so
            // return mode and activity start both see the choice.
            thisTavolo.setnConto((Integer) v.getTag());

            if (isReturn) {
                isReturn = false;
                dismiss();
                return;
            }

            if (cameriere.getPasswordAlTavolo()) {
                final LoginDialog lp = new LoginDialog(getMContext());
                // The activity is started from the login dialog's dismissal with the waiter it
                // returns. startActivity ignores a null waiter, so nothing opens when no waiter
                // comes back.
                lp.setOnDismissListener(dialog -> startActivity(lp.getCameriere()));
                lp.show();
            } else {
                startActivity(cameriere);
            }
        }
    };

    public SelectContiDialog(Context mContext, Tavolo thisTavolo, Cameriere cameriere) {
        this(mContext, thisTavolo, cameriere, false);
    }

    public SelectContiDialog(Context mContext, Tavolo thisTavolo, Cameriere cameriere, boolean isReturn) {
        super(mContext);
        this.configurazione = MobiOrderApp.getCf(mContext);
        this.thisTavolo = thisTavolo;
        this.cameriere = cameriere;
        this.isReturn = isReturn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.dialog_select_conto);

        btnAnnulla.setOnClickListener(v -> dismiss());

        int columns, fontSize;
        // The grid layout is chosen by device class: tablets get 8 columns with 14 sp-sized text
        // in landscape and 5 with 13 in portrait, and other devices get 3 with 12.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = 8;
                fontSize = 14;
            } else {
                columns = 5;
                fontSize = 13;
            }
        } else {
            columns = 3;
            fontSize = 12;
        }

        tableLayout.setColumnCount(columns);

        int finalColumns = columns;
        int finalFontSize = fontSize;
        // The grid width is read inside the delayed task rather than here, because a view that has
        // not been laid out yet reports a width of 0.
        new Handler().postDelayed(() -> {
            // Each cell is one column wide minus 4 px and one column tall, and its 2 px side
            // margins make up the difference. Example: a 600 px grid with 3 columns gives 196x200
            // cells that take 200 px each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (tableLayout.getWidth() / finalColumns) - 4,
                    tableLayout.getWidth() / finalColumns);
            params.setMargins(2, 3, 2, 3);
            new ContiWorker(getMContext(), params, finalFontSize).execute();
        }, 200);

    }

    @Override
    protected void bindView() {
        tableLayout = findViewById(R.id.tableLayoutConti);
        btnAnnulla = findViewById(R.id.editAnnulla);
    }

    /**
     * The host context is cast to Activity and finished after the launch, so this dialog must be
     * shown from an Activity.
     */
    private void startActivity(Cameriere cameriere) {

        if (cameriere == null) return;

        Intent i = new Intent(getMContext(), TavoloActivity.class);

        // The table, carrying the account number just set, and the waiter are passed as extras
        // under the keys in Parameters.
        i.putExtra(Parameters.SRZ_OBJ_TAVOLO, thisTavolo);
        i.putExtra(Parameters.SRZ_OBJ_CASSIERE, cameriere);

        getMContext().startActivity(i);
        ((Activity)getMContext()).finish();
    }

    public boolean isReturn() {
        return isReturn;
    }

    //WORKERS
    private class ContiWorker extends AsyncTask<Void, ContoTavolo, Boolean> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final LinearLayout.LayoutParams param;
        private final int fontSize;

        public ContiWorker(Context mContext, LinearLayout.LayoutParams param, int fontSize) {
            this.mContext = mContext;
            this.param = param;
            this.fontSize = fontSize;
        }

        @Override
        protected void onProgressUpdate(ContoTavolo... values) {
            ContiLayout layout = new ContiLayout(this.mContext, values[0], this.fontSize, this.param, configurazione.isTurnoComanda(), thisTavolo.getIdSala());
            layout.setOnClickListener(contiClickHandler);
            tableLayout.addView(layout);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            this.pd = new CustomProgressDialog(mContext);
            this.pd.setTitle(R.string.wait);
            this.pd.setMessage(R.string.loading);
            this.pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The background loop only publishes each account, so every cell is built and added on
            // the UI thread in onProgressUpdate, in the order of getConti.
            for (ContoTavolo conto : thisTavolo.getConti()) {
                publishProgress(conto);
            }
            // The null result is never read, because onPostExecute only closes the progress
            // dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean str) {
            if (this.pd != null && this.pd.isShowing()) {
                this.pd.dismiss();
            }
        }
    }
    //END WORKERS
}
