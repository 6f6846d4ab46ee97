/*
 * Fills a grid with one ViewCfPos tile for each POS configuration and records the one the user
 * taps. Tapping close leaves the selection null. Callers read getSelected after dismissal.
 */
package it.brasabex.mobipos_order.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.UIController;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.gui.ViewCfPos;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;

import java.util.List;

public class ChoosePosDialog extends BasicDialog {
    private final List<AbstractPosCF> listPos;
    private AbstractPosCF selected;
    private GridLayout gridpos;
    private ImageButton close;

    public ChoosePosDialog(Context context, List<AbstractPosCF> listPos) {
        super(context);
        this.listPos = listPos;
    }

    @Override
    protected void bindView() {
        gridpos = findViewById(R.id.gridPos);
        close = findViewById(R.id.close);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.dialog_pos_choose);
        View.OnClickListener listener =   v -> {
            // Cleared first so that any view that is not a tile, such as close, gives a null
            // result.
            selected = null;
            if(v instanceof ViewCfPos){
                ViewCfPos vp = (ViewCfPos) v;
                selected = vp.getPos();
            }
            dismiss();
        };
        close.setOnClickListener(listener);

        // Tiles are added 100 ms after creation. Each width is the screen width divided by the
        // column count, then minus 20. For example, 1080 over 3 columns gives 340. The context
        // must be an Activity for the cast.
        gridpos.postDelayed(() -> {
            int cwidth = UIController.getDimensioneWidth((Activity) getMContext()) / gridpos.getColumnCount()-20;
            for (AbstractPosCF p: listPos) {
                gridpos.addView(new ViewCfPos(getMContext(),p,cwidth,listener));
            }
        },100);

    }

    public AbstractPosCF getSelected() {
        return selected;
    }
}
