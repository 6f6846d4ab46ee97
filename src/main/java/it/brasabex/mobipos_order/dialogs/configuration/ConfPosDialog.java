/*
 * Shows the given list of POS configurations in a list with a check state per row, and hands the
 * checked ones back to the caller. The adapter is created in onCreate, so getPosActive gives a
 * result only after the dialog has been shown.
 */
package it.brasabex.mobipos_order.dialogs.configuration;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.ConfListPosAdapter;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;

import java.util.ArrayList;

public class ConfPosDialog extends BasicDialog {

    /**
     * Supplied by the caller and passed to the adapter as is.
     */
    private final ArrayList<AbstractPosCF> listPos;
    private ImageButton close;
    private RecyclerView recyclerView;

    private ConfListPosAdapter adapter;

    public ConfPosDialog(Context context, ArrayList<AbstractPosCF> p) {
        super(context);
        this.listPos = p;
    }

    @Override
    protected void bindView() {
        recyclerView = findViewById(R.id.listpos);
        close = findViewById(R.id.close);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_pos_confi);

        close.setOnClickListener(view -> ConfPosDialog.this.dismiss());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        adapter = new ConfListPosAdapter(getContext(), this.listPos);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Precondition: the dialog must already be created, because adapter is assigned only in
     * onCreate. The result is whatever the adapter reports as checked.
     */
    public ArrayList<AbstractPosCF> getPosActive() {
        return this.adapter.getCheckItems();
    }
}
