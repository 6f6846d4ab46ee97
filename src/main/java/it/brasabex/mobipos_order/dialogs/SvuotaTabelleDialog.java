/*
 * Asks which local data to empty (custom comments, custom variants, messages) and, after a
 * confirmation, clears it through DBHandler.svuotaTabelle. Checkboxes for features the waiter does
 * not have are hidden. A single click listener serves both buttons by view id, and at least one
 * box must be ticked before the confirmation appears.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Cameriere;

public class SvuotaTabelleDialog extends BasicDialog {
    private final Cameriere cameriere;
    private final DBHandler dbHandler;

    private ImageButton annulla, seleziona;
    private AppCompatCheckBox chkCommentiPersonalizzati, chkVariantiPersonalizzate, chkMessaggi;

    public SvuotaTabelleDialog(@NonNull Context context, Cameriere cameriere) {
        super(context);

        this.cameriere = cameriere;
        dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_svuota_tabelle);

        // Se la variante personalizzata non è abilitata a questo cameriere, nascondi il checkbox
        if (!cameriere.getVariantiPersonalizzate())
            chkVariantiPersonalizzate.setVisibility(View.GONE);

        // Se i commenti personalizzati non sono attivi per questo cameriere, nascondili
        if (!cameriere.getCommentiPersonalizzati())
            chkCommentiPersonalizzati.setVisibility(View.GONE);

        // Messages follow the same rule. A hidden checkbox is still read below, so its checked
        // state still counts.
        if (!cameriere.getGestioneMessaggi())
            chkMessaggi.setVisibility(View.GONE);


        // One listener handles both buttons, told apart by view id.
        View.OnClickListener onClickListener = view -> {
            if (view.getId() == R.id.seleziona) {
                // With nothing ticked there is nothing to clear, so an info message is shown and
                // no confirmation opens.
                if (!chkCommentiPersonalizzati.isChecked() && !chkMessaggi.isChecked() && !chkVariantiPersonalizzate.isChecked()) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, getString(R.string.warning), getString(R.string.d12));
                    return;
                }

                ConfirmDialog dialog = new ConfirmDialog(getMContext());
                dialog.setTitle(getString(R.string.warning));
                dialog.setSubtitle(getString(R.string.d13));
                dialog.setPositiveButton(R.string.yesContinue, view1 -> {

                    // The three flags are passed in the order comments, variants, messages. A true
                    // result means the clear succeeded, and the success message's button closes
                    // this dialog.
                    if(dbHandler.svuotaTabelle(chkCommentiPersonalizzati.isChecked(),chkVariantiPersonalizzate.isChecked(),chkMessaggi.isChecked())) {
                        MessageController.generateMessage(getMContext(), DialogType.SUCCESS, getString(R.string.complete), getString(R.string.d15), view2 -> dismiss());
                        return;
                    }

                    // On failure the dialog stays open, so the choice can be changed or tried
                    // again.
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreException));
                }, R.drawable.selector_red_button);
                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.show();
            } else if (R.id.annulla == view.getId())
                dismiss();
        };
        annulla.setOnClickListener(onClickListener);
        seleziona.setOnClickListener(onClickListener);
    }

    @Override
    protected void bindView() {
        annulla = findViewById(R.id.annulla);
        seleziona = findViewById(R.id.seleziona);

        chkCommentiPersonalizzati = findViewById(R.id.chkCommentiPersonalizzati);
        chkVariantiPersonalizzate = findViewById(R.id.chkVariantiPersonalizzate);
        chkMessaggi = findViewById(R.id.chkMessaggi);
    }

}
