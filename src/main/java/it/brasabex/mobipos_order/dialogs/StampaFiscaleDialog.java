/*
 * Lets the waiter pick a payment form for a table's bill and then prints the fiscal receipt
 * through CheckRemotePrintTavoloWorker. After onCreate, loadPage fills the primary grid with one
 * PaymentButton per primary form. A tap goes to handlerPayment, which either lists that form's
 * secondary forms or asks for confirmation. Confirming calls the no-argument startPrint, which for
 * forms with tipo 1 and a POS-enabled waiter first runs a POS payment; otherwise it goes straight
 * to startPrint(PaymentPosResult) with null. The chosen form is kept in formaPagamento, set by the
 * tap and read by both print methods.
 */
package it.brasabex.mobipos_order.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.controllers.PosController;
import it.brasabex.mobipos_order.controllers.UIController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.gui.PaymentButton;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoAbstract;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.worker.CheckRemotePrintTavoloWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class StampaFiscaleDialog extends BasicDialog {
    private final Tavolo tavolo;
    private final int nConto;
    /**
     * Handed to PosController.launchPaymentPos as the listener for the POS payment's outcome.
     */
    private PosController.PagamentoListner pagamentoListner;
    private final Sala sala;
    private final Configurazione configurazione;
    private final DBHandler dbHandler;
    private final Cameriere cameriere;

    private ImageButton btnAnnulla;
    private GridLayout gridViewPrimary, gridViewSecondary;
    private AppCompatEditText emailScDigitale;
    private LinearLayout llEmailScDigitale;
    /**
     * Last form tapped in either grid. It is null until the first tap, and every path to printing
     * starts from a tap, so the print methods can read it as set.
     */
    private FormaPagamentoAbstract formaPagamento;
    /**
     * Progress dialog shown while a POS payment runs; a new one is created on each choosedPos call
     * and passed to PosController.
     */
    private CustomProgressDialog pd;

    public StampaFiscaleDialog(@NonNull Context context, Tavolo tavolo, Sala sala, int nConto, PosController.PagamentoListner pagamentoListner, Cameriere cameriere) {
        super(context);
        this.tavolo = tavolo;
        this.sala = sala;
        this.configurazione = MobiOrderApp.getCf(context);
        this.cameriere = cameriere;
        this.nConto = nConto;
        this.pagamentoListner = pagamentoListner;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view fields used right after this call must already be assigned by bindView at this
        // point, or the listener setup below fails.
        super.onCreate(savedInstanceState, R.layout.dialog_stampa_fiscale);

        btnAnnulla.setOnClickListener(view -> dismiss());

        // The email field for a digital receipt is shown only when the configuration enables it;
        // startPrint checks the same flag before validating the address.
        llEmailScDigitale.setVisibility(configurazione.isScontrinoDigitale() ? View.VISIBLE : View.GONE);

        // loadPage runs 400 ms later on this thread's looper, after onCreate has returned, so the
        // payment grid is empty when the dialog first appears.
        new Handler().postDelayed(this::loadPage,400L);
    }

    @Override
    protected void bindView() {
        btnAnnulla = findViewById(R.id.btannulla);
        gridViewPrimary = findViewById(R.id.gridViewPrimary);
        gridViewSecondary = findViewById(R.id.gridViewSecondary);
        emailScDigitale = findViewById(R.id.emailScDigitale);
        llEmailScDigitale = findViewById(R.id.llEmailScDigitale);
    }

    private void loadPage() {
        // Each button takes an equal share of the screen width minus 15; for example, 1080 over 3
        // columns gives 360 - 15 = 345. The cast requires the dialog's context to be an Activity.
        int buttonWidth = UIController.getDimensioneWidth((Activity) getMContext()) / gridViewPrimary.getColumnCount() - 15;
        ArrayList<FormaPagamentoOne> formePagamentoPrimarie = dbHandler.getFormePagamentoPrimarie();

        // With no primary forms there is nothing to pay with, so an error is shown and its button
        // closes the dialog.
        if (formePagamentoPrimarie == null || formePagamentoPrimarie.isEmpty()) {
            MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, R.string.noPaymentFound, view -> dismiss());
            return;
        }

        for (FormaPagamentoAbstract formaPagamentoAbstract : formePagamentoPrimarie) {
            gridViewPrimary.addView(new PaymentButton(getMContext(), formaPagamentoAbstract, buttonWidth, handlerPayment));
        }
    }

    /**
     * Shared by primary and secondary buttons; the tapped form is read back from the view's tag.
     */
    final View.OnClickListener handlerPayment = view -> {
        formaPagamento = (FormaPagamentoAbstract) view.getTag();
        if (formaPagamento instanceof FormaPagamentoOne) {
            // Clearing first stops a second tap on a primary form from adding its secondary
            // buttons twice, and removes another form's secondaries. A primary form without
            // secondaries still clears the grid and then goes on to confirmation.
            gridViewSecondary.removeAllViews();
            // A primary form with secondaries only opens them. Printing starts after a secondary
            // is tapped; that form is a FormaPagamentoTwo and skips this block.
            if (((FormaPagamentoOne) formaPagamento).isPresentFormeSecondarie()) {
                loadPaymentsSecondary((FormaPagamentoOne) formaPagamento);
                return;
            }
        }

        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.fScontrino),
                getString(R.string.confirmScFiscalPayment, formaPagamento.getDescrizione()));
        confirmDialog.setPositiveButton(R.string.print, view1 -> startPrint());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    };

    private void loadPaymentsSecondary(FormaPagamentoOne forma) {
        // Same width rule as loadPage, using the secondary grid's column count.
        int buttonWidth = UIController.getDimensioneWidth((Activity) getMContext()) / gridViewSecondary.getColumnCount() - 15;

        for (FormaPagamentoTwo formaPagamentoAbstract : forma.getFormePagamentoSecondarie()) {
            gridViewSecondary.addView(new PaymentButton(getMContext(), formaPagamentoAbstract, buttonWidth, handlerPayment));
        }
    }

    /**
     * Prints the receipt with the optional POS payment result; null means no electronic payment
     * was made.
     */
    public void startPrint(PaymentPosResult paymentPosResult) {
        String emailScDigitaleValue = emailScDigitale.getText().toString().trim();
        // An empty email is accepted and passed on as an empty string. Printing is blocked only by
        // a non-empty invalid address, and only when digital receipts are enabled.
        if (configurazione.isScontrinoDigitale() && !emailScDigitaleValue.isEmpty() && !Utils.validateEmail(emailScDigitaleValue)) {
            MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, R.string.emailNotValid, null);
            return;
        }

        // The worker reports a result code esito together with its own progress dialog, which is
        // closed first in every case.
        new CheckRemotePrintTavoloWorker(getMContext(), null, tavolo, nConto, emailScDigitaleValue, cameriere, formaPagamento,paymentPosResult, (esito, dialog) -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            String errorString;
            switch (esito) {
                // On success this dialog closes, and the message's button opens
                // GestioneSaleActivity with the waiter and finishes the current activity.
                case 0:
                    dismiss();
                    MessageController.generateMessage(getMContext(), cameriere, DialogType.SUCCESS, R.string.printFiscalSuccess, view -> {
                        Intent intent = new Intent(getMContext(), GestioneSaleActivity.class);
                        intent.putExtra(Parameters.SRZ_OBJ_CASSIERE, cameriere);
                        getMContext().startActivity(intent);
                        ((Activity) getMContext()).finish();
                    });
                    return;
                // -20 takes the same exit path as success, but shows errorOnSaveReceipt in a
                // SUCCESS dialog.
                case -20:
                    dismiss();
                    MessageController.generateMessage(getMContext(), cameriere, DialogType.SUCCESS, R.string.errorOnSaveReceipt, view -> {
                        Intent intent = new Intent(getMContext(), GestioneSaleActivity.class);
                        intent.putExtra(Parameters.SRZ_OBJ_CASSIERE, cameriere);
                        getMContext().startActivity(intent);
                        ((Activity) getMContext()).finish();
                    });
                    return;
                case -555:
                    errorString = getString(R.string.cantPrintWithfiscalPrinter);
                    break;
                case -1:
                    errorString = getString(R.string.contoIsLocked);
                    break;
                case -3:
                    errorString = getString(R.string.erroreAuthServer);
                    break;
                // Other codes are looked up as printer reply errors. When no text is mapped, the
                // generic message below shows the code number instead.
                default:
                    errorString = AxonMicrelecReplyPacketData.getErrors(esito);
                    break;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), errorString.isEmpty() ? getString(R.string.erroreGenericoNumber, esito) : errorString);
            // Retry repeats the whole call, including the email check, with the same payment
            // result; cancel closes this dialog.
            confirmDialog.setPositiveButton(getString(R.string.retry), view -> startPrint(paymentPosResult));
            confirmDialog.setNegativeButton(getString(R.string.cancel), view -> dismiss());
            confirmDialog.show();
        }).execute();
    }

    private void startPrint() {
        // A POS payment is attempted only for forms with tipo 1 when the waiter is set to use the
        // POS; every other case prints with no payment result.
        if (formaPagamento.getTipo() != 1 || !cameriere.isUsePosCf()) {
            startPrint(null);
            return;
        }

        ArrayList<AbstractPosCF> cfPos = dbHandler.getCfPos();
        // When no POS is configured, printing also goes ahead without a payment result.
        if (cfPos == null || cfPos.isEmpty()) {
            startPrint(null);
            return;
        }

        // With exactly one POS, the chooser is skipped.
        if (cfPos.size() == 1) {
            choosedPos(cfPos.get(0));
            return;
        }

        ChoosePosDialog dialog = new ChoosePosDialog(getMContext(), cfPos);
        // The chooser's selection is read when it is dismissed. Closing it with nothing selected
        // ends the flow without printing.
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.getSelected() != null) {
                choosedPos(dialog.getSelected());
            }
        });
        dialog.show();
    }

    private void choosedPos(AbstractPosCF pos) {
        pd = new CustomProgressDialog(getMContext());
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.startPaymentPosLoading);
        pd.show();

        // The amount charged is the table's total for this sala and bill number, read from the
        // database at this moment. The outcome goes to pagamentoListner, not back to this method.
        PosController.launchPaymentPos(getMContext(), pos, pd, tavolo, nConto, dbHandler.getTotaleFromTavoloAndSalaAndConto(tavolo.getId(), sala.getId(), nConto), pagamentoListner);
    }
}
