/*
 * Shows a tree of MovimentoRisto entries as a flat list, one row per node, with a remove button
 * and an optional tap action. Row count comes from a flattened snapshot of the tree, while each
 * row's node is looked up in the tree by position. The two stay in step only if updateItems is
 * called after the tree changes. Clicks on rows and on remove buttons come to the adapter itself,
 * which forwards them to handlers set through the two setters. While a handler is unset, that kind
 * of click does nothing.
 */
package it.brasabex.mobipos_order.adapters.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.menu.MenuMix;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class FrazioniMovimentiAdapter extends RecyclerView.Adapter<FrazioniMovimentiAdapter.ViewHolder> implements View.OnClickListener {
    private final TreeNode<MovimentoRisto> items;
    private final ArrayList<MovimentoRisto> itemsList;
    private final Context mContext;
    /**
     * Compared against MenuMix.MIX_VALUE_ZERO to decide whether prices of type "MR" rows are
     * shown.
     */
    private final int confVal;
    private View.OnClickListener handlerDelete;
    private View.OnClickListener hadlerMovimento;

    /**
     * Bounds are checked against the snapshot size, but the node comes from walking the tree, so a
     * stale snapshot can make the two disagree.
     */
    public TreeNode<MovimentoRisto> getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return items.findNodeAtPosition(position);
        }

        return null;
    }

    public FrazioniMovimentiAdapter(Context mContext, int confVal, TreeNode<MovimentoRisto> items) {
        this.items = items;
        this.itemsList = items.toValueList();
        this.handlerDelete = null;
        this.mContext = mContext;
        this.confVal = confVal;
        this.hadlerMovimento = null;
    }

    /**
     * Rebuilds the flat snapshot in place from the current tree and redraws every row. Call it
     * after any change to the tree.
     */
    public void updateItems() {
        this.itemsList.clear();
        this.itemsList.addAll(this.items.toValueList());
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_frazione_movimento, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TreeNode<MovimentoRisto> item = getItem(position);
        final MovimentoRisto value = item.getValue();
        if (value == null) {
            return;
        }
        // Views are recycled, so the click listener, quantity, price row and padding are reset
        // here before the type-specific branch sets them again. Otherwise a row would keep
        // settings from the entry it showed before.
        holder.llItem.setOnClickListener(null);
        holder.txtQta.setVisibility(View.INVISIBLE);
        holder.llPrezzo.setVisibility(View.GONE);
        holder.txtProdotto.setPadding(Utils.dpToPx(10), Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2));
        // Only these four type codes get special treatment. Any other code keeps the reset
        // defaults: hidden quantity and price, a 10dp left indent, and whatever text colour the
        // view already had.
        switch (value.getTipo()) {
            case "MR":
                // Only rows not yet printed become clickable, so printed entries cannot be opened
                // by the movement handler.
                if (!value.getStampato()) {
                    holder.llItem.setOnClickListener(this);
                }
                holder.txtQta.setVisibility(View.VISIBLE);
                holder.txtQta.setText(value.getQtyToPrint());
                holder.txtProdotto.setTextColor(ContextCompat.getColor(this.mContext, R.color.Black));
                holder.txtProdotto.setPadding(Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2));
                holder.txtProdotto.setPadding(Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2));
                // The price row shows only when the configuration value is not MIX_VALUE_ZERO and
                // the total is non-zero.
                holder.llPrezzo.setVisibility(this.confVal != MenuMix.MIX_VALUE_ZERO && value.getTotale() != 0 ? View.VISIBLE : View.GONE);
                break;

            case "I":
                holder.txtProdotto.setTextColor(ContextCompat.getColor(this.mContext, R.color.colorIngreditiRow));
                holder.llPrezzo.setVisibility(value.getTotale() == 0 ? View.GONE : View.VISIBLE);
                break;

            case "V":
                holder.llPrezzo.setVisibility(value.getTotale() == 0 ? View.GONE : View.VISIBLE);
                holder.txtProdotto.setTextColor(ContextCompat.getColor(this.mContext, R.color.colorVariantiRow));
                break;

            case "C":
                holder.txtProdotto.setTextColor(ContextCompat.getColor(this.mContext, R.color.colorCommentRow));
                break;
        }

        // The remove button is hidden for printed entries. The adapter still listens on it, but a
        // hidden button cannot be tapped.
        holder.imgRemove.setVisibility(value.getStampato() ? View.GONE : View.VISIBLE);
        holder.imgRemove.setOnClickListener(this);
        holder.txtProdotto.setText(value.getDescrizioneProdotto());
        holder.txtPrezzo.setText(Utils.decimalFormat(value.getTotale()));
        // The delete handler gets the Integer position through the button's tag, while the
        // movement handler gets the TreeNode through the row's tag.
        holder.imgRemove.setTag(position);
        holder.llItem.setTag(item);
    }

    @Override
    public int getItemCount() {
        return this.itemsList.size();
    }

    @Override
    public void onClick(View v) {
        // Routes a click by the class of the view that was clicked: ImageButton goes to the delete
        // handler and LinearLayout to the movement handler. Nothing happens when the matching
        // handler is null.
        if ((v instanceof ImageButton) && this.handlerDelete != null) {
            this.handlerDelete.onClick(v);
        } else if ((v instanceof LinearLayout) && this.hadlerMovimento != null) {
            this.hadlerMovimento.onClick(v);
        }
    }

    public void setHandlerDelete(View.OnClickListener handlerDelete) {
        this.handlerDelete = handlerDelete;
    }

    public void setHandlerMovimento(View.OnClickListener hadlerMovimento) {
        this.hadlerMovimento = hadlerMovimento;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout llItem;
        private final LinearLayout llPrezzo;
        private final TextView txtQta;
        private final TextView txtProdotto;
        private final TextView txtPrezzo;
        private final ImageButton imgRemove;

        public ViewHolder(View view) {
            super(view);
            this.llItem = view.findViewById(R.id.llItem);
            this.llPrezzo = view.findViewById(R.id.llPrezzo);
            this.txtQta = view.findViewById(R.id.txtQta);
            this.txtProdotto = view.findViewById(R.id.txtProdotto);
            this.txtPrezzo = view.findViewById(R.id.txtPrezzo);
            this.imgRemove = view.findViewById(R.id.imgRemove);
        }
    }
}
