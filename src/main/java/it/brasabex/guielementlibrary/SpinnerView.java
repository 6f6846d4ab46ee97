/*
 * Wraps an AppCompatSpinner and an optional label TextView from R.layout.spinner_layout inside a
 * LinearLayout, and forwards common spinner calls to the inner spinner. Each constructor inflates
 * the layout into the view itself. The attribute constructor then reads XML attributes in preinit.
 * After that, init binds the child views, styles the label and builds an ArrayAdapter from
 * entries. The fields entries, layoutAdapter, strLabel, fontSize and colorText are shared state
 * that init rereads on each run, so every setEntries overload rebuilds both the label and the
 * adapter from them.
 */
package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.utilslibrary.Utils;
import it.brasabex.utilslibrary.interfaces.IString;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SpinnerView extends LinearLayout {
    private int colorText;
    private float fontSize;
    private String strLabel;

    private AppCompatSpinner spinnerCompat;
    private AppCompatTextView label;
    private CharSequence[] entries;
    private LinearLayout llMain;
    /**
     * Item layout passed to each ArrayAdapter that init creates; changing it affects only adapters
     * built afterwards.
     */
    private int layoutAdapter = android.R.layout.simple_spinner_item;

    private void preinit(AttributeSet attr) {
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(
                    attr, R.styleable.SpinnerView, 0, 0);
            // Attributes are read only by the attribute constructor. When the view is built in
            // code, layoutAdapter keeps its default until setLayoutAdapter is called.
            layoutAdapter = a.getResourceId(R.styleable.SpinnerView_layoutItem, android.R.layout.simple_spinner_item);
            entries = a.getTextArray(R.styleable.SpinnerView_items);
            // getDimension returns pixels, so the fallback 16 means 16 px; init passes the value
            // through Utils.pxToDp before setTextSize.
            fontSize = a.getDimension(R.styleable.SpinnerView_sizeLabel, 16);
            // A missing attribute becomes an empty string, which makes init hide the label.
            strLabel = (a.getText(R.styleable.SpinnerView_textLabel) == null) ? "" : a.getText(R.styleable.SpinnerView_textLabel) + "";
            colorText = a.getColor(R.styleable.SpinnerView_colorLabel, Color.parseColor("#000000"));
        } finally {
            if (a != null) {
                // Recycling in finally releases the TypedArray even when reading an attribute
                // throws.
                a.recycle();
            }
        }
    }

    public SpinnerView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the layout's children part of this view, and init's findViewById
        // calls rely on that.
        inflater.inflate(R.layout.spinner_layout, this, true);
        init();
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner_layout, this, true);
        // preinit must run before init so the label settings and entries it reads are in place
        // when init applies them.
        preinit(attrs);
        init();
    }

    /**
     * The value is only stored; the current adapter keeps its item layout until a later setEntries
     * call runs init.
     */
    public void setLayoutAdapter(int layoutAdapter) {
        this.layoutAdapter = layoutAdapter;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        init();
    }

    public <T> void setEntries(T[] entries, IString<T> conversion) {
        // Each element goes through conversion.mapto in order, so spinner position i matches
        // element i; a null array or converter throws NullPointerException.
        this.entries = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
            this.entries[i] = conversion.mapto(entries[i]);
        }
        init();
    }

    public void setEntries(ArrayList<CharSequence> entries) {
        setEntries(entries.toArray(new CharSequence[0]));
    }

    public <T> void setEntries(ArrayList<T> entries, IString<T> conversion) {
        this.entries = new CharSequence[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            this.entries[i] = conversion.mapto(entries.get(i));
        }
        init();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Mirroring the tag on the inner spinner gives listeners that receive the spinner as their
        // AdapterView the same tag as this view.
        spinnerCompat.setTag(tag);
    }

    private void init() {
        // Views are looked up again on each call, so repeated calls through setEntries rebind the
        // same children.
        spinnerCompat = findViewById(R.id.spinnerCompat);
        label = findViewById(R.id.labelData);
        llMain = findViewById(R.id.llMainData);
        // isNotEmpty treats null and "" alike; a view built in code has strLabel null, so its
        // label is GONE.
        if (StringUtils.isNotEmpty(strLabel)) {
            label.setText(strLabel);
            label.setVisibility(VISIBLE);
            // fontSize is zero only when the view is built in code or the attribute is set to 0,
            // and then the layout's own text size stays.
            if (fontSize != 0) {
                label.setTextSize(Utils.pxToDp(fontSize));
            }
            // colorText is zero when the view is built in code; the attribute default is opaque
            // black, which is nonzero and so is applied.
            if (colorText != 0) {
                label.setTextColor(colorText);
            }
        } else {
            label.setVisibility(GONE);
        }

        // A null entries array leaves whatever adapter the spinner already has, including one
        // given through setAdapter; a non-null array replaces it.
        if (entries != null) {
            ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(getContext(),
                    layoutAdapter,
                    entries);
            spinnerCompat.setAdapter(arrayAdapter);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinnerCompat.setEnabled(enabled);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinnerCompat.setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        spinnerCompat.setSelected(selected);
    }

    public void setSelection(int pos) {
        spinnerCompat.setSelection(pos);
    }

    public void setSelection(int pos, boolean animate) {
        spinnerCompat.setSelection(pos, animate);
    }

    public int getSelectedItemPosition() {
        return spinnerCompat.getSelectedItemPosition();
    }

    /**
     * A later setEntries call replaces this adapter, and getCount keeps reporting entries.length
     * while entries is non-null.
     */
    public void setAdapter(SpinnerAdapter adapter) {
        spinnerCompat.setAdapter(adapter);
    }

    public Object getSelectedItem() {
        return spinnerCompat.getSelectedItem();
    }

    public int getCount() {
        // Entries take priority over the adapter: after setEntries followed by setAdapter, this
        // still returns the length of the entries array.
        if (entries != null) {
            return entries.length;
        } else {
            return spinnerCompat.getCount();
        }
    }

    public SpinnerAdapter getAdapter() {
        return spinnerCompat.getAdapter();
    }
}
