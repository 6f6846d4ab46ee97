/*
 * A button for one menu section, showing its trimmed description in white on a selector
 * background, with a list icon on the left when the section has extras. The section is stored as
 * the tag so a click handler can read it back. The size comes from the column count, the tablet
 * flag and mainLayout's current width or height.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;

public class ButtonSezione extends AppCompatButton {
    public ButtonSezione(Context context, SezioneMenu sezioneMenu, int numberColumn, int widthParent, LinearLayout mainLayout) {
        super(context);
        setText(sezioneMenu.getDescrizione().trim());

        setSelected(false);
        //Params
        LinearLayout.LayoutParams params;
        // Two columns give a full-width button whose height is 45% of mainLayout's width minus 2;
        // for example, width 400 gives 178. Otherwise the height is mainLayout's height minus 2,
        // and tablets also get weight 1 with width widthParent - 3. In every case mainLayout's
        // size is read at the moment the button is built.
        if (numberColumn == 2) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (mainLayout.getWidth() * 45) / 100 - 2);
            setTextSize(17);
            params.setMargins(1, 0, 1, 0);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                params = new LinearLayout.LayoutParams(widthParent - 3, mainLayout.getHeight() - 2);
                params.weight = 1;
                setTextSize(18);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainLayout.getHeight() - 2);
                setTextSize(13);
            }
            setMinWidth(widthParent - 2);
            params.setMargins(2, 0, 2, 0);
        }
        setMaxLines(2);
        setTextColor(Color.WHITE);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        setPadding(6, 3, 6, 3);
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_toolbar_button, context.getTheme()));
        // The list icon goes to the left of the text, and its bounds come from the drawable's own
        // size.
        if (sezioneMenu.hasExtra()) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list, 0, 0, 0);
        }
        // Set Tag
        setTag(sezioneMenu);
    }
}
