/*
 * A legend row: a 35 dp square card filled with the given colour and a one-pixel dark-gray border,
 * followed by 16 sp black text centred vertically. The short constructor passes tag 0 and no
 * listener.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import it.brasabex.mobipos_order.R;
import it.brasabex.utilslibrary.Utils;

public class ItemLegenda extends LinearLayout {
    public ItemLegenda(Context context, int color, String text) {
        this(context, color, text, 0, null);
    }

    public ItemLegenda(Context context, int color, String text, int tag, OnClickListener onClickListener) {
        super(context);
        setOrientation(HORIZONTAL);
        // View
        MaterialCardView color_view = new MaterialCardView(context);
        color_view.setCardBackgroundColor(color);
        color_view.setClickable(false);
        color_view.setStrokeWidth(1);
        color_view.setStrokeColor(ContextCompat.getColor(context, R.color.darkgray));
        // Weight 0 keeps the swatch at its fixed square size while the text takes the rest of the
        // row.
        LinearLayout.LayoutParams params_color_view = new LinearLayout.LayoutParams(Utils.dpToPx(35), Utils.dpToPx(35), 0);
        color_view.setLayoutParams(params_color_view);
        // TextView
        AppCompatTextView textView = new AppCompatTextView(context);
        textView.setTextSize(16);
        textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
        textView.setPadding(10, 0, 10, 0);
        // Add View
        textView.setText(text);
        addView(color_view);
        addView(textView);
        // Params row
        LinearLayout.LayoutParams params_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params_row.setMargins(0, 5, 0, 5);
        LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        textView.setLayoutParams(params_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(params_row);
        // Listener
        if (onClickListener != null) {
            setOnClickListener(onClickListener);
            setTag(tag);
        }
        setClickable(true);
    }
}
