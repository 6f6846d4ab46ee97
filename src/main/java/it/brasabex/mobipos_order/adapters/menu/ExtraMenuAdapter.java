/*
 * Shows a filterable, checkable list of extra products with their prices for a menu section.
 * Typing a search term narrows the visible list, which is a second list over the same product
 * objects. Tapping a row toggles that product's checked flag, redraws the row and asks the
 * ICheckUpdate callback to refresh the total. getSelected then builds new SezioneProdotto entries
 * from every checked product in the full list, including ones hidden by the current filter.
 */
package it.brasabex.mobipos_order.adapters.menu;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.interfaces.ICheckUpdate;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.stream.Collectors;

public class ExtraMenuAdapter extends RecyclerView.Adapter<ExtraMenuAdapter.ViewHolder> implements View.OnClickListener {
    private final ArrayList<SezioneProdotto> prodotti;
    private final ICheckUpdate iCheckUpdate;
    /**
     * Visible rows; it starts as a shallow copy of prodotti, so both lists share the same
     * SezioneProdotto objects and a check made through one is seen through the other.
     */
    private ArrayList<SezioneProdotto> filter;

    public ExtraMenuAdapter(ArrayList<SezioneProdotto> prodotti, ICheckUpdate iCheckUpdate) {
        this.prodotti = prodotti;
        this.iCheckUpdate = iCheckUpdate;
        this.filter = new ArrayList<>(prodotti);
    }

    /**
     * Keeps the products whose lower-cased description contains the lower-cased text, e.g. "cola"
     * matches "Coca Cola". It uses streams only on API 24 and later and an equivalent loop before
     * that. An empty text matches everything, and prodotti itself is never changed.
     */
    public void filterItem(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filter = prodotti
                    .stream()
                    .filter(prodotto1 -> prodotto1.getProdotto().getDescrizione().toLowerCase(Locale.getDefault()).contains(text.toLowerCase()))
                    .collect(Collectors.toCollection(ArrayList::new));
        } else {
            final ArrayList<SezioneProdotto> arrayList = new ArrayList<>();
            for (SezioneProdotto prodotto1 : prodotti)
                if (prodotto1.getProdotto().getDescrizione().toLowerCase(Locale.getDefault()).contains(text.toLowerCase()))
                    arrayList.add(prodotto1);
            filter = new ArrayList<>(arrayList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filter.size();
    }

    /**
     * Returns null rather than throwing for a position outside the filtered list.
     */
    public SezioneProdotto getItem(int position) {
        if (position >= 0 && position < filter.size())
            return filter.get(position);
        else
            return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_menu_extra, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position indexes the filtered list, not prodotti.
        final SezioneProdotto item = getItem(position);
        if (item != null) {
            holder.txtProdotto.setText(org.apache.commons.lang3.StringUtils.capitalize(item.getProdotto().getDescrizione().toLowerCase(Locale.getDefault())));
            holder.checkBox.setChecked(item.isChecked());
            holder.txtImporto.setText(Utils.decimalFormat(item.getExtra()));

            // The row carries its adapter position so the shared onClick can find which item to
            // toggle.
            holder.rowSearchItem.setTag(position);
            holder.rowSearchItem.setOnClickListener(this);
        }
    }

    /**
     * Walks the full list, not the filtered one, so items checked before a search stays selected.
     * Each new entry is tied to the given section and flagged as an extra. Its quantity is at
     * least 1: a minimum sale quantity of 0 gives 1, and 3 gives 3.
     */
    public ArrayList<SezioneProdotto> getSelected(SezioneMenu sezioneMenu) {
        ArrayList<SezioneProdotto> list = new ArrayList<>();
        for (SezioneProdotto prodotto : prodotti) {
            if (prodotto.isChecked()) {
                SezioneProdotto sezioneProdotto = new SezioneProdotto(prodotto, prodotto.getnTurno());
                sezioneProdotto.setSezione(sezioneMenu);
                sezioneProdotto.setQty(Math.max(1, prodotto.getQtaMinVendita()));
                sezioneProdotto.setHasExtra(true);

                list.add(sezioneProdotto);
            }
        }

        return list;
    }

    /**
     * Flips the checked flag of the item at the filtered position, redraws only that row, then
     * asks the callback to recompute the total.
     */
    public void updateCheck(int position) {
        getItem(position).setChecked(!getItem(position).isChecked());
        notifyItemChanged(position);
        iCheckUpdate.updateTotale();
    }

    @Override
    public void onClick(View v) {
        updateCheck((int) v.getTag());
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, so it changes whenever the filter changes.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView txtProdotto;
        private final AppCompatTextView txtImporto;
        private final LinearLayout rowSearchItem;
        private final AppCompatCheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            this.txtProdotto = view.findViewById(R.id.txtProdotto);
            this.txtImporto = view.findViewById(R.id.txtImporto);
            this.rowSearchItem = view.findViewById(R.id.rowSearchItem);
            this.checkBox = view.findViewById(R.id.checkBox2);
        }
    }
}
