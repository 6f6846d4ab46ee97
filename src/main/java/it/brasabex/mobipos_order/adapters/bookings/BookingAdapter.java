package it.brasabex.mobipos_order.adapters.bookings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for online bookings. It keeps the full list plus a filtered view, and tracks one
 * selected row by its position in the filtered list. Row clicks are forwarded to the caller's
 * listener after the selection is updated.
 */
public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private final ArrayList<BookingOnline> bookings;
    private ArrayList<BookingOnline> filtered;
    private final View.OnClickListener handler;
    private int selected;
    private CharSequence charSequence = "";

    public BookingAdapter(Context context, ArrayList<BookingOnline> items, View.OnClickListener handler) {
        // Store the context and list of items
        this.mContext = context;
        // Until filterArray runs, filtered is the same list object as bookings, not a copy.
        this.bookings = items;
        this.filtered = items;
        this.handler = handler;
        // -1 means no row is selected. getItem returns null for it.
        this.selected = -1;
    }

    /**
     * Returns null for any position outside the filtered list, including -1, so callers must check
     * the result.
     */
    public BookingOnline getItem(long position) {
        if (position >= 0 && position < getItemCount())
            return filtered.get(((int) position));
        return null;
    }

    public BookingOnline getSelected() {
        // Selection is a position in the filtered list; filterArray moves it with the booking.
        return getItem(this.selected);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflate the cell layout (item_booking.xml)
        View cellView = inflater.inflate(R.layout.item_booking, parent,
                false);
        return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder myViewHolder, int position) {
        // Update the UI elements with data at the current position
        // in the items list and click listener
        BookingOnline item = getItem(position);
        if (item == null)
            return;

        try {
            myViewHolder.txtCliente.setText(item.getPrenotazione());
            myViewHolder.txtAcconto.setText(item.getAcconto() > 0 ? String.format(Locale.getDefault(), "%s : %s %s", mContext.getString(R.string.acconto), Utils.decimalFormat(item.getAcconto()), DigitUtils.currencySymbol()) : "");
            myViewHolder.llRow.setBackgroundColor(ContextCompat.getColor(mContext, position == selected ? R.color.selectedRow : R.color.White));
            myViewHolder.llRow.setOnClickListener(this);
            // onClick reads this tag back as the newly selected position.
            myViewHolder.llRow.setTag(position);

            // The dates are parsed only for their day names. If parsing fails, the exception is
            // logged and the fields below are not bound for this row.
            Date date = DateController.getInternationalPatternData().parse(item.getDataInizio());
            Date date2 = DateController.getInternationalPatternData().parse(item.getDataFine());
            String orario = DateController.toDayName(date) + " " + DateController.getInstance(mContext).toCurrentPatternDataNoYear(item.getDataInizio()) + " " + DateController.getInstance(mContext).toCurrentPatternHourNoSec(item.getOraInizio()) + " - " + DateController.getInstance(mContext).toCurrentPatternHourNoSec(item.getOraFine());
            // A same-day booking shows "<day> <date> <start> - <end>". When the start and end
            // dates differ, both sides get their own day name and date.
            if (!item.getDataInizio().equals(item.getDataFine()))
                orario = DateController.toDayName(date) + " " + DateController.getInstance(mContext).toCurrentPatternDataNoYear(item.getDataInizio()) + " " + DateController.getInstance(mContext).toCurrentPatternHourNoSec(item.getOraInizio()) +
                        " - " + DateController.toDayName(date2) + " " + DateController.getInstance(mContext).toCurrentPatternDataNoYear(item.getDataFine()) + " " + DateController.getInstance(mContext).toCurrentPatternHourNoSec(item.getOraFine());
            myViewHolder.txtOrario.setText(orario);
            // Cleared first because the holder may be recycled from a row that listed tables.
            myViewHolder.txtTavoli.setText("");
            if (!item.getIdTavoli().isEmpty())
                myViewHolder.txtTavoli.setText(String.format(Locale.getDefault(), "%s : %s", "T", Utils.joinString(",", DBHandler.getInstance(mContext).getTavoliById(item.getIdTavoli()), Tavolo::getDescrizione)));

            switch (item.getSorgente()) {
                case PLATEFORM:
                    myViewHolder.iconSorgent.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_platform, mContext.getTheme()));
                    break;
                default:
                    myViewHolder.iconSorgent.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_launcher, mContext.getTheme()));
                    break;
            }

        } catch (ParseException e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicking the selected row again clears the selection. Both the old and new rows are
        // refreshed so only one stays highlighted.
        int lastSelect = this.selected;
        this.selected = ((int) view.getTag());
        if (lastSelect == this.selected)
            this.selected = -1;
        notifyItemChanged(lastSelect);
        notifyItemChanged(this.selected);

        if (handler != null)
            handler.onClick(view);
    }

    @Override
    public int getItemCount() {
        // Return the size of your items list
        return filtered != null ? this.filtered.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the item id
        return (position);
    }

    public void filterArray(CharSequence charSequence) {
        // Filtering always restarts from the full bookings list. A booking matches if its name
        // contains the text, ignoring case, or if its phone number contains the text. The selected
        // booking keeps its selection at its new position, or loses it when filtered out.
        BookingOnline selectedBooking = getSelected();
        this.charSequence = charSequence;
        this.filtered = Utils.filterItems(this.bookings, booking ->
        {
            return booking.getPrenotazione().toUpperCase().contains(this.charSequence.toString().toUpperCase(Locale.getDefault())) ||
                    booking.getCellulare().toUpperCase().contains(charSequence);
        });
        this.selected = this.filtered.indexOf(selectedBooking);
        this.notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView txtCliente;
        private final AppCompatTextView txtTavoli;
        private final AppCompatTextView txtAcconto;
        private final AppCompatTextView txtOrario;
        private final LinearLayout llRow;
        private final ImageView iconSorgent;

        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that
            // can be used to access the context from any ViewHolder
            // instance.
            super(itemView);
            txtCliente = (AppCompatTextView) itemView.findViewById(R.id.txtCliente);
            txtTavoli = (AppCompatTextView) itemView.findViewById(R.id.txtTavoli);
            txtAcconto = (AppCompatTextView) itemView.findViewById(R.id.txtAcconto);
            txtOrario = (AppCompatTextView) itemView.findViewById(R.id.txtOrario);
            llRow = (LinearLayout) itemView.findViewById(R.id.llRow);
            iconSorgent = (ImageView) itemView.findViewById(R.id.iconSorgent);
        }
    }
}
