/*
 * Lets the user enter a free price for one product in a given price list. The product code and
 * description are shown above a CalculatorView and a digit display. The confirm button reads the
 * display, rejects a zero amount, rounds the value to the price list's decimal count, stores it
 * and closes the dialog. The caller reads isEdited and getPrezzoTot once the dialog is dismissed.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

public class ProductLiberoDialog extends BasicDialog {

    /**
     * The price list supplies the decimal count used to format the reset display, to configure the
     * calculator and to round the confirmed amount.
     */
    private final Listino listino;
    private final Prodotto p;
    /**
     * Keeps its default 0 until a confirm succeeds, so getPrezzoTot is only meaningful when
     * isEdited returns true.
     */
    private double prezzoTot;
    private boolean isEdited;
    private CalculatorView calculatorView;
    private AppCompatTextView txtDescProdotto, txtDigitDisplay;
    private AppCompatButton btnCancel;
    private ImageButton btnApply, btnClose;

    public ProductLiberoDialog(Context mContext, Prodotto p, Listino listino) {
        super(mContext);
        this.listino = listino;
        this.p = p;
    }

    public double getPrezzoTot() {
        return prezzoTot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The views used below are assigned in bindView, so they must be bound by the time this
        // call returns.
        super.onCreate(savedInstanceState, R.layout.dialog_prod_libero);

        txtDescProdotto.setText(String.format("%s - %s", p.getCodice(), p.getDescrizione()));

        // One listener serves all three buttons and tells them apart by view id.
        View.OnClickListener onClickListener = v -> {
            if (v.getId() == R.id.importoCancel) {
                // Resets the display to zero in the price list's format without closing the
                // dialog.
                txtDigitDisplay.setText(Utils.customDecimalFormat(0d, listino.getDecimali()));
            } else if (v.getId() == R.id.importoAnnulla) {
                isEdited = false;
                dismiss();
            } else if (v.getId() == R.id.importoConferma) {
                try {
                    String tempImporto = txtDigitDisplay.getText().toString(); // Ottieni l'importo
                    // An amount equal to 0 is refused with an info message, and the dialog stays
                    // open so the user can retry.
                    if (Utils.zeroIfNullOrEmpty(tempImporto) == 0d) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO,
                                R.string.warning, R.string.insertImporto);
                        return;
                    }
                    isEdited = true;
                    // The display text is read again and passed to Precision.round with the price
                    // list's decimals and half-up mode, so a half at the last kept digit goes away
                    // from zero.
                    prezzoTot = Precision.round(Utils.zeroIfNullOrEmpty(tempImporto), listino.getDecimali(), BigDecimal.ROUND_HALF_UP);
                    dismiss();
                } catch (Exception e) {
                    DebugLogger.getInstance().writeException(e);
                    showDialogWrongFunction();
                }
            }
        };

        btnApply.setOnClickListener(onClickListener);
        btnClose.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);

        // Passes the price list's decimal count to the calculator through setAPeso.
        calculatorView.setAPeso(listino.getDecimali());
    }

    @Override
    protected void bindView() {
        calculatorView = findViewById(R.id.calculatorView);
        txtDescProdotto = findViewById(R.id.txtDescProdotto);
        txtDigitDisplay = findViewById(R.id.txtDigit);
        btnCancel = findViewById(R.id.importoCancel);
        btnClose = findViewById(R.id.importoAnnulla);
        btnApply = findViewById(R.id.importoConferma);
    }

    protected void showDialogWrongFunction() {
        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.not_valid_op);
    }

    public boolean isEdited() {
        return isEdited;
    }
}
