/*
 * Lists the products chosen for a menu composition in a RecyclerView, one row per SezioneProdotto,
 * with a section heading wherever the section changes. orderItems sorts the shared list by section
 * ordering and rebinds every row; updateQty and orderItems(boolean) first change the quantity
 * multiplier or the turno-label flag and then go through the same path. Each bound row shows a
 * quantity and price scaled by the menu quantity, a colored sync strip and child rows built for
 * its associated movements. The listeners passed to the two setters are attached only to rows of
 * items that are not yet printed.
 */
package it.brasabex.mobipos_order.adapters.menu;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.evalue.VenditaProdottoType;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MenuComposizioneAdapter extends RecyclerView.Adapter<MenuComposizioneAdapter.ViewHolder> {

    /**
     * Held by reference from the constructor and handed out as-is by getItems, so callers share
     * this very list; their changes show up on the next orderItems or notify.
     */
    private final ArrayList<SezioneProdotto> items;
    private final MenuAbstract menu;
    private boolean editTurno;
    /**
     * Multiplier applied to each item's quantity and price, except for menu types 2 and 3.
     */
    private int qty;
    private String previousSezione = "";
    private View.OnClickListener handlerItem;
    private View.OnClickListener hadlerMovimento;

    /**
     * Returns null outside 0..size-1, so the position-1 lookup and stale positions yield null
     * instead of throwing.
     */
    public SezioneProdotto getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Both branches sort by getOrdinamento and are stable, so items of one section keep their
     * relative order; List.sort needs API 24. notifyDataSetChanged rebinds every row, which is
     * needed because a heading depends on the row above it.
     */
    public void orderItems() {
        this.previousSezione = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            items.sort(Comparator.comparing(prodotto -> prodotto.getSezione().getOrdinamento()));
        } else {
            Collections.sort(items, (prodotto, altroProdotto) -> Integer.compare(prodotto.getSezione().getOrdinamento(), altroProdotto.getSezione().getOrdinamento()));
        }
        notifyDataSetChanged();
    }

    /**
     * The flag drives the visibility of the turno label in every row, so a full resort and rebind
     * follows.
     */
    public void orderItems(boolean editTurno) {
        this.editTurno = editTurno;
        orderItems();
    }

    public MenuComposizioneAdapter(ArrayList<SezioneProdotto> items, int qty, MenuAbstract menu, boolean editTurno) {
        this.items = items;
        this.qty = qty;
        this.menu = menu;
        this.handlerItem = null;
        this.editTurno = editTurno;
        this.hadlerMovimento = null;
    }

    /**
     * Rebinds all rows so each quantity and price reflects the new multiplier.
     */
    public void updateQty(int qty) {
        this.qty = qty;
        orderItems();
    }

    @Override
    public MenuComposizioneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prodotto_sezione_menu, parent, false);
        return new MenuComposizioneAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MenuComposizioneAdapter.ViewHolder holder, int position) {
        SezioneProdotto item = this.getItem(position);
        if (item != null) {
            holder.txtIsExtra.setVisibility(item.hasExtra() ? View.VISIBLE : View.GONE);

            /*
             * Set Sezione
             * */
            holder.txtSezione.setVisibility(View.GONE);
            // The heading is hidden first because holders are recycled. It then shows on row 0 and
            // wherever the description differs, ignoring case, from the row above: sections A, A,
            // B show headings on rows 0 and 2.
            if (position == 0) {
                holder.txtSezione.setText(item.getSezione().getDescrizione());
                holder.txtSezione.setVisibility(View.VISIBLE);
            } else {
                int pos = position - 1;
                if (this.getItem(pos) != null) {
                    this.previousSezione = this.getItem(pos).getSezione().getDescrizione();
                    if (!previousSezione.equalsIgnoreCase(item.getSezione().getDescrizione())) {
                        holder.txtSezione.setText(item.getSezione().getDescrizione());
                        holder.txtSezione.setVisibility(View.VISIBLE);
                    }
                }
            }

            /*
             * Set Turno
             * */
            holder.txtTurno.setVisibility(editTurno ? View.VISIBLE : View.GONE);
            // Renders e.g. "T 2" for turno 2.
            holder.txtTurno.setText(String.format("T %s", item.getnTurno()));

            /*
             * Set sync state
             * */
            this.setSyncState(holder.vSync, item.isTrasmesso(), item.isStampato());

            previousSezione = item.getSezione().getDescrizione();

            holder.txtProdotto.setText(StringUtils.capitalize(item.getProdotto().getDescrizione().toLowerCase(Locale.getDefault())));
            double qtyItem = item.getQty();
            // Types 2 and 3 keep the item's own quantity. Other types multiply it: qty 3 and item
            // quantity 2 give 6, and a price of 1.50 then shows 9.00.
            if (menu.getTipoMenu() == 2 || menu.getTipoMenu() == 3) {
                qtyItem = (1 * qtyItem);
            } else {
                qtyItem = (qty * qtyItem);
            }
            // Weight-sold items show three decimals, rounded half up; other items are truncated by
            // the int cast, so 2.9 shows as 2.
            if (item.getProdotto().getTipoDiVendita().equals(VenditaProdottoType.PESO)) {
                holder.txtQty.setText(Utils.threeDecimalFormat(Precision.round(qtyItem, 3, BigDecimal.ROUND_HALF_UP)));
            } else {
                holder.txtQty.setText(String.valueOf((int) qtyItem));
            }
            holder.txtPrezzo.setText(Utils.decimalFormat(Precision.round((item.getPrezzo() * qtyItem), 2, BigDecimal.ROUND_HALF_UP)));

            // A recycled holder may still contain the movement views of another item.
            holder.itemMov.removeAllViews();
            for (MovimentoRisto mov : item.getMovimentiAssociati()) {
                // Stores the row's adapter position on each movement, which is also the tag of its
                // view, so the movement click handler can trace it back to its row.
                mov.setRiferimento(position);
                LinearLayout itemMov = createMovimento(holder.itemMov.getContext(), mov);
                // Printed items get no movement click listener, and llProdotto gets null, so
                // clicks on their rows do nothing.
                if (!item.isStampato()) {
                    itemMov.setOnClickListener(hadlerMovimento);
                }
                holder.itemMov.addView(itemMov);
            }

            // The tag lets handlerItem recover the position and call getItem.
            holder.llProdotto.setTag(position);
            holder.llProdotto.setOnClickListener(!item.isStampato() ? handlerItem : null);
        }
    }

    /**
     * Builds a vertical container with a 1dp light-gray separator above a horizontal row, and tags
     * the container with the movement. The description is indented by seven spaces ("%7s" of an
     * empty string). It is colored by type: "V", "I", or any other value. Only "V" adds a
     * right-hand total with the currency symbol. The description's weight of 1 takes the remaining
     * width, while the total wraps its content.
     */
    private LinearLayout createMovimento(Context context, MovimentoRisto mov) {
        LinearLayout itemContainer = new LinearLayout(context);
        AppCompatTextView txtMovimento = new AppCompatTextView(context);

        itemContainer.setOrientation(LinearLayout.VERTICAL);
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(1),
                0f
        ));
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.lightgray));
        itemContainer.addView(line);

        // These padding values are in raw pixels, not dp.
        itemContainer.setPadding(4, 3, 4, 3);
        txtMovimento.setText(String.format("%7s%s", "", mov.getDescrizioneProdotto()));
        if (mov.getTipo().equals("V")) {
            txtMovimento.setTextColor(ContextCompat.getColor(context, R.color.colorVariantiRow));
        } else if (mov.getTipo().equals("I")) {
            txtMovimento.setTextColor(ContextCompat.getColor(context, R.color.colorIngreditiRow));
        } else {
            txtMovimento.setTextColor(ContextCompat.getColor(context, R.color.colorCommentRow));
        }
        LinearLayout rowLayout = new LinearLayout(context);
        AppCompatTextView txtTotaleMovimento = new AppCompatTextView(context);
        rowLayout.addView(txtMovimento);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        txtMovimento.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));

        if (mov.getTipo().equals("V")) {
            txtTotaleMovimento.setText(String.format("%s %s", Utils.decimalFormat(mov.getTotale()), DigitUtils.currencySymbol()));
            txtTotaleMovimento.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.0f
            ));
            rowLayout.addView(txtTotaleMovimento);
        }
        itemContainer.addView(rowLayout);
        itemContainer.setTag(mov);
        return itemContainer;
    }

    /**
     * Not transmitted shows Red; transmitted and printed shows Green; transmitted but not printed
     * shows movToTransmitt.
     */
    private void setSyncState(View syncState, boolean sync, boolean stampato) {
        int color = !sync ? R.color.Red : (stampato ? R.color.Green : R.color.movToTransmitt);
        syncState.setBackgroundColor(ContextCompat.getColor(syncState.getContext(), color));
    }

    public ArrayList<SezioneProdotto> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void setHandlerMovimento(View.OnClickListener hadlerMovimento) {
        this.hadlerMovimento = hadlerMovimento;
    }

    public void setHandlerItem(View.OnClickListener handlerItem) {
        this.handlerItem = handlerItem;
    }

    /**
     * Caches the child views of item_prodotto_sezione_menu once per holder so binding does no
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View vSync;
        private final AppCompatTextView txtTurno;
        private final AppCompatTextView txtIsExtra;
        private final LinearLayout llProdotto;
        private final AppCompatTextView txtSezione;
        private final LinearLayout itemMov;
        private final AppCompatTextView txtProdotto;
        private final AppCompatTextView txtPrezzo;
        private final AppCompatTextView txtQty;

        public ViewHolder(View itemView) {
            super(itemView);
            this.vSync = itemView.findViewById(R.id.vSync);
            this.txtTurno = itemView.findViewById(R.id.txtTurno);
            this.txtIsExtra = itemView.findViewById(R.id.txtIsExtra);
            this.llProdotto = itemView.findViewById(R.id.llRowProdotto);
            this.txtSezione = itemView.findViewById(R.id.txtSezione);
            this.itemMov = itemView.findViewById(R.id.itemMov);
            this.txtQty = itemView.findViewById(R.id.txtQty);
            this.txtProdotto = itemView.findViewById(R.id.txtProdotto);
            this.txtPrezzo = itemView.findViewById(R.id.txtPrezzo);
        }
    }
}
