/*
 * Asks for a reason, offers the stored reasons as suggestions, and leaves the outcome in
 * motivazione for the caller to read with getMotivazione after dismissal. Confirming with text
 * saves that text as a new reason and closes the dialog. Confirming with an empty field shows an
 * error and keeps the dialog open.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.utils.MessageException;

public class MotivazioniDialog extends BasicDialog implements View.OnClickListener {
    private ImageButton btConferma;
    private ImageButton btClose;
    private AppCompatAutoCompleteTextView edtMotivazione;
    /**
     * Empty string until a button sets it: the typed text after confirm, null after close.
     */
    private String motivazione = "";


    public MotivazioniDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_motivazioni);
        btConferma.setOnClickListener(this);
        btClose.setOnClickListener(this);
        edtMotivazione.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item,
                DBHandler.getInstance(getMContext()).getMotivazioniList()));
        // Opens the suggestion list on any touch; returning false lets the field still handle the
        // touch, for example to place the cursor.
        edtMotivazione.setOnTouchListener((v, event) -> {
            edtMotivazione.showDropDown();
            return false;
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btConfirmMot) {
            // The empty case is thrown as MessageException so the dialog type and text come from
            // the exception; the return skips dismiss.
            try {
                if (edtMotivazione.getText().toString().isEmpty()) {
                    throw new MessageException(getString(R.string.insertErrMotivazione));
                } else {
                    motivazione = edtMotivazione.getText().toString();

                    DBHandler.getInstance(getMContext()).createMotivazione(motivazione);
                }
            } catch (MessageException e) {
                MessageController.generateMessage(getMContext(), e.getDialogType(), e.getMessage());
                return;
            }
        } else if (v.getId() == R.id.btCloseMot) {
            // Close gives null, which differs from the empty string a caller sees if neither
            // button ran.
            motivazione = null;
        }
        // Reached after a successful confirm or a close; the error path has already returned.
        this.dismiss();
    }

    @Override
    public void bindView() {
        btConferma = findViewById(R.id.btConfirmMot);
        btClose = findViewById(R.id.btCloseMot);
        edtMotivazione = findViewById(R.id.edtMotivazione);
    }

    public String getMotivazione() {
        return motivazione;
    }
}
