/*
 * Shows a searchable list of variants and ingredients, each marked positive, negative or
 * unchecked, and refuses changes that push the marked total past a fixed amount. A click on the
 * plus or minus button goes through onClick to updateCheckItem, which also keeps countLessVarianti
 * current. The total from getTotaleVariantiSelected is then checked against importoVariante, and a
 * failing change is rolled back with a warning. varianti is the full list and filtered is rebuilt
 * from it by filterArray; every position used in binding and clicks indexes filtered. The edit
 * button opens a dialog that can change the quantity or delete a personalised entry.
 */
package it.brasabex.mobipos_order.adapters.extra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.EditRowVarianteDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.extra.VariantiIngredienti;
import it.brasabex.mobipos_order.models.menu.ItemCfFrazVar;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VariantiIngredientiAdapter extends RecyclerView.Adapter<VariantiIngredientiAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    /**
     * Full list, and the same object the caller passed in. addItem, removeItem and updateItems
     * change it in place, and the caller sees those changes.
     */
    private final ArrayList<VariantiIngredienti> varianti;
    /**
     * Rows on screen. It is rebuilt from varianti by each filterArray call.
     */
    private ArrayList<VariantiIngredienti> filtered;
    private final View.OnClickListener handler;
    private final DBHandler dbHandler;
    /**
     * Limit for the marked total. A change is undone when Utils.substract(importoVariante, -total)
     * is below zero.
     */
    private final double importoVariante;
    /**
     * Fraction settings that scale each total. When this is null, or its confVariante is not 1,
     * totals are used unscaled.
     */
    private final ItemCfFrazVar cf;
    /**
     * Counts items with a positive amount and isNegativa that are checked NEGATIVE. It changes
     * through updateCheckItem and is recounted by updateItems.
     */
    private int countLessVarianti;
    private CharSequence charSequence;
    /**
     * Position in filtered whose button is clicked on its next bind, or -1 for none. addItem sets
     * it and onClick clears it.
     */
    private int performClick;
    /**
     * When false, the amount text is left empty on every row.
     */
    private boolean isShowTotale;

    public VariantiIngredientiAdapter(Context context, ArrayList<VariantiIngredienti> array, View.OnClickListener currentContext, ItemCfFrazVar cf, double importo, boolean isShowTotale) {
        this.charSequence = "";
        this.countLessVarianti = 0;
        this.mContext = context;
        this.varianti = array;
        // Starts as an unfiltered copy; filtering only happens once filterArray is called.
        this.filtered = new ArrayList<>(array);
        this.cf = cf;
        this.dbHandler = DBHandler.getInstance(context);
        this.handler = currentContext;
        this.importoVariante = importo;
        this.performClick = -1;
        this.isShowTotale = isShowTotale;
    }

    /**
     * Copies the check state of the currently checked items onto the matching entries of the new
     * list. Matching uses the id together with the personalised flag. A checked item with no match
     * loses its selection, and countLessVarianti is recounted from the copied states.
     */
    public void updateItems(ArrayList<VariantiIngredienti> array) {
        // The current states are read before varianti is replaced, because getCheckItems reads
        // varianti.
        ArrayList<VariantiIngredienti> items = getCheckItems();
        countLessVarianti = 0;
        for (VariantiIngredienti variantiSelected : items) {
            for (VariantiIngredienti variante : array) {
                // A match needs both the id and the personalised flag, so a personalised entry and
                // a standard one with the same id do not share a state.
                if (variante.getId() != variantiSelected.getId() || variante.isPersonalizzata() != variantiSelected.isPersonalizzata())
                    continue;

                variante.setCheckType(variantiSelected.getCheckType());
                if (variante.getImporto() > 0 && variante.isNegativa() && variante.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE))
                    countLessVarianti++;
                // Only the first matching entry of the new list takes the state.
                break;
            }
        }
        // Clearing and refilling keeps the same list object the caller holds.
        varianti.clear();
        varianti.addAll(array);
        // Reapplies the last search text. Checked items pass any filter, so the restored
        // selections stay visible.
        this.filterArray(this.charSequence);
    }

    /**
     * pos indexes filtered. Only items with a positive amount that can be negative change the
     * counter. For example, NEGATIVE to UNCHECK lowers it by one, and UNCHECK to NEGATIVE raises
     * it by one.
     */
    public void updateCheckItem(int pos, VariantiIngredienti.CheckType check) {
        VariantiIngredienti item = filtered.get(pos);

        if (item.getImporto() > 0 && item.isNegativa()) {
            if (item.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE) && !check.equals(VariantiIngredienti.CheckType.NEGATIVE))
                countLessVarianti--;
            else if (check.equals(VariantiIngredienti.CheckType.NEGATIVE))
                countLessVarianti++;
        }

        item.setCheckType(check);
        this.notifyItemChanged(pos);
    }

    public void addItem(VariantiIngredienti item) {
        this.varianti.add(item);
        this.filterArray(this.charSequence);
        // Marks the new item for an automatic click on its next bind. If the current filter hides
        // it, indexOf gives -1 and no click happens.
        performClick = filtered.indexOf(item);
    }

    public void removeItem(VariantiIngredienti item) {
        this.varianti.remove(item);
        this.filterArray(this.charSequence);
    }

    @NonNull
    @Override
    public VariantiIngredientiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        // Inflate the cell layout (item_dialog_varianti.xml)
        View cellView = inflater.inflate(R.layout.item_dialog_varianti,
                parent, false);
        return new VariantiIngredientiAdapter.ViewHolder(cellView);
    }

    public VariantiIngredienti getItem(long position) {
        // Positions at or past the end of filtered give null.
        if (position < getItemCount())
            return this.filtered.get(((int) position));
        return null;
    }

    /**
     * Both lists are sorted, so the order survives the next filterArray call.
     */
    public void sortArray(Comparator<VariantiIngredienti> comparator) {
        Collections.sort(filtered, comparator);
        Collections.sort(varianti, comparator);
        this.notifyDataSetChanged();
    }

    public ArrayList<VariantiIngredienti> getCheckItems() {
        // Any state other than UNCHECK counts as checked.
        ArrayList<VariantiIngredienti> itemChecked = Utils.filterItems(this.varianti, variantiIngredienti -> !variantiIngredienti.getCheckType().equals(VariantiIngredienti.CheckType.UNCHECK));
        // Sorts checked items by CheckType ordinal, highest first.
        Collections.sort(itemChecked, (a, b) -> Integer.compare(b.getCheckType().ordinal(), a.getCheckType().ordinal()));
        return itemChecked;
    }

    @Override
    public void onBindViewHolder(@NonNull VariantiIngredientiAdapter.ViewHolder myViewHolder, int position) {

        VariantiIngredienti item = getItem(position);
        if (item == null)
            return;

        myViewHolder.txtVariante.setText(String.format("%sx %s", item.getQty(), item.getDescrizione()));

        switch (item.getCheckType()) {
            case UNCHECK:
                myViewHolder.btNegative.setActivated(false);
                myViewHolder.btPositive.setActivated(false);
                break;
            case NEGATIVE:
                myViewHolder.btNegative.setActivated(true);
                myViewHolder.btPositive.setActivated(false);
                break;
            case POSITIVE:
                myViewHolder.btNegative.setActivated(false);
                myViewHolder.btPositive.setActivated(true);
                break;
        }

        // Views are reused, so colour, text and text colour are reset before the conditional
        // styling below.
        myViewHolder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        myViewHolder.txtImporto.setText(isShowTotale ? Utils.decimalFormat(item.getImporto()) : "");
        myViewHolder.txtImporto.setTextColor(mContext.getResources().getColorStateList(R.color.text_disabled, mContext.getTheme()));
        // A nonzero item that can be negative shows the marker. When it is marked NEGATIVE, the
        // row is highlighted and its amount is shown with a minus sign in dark red.
        if (item.getImporto() != 0 && item.isNegativa()) {
            myViewHolder.txtNegativa.setVisibility(View.VISIBLE);
            if (item.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE)) {
                myViewHolder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selectedRow));
                myViewHolder.txtImporto.setText(isShowTotale ? String.format("-%s", Utils.decimalFormat(item.getImporto())) : "");
                myViewHolder.txtImporto.setTextColor(ContextCompat.getColor(mContext, R.color.DarkRed));
            }
        } else
            myViewHolder.txtNegativa.setVisibility(View.INVISIBLE);
        myViewHolder.txtImporto.setEnabled(item.isChecked());

        myViewHolder.btNegative.setOnClickListener(this);
        myViewHolder.btPositive.setOnClickListener(this);
        // Tags hold the filtered position, which onClick reads back.
        myViewHolder.btPositive.setTag(position);
        myViewHolder.btNegative.setTag(position);

        myViewHolder.btNegative.setOnClickListener(this);
        myViewHolder.btPositive.setOnClickListener(this);
        myViewHolder.btPositive.setTag(position);
        myViewHolder.btNegative.setTag(position);

        // Quantity can be edited only on checked or personalised items.
        myViewHolder.btEditQta.setEnabled(item.isChecked() || item.isPersonalizzata());
        myViewHolder.btEditQta.setOnClickListener(this);
        myViewHolder.btEditQta.setTag(position);
        // The item type decides which buttons show: VARIANTE shows only plus, INGREDIENTE only
        // minus, and ALL and PERSONALIZZATA show both.
        switch (item.getType()) {
            case ALL:
                myViewHolder.btNegative.setVisibility(View.VISIBLE);
                myViewHolder.btPositive.setVisibility(View.VISIBLE);
                break;
            case VARIANTE:
                myViewHolder.btNegative.setVisibility(View.INVISIBLE);
                myViewHolder.btPositive.setVisibility(View.VISIBLE);
                break;
            case INGREDIENTE:
                myViewHolder.btNegative.setVisibility(View.VISIBLE);
                myViewHolder.btPositive.setVisibility(View.INVISIBLE);
                break;
            case PERSONALIZZATA:
                myViewHolder.btNegative.setVisibility(View.VISIBLE);
                myViewHolder.btPositive.setVisibility(View.VISIBLE);
                break;
        }
        // After 200 ms this clicks the new item's minus button if it can be negative, otherwise
        // its plus button. The click goes through onClick, so the total check applies to it too.
        if (performClick >= 0 && performClick == position)
            myViewHolder.row.postDelayed(() -> {
                if (item.isNegativa()) myViewHolder.btNegative.performClick();
                else myViewHolder.btPositive.performClick();
            }, 200);
    }

    @Override
    public void onClick(View view) {
        int position = ((int) view.getTag());
        VariantiIngredienti item = getItem(position);
        // Cleared first so that later binds do not repeat the automatic click.
        performClick = -1;
        if (view.getId() == R.id.btEditQta) {
            // Kept so the quantity can be restored if the dialog leaves it invalid or over the
            // limit.
            int qty = item.getQty();
            EditRowVarianteDialog dialog = new EditRowVarianteDialog(mContext, item);
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.isDeleted()) {
                    // The entry is removed from the list only after the database delete succeeds.
                    if (dbHandler.deleteVariantePersonalizzata(item.getId())) {
                        VariantiIngredientiAdapter.this.removeItem(item);
                        this.handler.onClick(view);
                    }
                } else {
                    // A quantity outside 1 to 99 is reverted.
                    if (item.getQty() <= 0 || item.getQty() > 99)
                        item.setQty(qty);
                    // Same limit check as for the buttons, but only the quantity is reverted.
                    if (Utils.substract(importoVariante, getTotaleVariantiSelected() * -1) < 0) {
                        item.setQty(qty);
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.canUpateVariante);
                    }
                    this.notifyItemChanged(position);
                    this.handler.onClick(view);
                }
            });
            dialog.show();
        } else if (view.getId() == R.id.btPositive || view.getId() == R.id.btNegative) {
            // Saved so the limit check can restore the previous state.
            VariantiIngredienti.CheckType oldCheck = item.getCheckType();
            VariantiIngredienti.CheckType checkType = R.id.btPositive == view.getId() ? VariantiIngredienti.CheckType.POSITIVE : VariantiIngredienti.CheckType.NEGATIVE;
            int qty = item.getQty();

            // Pressing the button that is already active unchecks the item. For example, a
            // POSITIVE item whose plus is pressed becomes UNCHECK.
            if (item.getCheckType().equals(checkType))
                this.updateCheckItem(position, VariantiIngredienti.CheckType.UNCHECK);
            else
                this.updateCheckItem(position, checkType);

            // Checked after the change. If it fails, both the state and the quantity go back.
            if (Utils.substract(importoVariante, getTotaleVariantiSelected() * -1) < 0) {
                this.updateCheckItem(position, oldCheck);
                item.setQty(qty);
                MessageController.generateMessage(mContext, DialogType.WARNING, R.string.canUpateVariante);
            }
        }
        // The handler is told about every click. For the edit button this call comes when the
        // dialog is shown, and the dismiss listener calls it again.
        handler.onClick(view);
    }

    /**
     * Sums over the full list, including rows hidden by the filter. POSITIVE adds the scaled
     * total. NEGATIVE subtracts it only when the item can be negative; otherwise it adds nothing.
     */
    public double getTotaleVariantiSelected() {
        double tot = 0.0;
        for (VariantiIngredienti variante : this.varianti) {
            if (variante.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE))
                tot += calculateTotVarianteWithFrazionamento(variante);
            else if (variante.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE) && variante.isNegativa())
                tot -= calculateTotVarianteWithFrazionamento(variante);
        }
        return tot;
    }

    private double calculateTotVarianteWithFrazionamento(VariantiIngredienti variante) {
        if (cf == null || cf.getConfVariante() != 1)
            return variante.getTotale();

        // The cast to double comes before the division, so the ratio keeps its fraction.
        double frazionato = ((double) cf.getFrazionato() / cf.getFrazionamento());
        // With a ratio of 0.5 and a total of 5.0, the value is 2.5. Case 1 rounds to 2.5, case 2
        // rounds half up to 3.0, and any other value rounds to 2.5 at two decimals.
        switch (cf.getConfArrondamento()) {
            case 1:
                return Precision.round(variante.getTotale() * frazionato, 1, BigDecimal.ROUND_HALF_UP);
            case 2:
                return Precision.round(variante.getTotale() * frazionato, 0, BigDecimal.ROUND_HALF_UP);
            default:
                return Precision.round(variante.getTotale() * frazionato, 2, BigDecimal.ROUND_HALF_UP);
        }
    }


    public int getCountLessVarianti() {
        return this.countLessVarianti;
    }

    @Override
    public int getItemCount() {
        // Return the size of your items list
        return this.filtered == null || this.filtered.isEmpty() ? 0 : this.filtered.size();
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the item id
        return position;
    }


    /**
     * An item matches if its description contains the upper-cased text, or if it is checked. The
     * description is not upper-cased, so the match is case-sensitive against it. Empty text
     * matches every item.
     */
    public void filterArray(CharSequence charSequence) {
        this.charSequence = charSequence;
        this.filtered = Utils.filterItems(this.varianti, variantiIngredienti -> variantiIngredienti.getDescrizione().contains(this.charSequence.toString().toUpperCase(Locale.getDefault())) || !variantiIngredienti.getCheckType().equals(VariantiIngredienti.CheckType.UNCHECK));
        this.notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView txtVariante;
        private final AppCompatTextView txtNegativa;
        private final AppCompatTextView txtImporto;
        private final LinearLayout row;
        private final AppCompatImageButton btEditQta;
        private final AppCompatImageButton btNegative;
        private final AppCompatImageButton btPositive;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            row = (LinearLayout) itemView.findViewById(R.id.rowVariante);
            txtVariante = (AppCompatTextView) itemView.findViewById(R.id.txtVariante);
            txtNegativa = (AppCompatTextView) itemView.findViewById(R.id.txtNegativo);
            txtImporto = (AppCompatTextView) itemView.findViewById(R.id.txtImporto);
            btEditQta = (AppCompatImageButton) itemView.findViewById(R.id.btEditQta);
            btNegative = (AppCompatImageButton) itemView.findViewById(R.id.btNegative);
            btPositive = (AppCompatImageButton) itemView.findViewById(R.id.btPositive);
        }
    }
}
