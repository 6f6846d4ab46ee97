/*
 * Builds one product tile for a GridLayout: a FrameLayout holding the product description and an
 * out-of-stock icon that shows only when the product reports it. The tile size comes from the
 * table width and column count, using one formula in landscape and another in portrait. The text
 * style comes from the tablet flag. The colours come from the product's own button colours, unless
 * its background value marks the tile to follow its category's drawable and foreground. The
 * product is stored as the view tag.
 */
package it.brasabex.mobipos_order.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.UIController;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.utils.TreeNode;

@SuppressLint("ViewConstructor")
public class ButtonProdouct extends FrameLayout {
    private final Prodotto p;
    private final AppCompatTextView textView;
    private final ImageView imageViewOutOfStock;

    public ButtonProdouct(Context context, Prodotto pulsante, TreeNode<RaggruppamentoPulsante> raggruppamentoNode, int widthTable, int numberColumn) {
        super(context);
        this.p = pulsante;
        // With the Prodotto as the tag, a click listener can cast getTag() back to the product.
        setTag(pulsante);
        this.textView = new AppCompatTextView(getContext());
        this.imageViewOutOfStock = new ImageView(getContext());
        createContent(widthTable, numberColumn, raggruppamentoNode.getValue());
    }

    private void createContent(int widthTable, int numberColumn, RaggruppamentoPulsante categoria) {
        // Both children fill the frame. The icon is added after the text, so it is drawn on top of
        // it.
        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageViewOutOfStock.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Setting
        if (getResources().getBoolean(R.bool.isTablet)) {
            textView.setTypeface(Typeface.DEFAULT);
            textView.setTextSize(18);
        } else {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setTextSize(12);
        }
        GridLayout.LayoutParams params;
        // In landscape the height uses a fifth of the table width whatever the column count. For
        // example widthTable 1000 and numberColumn 4 give width = 998/4 - 3 = 246 and height =
        // (196*60)/100 = 117. numberColumn 0 throws ArithmeticException.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = ((widthTable - 2) / numberColumn) - 3;
            // The minimum sizes equal the params, so the tile does not shrink below the computed
            // cell.
            setMinimumWidth(width);
            int height = (((widthTable / 5) - 4) * 60) / 100;
            setMinimumHeight(height);
            params = new GridLayout.LayoutParams();
            params.setMargins(2, 2, 2, 2);
            params.width = width;
            params.height = height;
        } else {
            // For example widthTable 600 and numberColumn 3 give width = 598/3 - 2 = 197 and
            // height = ((200-6)*60)/100 = 116.
            int width = ((widthTable - 2) / numberColumn) - 2;
            setMinimumWidth(width);
            int height = (((widthTable / numberColumn) - 6) * 60) / 100;
            setMinimumHeight(height);
            params = new GridLayout.LayoutParams();
            params.setMargins(1, 1, 1, 1);
            params.width = width;
            params.height = height;
        }
        textView.setText(p.getDescrizione().trim());
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        //Params
        setLayoutParams(params);
        setPadding(6, 3, 6, 3);
        // A background value of one character after trimming, or BOOKMARKS in any letter case,
        // means the category's look is used. Any other value is parsed as a colour, for example
        // "#FF0000".
        if (p.getPulsanteProdotto().getBackgroundColour().trim().length() == 1 || p.getPulsanteProdotto().getBackgroundColour().equalsIgnoreCase("BOOKMARKS")) {
            setBackground(UIController.buttonCategoryByColor(categoria.getButtonTemplate(), categoria.getBackground()));
            textView.setTextColor(Color.parseColor(categoria.getForegound()));
        } else {
            setBackgroundColor(Color.parseColor(p.getPulsanteProdotto().getBackgroundColour()));
            textView.setTextColor(Color.parseColor(p.getPulsanteProdotto().getForegroundColour()));
        }
        setElevation(4);
        // Add View
        addView(textView);
        // The icon view is added in every case but is visible only when the product is out of
        // stock, and it gets its drawable only then.
        imageViewOutOfStock.setVisibility(p.isOutOfStock() ? VISIBLE : GONE);
        if (p.isOutOfStock()) {
            imageViewOutOfStock.setBackgroundColor(Color.TRANSPARENT);
            imageViewOutOfStock.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_out_of_stock, getContext().getTheme()));
        }
        addView(imageViewOutOfStock);
    }

    /**
     * Builds TableRow cell params with weight 0 and a height of half the width. For example,
     * widthTable 800 and numberColumn 4 give width 800/4 - 4 = 196 and height 98.
     */
    public static TableRow.LayoutParams createParams(int widthTable, int numberColumn) {
        int width = (widthTable / numberColumn) - 4;
        int height = ((width * 50) / 100);
        TableRow.LayoutParams params = new TableRow.LayoutParams(width, height, 0);
        params.setMargins(2, 2, 2, 2);
        params.gravity = Gravity.CENTER;
        return params;
    }
}
