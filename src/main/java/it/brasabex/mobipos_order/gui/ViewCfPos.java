/*
 * Builds a clickable card for one POS configuration, showing its description and an icon and
 * colours chosen by its model. The card keeps the configuration so that a shared click listener
 * can read it back through getPos.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.utilslibrary.Utils;

public class ViewCfPos extends CardView {
    private final AbstractPosCF pos;
    private final ImageView imgPos;

    public ViewCfPos(Context context, AbstractPosCF pos, int maxWidth, View.OnClickListener listener) {
        super(context);
        View view = inflate(context, R.layout.item_cf_pos,this);
        setRadius(8);
        setElevation(4);

        // Fixed width maxWidth with content height and zero weight, so the cards keep equal widths
        // inside a LinearLayout. The margins are 10 dp converted to pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        lp.setMargins(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10));
        setLayoutParams(lp);

        TextView descPos = view.findViewById(R.id.descPos);
        imgPos = view.findViewById(R.id.imgPos);

        this.pos = pos;
        this.setOnClickListener(listener);

        descPos.setText(pos.getDescrizione());

        // NESSUNO only swaps the icon and keeps the card's default colours. BF_PAY gets a light
        // card with accent-coloured text, and every other model gets the reverse.
        switch(pos.getModello()) {
            case NESSUNO:
                imgPos.setImageResource(it.brasabex.guielementlibrary.R.drawable.ic_remove_20);
                break;
            case BF_PAY:
                imgPos.setImageResource(R.drawable.buffetti_finance);
                setCardBackgroundColor(ContextCompat.getColor(context, R.color.WhiteSmoke));
                descPos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            break;
            default:
                imgPos.setImageResource(R.drawable.ic_pos);
                setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                descPos.setTextColor(ContextCompat.getColor(context, R.color.WhiteSmoke));
                break;
        }
    }

    /**
     * Lets the click listener identify which configuration the clicked card stands for.
     */
    public AbstractPosCF getPos() {
        return pos;
    }
}
