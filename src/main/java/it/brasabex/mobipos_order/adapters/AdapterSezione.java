/*
 * Shows menu sections as rows, each with the section description and an extra button, and routes
 * taps to one of two listeners that are set after construction. Both the row and the button use
 * the adapter as their click listener and carry their position as a tag. onClick therefore tells
 * them apart by view id, and the handler that receives the tap reads the tag to find the section.
 * The button is shown only for sections that report extras.
 */
package it.brasabex.mobipos_order.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;

import java.util.ArrayList;

public class AdapterSezione extends RecyclerView.Adapter<AdapterSezione.ViewHolder> implements View.OnClickListener {

    private final Context mContext;

    /**
     * Held by reference; getItemCount reads its size on each call, so changes show after a notify
     * call.
     */
    private final ArrayList<SezioneMenu> sezioneMenus;

    private View.OnClickListener handlerSezione,
            handlerExtra;

    public AdapterSezione(Context context, ArrayList<SezioneMenu> sezioneMenus) {
        this.mContext = context;
        // Both handlers start unset, so taps are ignored until the setters are called.
        this.handlerSezione = this.handlerExtra = null;
        this.sezioneMenus = sezioneMenus;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_sezione_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SezioneMenu s = getItem(position);
        if (s == null) return;
        holder.desc.setText(s.getDescrizione());
        // The same position goes on both views so either handler can find the section from the
        // tapped view.
        holder.btExtra.setTag(position);
        holder.ll.setTag(position);
        holder.ll.setOnClickListener(this);
        holder.btExtra.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space, so descriptions stay aligned
        // whether or not a section has extras.
        holder.btExtra.setVisibility(s.hasExtra() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHandlerSezione(View.OnClickListener handlerSezione) {
        this.handlerSezione = handlerSezione;
    }

    public void setHandlerExtra(View.OnClickListener handlerExtra) {
        this.handlerExtra = handlerExtra;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; views with any other id are ignored.
        if (v.getId() == R.id.btExtra) {
            if (handlerExtra != null) handlerExtra.onClick(v);
        } else if (v.getId() == R.id.ll) {
            if (handlerSezione != null) handlerSezione.onClick(v);
        }

    }

    private SezioneMenu getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return sezioneMenus.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return sezioneMenus.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView desc;
        private final ImageButton btExtra;
        private final LinearLayout ll;

        public ViewHolder(View view) {
            super(view);

            desc = view.findViewById(R.id.txtSezione);
            ll = view.findViewById(R.id.ll);
            btExtra = view.findViewById(R.id.btExtra);
        }
    }
}
