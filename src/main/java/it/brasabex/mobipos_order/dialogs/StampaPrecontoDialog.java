/*
 * Shows a table's selectable StpComanda entries and prints a preconto for the selected ones
 * through PrintRemotePrecontoWorker. The OK button reads the selection from the adapter. When the
 * room applies service automatically, it first asks for a service entry and passes that entry's
 * percentage to the worker. The worker's outcome goes either to an optional IOperationTavolo
 * supplied by the caller or to messages shown here.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.IOperationTavolo;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.worker.operationtavolo.PrintRemotePrecontoWorker;

import java.util.ArrayList;

public class StampaPrecontoDialog extends BaseStpDialog {

    private ImageButton btnClose, btnOk;
    private AppCompatTextView title;

    private final Tavolo tavolo;
    private final Sala sala;
    private final int nConto;
    /**
     * Optional; when set, a successful print is handed to it instead of showing the success
     * message here.
     */
    private final IOperationTavolo iOperationTavolo;
    private final Cameriere cameriere;

    public StampaPrecontoDialog(@NonNull Context context, Tavolo tavolo, Sala sala, int nConto, Cameriere cameriere) {
        // Chains to the full constructor with no IOperationTavolo, so success is reported by this
        // dialog itself.
        this(context, tavolo, sala, nConto, cameriere, null);
    }

    public StampaPrecontoDialog(@NonNull Context context, Tavolo tavolo, Sala sala, int nConto, Cameriere cameriere, IOperationTavolo iOperationTavolo) {
        super(context, true, false);
        this.tavolo = tavolo;
        this.nConto = nConto;
        this.sala = sala;
        this.cameriere = cameriere;
        this.iOperationTavolo = iOperationTavolo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_stp_cproduzione);

        btnClose.setOnClickListener(view -> dismiss());
        btnOk.setOnClickListener(view -> {
            // Rooms without automatic service print with a 0 percentage and no extra dialog.
            if (!sala.isServizioAutomatico()) {
                launchPrintPreconto(adapter.getSelected(), 0);
                return;
            }

            try {
                MOrderController.selelezionaServiceDialog(getMContext(), sala, (view1, s) -> {
                    // A null selection from the service dialog means no service charge, so 0 is
                    // sent.
                    double percentuale = s != null ? s.getPercentuale() : 0;
                    launchPrintPreconto(adapter.getSelected(), percentuale);
                });
            } catch (MessageException e) {
                MessageController.generateMessage(getMContext(), e.getDialogType(), e.getMessage());
            }

        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getMContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

        title.setText(R.string.f14);
    }

    @Override
    protected void bindView() {
        recyclerView = findViewById(R.id.liststpcomande);
        btnClose = findViewById(R.id.close_stpc);
        btnOk = findViewById(R.id.close_ok);
        title = findViewById(R.id.title);
    }

    /**
     * The selected list and percentage go to the worker unchanged; an empty selection is not
     * checked here.
     */
    private void launchPrintPreconto(ArrayList<StpComanda> comandaDaStampare, double percentuale) {
        new PrintRemotePrecontoWorker(getMContext(), tavolo, cameriere, nConto, percentuale, comandaDaStampare, new IOperationTavolo() {
            @Override
            public void Success(CustomProgressDialog progressDialog) {
                // The caller's callback takes over: this dialog closes, and the progress dialog is
                // passed on without being dismissed here.
                if (iOperationTavolo != null) {
                    dismiss();
                    iOperationTavolo.Success(progressDialog);
                    return;
                }

                // Without a caller callback, the progress dialog is closed here, and the success
                // message's button closes this dialog.
                progressDialog.dismiss();
                MessageController.generateMessage(getMContext(), DialogType.SUCCESS, getResources().getString(R.string.nt15), view -> dismiss() /* chiude il dialog quando si preme su OK*/);
            }

            @Override
            public void Error(int error) {
                // Each error code maps to a message, and unknown codes get erroreException. The
                // dialog stays open, so OK can be pressed again.
                String errString;
                switch (error) {
                    case -1:
                        errString = getResources().getString(R.string.erroreAuthServer);
                        break;
                    case Parameters.CDC_EXCEPTION:
                        errString = getResources().getString(R.string.erroreGenerico);
                        break;
                    case Parameters.CDC_CONNECTION_ERROR:
                        errString = getResources().getString(R.string.errorStpStatus);
                        break;
                    case -4:
                        errString = getResources().getString(R.string.nt16);
                        break;
                    case -14:
                        errString = getResources().getString(R.string.nt17);
                        break;
                    default:
                        errString = getResources().getString(R.string.erroreException);
                        break;
                }
                MessageController.generateMessage(getMContext(), DialogType.ERROR, errString);
            }
        }).execute();
    }
}
