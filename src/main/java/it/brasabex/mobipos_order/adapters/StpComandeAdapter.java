/*
 * Lists StpComanda entries in one of two modes, fixed at construction. With withCheck, each row
 * shows a checkbox, a tap toggles the checked flag on the StpComanda itself, and getSelected
 * returns every checked entry. Without it, the checkbox is hidden, one row at a time is
 * highlighted, and getSelected returns just that entry. The single selection starts at the first
 * row, so in that mode getSelected yields one entry as soon as the list is non-empty.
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
import it.brasabex.mobipos_order.models.StpComanda;

import java.util.ArrayList;

public class StpComandeAdapter extends RecyclerView.Adapter<StpComandeAdapter.ViewHolder> implements View.OnClickListener {

    private final ArrayList<StpComanda> stpComande;
    private final Context context;
    private final boolean withCheck;
    /**
     * Used only when withCheck is false; starting at 0 preselects the first row.
     */
    private int selected;


    public StpComandeAdapter(Context context, ArrayList<StpComanda> stpComande, boolean withCheck) {
        this.stpComande = stpComande;
        this.withCheck = withCheck;
        this.context = context;
        selected = 0;
    }

    @Override
    public int getItemCount() {
        return stpComande.size();
    }

    public ArrayList<StpComanda> getSelected() {
        ArrayList<StpComanda> list = new ArrayList<>();
        if (!withCheck) {
            // With an empty list the index is out of range, so the result is then an empty list.
            if (selected >= 0 && selected < getItemCount()) list.add(getItem(selected));
        } else {
            for (StpComanda ste : stpComande) {
                if (ste.isChecked()) list.add(ste);
            }
        }
        return list;
    }

    public StpComanda getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return stpComande.get(position);
        }
        return null;
    }

    public void updateCheck(int pos, boolean checked) {
        // Expects a valid position; the flag lives on the StpComanda, so it persists across
        // rebinds.
        getItem(pos).setChecked(checked);
        notifyItemChanged(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stp_cproduzioni, parent, false);
        return new ViewHolder(view, withCheck);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StpComanda cp = getItem(position);
        if (cp == null) return;
        holder.txtstp.setText(cp.getDescrizioneStpComanda());
        if (withCheck) {
            holder.checkBox.setChecked(cp.isChecked());
        } else {
            // Only single-selection mode paints the highlight; in check mode the checkbox alone
            // shows the state.
            holder.ll.setBackgroundColor(context.getColor(position == selected ? R.color.selectedRow : R.color.transparent));
        }
        // Both modes read this tag in onClick to find the tapped row.
        holder.ll.setTag(position);
        holder.ll.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        if (!withCheck) {
            // Both the old and new rows are repainted so the highlight moves, e.g. from row 0 to
            // row 2.
            int old = selected;
            selected = pos;
            notifyItemChanged(old);
            notifyItemChanged(selected);
        } else {
            updateCheck(pos, !getItem(pos).isChecked());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatCheckBox checkBox;
        private final LinearLayout ll;
        private final AppCompatTextView txtstp;

        public ViewHolder(View view, boolean withCheck) {
            super(view);
            checkBox = view.findViewById(R.id.stpSel);
            // GONE in single-selection mode removes the checkbox from the layout entirely.
            checkBox.setVisibility(withCheck ? View.VISIBLE : View.GONE);

            ll = view.findViewById(R.id.ll);
            txtstp = view.findViewById(R.id.txtstp);
        }

    }
}
