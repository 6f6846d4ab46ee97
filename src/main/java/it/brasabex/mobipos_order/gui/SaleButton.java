/*
 * Creates a room button for a TableRow. It is labelled with the room's description and tagged with
 * the Sala object, so handlers can read the room back from the view.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.Sala;

public class SaleButton extends AppCompatButton {
    public SaleButton(Context context, Sala sala, int minWidth) {
        super(context);
        setTag(sala);
        setText(sala.getDescrizione());

        // This colour is later replaced by the Color.WHITE set at the end of the constructor.
        setTextColor(ContextCompat.getColor(context, R.color.WhiteSmoke));
        setTextSize(15);

        // Tablets replace the 15 sp size with 18 sp.
        if(getResources().getBoolean(R.bool.isTablet))
            setTextSize(18);

        // The button wraps its text but fills the row height; setMinWidth below gives a floor for
        // short labels.
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rowParams.setMargins(3, 5, 3, 5);
        rowParams.gravity = Gravity.CENTER;
        setLayoutParams(rowParams);
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.sale_selector, getContext().getTheme()));
        setMinWidth(minWidth);
        setPadding(10, 5, 10, 5);
        setTextColor(Color.WHITE);
    }
}
