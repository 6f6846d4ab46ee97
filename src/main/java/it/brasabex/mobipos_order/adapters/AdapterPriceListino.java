/*
 * Lists the quantity tiers of a PriceListino, one row per tier with that tier's unit price, and
 * lets the user highlight one tier. The tier quantities are read once from getFasceQta into an
 * array, and the array's order fixes the row order. Each row's price is then looked up in
 * getPrezziFasce using that quantity as the key. A row click moves the highlight and then forwards
 * the click to the handler, which can read the chosen price through getItemSelectd.
 */
package it.brasabex.mobipos_order.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.PriceListino;
import it.brasabex.utilslibrary.Utils;

public class AdapterPriceListino extends RecyclerView.Adapter<AdapterPriceListino.ViewHolder> implements View.OnClickListener {

    private final Context mContext;

    /**
     * Snapshot taken at construction: tiers added to the price list afterwards do not appear as
     * rows.
     */
    private final Double[] listOfKey;

    private final PriceListino listino;

    private final String formatPrice;

    /**
     * -1 until a row is clicked.
     */
    private int selected;

    private final View.OnClickListener handler;

    public AdapterPriceListino(Context context, PriceListino listino, View.OnClickListener handler) {
        this.mContext = context;
        this.listino = listino;
        this.formatPrice = "%s %s";
        this.selected = -1;
        this.listOfKey = listino.getFasceQta();
        this.handler = handler;
    }

    @Override
    public int getItemCount() {
        return listOfKey.length;
    }

    public double keyByPos(int pos) {
        if (pos >= 0 && pos < getItemCount()) {
            return listOfKey[pos];
        }
        // Out-of-range positions, including -1 for "no selection", give 0 rather than throwing.
        return 0d;
    }

    public double getItem(int pos) {
        if (pos >= 0 && pos < getItemCount()) {
            // The quantity at this row is the key into the tier-to-price map.
            return listino.getPrezziFasce().get(keyByPos(pos));
        }
        return 0d;
    }

    public double getItemSelectd() {
        // Yields 0 while no tier has been clicked.
        return getItem(selected);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_prezzo_scalare, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        double qta = keyByPos(position);
        double price = getItem(position);
        // The price is formatted with the price list's own number of decimals, and then the
        // currency symbol is appended through the "%s %s" pattern.
        holder.txtPrice.setText(String.format(formatPrice, Utils.customDecimalFormat(price, listino.getListino().getDecimali()), DigitUtils.currencySymbol()));
        // Whole quantities drop their decimals, e.g. 5.0 shows as "5", while 2.5 goes through the
        // three-decimal formatter.
        holder.txtQta.setText(qta % 1 == 0 ? String.valueOf((int) qta) : Utils.threeDecimalFormat(qta));
        // The tag carries the position that onClick passes to setSelectd.
        holder.llView.setTag(position);
        holder.llView.setOnClickListener(this);
        holder.llView.setBackgroundColor(ContextCompat.getColor(mContext, selected == position ? R.color.selectedRow : R.color.transparent));
    }

    private void setSelectd(int pos) {
        int oldSel = selected;
        selected = pos;
        notifyItemChanged(oldSel);
        notifyItemChanged(selected);
    }

    @Override
    public void onClick(View v) {
        setSelectd((int) v.getTag());
        if (handler != null) handler.onClick(v);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0L;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtQta, txtPrice;
        private final LinearLayout llView;

        public ViewHolder(View view) {
            super(view);

            txtQta = view.findViewById(R.id.txtQta);
            txtPrice = view.findViewById(R.id.txtPrice);
            llView = view.findViewById(R.id.llView);
        }
    }
}
