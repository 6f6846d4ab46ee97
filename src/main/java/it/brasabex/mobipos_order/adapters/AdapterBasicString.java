/*
 * Shows a list of items of any type as single text rows in a RecyclerView, and keeps one selected
 * row highlighted. Each item is turned into its display text by the supplied IString mapping. A
 * row click does three things: it records the row's position as the selection, repaints the old
 * and new rows, and then forwards the click to the optional handler. That handler can read the
 * choice back through getSelected or getItemSelected. The selection is -1 when nothing is chosen,
 * and it is reset whenever the list is replaced.
 */
package it.brasabex.mobipos_order.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.utilslibrary.interfaces.IString;

import java.util.ArrayList;

public class AdapterBasicString<T> extends RecyclerView.Adapter<AdapterBasicString.ViewHolder> implements View.OnClickListener {
    private final Context mContext;

    /**
     * Held by reference: updateList empties and refills this same list, so the caller's list
     * changes too.
     */
    private final ArrayList<T> stringhe;
    private final IString<T> reform;

    private View.OnClickListener handler;

    /**
     * Adapter position of the highlighted row, or -1 for none.
     */
    private int selected;

    public AdapterBasicString(Context context, ArrayList<T> stringhe, IString<T> reform) {
        this(context, stringhe, reform, null);
    }

    public AdapterBasicString(Context context, ArrayList<T> stringhe, IString<T> reform, View.OnClickListener handler) {
        this.mContext = context;
        this.reform = reform;
        this.stringhe = stringhe;
        this.handler = handler;
        selected = -1;
    }

    public void updateList(ArrayList<T> l) {
        stringhe.clear();
        stringhe.addAll(l);
        // After a replacement, old positions no longer name the same items, so the selection is
        // dropped.
        selected = -1;
        notifyDataSetChanged();
    }

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
    }

    public void setSelected(int sel) {
        int oldSel = selected;
        selected = sel;
        // The -1 "none" value is skipped for the old row; for example, going from no selection to
        // row 3 repaints only row 3.
        if (oldSel >= 0) notifyItemChanged(oldSel);
        notifyItemChanged(sel);
    }

    public T getItemSelected() {
        // Returns null while nothing is selected, because getItem rejects -1.
        return getItem(selected);
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.single_row_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = getItem(position);
        if (item == null || reform == null) return;
        holder.txt.setText(reform.mapto(item));
        holder.llRow.setOnClickListener(this);
        // The position stored here is what onClick reads back to pick the selection.
        holder.llRow.setTag(position);
        // Rebinding repaints the background, so the highlight follows the selection whenever
        // setSelected notifies a row.
        holder.llRow.setBackgroundColor(ContextCompat.getColor(mContext, position == selected ? R.color.selectedRow : android.R.color.transparent));
    }

    public T getItem(int position) {
        if (stringhe != null && position >= 0 && position < stringhe.size())
            return stringhe.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        return stringhe != null ? stringhe.size() : 0;
    }

    @Override
    public void onClick(View v) {
        setSelected((Integer) v.getTag());
        if (handler != null) handler.onClick(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout llRow;
        private final AppCompatTextView txt;

        public ViewHolder(View v) {
            super(v);
            llRow = v.findViewById(R.id.llRow);
            txt = v.findViewById(R.id.textView2);
        }
    }
}
