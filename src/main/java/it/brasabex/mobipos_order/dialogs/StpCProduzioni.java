/*
 * Lets the user tick StpComanda entries and returns the choice through getStpCheck once the dialog
 * closes: the selected list after OK, or null after the close button.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.StpComanda;

import java.util.ArrayList;

public class StpCProduzioni extends BaseStpDialog {

    private ImageButton btnClose, btnOk;
    private ArrayList<StpComanda> stpCheck;

    public StpCProduzioni(@NonNull Context context) {
        super(context, false, true);
    }

    /**
     * Read this after dismissal, for example from a dismiss listener. It stays null if the dialog
     * closes before either button is pressed.
     */
    public ArrayList<StpComanda> getStpCheck() {
        return stpCheck;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_stp_cproduzione);

        this.btnClose.setOnClickListener(view -> {
            // Reset so that a reused dialog does not return an earlier selection after a cancel.
            stpCheck = null;
            dismiss();
        });
        this.btnOk.setOnClickListener(view -> {
            stpCheck = adapter.getSelected();
            dismiss();
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getMContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void bindView() {
        recyclerView = findViewById(R.id.liststpcomande);
        btnClose = findViewById(R.id.close_stpc);
        btnOk = findViewById(R.id.close_ok);
    }
}
