/*
 * Shows a quantity stepper: the starting qta is written into the counter text, and the minus and
 * plus buttons move it by qtaMulty. The apply or cancel button stores a result in qta and closes
 * the dialog. While the dialog is open the counter text is the only running value, and each click
 * parses it again. After dismissal, getQta returns the counter value after apply, -1 after the
 * cancel button, and otherwise still the starting qta.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;

public class EditQtaDialog extends BasicDialog
{
    private AppCompatTextView txtTitle, txtMessage, txtNConto;
    private AppCompatButton btnMinus, btnPlus;
    private ImageButton btnAnnulla, btnApplica;
    private int qta;
    /**
     * Step size for both buttons: with qtaMulty 6 and a count of 12, minus gives 6 and plus gives
     * 18.
     */
    private final int qtaMulty;

    public EditQtaDialog(Context context, int qta, int qtaMulty)
    {
        super(context);
        this.qta = qta;
        this.qtaMulty = qtaMulty;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.dialog_dividi_tavolo);

        View.OnClickListener listener = v ->
        {
            int numConti = Integer.parseInt(txtNConto.getText().toString());

            if (v.getId() == R.id.btLess)
            {
                // The strict greater-than keeps the count from dropping to zero or below: at 6
                // with step 6, minus leaves 6 unchanged.
                if (numConti > qtaMulty)
                    numConti-=qtaMulty;

                txtNConto.setText(String.valueOf(numConti));
            }
            else if (v.getId() == R.id.btPlus)
            {
                numConti+=qtaMulty;
                txtNConto.setText(String.valueOf(numConti));
            }
            else if(v.getId() == R.id.editSeleziona)
            {
                qta = numConti;
                dismiss();
            }
            else if(v.getId() == R.id.editAnnulla)
            {
                // -1 tells the caller of getQta that the cancel button closed the dialog.
                qta = -1;
                dismiss();
            }
        };

        txtNConto.setText(String.valueOf(qta));
        txtTitle.setText(R.string.editQta);
        txtMessage.setText(R.string.quantita);

        btnMinus.setOnClickListener(listener);
        btnPlus.setOnClickListener(listener);
        btnApplica.setOnClickListener(listener);
        btnAnnulla.setOnClickListener(listener);
    }

    @Override
    protected void bindView()
    {
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
        btnMinus = findViewById(R.id.btLess);
        btnPlus = findViewById(R.id.btPlus);
        txtNConto = findViewById(R.id.txtNConto);
        btnAnnulla = findViewById(R.id.editAnnulla);
        btnApplica = findViewById(R.id.editSeleziona);
    }

    public int getQta()
    {
        return qta;
    }
}
