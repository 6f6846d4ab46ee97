/*
 * Shows a searchable list of comments with checkboxes, plus a delete button on personalised
 * comments when the waiter's settings allow them. Two lists are kept: commenti holds every comment
 * with its checked state, and filtered holds the rows currently shown for the last search text.
 * Adding, removing or re-filtering rebuilds filtered from commenti. Tapping a row toggles the
 * checked flag on the matching comment in commenti, so checks survive a change of the search text.
 * getCheckItems reads the full list, so it includes checked comments hidden by the current filter.
 */
package it.brasabex.mobipos_order.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Commento;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class CommentiAdapter extends RecyclerView.Adapter<CommentiAdapter.ViewHolder> {

    private final Context mContext;

    private final ArrayList<Commento> commenti;

    /**
     * These are the rows on screen: positions passed to this adapter index this list, not
     * commenti.
     */
    private ArrayList<Commento> filtered;

    private final Cameriere cameriere;

    private final View.OnClickListener handler;

    /**
     * Last search text, kept so that addItem and removeItem can reapply the same filter.
     */
    private CharSequence charSequence;

    public CommentiAdapter(Context context, ArrayList<Commento> commenti, Cameriere cameriere, View.OnClickListener handler) {
        this.mContext = context;
        this.commenti = commenti;
        filtered = new ArrayList<>(commenti);
        this.cameriere = cameriere;
        this.handler = handler;
        charSequence = "";
    }

    public void updateCheckItem(int pos) {
        // Maps a visible position to the full list through indexOf, which matches by equals and
        // takes the first match.
        int realPos = commenti.indexOf(filtered.get(pos));
        commenti.get(realPos).setChecked(!commenti.get(realPos).isChecked());
        notifyItemChanged(pos);
    }

    public void addItem(Commento commento) {
        commenti.add(commento);
        // Rebuilding through the filter decides whether the new comment is visible under the
        // current search.
        filterArray(charSequence);
    }

    public void removeItem(Commento commento) {
        commenti.remove(commento);
        filterArray(charSequence);
    }

    public Commento getItem(long pos) {
        if (pos < getItemCount()) {
            return filtered.get((int) pos);
        }
        return null;
    }

    public ArrayList<Commento> getCheckItems() {
        // Works on the full list, not on the filtered rows.
        return Utils.filterItems(commenti, Commento::isChecked);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_commenti, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Commento commento = getItem(position);
        if (commento == null) return;
        holder.txtCommento.setText(commento.getDescrizione());
        holder.checkBox.setChecked(commento.isChecked());
        // The delete button needs all three conditions: the comment is personalised, the waiter
        // has personalised comments enabled, and a handler exists to receive the tap. The handler
        // reads the row position from the tag.
        if (commento.isPersonalizzato() && cameriere.getCommentiPersonalizzati() && handler != null) {
            holder.btElimina.setVisibility(View.VISIBLE);
            holder.btElimina.setOnClickListener(handler);
            holder.btElimina.setTag(position);
        } else {
            holder.btElimina.setVisibility(View.GONE);
        }
        holder.rowCommenti.setTag(position);
        // Tapping anywhere on the row toggles the check; the tag carries the visible position.
        holder.rowCommenti.setOnClickListener(v -> updateCheckItem((int) v.getTag()));
    }

    @Override
    public int getItemCount() {
        return filtered == null ? 0 : filtered.size();
    }

    public void filterArray(CharSequence charSequence) {
        this.charSequence = charSequence;
        // The query is upper-cased with the default locale and then looked for as a substring of
        // each description; for example, typing "sal" searches for "SAL".
        filtered = Utils.filterItems(commenti, c -> c.getDescrizione().contains(this.charSequence.toString().toUpperCase(Locale.getDefault())));
        // Full refresh, because both the visible set and the positions can change.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView txtCommento;
        private final LinearLayout rowCommenti;
        private final AppCompatCheckBox checkBox;
        private final ImageView btElimina;

        public ViewHolder(View view) {
            super(view);

            txtCommento = view.findViewById(R.id.txtCommento);
            rowCommenti = view.findViewById(R.id.rowCommenti);
            checkBox = view.findViewById(R.id.checkCommenti);
            btElimina = view.findViewById(R.id.btEliminaPersonallizate);
        }
    }
}
