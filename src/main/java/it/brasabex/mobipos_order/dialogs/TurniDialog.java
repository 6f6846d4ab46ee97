/*
 * Lets the user pick one of a table's turns and print it. After the dialog is built, a background
 * task loads the turns for the table's id, room id and account number into the shared turni list.
 * The result then leads to one of three outcomes: an error message, an info message for an empty
 * list, or a list of turn names. Tapping a row opens a ConfirmDialog. Confirming checks for
 * movements still to transmit or print, and only if there are none it starts a StampaTurnoWorker
 * for that turn.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.adapters.AdapterBasicString;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Turno;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.worker.operationtavolo.StampaTurnoWorker;

import java.util.ArrayList;

public class TurniDialog extends BasicDialog {

    private ImageButton btnClose;
    private RecyclerView listView;
    /**
     * Written by TurniLoader on the background thread and read on the UI thread afterwards. It
     * stays null until a load succeeds. Row clicks index into it by position.
     */
    private ArrayList<Turno> turni;

    private final Tavolo thisTavolo;
    private final Cameriere cameriere;
    private final DBHandler dbHandler;
    private final Configurazione configurazione;

    public TurniDialog(Context context, Tavolo tavolo, Cameriere c) {
        super(context);
        this.thisTavolo = tavolo;
        this.cameriere = c;
        this.dbHandler = DBHandler.getInstance(context);

        this.configurazione = MobiOrderApp.getCf(context);
    }

    @Override
    protected void bindView() {
        btnClose = findViewById(R.id.turniAnnulla);
        listView = findViewById(R.id.listViewTurni);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_turni);
        // This is the only way to close the dialog besides the message callbacks, because
        // BasicDialog makes every dialog non-cancelable.
        btnClose.setOnClickListener(view -> TurniDialog.this.dismiss());

        listView.setLayoutManager(new LinearLayoutManager(getMContext()));
        listView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

        // Posts the loader to the list's message queue with a 200 ms delay, so it starts after
        // onCreate returns and on the UI thread, where AsyncTask.execute must be called.
        listView.postDelayed(() -> new TurniLoader(getMContext()).execute(), 200L);
    }

    /**
     * Loads in three steps: a progress dialog on the UI thread, the database query off it, then
     * the UI update. A true status means a non-null list came back.
     */
    private class TurniLoader extends AsyncTask<Void, Boolean, Boolean> {
        private CustomProgressDialog pd;

        private final Context mContext;

        public TurniLoader(Context ctx) {
            this.mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Mostra loader durante il caricamento
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                TurniDialog.this.turni = TurniDialog.this.dbHandler.getTurniByTavoloAndSala(TurniDialog.this.thisTavolo.getId(), TurniDialog.this.thisTavolo.getIdSala(), TurniDialog.this.thisTavolo.getnConto(), true);
                // A null list counts as failure, the same as an exception. An empty list counts as
                // success and is handled in onPostExecute.
                return TurniDialog.this.turni != null;
            } catch (Exception e) {
                // The exception is only logged, and the method then falls through to return false.
                DebugLogger.getInstance().writeException(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // pd is always set here, because onPreExecute runs before onPostExecute.
            if (pd.isShowing())
                pd.dismiss();
            // On failure the message button also closes this dialog, so the user is not left
            // facing an empty list.
            if (!status)
                MessageController.generateMessage(this.mContext, DialogType.ERROR,
                        this.mContext.getString(R.string.warning), this.mContext.getString(R.string.d21), view -> TurniDialog.this.dismiss());
            else if (TurniDialog.this.turni.isEmpty())
                MessageController.generateMessage(this.mContext, DialogType.INFO,
                        TurniDialog.this.getString(R.string.noMovToPrint), view -> TurniDialog.this.dismiss());
            else {
                // One listener serves every row. The tapped view's tag must be an Integer holding
                // the row position in turni, because it is cast and used as an index.
                View.OnClickListener l = view -> {
                    if (!TurniDialog.this.turni.isEmpty()) {
                        Turno thisTurno = TurniDialog.this.turni.get((Integer) view.getTag());

                        ConfirmDialog cd = new ConfirmDialog(this.mContext);
                        cd.setTitle(R.string.f13);
                        // Turn id 0 is labelled with the configured turn-0 description instead of
                        // its own; the list labels below use the same rule.
                        cd.setSubtitle(this.mContext.getString(R.string.d16, thisTurno.getId() == 0 ? configurazione.getDescTurno0() :
                                thisTurno.getDescrizione()));
                        cd.setPositiveButton(this.mContext.getString(R.string.print), view1 -> {
                            // The check runs when the user confirms, not when the list loaded, so
                            // movements added in between still block printing.
                            if (TurniDialog.this.dbHandler.checkMovimentiRistoToTrasmitOrPrint(TurniDialog.this.thisTavolo.getId(),
                                    TurniDialog.this.thisTavolo.getIdSala(), TurniDialog.this.thisTavolo.getnConto())) {
                                MessageController.generateMessage(this.mContext, DialogType.ERROR,
                                        TurniDialog.this.getString(R.string.warning),
                                        TurniDialog.this.getString(R.string.nt4));
                            } else {
                                // The worker is started with the waiter's id and a final false
                                // flag. ConfirmDialog closes right after this listener returns.
                                StampaTurnoWorker worker = new StampaTurnoWorker(this.mContext, TurniDialog.this.cameriere.getId(),
                                        TurniDialog.this.configurazione,thisTurno, TurniDialog.this.thisTavolo, false);
                                worker.execute();
                            }
                        });
                        // A null listener works here: ConfirmDialog.onClick skips it and just
                        // dismisses.
                        cd.setNegativeButton(this.mContext.getString(R.string.cancel), null);
                        cd.show();
                    }
                };
                // The label function follows the same rule as the confirm subtitle: id 0 shows the
                // configured turn-0 description, any other id shows the turn's own description.
                listView.setAdapter(new AdapterBasicString<Turno>(this.mContext, turni, theObject -> {
                    return theObject.getId() == 0 ? configurazione.getDescTurno0() :
                            theObject.getDescrizione();
                }, l));
            }
        }
    }

}
