/*
 * Shows POS configurations as checkable rows, each labelled with the model description and the
 * configuration description joined by " - ". The checked state is stored on each AbstractPosCF
 * through setSelect, so toggling a row changes the caller's objects. getCheckItems returns the
 * objects currently marked selected.
 */
package it.brasabex.mobipos_order.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class ConfListPosAdapter extends RecyclerView.Adapter<ConfListPosAdapter.ViewHolder> {

    private final Context mContext;

    /**
     * Held by reference; the selection flags written here are visible to whoever owns the list.
     */
    private final ArrayList<AbstractPosCF> newConfPos;

    private static final String formatDesc = "%s - %s";

    public ConfListPosAdapter(Context context, ArrayList<AbstractPosCF> newConfPos) {
        this.mContext = context;
        this.newConfPos = newConfPos;
    }

    public void updateCheckItem(int pos) {
        // Flips the flag on the model object and repaints only that row.
        newConfPos.get(pos).setSelect(!newConfPos.get(pos).isSelect());
        notifyItemChanged(pos);
    }

    public AbstractPosCF getItem(long pos) {
        // Only the upper bound is checked; callers are expected to pass adapter positions.
        if (pos < getItemCount()) {
            return newConfPos.get((int) pos);
        }
        return null;
    }

    public ArrayList<AbstractPosCF> getCheckItems() {
        return Utils.filterItems(newConfPos, AbstractPosCF::isSelect);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_choose_pos, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AbstractPosCF confPos = getItem(position);
        if (confPos == null) return;
        // Builds the label "model description - configuration description" using formatDesc.
        holder.txtPos.setText(String.format(formatDesc, confPos.getModello().getDescrizione(), confPos.getDescrizione()));
        holder.checkBox.setChecked(confPos.isSelect());
        holder.rowPos.setTag(position);
        // The tag carries the position that is read back when toggling.
        holder.rowPos.setOnClickListener(v -> updateCheckItem((int) v.getTag()));
    }

    @Override
    public int getItemCount() {
        return (newConfPos == null || newConfPos.isEmpty()) ? 0 : newConfPos.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView txtPos;
        private final LinearLayout rowPos;
        private final AppCompatCheckBox checkBox;

        public ViewHolder(View view) {
            super(view);

            txtPos = view.findViewById(R.id.txtPos);
            rowPos = view.findViewById(R.id.rowPos);
            checkBox = view.findViewById(R.id.checkPos);
        }
    }
}
