/*
 * Shows a numeric keypad dialog that starts with a value, formatted to a decimal count taken from
 * the TypeCalculator unless a non-negative count is passed in. The first keypad press clears the
 * display, and cancel puts the formatted previous value back and sets up that clearing again.
 * Apply reads the display, rounds it half-up to the decimal count, stores it in previousValue and
 * dismisses. Close stores -1 instead. Callers read getPreviousValue after dismissal to get the
 * outcome.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

public class CalculatorDialog extends BasicDialog {
    private double previousValue;
    /**
     * When true, the next keypad press empties the display first. It starts true so that typing
     * replaces the preloaded value instead of adding to it.
     */
    private boolean reset;
    private final TypeCalculator typeCalculator;
    private int decimali;

    //Form element
    private AppCompatTextView display, txtTitle;
    private CalculatorView calculatorView;
    private ImageButton close;
    private AppCompatButton cancel, apply;

    public CalculatorDialog(Context mContext, double previousValue, TypeCalculator typeCalculator) {
        // A count of -1 falls through to the type's own decimal count in the other constructor.
        this(mContext,previousValue,typeCalculator,-1);
    }

    public CalculatorDialog(Context mContext, double previousValue, TypeCalculator typeCalculator, int decimali) {
        super(mContext);
        this.previousValue = previousValue;
        this.typeCalculator = typeCalculator;
        reset = true;
        // The type sets the default. For example, MANCIA gives 2, passing 0 makes it 0, and
        // passing -1 keeps 2.
        this.decimali = typeCalculator.getDecimali();
        if(decimali>=0){
            this.decimali = decimali;
        }
    }

    public double getPreviousValue() {
        return previousValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.dialog_calculator);
        txtTitle.setText(typeCalculator.getTitle());
        display.setText(Utils.customDecimalFormat(previousValue,decimali));
        View.OnClickListener listener =   v -> {
            if(v.getId()==R.id.close){
                // -1 tells the caller that the dialog was closed without applying a value.
                previousValue = -1;
                dismiss();
            } else if (v.getId()==R.id.apply) {
                try {
                    // A blank display is thrown into the catch below, so it gets the same warning
                    // as text that cannot be read as a number.
                    if(display.getText().toString().trim().isEmpty()){
                        throw new MessageException(getString(R.string.errorVal));
                    }
                    // Rounds half-up to decimali places. For example, with 2 places, 3.145 becomes
                    // 3.15.
                    previousValue = Precision.round(Utils.zeroIfNullOrEmpty(display.getText().toString().trim()),decimali, BigDecimal.ROUND_HALF_UP);
                    dismiss();
                }catch (Exception e){
                    // On any failure the dialog stays open and previousValue keeps its old value.
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.errorVal);
                }
            }else if(v.getId()==R.id.cancel){
                // Discards the typed input and sets reset again, so the next key press starts from
                // an empty display.
                display.setText(Utils.customDecimalFormat(previousValue,decimali));
                reset =true;
            }
        };
        calculatorView.setAPeso(decimali);
        // reset is cleared on every press, so only the first press after opening or cancel empties
        // the display.
        calculatorView.addClickListner(v->{
            if(reset){
                display.setText("");
            }
            reset = false;
        });
        cancel.setOnClickListener(listener);
        apply.setOnClickListener(listener);
        close.setOnClickListener(listener);

    }

    @Override
    protected void bindView() {
        display = findViewById(R.id.display);
        txtTitle = findViewById(R.id.txtTitle);
        calculatorView = findViewById(R.id.calculatorView);
        close = findViewById(R.id.close);
        cancel = findViewById(R.id.cancel);
        apply = findViewById(R.id.apply);
    }

    /**
     * Each constant fixes a default decimal count: 2 for tips and the Roman value, 0 for product
     * price, 3 for the generic and quantity inputs.
     */
    public enum TypeCalculator{
        MANCIA(2),PRICE_PRODUCT(0), VALOREROMANA(2), GENERIC(3), GENERIC_QTA(3);

        public int getTitle(){
            switch (this){
                case MANCIA:
                    return R.string.digitValMancia;
                case VALOREROMANA:
                    return R.string.digitValRomana;
                case PRICE_PRODUCT:
                    return R.string.digitImpProdotto;
                case GENERIC_QTA:
                    return R.string.digitQty;
                // GENERIC reaches this default and gets the generic title.
                default:
                    return R.string.digitVal;
            }
        }

        public int getDecimali() {
            return decimali;
        }

        private final int decimali;

        TypeCalculator(int decimali){
            this.decimali = decimali;
        }
    }
}
