/*
 * A flat category button that shows the description in white on a transparent background and uses
 * the layout params the caller passes in. setActive sets the activated state from a category id
 * match. When activated, it adds an up-arrow icon above the text and reduces top and bottom
 * padding from 5 to 3; otherwise it removes the icon and pads 5 on every side.
 */
package it.brasabex.mobipos_order.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.interfaces.IButtonCategory;
import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.utils.TreeNode;

@SuppressLint("ViewConstructor")
public class HistoryCategory extends AppCompatButton implements IButtonCategory {
    private final TreeNode<RaggruppamentoPulsante> catNodo;
    private final LinearLayout.LayoutParams layoutParams;

    public HistoryCategory(Context context, TreeNode<RaggruppamentoPulsante> raggruppamentoNode, LinearLayout.LayoutParams params) {
        super(context);
        this.catNodo = raggruppamentoNode;
        this.layoutParams = params;
        constructorView();
    }

    /**
     * Package-private and called from the constructor after both fields are set, because it reads
     * both.
     */
    void constructorView() {
        setText(catNodo.getValue().getDescrizione());
        setTextColor(Color.WHITE);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        setTextSize(12);
    }

    @Override
    public boolean setActive(RaggruppamentoPulsante categoria) {
        // The comparison is by category id only. For example, this button with id 3 becomes
        // activated for any category with id 3. The return value is the new activated state.
        setActivated(catNodo.getValue().getId() == categoria.getId());
        if (isActivated()) {
            setPadding(5, 3, 5, 3);
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_up_arrow, 0, 0);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tran));
        } else {
            setPadding(5, 5, 5, 5);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tran));
        }
        return isActivated();
    }

    @Override
    public TreeNode<RaggruppamentoPulsante> getCatNodo() {
        return catNodo;
    }

    @Override
    public RaggruppamentoPulsante getCategoria() {
        return catNodo.getValue();
    }

    @Override
    public int getIdCategoria() {
        return getCategoria().getId();
    }
}
