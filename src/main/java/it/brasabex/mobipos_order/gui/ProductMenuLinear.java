/*
 * Builds one product cell for a grid. It uses a frame sized from the available width and column
 * count, and colours it either from the product's button settings or from the category colour. The
 * frame holds a centred label of up to two lines and an empty end-aligned layout over it. The
 * product is kept both in a field and as the view tag.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.UIController;
import it.brasabex.mobipos_order.models.Prodotto;

public class ProductMenuLinear extends FrameLayout {
    private final Prodotto prodotto;

    public ProductMenuLinear(Context context, int maxColumn, final Prodotto item, int width, String categoriaColor) {
        super(context);
        // The field must be set before createContentProdotti, which reads the product's
        // description and colours.
        this.prodotto = item;
        createContentProdotti(width, maxColumn, categoriaColor);
        setTag(item);
    }

    private void createContentProdotti(final int width, final int maxColumn, String coloreCategoria) {
        final LinearLayout llFood = new LinearLayout(getContext());
        final LinearLayout llCompleteOrder = new LinearLayout(getContext());
        final AppCompatTextView txtProdotto = new AppCompatTextView(getContext());

        txtProdotto.setMaxLines(2);
        txtProdotto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Tablets get plain 18 sp text, and other devices get bold 12 sp text.
        if(getResources().getBoolean(R.bool.isTablet)) {
            txtProdotto.setTypeface(Typeface.DEFAULT);
            txtProdotto.setTextSize(18);
        } else {
            txtProdotto.setTypeface(Typeface.DEFAULT_BOLD);
            txtProdotto.setTextSize(12);
        }

        txtProdotto.setText(prodotto.getDescrizione());
        txtProdotto.setTextColor(Color.BLACK);

        final TableRow.LayoutParams layoutParams;

        // Cell size uses integer division. With width 1000 and 5 columns, landscape gives 998/5-3
        // = 196 wide and (200-4)*65/100 = 127 high, while portrait gives 197 by 126.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new TableRow.LayoutParams((width - 2) / maxColumn - 3, (((width / maxColumn) - 4) * 65) / 100);
            layoutParams.setMargins(2, 1, 2, 1);
        } else {
            layoutParams = new TableRow.LayoutParams((width - 2) / maxColumn - 2, (((width / maxColumn) - 6) * 65) / 100);
            layoutParams.setMargins(1, 1, 1, 1);
        }

        layoutParams.weight = 0;
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);

        // A product colour is used unless its trimmed value has length 1 or equals BOOKMARKS in
        // any case; those fall back to the category colour. Other values go to Color.parseColor,
        // which throws on strings it cannot parse.
        if (prodotto.getPulsanteProdotto().getBackgroundColour().trim().length() != 1 &&
                !prodotto.getPulsanteProdotto().getBackgroundColour().equalsIgnoreCase("BOOKMARKS")) {
            setBackgroundColor(Color.parseColor(prodotto.getPulsanteProdotto().getBackgroundColour()));
            txtProdotto.setTextColor(Color.parseColor(prodotto.getPulsanteProdotto().getForegroundColour()));
        } else {
            setBackground(UIController.buttonCategoryByColor(coloreCategoria, coloreCategoria));
            txtProdotto.setTextColor(Color.BLACK);
        }

        llFood.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 0));
        llFood.setGravity(Gravity.CENTER);
        llFood.setPadding(6, 4, 6, 4);
        // This layout is added empty, after llFood, so it lies on top, aligned to the end.
        llCompleteOrder.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 0));
        llCompleteOrder.setGravity(Gravity.END);
        txtProdotto.setGravity(Gravity.CENTER);
        llFood.addView(txtProdotto);
        addView(llFood);
        addView(llCompleteOrder);
        setElevation(4);
    }
}
