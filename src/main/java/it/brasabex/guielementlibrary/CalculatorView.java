package it.brasabex.guielementlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.utils.DigitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric keypad inflated from calculator_layout. Each key carries its text as a String tag ("0"
 * to "9", "00", the decimal separator, or "CL") and writes into the TextView whose id the layout
 * gives this view as android:labelFor, e.g. android:labelFor="@id/display". The text view is
 * looked up from the root view at each press. On a press the click listeners run first, then the
 * key is applied to the text, then the post listeners run.
 */
public class CalculatorView extends LinearLayout implements View.OnClickListener {
    public static final String CANCEL = "CL";

    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private final List<View.OnClickListener> clickListeners = new ArrayList<>();
    private final List<View.OnClickListener> clickPostListeners = new ArrayList<>();
    private final TextView separetor;
    private int decimali;

    public CalculatorView(Context context) {
        this(context, null);
    }

    public CalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.calculator_layout, this, true);
        for (int i = 0; i < DIGITS.length; i++) {
            View key = findViewById(DIGITS[i]);
            key.setTag(String.valueOf(i));
            key.setOnClickListener(this);
        }
        View doubleZero = findViewById(R.id.doubleZero);
        doubleZero.setTag("00");
        doubleZero.setOnClickListener(this);
        separetor = findViewById(R.id.separetor);
        separetor.setOnClickListener(this);
        setAPeso(0);
    }

    /**
     * Sets how many decimals the keypad accepts. With 0 the separator key becomes "CL", which
     * empties the text; otherwise it types the locale's decimal separator.
     */
    public void setAPeso(int decimali) {
        this.decimali = decimali;
        String key = decimali > 0 ? DigitUtils.getDecimalSeparator() : CANCEL;
        separetor.setTag(key);
        separetor.setText(decimali > 0 ? key : "C");
    }

    public void addClickListner(View.OnClickListener listener) {
        clickListeners.add(listener);
    }

    public void addClickPostListner(View.OnClickListener listener) {
        clickPostListeners.add(listener);
    }

    @Override
    public void onClick(View key) {
        for (View.OnClickListener listener : clickListeners) {
            listener.onClick(key);
        }
        // findViewById(NO_ID) gives null, so a keypad without labelFor only runs the listeners.
        TextView text = getRootView().findViewById(getLabelFor());
        if (text != null) {
            text.setText(press(text.getText().toString(), (String) key.getTag()));
        }
        for (View.OnClickListener listener : clickPostListeners) {
            listener.onClick(key);
        }
    }

    /**
     * Returns the text after the key. A leading zero is replaced ("0" then 5 gives "5"), the
     * separator is typed once ("" gives "0,"), and digits past the allowed decimals are dropped
     * (with 2 decimals "1,25" stays as it is).
     */
    private String press(String value, String key) {
        if (CANCEL.equals(key)) {
            return "";
        }
        String sep = DigitUtils.getDecimalSeparator();
        int pos = value.indexOf(sep);
        if (key.equals(sep)) {
            return pos >= 0 ? value : (value.isEmpty() ? "0" : value) + sep;
        }
        if (pos >= 0) {
            int free = decimali - (value.length() - pos - 1);
            // A zero shown with all its decimals ("0,00") is typed over, as an empty text is.
            if (free <= 0 && value.replace(sep, "").matches("0+"))
                return press("", key);
            return free <= 0 ? value : value + key.substring(0, Math.min(free, key.length()));
        }
        if (value.isEmpty() || value.equals("0")) {
            String digits = key.replaceFirst("^0+", "");
            return digits.isEmpty() ? "0" : digits;
        }
        return value + key;
    }
}
