/*
 * Shows the scaled prices of one price list, titled with that list's description, and hands the
 * outcome to the caller through getPriceSelect once the dialog closes. Select stores whatever
 * value the adapter reports as selected, and Cancel stores -1.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.AdapterPriceListino;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.models.PriceListino;

public class PriceListiniScalareDialog extends BasicDialog {
    private final PriceListino listiniOp;
    private ImageButton btnCloseDialog, btnNextStep;
    private RecyclerView listiniListView;
    private double priceSelect;
    private TextView titleListini;

    public PriceListiniScalareDialog(Context ctx, PriceListino listiniOp) {
        super(ctx);
        this.listiniOp = listiniOp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_price_listini_scalare);
        titleListini.setText(getString(R.string.listScalare, listiniOp.getListino().getDescrizione()));
        AdapterPriceListino adapterListini = new AdapterPriceListino(getMContext(), listiniOp, null);
        listiniListView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        listiniListView.setAdapter(adapterListini);

        // Both buttons end in dismiss, so priceSelect is set before the caller reads it.
        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.listiniAnnulla) {
                priceSelect = -1;
            } else if (v.getId() == R.id.listiniSeleziona) {
                priceSelect = adapterListini.getItemSelectd();
            }

            dismiss();
        };

        btnCloseDialog.setOnClickListener(listener);
        btnNextStep.setOnClickListener(listener);
    }

    /**
     * Read after dismissal: -1 after Cancel, the adapter's selection after Select, and the field's
     * default 0 if neither button closed the dialog.
     */
    public double getPriceSelect() {
        return priceSelect;
    }

    @Override
    public void bindView() {
        btnCloseDialog = findViewById(R.id.listiniAnnulla);
        btnNextStep = findViewById(R.id.listiniSeleziona);
        listiniListView = findViewById(R.id.listiniScalare);
        titleListini = findViewById(R.id.titleListini);
    }
}
