package it.brasabex.guielementlibrary;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that limits the digits after the decimal separator ('.' or ','). Until setMaxDecimali
 * is called any number of decimals is accepted.
 */
public class EditDecimalText extends AppCompatEditText {
    private int maxDecimali = -1;

    public EditDecimalText(Context context) {
        super(context);
        init();
    }

    public EditDecimalText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditDecimalText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Added to the filters from the layout (such as maxLength) rather than replacing them.
        InputFilter[] filters = getFilters();
        InputFilter[] all = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, all, 0, filters.length);
        all[filters.length] = this::filter;
        setFilters(all);
    }

    /**
     * With 0 no separator is accepted. The filter applies to setText too, so text set in code must
     * fit the limit.
     */
    public void setMaxDecimali(int maxDecimali) {
        this.maxDecimali = maxDecimali;
    }

    /**
     * Rejects an edit whose result has too many decimals by keeping the replaced text. The last
     * '.' or ',' counts as the decimal separator, so "1.234,500" has 3 decimals.
     */
    private CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (maxDecimali < 0) {
            return null;
        }
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int pos = Math.max(result.lastIndexOf('.'), result.lastIndexOf(','));
        if (pos >= 0 && (maxDecimali == 0 || result.length() - pos - 1 > maxDecimali)) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
