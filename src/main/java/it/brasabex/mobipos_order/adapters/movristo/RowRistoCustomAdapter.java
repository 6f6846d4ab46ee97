/*
 * Shows the movements of a restaurant order in a RecyclerView. The rows come from a TreeNode,
 * which is flattened into a list and sorted with TurnoComparator, so rows of the same turno sit
 * next to each other. Every change to the data rebuilds that sorted list from the tree, and a
 * single selected index into the list is kept. A click first moves the selection and then goes to
 * an optional outside listener. When turni are enabled, the adapter also feeds
 * RistoDecorationTurno with section data. In that mode a modifier row whose menu is not the row
 * above it gets a copy of that menu row drawn above it.
 */
package it.brasabex.mobipos_order.adapters.movristo;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import it.brasabex.utilslibrary.interfaces.IFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class RowRistoCustomAdapter extends RecyclerView.Adapter<RowRistoCustomAdapter.ViewHolder> implements View.OnClickListener, RistoDecorationTurno.SectionCallback {

    /**
     * Sorted flat copy of the tree's values. Adapter positions, the tags on rows and
     * listViewPosition all index this list, not the tree order.
     */
    private final ArrayList<MovimentoRisto> venbanList;
    private final TreeNode<MovimentoRisto> venbanRows;
    private View.OnClickListener handler;
    private final Context mContext;
    /**
     * The value -1 means no row is selected for listViewPosition and no turno is selected for
     * turno.
     */
    private int listViewPosition, turno;
    private boolean haveTurni;
    /**
     * Scale factor for text sizes and row sizes. The shown code only ever sets it to 1, which
     * gives rows 25dp tall with 3dp margins above and below.
     */
    private float textRowMulty;
    private LinearLayout.LayoutParams rowMainParam;
    /**
     * When false, bindView hides the totale and priceValue views in every row.
     */
    private final boolean isShowTotale;

    /**
     * haveTurni starts false, so section decoration stays off until resetMovimentiRisto enables
     * it.
     */
    public RowRistoCustomAdapter(Context c, TreeNode<MovimentoRisto> data, boolean isShowTotale) {
        this.mContext = c;
        this.venbanRows = data;
        this.listViewPosition = -1;
        this.venbanList = venbanRows.toValueList();
        Collections.sort(venbanList, new MovimentoRisto.TurnoComparator());
        this.turno = -1;
        this.haveTurni = false;
        this.textRowMulty = 1;
        rowMainParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(25 * textRowMulty));
        rowMainParam.setMargins(0, Utils.dpToPx(3 * textRowMulty), 0, Utils.dpToPx(3 * textRowMulty));
        this.isShowTotale = isShowTotale;
    }

    /**
     * Resets the tree in place, so the object returned by getTree stays the same. listViewPosition
     * is left as it is, so the selection now points at whichever row ends up at that index.
     */
    public void resetMovimentiRisto(TreeNode<MovimentoRisto> data, boolean haveTurni) {
        this.venbanRows.resetTree(data);
        this.venbanList.clear();
        this.venbanList.addAll(this.venbanRows.toValueList());
        Collections.sort(venbanList, new MovimentoRisto.TurnoComparator());
        this.haveTurni = haveTurni;
        this.turno = -1;
        this.textRowMulty = 1;
        rowMainParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(25 * textRowMulty));
        rowMainParam.setMargins(0, Utils.dpToPx(3 * textRowMulty), 0, Utils.dpToPx(3 * textRowMulty));
        this.notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected or the stored index is past the end, because getItem
     * checks the bounds.
     */
    public MovimentoRisto getMovimentoSelect() {
        return getItem(this.listViewPosition);
    }

    /**
     * Checks the tree rather than the sorted list.
     */
    public boolean isEmpty() {
        return this.venbanRows == null || this.venbanRows.isEmpty();
    }

    @Override
    public int getItemCount() {
        return this.venbanList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows the slot and not the movement when the list is
        // re-sorted.
        return position;
    }

    public MovimentoRisto getItem(int position) {
        return (position >= 0 && position < getItemCount()) ? this.venbanList.get(position) : null;
    }

    /**
     * Stores the turno in every case. Only when decoration is on does it move the selection to the
     * first row of that turno, found in tree order. If no row matches, the selection becomes -1.
     * The returned value is the selection index after the call.
     */
    public int updateTurno(int turno) {
        this.turno = turno;
        if (this.useDecoration()) {
            this.setSelection(this.findItemPos(t -> t.getnTurno() == turno));
            this.notifyDataSetChanged();
        }
        return getSelected();
    }

    @Override
    public boolean isTurnoSelected(int pos) {
        // Rows outside the list report turno -2, so they never match a real turno and never match
        // the -1 that means none.
        return getTurno(pos) == this.turno;
    }

    /**
     * Menu rows, and every row in turni mode, need a full refresh. Copies of a menu are drawn
     * inside other rows' llParent, and those copies show their own selected state. In other cases
     * only the old and the new row are rebound. On an empty tree the selection is forced back to
     * -1.
     */
    public void setSelection(int position) {
        int oldSelection = this.listViewPosition;
        this.listViewPosition = position;
        if (!isEmpty()) {
            MovimentoRisto mov = this.getItem(position);
            if ((mov != null && mov.getTipo().equalsIgnoreCase("ME")) || this.haveTurni)
                this.notifyDataSetChanged();
            else {
                this.notifyItemChanged(oldSelection);
                this.notifyItemChanged(position);
            }
        } else {
            this.listViewPosition = -1;
        }
    }

    public void setSelection(MovimentoRisto mov) {
        // Matches by id. If no row has that id, the current selection is left unchanged.
        int index = findItemPos(c -> c.getId() == mov.getId());
        if (index >= 0)
            setSelection(index);
    }

    /**
     * On an empty list this selects index -1 and so returns null.
     */
    public MovimentoRisto selectLast() {
        setSelection(this.getItemCount() - 1);
        return getMovimentoSelect();
    }

    /**
     * The filter runs over the tree and gives the first match in tree order. That value is then
     * looked up in the sorted list with indexOf. Example: tree order is [A turno 1, B turno 0] and
     * the sorted list is [B, A]. Filtering for turno 1 gives tree position 0, which is A, which is
     * list index 1.
     */
    public int findItemPos(IFilter<MovimentoRisto> filter) {
        int treePos = venbanRows.findPositionByFilter(filter);
        ArrayList<MovimentoRisto> treeList = venbanRows.toValueList();
        return (treePos >= 0 && treePos < treeList.size()) ? venbanList.indexOf(treeList.get(treePos)) : -1;
    }

    /**
     * Adds the movement to the tree and then re-sorts the whole list. The selection index is not
     * shifted, so it can end up on a different row.
     */
    public void add(MovimentoRisto mov) {
        this.venbanRows.addChild(mov);
        this.venbanList.clear();
        this.venbanList.addAll(this.venbanRows.toValueList());
        Collections.sort(venbanList, new MovimentoRisto.TurnoComparator());
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list. Changing it directly puts it out of step with the tree.
     */
    public ArrayList<MovimentoRisto> getItems() {
        return venbanList;
    }

    public TreeNode<MovimentoRisto> getTree() {
        return venbanRows;
    }

    public int getSelected() {
        return listViewPosition;
    }

    public void setItemClickListner(View.OnClickListener handler) {
        this.handler = handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.risto_listview_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem already does the bounds check, so a null here only skips binding.
        MovimentoRisto mov = getItem(position);
        if (mov != null) {
            this.bindView(holder, mov, mov.getnTurno(), position);
            if (this.haveTurni) {
                // Only modifier rows that have a row above them are checked for a repeated menu
                // header. bindView has already cleared llParent, so a recycled holder does not
                // keep an old header.
                if (position > 0 && mov.getTipo().equalsIgnoreCase("MR")) {
                    MovimentoRisto first = getItem(position - 1);
                    MovimentoRisto menu = getMenuByMovimento(mov, first);
                    if (menu != null && menu.getTipo().equalsIgnoreCase("ME")) {
                        // Index of the menu in the sorted list. It becomes the tag, so a click on
                        // the embedded copy selects the real menu row.
                        int indexMenu = getItems().lastIndexOf(menu);
                        holder.llParent.addView(crateParent(menu, mov.getnTurno()));
                        holder.llParent.setVisibility(View.VISIBLE);
                        holder.llParent.setOnClickListener(this);
                        holder.llParent.setTag(indexMenu);
                        holder.llParent.setSelected(indexMenu == this.listViewPosition);
                    }
                }
            }
        }
    }

    /**
     * Decides whether the modifier nodeChild needs its referenced menu drawn above it, with
     * nodeParent as the row just above. If the turno changes, the referenced row is always looked
     * up. In the same turno it is looked up when the row above is flagged isRowUpdateRif and is
     * not the referenced row. It is also looked up when the references differ and the row above is
     * neither the referenced row nor a modifier that shares the child's parent. Example: both rows
     * are MR with riferimento 7, so the method returns null and no header is added.
     */
    private MovimentoRisto getMenuByMovimento(MovimentoRisto nodeChild, MovimentoRisto nodeParent) {
        if (nodeChild.getnTurno() != nodeParent.getnTurno()) {
            TreeNode<MovimentoRisto> node = getTree().findNodeBy(c -> nodeChild.getRiferimento() == c.getId());
            return node.getValue();
        } else {
            if (nodeParent.isRowUpdateRif() && nodeParent.getId() != nodeChild.getRiferimento()) {
                TreeNode<MovimentoRisto> node = getTree().findNodeBy(c -> nodeChild.getRiferimento() == c.getId());
                return node.getValue();
            } else if (nodeParent.getRiferimento() != nodeChild.getRiferimento()) {
                if (nodeParent.isModifierType()) {
                    MovimentoRisto supMod = getTree().findNodeBy(c -> nodeParent.getRiferimento() == c.getId()).getValue();
                    if (supMod != null && supMod.getRiferimento() != nodeChild.getRiferimento()) {
                        TreeNode<MovimentoRisto> node = getTree().findNodeBy(c -> nodeChild.getRiferimento() == c.getId());
                        return node.getValue();
                    }
                    return null;
                } else if (nodeParent.getId() != nodeChild.getRiferimento()) {
                    TreeNode<MovimentoRisto> node = getTree().findNodeBy(c -> nodeChild.getRiferimento() == c.getId());
                    return node.getValue();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a detached row for the menu. Position -10 means bindView adds no click listener and
     * no tag, and the row can never match the selection, which is always -1 or more. Its
     * background shade follows the child's turno.
     */
    private View crateParent(MovimentoRisto parent, int turno) {
        View llParent = LayoutInflater.from(mContext).inflate(R.layout.risto_listview_row, null, false);
        bindView(new ViewHolder(llParent), parent, turno, -10);
        return llParent;
    }

    private void bindView(final ViewHolder holder, MovimentoRisto mov, int turno, int position) {
        // Holders are recycled, so every visual property is set again on each bind, including
        // clearing any embedded menu copy.
        holder.llParent.removeAllViews();
        holder.llParent.setVisibility(View.GONE);
        holder.descrizione.setTextSize(15 * textRowMulty);
        holder.rowMain.setLayoutParams(rowMainParam);
        holder.totale.setVisibility(isShowTotale ? View.VISIBLE : View.GONE);
        holder.priceValue.setVisibility(isShowTotale ? View.VISIBLE : View.GONE);
        holder.totale.setTextSize(16 * textRowMulty);
        holder.priceValue.setTextSize(16 * textRowMulty);
        holder.qty.setTextSize(14 * textRowMulty);
        holder.lblSconto.setTextSize(14 * textRowMulty);
        holder.discountValue.setTextSize(14 * textRowMulty);
        holder.descrizione.setEllipsize(TextUtils.TruncateAt.END);
        holder.descrizione.setSingleLine();
        holder.vSync.setVisibility(View.VISIBLE);
        setSyncState(holder.vSync, mov.getTrasmesso(), mov.getStampato());
        switch (mov.getTipo()) {
            case "MR":
                // A modifier with quantity 1 and no fraction shows four spaces instead of "1 x ",
                // which keeps the description column aligned.
                if (mov.getQty() == 1f && mov.getFrazioneMix().isEmpty())
                    holder.qty.setText(String.format("%4s", ""));
                else
                    holder.qty.setText(String.format("%s x ", mov.getQtyToPrint()));
                holder.descrizione.setText(String.format("*%s", mov.getDescrizioneProdotto()));
                holder.descrizione.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
                holder.descrizione.setTypeface(null, Typeface.NORMAL);
                holder.descrizione.setTextSize(13 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                break;
            case "I":
                holder.qty.setText("");
                holder.descrizione.setText(String.format("%4s%s", "", mov.getDescrizioneProdotto()));
                holder.descrizione.setTextColor(ContextCompat.getColor(mContext, R.color.colorIngreditiRow));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                break;
            case "C":
                holder.qty.setText("");
                holder.descrizione.setText(String.format("%4s%s", "", mov.getDescrizioneProdotto()));
                holder.descrizione.setTextColor(ContextCompat.getColor(mContext, R.color.colorCommentRow));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                break;
            case "V":
                holder.qty.setText("");
                holder.descrizione.setText(String.format("%4s%s", "", mov.getDescrizioneProdotto()));
                holder.descrizione.setTextColor(ContextCompat.getColor(mContext, R.color.colorVariantiRow));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                break;
            case "O":
                holder.qty.setText(String.format("%s x ", mov.getQtyToPrint()));
                holder.descrizione.setText(mov.getDescrizioneProdotto());
                holder.descrizione.setTextColor(ContextCompat.getColor(mContext, R.color.colorcoperti));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                break;
            case "ME":
                // menu rows hide the sync marker and are then shown like a product
                holder.vSync.setVisibility(View.INVISIBLE);
            case "P":
            default:
                holder.qty.setText(String.format("%s x ", mov.getQtyToPrint()));
                holder.descrizione.setText(mov.getDescrizioneProdotto());
                holder.descrizione.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
                holder.descrizione.setTypeface(null, Typeface.NORMAL);
                break;
        }
        // Rows alternate their activated look by turno: even turni are activated, odd ones are
        // not.
        holder.row.setActivated(turno % 2 == 0);
        holder.row.setSelected(this.listViewPosition == position);
        // Shows the discount line when the discounted price differs from the list price. Example:
        // qty 2, prezzo 5, prezzoScontato 4. priceValue shows 8 and totale shows 10 struck
        // through, both rounded half up to 2 decimals.
        if (mov.getPrezzoScontato() != mov.getPrezzo()) {
            holder.discountValue.setText(String.format("%s %%", Utils.decimalFormat(mov.getSconto())));
            holder.priceValue.setText(String.format("%s %s", Utils.decimalFormat(Precision.round(mov.getQty() * mov.getPrezzoScontato(), 2, BigDecimal.ROUND_HALF_UP)), DigitUtils.currencySymbol()));
            holder.totale.setText(String.format("%s %s", Utils.decimalFormat(Precision.round(mov.getQty() * mov.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP)), DigitUtils.currencySymbol()));
            if (mov.getTipo().equalsIgnoreCase("PR"))
                holder.lblSconto.setText(R.string.promo);
            else
                holder.lblSconto.setText(R.string.discount);
            holder.totale.setPaintFlags(holder.totale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.secondRow.setVisibility(View.VISIBLE);
        } else {
            holder.secondRow.setVisibility(View.GONE);
            // Resets all paint flags, which removes any strikethrough left by a discounted row
            // this holder showed before.
            holder.totale.setPaintFlags(0);
            if (mov.getTipo().equalsIgnoreCase("C"))
                holder.totale.setText("");
            else
                holder.totale.setText(String.format("%s %s", Utils.decimalFormat(mov.getTotale()), DigitUtils.currencySymbol()));
        }
        // Only real adapter positions get the click handler and the tag that onClick reads.
        if (position >= 0) {
            holder.row.setOnClickListener(this);
            holder.row.setTag(position);
        }
    }

    /**
     * The tag is either a row position or a menu index. The selection is updated before the
     * outside handler runs, so that handler can read getMovimentoSelect.
     */
    @Override
    public void onClick(View v) {
        setSelection((Integer) v.getTag());
        if (handler != null)
            handler.onClick(v);
    }

    @Override
    public boolean isSection(int pos) {
        // A section starts at the first row or where the turno differs from the row above. This
        // depends on the list being sorted by turno.
        MovimentoRisto current = getItem(pos);
        MovimentoRisto first = getItem(pos - 1);
        return first == null || current.getnTurno() != first.getnTurno();
    }

    @Override
    public int getTurno(int pos) {
        MovimentoRisto mov = getItem(pos);
        // -2 marks positions outside the list, kept apart from the -1 that turno uses for none.
        return mov != null ? mov.getnTurno() : -2;
    }

    @Override
    public String getSectionHeaderName(Context c, int pos) {
        MovimentoRisto mov = getItem(pos);
        // Turno 0 takes its label from the app configuration. Other turni get the localized word
        // followed by the number.
        if (mov != null)
            return mov.getnTurno() == 0 ? MobiOrderApp.getCf(c).getDescTurno0() : (c.getString(R.string.turno) + " " + mov.getnTurno());
        else
            return "";
    }

    @Override
    public boolean useDecoration() {
        return this.haveTurni;
    }

    /**
     * Caches the row's views. llParent is the container where a copy of the referenced menu row is
     * inserted.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout llParent;
        private final View vSync;
        private final TextView descrizione;
        private final TextView qty;
        private final TextView totale;
        private final LinearLayout secondRow;
        private final TextView lblSconto;
        private final TextView discountValue;
        private final TextView priceValue;
        private final LinearLayout row;
        private final LinearLayout rowMain;

        public ViewHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.llParent);
            vSync = itemView.findViewById(R.id.vSync);
            rowMain = itemView.findViewById(R.id.rowMain);
            descrizione = itemView.findViewById(R.id.descrizione);
            row = itemView.findViewById(R.id.row);
            qty = itemView.findViewById(R.id.qty);
            totale = itemView.findViewById(R.id.totale);
            secondRow = itemView.findViewById(R.id.secondRow);
            discountValue = itemView.findViewById(R.id.discountValue);
            priceValue = itemView.findViewById(R.id.priceValue);
            lblSconto = itemView.findViewById(R.id.lblSconto);
        }
    }

    /**
     * Red means not transmitted. Green means transmitted and printed. The movToTransmitt colour
     * means transmitted but not yet printed.
     */
    private void setSyncState(View v, boolean trasmesso, boolean stampato) {
        int color = R.color.movToTransmitt;
        if (!trasmesso)
            color = R.color.Red;
        else if (stampato)
            color = R.color.Green;
        v.setBackgroundColor(ContextCompat.getColor(mContext, color));
    }
}
