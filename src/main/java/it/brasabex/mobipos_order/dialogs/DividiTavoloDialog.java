/*
 * Edits how many bills (conti) a table is split into. The counter starts from the table's current
 * count. Minus and plus change only the on-screen value, and Apply writes it through
 * DBHandler.updateContiTavolo. Cancel and a successful save dismiss the dialog, while a failed
 * save keeps it open with an error.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;

public class DividiTavoloDialog extends BasicDialog {

    private final Tavolo thisTavolo;

    private AppCompatButton btnMinus, btnPlus;
    private AppCompatTextView txtNConto;
    private ImageButton btnAnnulla, btnApplica;

    public DividiTavoloDialog(Context context, Tavolo thisTavolo) {
        super(context);
        this.thisTavolo = thisTavolo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_num_seleziona);
        txtNConto.setText(String.valueOf(thisTavolo.getnConto()));

        // The text is always set by this code, so Integer.parseInt gets a plain number here. Each
        // button acts on the value currently shown.
        View.OnClickListener onBtPin = view ->
        {
            int fVal = Integer.parseInt(txtNConto.getText().toString());
            if (view.getId() == R.id.btLess) {
                // The count never drops below 1. For example, pressing minus at 2 gives 1, and
                // pressing it again stays at 1. Plus has no upper limit.
                if (fVal > 1)
                    fVal--;
                txtNConto.setText(String.valueOf(fVal));
            } else if (view.getId() == R.id.btPlus) {
                txtNConto.setText(String.valueOf(fVal + 1));
            } else if (view.getId() == R.id.editAnnulla) {
                dismiss();
            } else if (view.getId() == R.id.editSeleziona) {
                DBHandler dbHandler = DBHandler.getInstance(getMContext());
                // A false return keeps the dialog open with a generic error, so the user can retry
                // or cancel.
                if (dbHandler.updateContiTavolo(thisTavolo.getId(), thisTavolo.getIdSala(), fVal)) {
                    dismiss();
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.erroreGenerico);
                }
            }
        };

        btnMinus.setOnClickListener(onBtPin);
        btnPlus.setOnClickListener(onBtPin);
        btnApplica.setOnClickListener(onBtPin);
        btnAnnulla.setOnClickListener(onBtPin);
    }

    @Override
    protected void bindView() {
        btnMinus = findViewById(R.id.btLess);
        btnPlus = findViewById(R.id.btPlus);
        txtNConto = findViewById(R.id.txtNConto);
        btnAnnulla = findViewById(R.id.editAnnulla);
        btnApplica = findViewById(R.id.editSeleziona);
    }
}
