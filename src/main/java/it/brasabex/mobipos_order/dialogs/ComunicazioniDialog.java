/*
 * Shows one notice. onCreate inflates the layout, styles the title and text, picks which dismiss
 * control to show, and then fills the views from the first Comunicazione in the list. The OK
 * button and the close icon do the same thing: each just dismisses the dialog.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.models.Comunicazione;

import java.util.LinkedList;
import java.util.Locale;

public class ComunicazioniDialog extends BasicDialog {
    private ImageButton close;
    private AppCompatButton btOk;
    private AppCompatTextView title, text;
    /**
     * Only the first element is ever displayed. The list must hold at least one entry, because
     * LinkedList.get(0) throws on an empty list.
     */
    private final LinkedList<Comunicazione> comunicazioni;
    private final boolean showOK;

    public ComunicazioniDialog(Context context, LinkedList<Comunicazione> comunicazioni, boolean showOK) {
        super(context);
        this.comunicazioni = comunicazioni;
        this.showOK = showOK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_comunicazione);
        title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        title.setTypeface(null);
        text.setTypeface(null);
        // Hide OK first so that exactly one control ends up visible: the OK button when showOK is
        // true, otherwise the close icon.
        btOk.setVisibility(View.GONE);
        if (showOK) {
            btOk.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
        }else
            close.setVisibility(View.VISIBLE);

        View.OnClickListener onBtPin = view -> dismiss();

        close.setOnClickListener(onBtPin);
        btOk.setOnClickListener(onBtPin);

        showComunicazione();
    }

    private void showComunicazione() {
        Comunicazione comunicazione = comunicazioni.get(0);
        title.setText(comunicazione.getTitolo());
        // The description is upper-cased with the device's default locale, so the casing rules
        // follow the user's language settings.
        text.setText(comunicazione.getDescrizione().toUpperCase(Locale.getDefault()));
    }

    @Override
    protected void bindView() {
        // onCreate uses these views right after the super call returns, so each of these ids must
        // exist in dialog_comunicazione.
        close = findViewById(R.id.close);
        btOk = findViewById(R.id.btOk);
        title = findViewById(R.id.title);
        text = findViewById(R.id.text);
    }
}
