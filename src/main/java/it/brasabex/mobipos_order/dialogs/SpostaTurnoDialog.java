/*
 * Asks for a target turn number and one of two mutually exclusive move options, then returns them
 * as a SpostaTurnoItem. The turn starts at 1 and is changed with increase and decrease buttons,
 * and it cannot go below 1. The state of the slitta option is remembered under the SPOSTATURNO
 * preference. Applying builds the item from the displayed turn and that option. Closing leaves the
 * item null, which callers read through getSpostaTurnoItem.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.models.SpostaTurnoItem;
import it.brasabex.utilslibrary.Utils;

public class SpostaTurnoDialog extends BasicDialog {

    private AppCompatCheckBox checkSpostaSlitta, checkSposta;
    private ImageButton apply, close;
    private AppCompatButton increase, decrease;
    private AppCompatTextView txtTurno;
    private SpostaTurnoItem spostaTurnoItem;

    public SpostaTurnoDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.dialog_sposta_turno);

        // The saved choice is applied before the listeners are attached, so these initial
        // setChecked calls neither save the preference nor toggle the other box.
        checkSpostaSlitta.setChecked((Boolean) Utils.LoadPreferences("SPOSTATURNO", getMContext(), "boolean"));

        if (!checkSpostaSlitta.isChecked()) {
            checkSposta.setChecked(true);
        }

        // Once attached, the two listeners keep the boxes opposite. A change on one sets the other
        // to the reverse state, and the echo back sets the first to the value it already has, so
        // the toggling stops there.
        checkSposta.setOnCheckedChangeListener((buttonView, isChecked) -> checkSpostaSlitta.setChecked(!isChecked));

        checkSpostaSlitta.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkSposta.setChecked(!isChecked);
            // Only the slitta box is saved, but changing the plain box flips slitta too, so the
            // preference follows either one.
            Utils.SavePreference("SPOSTATURNO", isChecked, getMContext());
        });

        View.OnClickListener listener = v -> {

            // The turn is parsed from the display on every click, so apply and the step buttons
            // always use what is currently shown.
            int tempTurno = Utils.zeroIfNullOrEmptyToInt(txtTurno.getText().toString());

            if (v.getId() == R.id.apply) {
                spostaTurnoItem = new SpostaTurnoItem(tempTurno, checkSpostaSlitta.isChecked());
                dismiss();
            } else if (v.getId() == R.id.close) {
                spostaTurnoItem = null;
                dismiss();
            } else if (v.getId() == R.id.increase) {
                txtTurno.setText(String.valueOf(tempTurno + 1));
            } else if (v.getId() == R.id.decrease) {
                // Decrease stops at 1, while increase has no upper limit.
                if (tempTurno > 1) {
                    txtTurno.setText(String.valueOf(tempTurno - 1));
                }
            }
        };

        apply.setOnClickListener(listener);
        close.setOnClickListener(listener);
        increase.setOnClickListener(listener);
        decrease.setOnClickListener(listener);

        // Each creation starts the turn at 1, and the turn is never saved.
        txtTurno.setText("1");
    }

    @Override
    protected void bindView() {
        increase = findViewById(R.id.increase);
        decrease = findViewById(R.id.decrease);
        close = findViewById(R.id.close);
        apply = findViewById(R.id.apply);

        txtTurno = findViewById(R.id.txtTurno);

        checkSpostaSlitta = findViewById(R.id.checkSpostaSlitta);
        checkSposta = findViewById(R.id.checkSposta);
    }

    public SpostaTurnoItem getSpostaTurnoItem() {
        return spostaTurnoItem;
    }
}
