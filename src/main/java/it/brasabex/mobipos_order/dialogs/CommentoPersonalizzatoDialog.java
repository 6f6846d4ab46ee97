/*
 * Collects one free-text comment, trimmed and uppercased in the default locale, and saves it to
 * the database as well when the checkbox is ticked. Callers read getCommento after dismissal; the
 * result is null if the user cancelled or closed the dialog before confirming.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Commento;

import java.util.Locale;

public class CommentoPersonalizzatoDialog extends BasicDialog {
    private Commento commento;

    private ImageButton btnAnnulla,btnSeleziona;
    private AppCompatEditText editCommentoPersonalizzato;
    private AppCompatCheckBox chkSaveC;

    public CommentoPersonalizzatoDialog(Context mContext) {
        super(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.dialog_commento_personalizzato);
        View.OnClickListener listener = v -> {
            if(v.getId()==R.id.cAnnulla){
                // Cleared so that a comment confirmed earlier is not returned after a cancel.
                commento = null;
                dismiss();
            }else if(v.getId()==R.id.cSeleziona){
                // Blank or whitespace-only text shows an info message and keeps the dialog open.
                if(editCommentoPersonalizzato.getText().toString().trim().isEmpty()){
                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning,R.string.insertCommenttValid);
                }else{
                    // For example, "  no salt " becomes "NO SALT".
                    commento = new Commento(0,editCommentoPersonalizzato.getText().toString().trim().toUpperCase(Locale.getDefault()),true);
                    // Saving happens only when the box is ticked. The comment is returned to the
                    // caller either way.
                    if(chkSaveC.isChecked()){
                        DBHandler.getInstance(getMContext()).newCommentoPersonalizzato(commento);
                    }
                    dismiss();
                }
            }
        };
        btnAnnulla.setOnClickListener(listener);
        btnSeleziona.setOnClickListener(listener);

    }

    @Override
    protected void bindView() {
        btnAnnulla = findViewById(R.id.cAnnulla);
        btnSeleziona = findViewById(R.id.cSeleziona);
        editCommentoPersonalizzato = findViewById(R.id.editDescrizioneCommento);
        chkSaveC = findViewById(R.id.chkSaveC);
    }

    /**
     * Marks the comment as checked on every call, so it arrives already selected in the comment
     * list. A null result is returned unchanged.
     */
    public Commento getCommento() {
        if(commento!=null){
            commento.setChecked(true);
        }
        return commento;
    }
}
