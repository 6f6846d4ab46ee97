/*
 * Shows products as fixed-width cards, each with a title, an optional price and a thin coloured
 * strip. Products can be narrowed by a text query. The full product list is kept unchanged, and
 * the filtered list is rebuilt in place on every query and drives both the item count and binding.
 * Tapping a card calls the click listener passed to the constructor, with the card's Prodotto
 * available through the view tag.
 */
package it.brasabex.mobipos_order.adapters.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.evalue.VenditaProdottoType;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class FrazioniProductAdapter extends RecyclerView.Adapter<FrazioniProductAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<Prodotto> prodotti;
    private final Listino listino;
    private final ArrayList<Prodotto> filtered;
    private final View.OnClickListener clickProduct;
    /**
     * Built once from the constructor width and used for every card, so all cards share that width
     * and wrap their content in height.
     */
    private final ViewGroup.LayoutParams params;
    /**
     * Holds the last query in upper case; it starts empty, which means every product is shown.
     */
    private CharSequence charSequence;

    public FrazioniProductAdapter(Context mContext, ArrayList<Prodotto> prodotti, Listino listino, int width, View.OnClickListener clickProduct) {
        this.mContext = mContext;
        this.prodotti = prodotti;
        this.listino = listino;
        this.filtered = new ArrayList<>(prodotti);
        this.clickProduct = clickProduct;
        this.params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.charSequence = "";
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_prodotto, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Returns null when the position is at or past the end of the filtered list.
     */
    public Prodotto getItem(int position) {
        if (position < filtered.size())
            return filtered.get(position);
        else
            return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Prodotto item = getItem(position);
        if (item == null) {
            return;
        }

        holder.imgProd.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
        // The icon view is used as a strip of the dark primary colour, 10 pixels tall.
        // requestLayout applies the changed height.
        holder.imgProd.getLayoutParams().height = 10;
        holder.imgProd.requestLayout();

        holder.labelTitolo.setText(org.apache.commons.lang3.StringUtils.capitalize(item.getDescrizioneScontrino().toLowerCase(Locale.getDefault())));
        // The price is shown only when it is non-zero and the sale type is not LIBERO. It is
        // formatted with the price list's decimal count. Otherwise it is made INVISIBLE rather
        // than GONE, so the card keeps its space.
        if (item.getPrice() != 0 && !item.getTipoDiVendita().equals(VenditaProdottoType.LIBERO)) {
            holder.txtCurrency.setText(DigitUtils.currencySymbol());
            holder.labelPrezzo.setText(Utils.customDecimalFormat(item.getPrice(), listino.getDecimali()));
            holder.llPrezzo.setVisibility(View.VISIBLE);
        } else {
            holder.llPrezzo.setVisibility(View.INVISIBLE);
        }

        holder.llMain.setLayoutParams(params);

        holder.llMain.setOnClickListener(this.clickProduct);

        // The click listener reads the product from this tag.
        holder.llMain.setTag(item);
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    /**
     * Upper-cases the query with the default locale, then keeps the products whose description or
     * code contains it as stored, without changing their case. For example, "cola" becomes "COLA"
     * and matches a description that contains "COLA". An empty query restores the full list. The
     * same filtered list object is cleared and refilled, and the whole view is redrawn.
     */
    public void filterArray(CharSequence newString) {
        charSequence = newString.toString().toUpperCase(Locale.getDefault());
        filtered.clear();
        if (!charSequence.toString().isEmpty()) {
            filtered.addAll(MOrderController.filterItems(prodotti, prodotto -> prodotto.getDescrizione().contains(charSequence) || prodotto.getCodice().contains(charSequence)));
        } else {
            filtered.addAll(prodotti);
        }

        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgProd;
        private final LinearLayout llPrezzo;
        private final AppCompatTextView labelPrezzo;
        private final AppCompatTextView txtCurrency;
        private final AppCompatTextView labelTitolo;

        private final CardView llMain;
        public ViewHolder(@NonNull View view) {
            super(view);
            this.imgProd = view.findViewById(R.id.icona);
            this.llPrezzo = view.findViewById(R.id.llPrezzo);
            this.labelPrezzo = view.findViewById(R.id.sovraprezzo);
            this.txtCurrency = view.findViewById(R.id.txtCurrency);
            this.labelTitolo = view.findViewById(R.id.titolo);
            this.llMain = view.findViewById(R.id.llItemProdottoSezione);
        }
    }
}
