/*
 * A category button: a RelativeLayout holding one centred text view with the tree node's trimmed
 * category description, coloured from the category's template, background and foreground values.
 * One constructor derives LinearLayout parameters from the column count, the tablet flag, the
 * width and the height; the other takes parameters ready-made. Both then run the same styling step
 * and start unselected. Selection shows only as a change in alpha, and setActive decides it by
 * comparing category ids.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.UIController;
import it.brasabex.mobipos_order.interfaces.IButtonCategory;
import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.utils.TreeNode;

public class ButtonCattegory extends RelativeLayout implements IButtonCategory {
    /**
     * The node is kept so callers can reach both the category value and its place in the tree
     * through IButtonCategory.
     */
    private final TreeNode<RaggruppamentoPulsante> cat;
    private final AppCompatTextView textView;

    public ButtonCattegory(Context context, TreeNode<RaggruppamentoPulsante> cat, int numberColumn, int widthParent, int height) {
        super(context);
        this.cat = cat;
        this.textView = new AppCompatTextView(getContext());
        createContent(numberColumn, widthParent, height);
        textView.setText(cat.getValue().getDescrizione().trim());
        // This runs the overridden setSelected, so a new button starts at alpha 1.0.
        setSelected(false);
    }

    public ButtonCattegory(Context context, TreeNode<RaggruppamentoPulsante> cat, ViewGroup.LayoutParams params) {
        super(context);
        this.cat = cat;
        this.textView = new AppCompatTextView(getContext());
        createContent(params);
        textView.setText(cat.getValue().getDescrizione().trim());
        setSelected(false);
    }

    private void createContent(int numberColumn, int widthParent, int height) {
        LinearLayout.LayoutParams params;
        // Two columns get fixed-size params and 17 sp text. Otherwise tablets also get weight 1,
        // so spare row width is shared among buttons, while phones keep the size and use 13 sp
        // text.
        if (numberColumn == 2) {
            params = new LinearLayout.LayoutParams(widthParent, height);
            textView.setTextSize(17);
            textView.setPadding(12, 4, 12, 4);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                params = new LinearLayout.LayoutParams(widthParent, height);
                params.weight = 1;
                textView.setTextSize(18);
                textView.setPadding(6, 3, 6, 3);
            } else {
                params = new LinearLayout.LayoutParams(widthParent, height);
                textView.setTextSize(13);
                textView.setPadding(10, 3, 10, 3);
            }
        }
        // The margins and centring apply to all three branches before the shared step installs the
        // params.
        params.setMargins(2, 1, 2, 1);
        params.gravity = Gravity.CENTER;
        createContent(params);
    }

    private void createContent(ViewGroup.LayoutParams params) {
        // The text spans the button's width and wraps its own height. The params passed in size
        // only the outer layout.
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackground(UIController.buttonCategoryByColor(cat.getValue().getButtonTemplate(), cat.getValue().getBackground()));
        // Color.parseColor throws IllegalArgumentException when the foreground string is not a
        // colour format it accepts, such as "#RRGGBB".
        textView.setTextColor(Color.parseColor(cat.getValue().getForegound()));
        textView.setMaxLines(2);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        //Params
        setLayoutParams(params);
        setGravity(Gravity.CENTER);
        setElevation(4);
        // Add View
        addView(textView);
    }

    @Override
    public boolean setActive(RaggruppamentoPulsante categoria) {
        // For example, if this button's id is 7, a category with id 7 selects it and returns true,
        // and any other id deselects it and returns false. One category can therefore be passed to
        // every button in a row.
        setSelected(getIdCategoria() == categoria.getId());
        return getIdCategoria() == categoria.getId();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            setAlpha(0.85f);
        } else {
            setAlpha(1.0f);
        }
    }

    @Override
    public TreeNode<RaggruppamentoPulsante> getCatNodo() {
        return cat;
    }

    @Override
    public RaggruppamentoPulsante getCategoria() {
        return cat.getValue();
    }

    @Override
    public int getIdCategoria() {
        return getCategoria().getId();
    }
}
