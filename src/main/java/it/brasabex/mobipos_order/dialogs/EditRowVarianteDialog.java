/*
 * Edits one VariantiIngredienti in place. The counter starts at the variant's quantity, minus and
 * plus change it by one, and the apply button writes it back with setQty before closing. The
 * delete button opens a ConfirmDialog, and only its positive button sets the deleted flag and
 * closes this dialog, so the caller checks isDeleted after dismissal. Cancel closes without
 * touching the variant. The delete row is hidden unless isPersonalizzata is true, and the quantity
 * row and apply button are hidden unless isChecked is true.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.models.extra.VariantiIngredienti;

public class EditRowVarianteDialog extends BasicDialog
{
    /**
     * Mutated directly by apply, so the new quantity shows through any other reference the caller
     * holds to this object.
     */
    private final VariantiIngredienti variante;
    private ImageButton btnAnnulla, btnApplica;
    private AppCompatButton btnMinus, btnPlus, btDelete;
    private AppCompatTextView txtNCoperti;
    private LinearLayout llQtaVar, llDeletePersonalizzata;
    /**
     * Set only by the confirmation's positive button; apply and cancel leave it false.
     */
    private boolean deleted;

    public EditRowVarianteDialog(Context context, VariantiIngredienti variante)
    {
        super(context);
        this.variante = variante;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.dialog_edit_variante);

        txtNCoperti.setText(String.valueOf(variante.getQty()));

        View.OnClickListener listener = view ->
        {
            // Parsed back from the counter text on every click, so nothing reaches the variant
            // until apply copies it.
            int numCoperti = Integer.parseInt(txtNCoperti.getText().toString());
            if (view.getId() == R.id.btDelete)
            {
                ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.warning, R.string.deleteVariante);
                confirmDialog.setPositiveButton(R.string.yesDelete, v ->
                {
                    deleted = true;
                    dismiss();
                });
                // A null negative action only closes the confirmation, and this dialog stays open.
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
            }
            else if(view.getId() == R.id.editAnnulla)
            {
                dismiss();
            }
            else if(view.getId() == R.id.editSeleziona)
            {
                variante.setQty(numCoperti);
                dismiss();
            }
            else if (view.getId() == R.id.btLess)
            {
                // Floor of 1: at 1 minus leaves 1, and at 3 it gives 2.
                if (numCoperti > 1)
                    numCoperti--;
                txtNCoperti.setText(String.valueOf(numCoperti));
            }
            else if (view.getId() == R.id.btPlus)
            {
                numCoperti++;
                txtNCoperti.setText(String.valueOf(numCoperti));
            }
        };

        btnMinus.setOnClickListener(listener);
        btnPlus.setOnClickListener(listener);
        btnApplica.setOnClickListener(listener);
        btnAnnulla.setOnClickListener(listener);
        btDelete.setOnClickListener(listener);

        if (!variante.isPersonalizzata())
        {
            llDeletePersonalizzata.setVisibility(View.GONE);
        }
        if (!variante.isChecked())
        {
            llQtaVar.setVisibility(View.GONE);
            btnApplica.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindView()
    {
        btnAnnulla = findViewById(R.id.editAnnulla);
        btnApplica = findViewById(R.id.editSeleziona);
        btnMinus = findViewById(R.id.btLess);
        btnPlus = findViewById(R.id.btPlus);
        txtNCoperti = findViewById(R.id.txtNConto);
        btDelete = findViewById(R.id.btDelete);
        llQtaVar = findViewById(R.id.llQtaVar);
        llDeletePersonalizzata = findViewById(R.id.llDeletePersonalizzata);
    }

    public boolean isDeleted()
    {
        return deleted;
    }
}
