/*
 * Shows products as clickable rows with a description, a price and an out-of-stock label, and
 * hands every row click to a single handler. The listino decides at row creation whether the price
 * column exists: it is hidden when there is no listino or when the listino is scalare. The handler
 * receives the row view, can read the product position from its tag, and can fetch the product
 * with getItem.
 */
package it.brasabex.mobipos_order.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class ListViewProductsAdapter extends RecyclerView.Adapter<ListViewProductsAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;

    private final Listino listino;

    private final View.OnClickListener handler;

    private final ArrayList<Prodotto> prodotti;

    public ListViewProductsAdapter(Context context, ArrayList<Prodotto> prodotti, Listino listino, View.OnClickListener handler) {
        this.mContext = context;
        this.listino = listino;
        this.handler = handler;
        this.prodotti = prodotti;
    }

    @Override
    public int getItemCount() {
        return prodotti.size();
    }

    public Prodotto getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return prodotti.get(position);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.products_row_adapter, parent, false);
        // The flag is fixed at view creation, so it sets the price visibility for the view's
        // lifetime rather than per bind.
        return new ViewHolder(view, listino == null || listino.isScalare());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Prodotto product = getItem(position);
        if (product == null) return;
        holder.text.setText(product.getDescrizione());
        // The price text is still set when the column is hidden; only its visibility differs.
        holder.price.setText(Utils.decimalFormat(product.getPrice()));
        holder.llRowProdotto.setTag(position);
        holder.llRowProdotto.setOnClickListener(this);
        // The label text is set on every bind; only its visibility depends on the product.
        holder.textOutOfStock.setText(R.string.notAvaible);
        holder.textOutOfStock.setVisibility(product.isOutOfStock() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // No selection is kept; the click is only forwarded.
        if (handler != null) handler.onClick(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView text, price, textOutOfStock;
        private final LinearLayout llRowProdotto;

        /**
         * listinoNull is true both when no listino was given and when the listino is scalare.
         */
        public ViewHolder(View view, boolean listinoNull) {
            super(view);

            this.text = view.findViewById(R.id.text);
            price = view.findViewById(R.id.price);
            if (listinoNull) price.setVisibility(View.GONE);
            textOutOfStock = view.findViewById(R.id.textOutOfStock);
            llRowProdotto = view.findViewById(R.id.llRowProdotto);
        }
    }
}
