/*
 * Fills a list with ItemLegenda rows that pair a color with a status label, chosen by TipoLegenda.
 * SALE adds six table states and ROW adds three row states. The switch has no ASPORTO case, so for
 * it no title is set and no rows are added. When a click handler is supplied, each row gets a
 * wrapper that calls it and then closes the dialog. SALE then gains a leading catch-all row with
 * -1 and a different title. Without a handler the rows receive null.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.gui.ItemLegenda;

public class LegendaDialog extends BasicDialog
{
    private ImageButton closeDialog;
    private LinearLayout llLegenda;
    private AppCompatTextView txtTitolo;
    private final TipoLegenda tipoLegenda;
    private final View.OnClickListener handlerClick;

    public LegendaDialog(Context context, TipoLegenda tipoLegenda)
    {
        this(context, tipoLegenda, null);
    }

    public LegendaDialog(Context context, TipoLegenda tipoLegenda, View.OnClickListener handlerClick)
    {
        super(context);
        this.tipoLegenda = tipoLegenda;

        // Null stays null so the SALE branch can test handlerClick to choose between plain legend
        // and filter mode; otherwise every row shares this one wrapper, which runs the caller's
        // handler before dismiss.
        this.handlerClick = handlerClick == null ? null : v ->
        {
            if(handlerClick != null)
            {
                handlerClick.onClick(v);
                dismiss();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.dialog_gestione_sale_legenda);
        closeDialog.setOnClickListener(view -> dismiss());

        switch (tipoLegenda)
        {
            case SALE:
            {
                txtTitolo.setText(R.string.legendStatusTavoli);
                if(handlerClick != null)
                {
                    // Replaces the title set just above, so the filter wording wins whenever a
                    // handler exists.
                    txtTitolo.setText(R.string.filterStatusTavoli);
                    llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.WhiteSmoke), getString(R.string.everyone), -1, handlerClick));
                }

                String[] statusTavoli = getResources().getStringArray(R.array.spnStatusTavoli);
                // Labels are taken from spnStatusTavoli by position, so that array needs at least
                // six entries. The integer passed with each label does not follow the index: index
                // 1 goes with 4, index 2 with 1, index 3 with 6.
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.tavlibero), statusTavoli[0], 0, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.tavprenotato), statusTavoli[1], 4, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.DarkRed), statusTavoli[2], 1, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.tavuscita), statusTavoli[3], 6, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.tavpreconto), statusTavoli[4], 2, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.tavinconto), statusTavoli[5], 3, handlerClick));
                break;
            }
            case ROW:
            {
                String[] statusRow = getResources().getStringArray(R.array.legendaStatiRighe);
                txtTitolo.setText(R.string.legendRow);

                // All three rows pass 0 as the integer, and legendaStatiRighe is read by index, so
                // it needs at least three entries.
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.Red), statusRow[0], 0, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.movToTransmitt), statusRow[1], 0, handlerClick));
                llLegenda.addView(new ItemLegenda(getMContext(), ContextCompat.getColor(getMContext(), R.color.Green), statusRow[2], 0, handlerClick));
                break;
            }
        }
    }

    @Override
    protected void bindView()
    {
        closeDialog = findViewById(R.id.close_legend_dialog);
        llLegenda = findViewById(R.id.llLegenda);
        txtTitolo = findViewById(R.id.txtTitolo);
    }

    public enum TipoLegenda
    {
        SALE, ASPORTO, ROW
    }
}
