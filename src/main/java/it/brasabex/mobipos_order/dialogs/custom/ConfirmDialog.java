/*
 * A confirmation dialog with a title, a subtitle, an optional icon or close icon, and up to three
 * buttons. Callers set the text and buttons through the setters before showing it. The setters
 * only store values and build the button views. onCreate, which runs on first show, copies the
 * text into the layout and adds the buttons in the order cancel, negative, positive. Every button
 * and the close icon lead to onClick, which runs the matching listener by tag and then dismisses.
 */
package it.brasabex.mobipos_order.dialogs.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.flexbox.FlexboxLayout;

import it.brasabex.mobipos_order.R;
import it.brasabex.utilslibrary.Utils;

public class ConfirmDialog extends BasicDialog implements View.OnClickListener {

    private AppCompatTextView txtTitle;
    private AppCompatTextView txtSubtitle;
    private FlexboxLayout linearButton;
    private LinearLayout secondLlButton;
    private ImageView imageView;

    /**
     * Stored here and applied only in onCreate, so changes made after the dialog is created do not
     * reach the screen.
     */
    private String title;
    private String subtitle;

    private View.OnClickListener positiveListner;
    private View.OnClickListener negativeListner;
    private View.OnClickListener cancelListner;
    private AppCompatButton btPositive;
    private AppCompatButton btNegative;
    private AppCompatButton btCancel;
    /**
     * -1 means no image: onCreate then hides the image view, unless the close icon is enabled,
     * which takes priority.
     */
    private int idImage;
    private boolean closeButton;
    /**
     * Button text size in sp, since setTextSize(float) uses sp: 14, or 20 when the isTablet
     * boolean resource is true.
     */
    private float textSize;

    /**
     * The main constructor, which all others delegate to. The text size is fixed once here from
     * the given context's resources.
     */
    public ConfirmDialog(Context context, String title, String subtitle, int id, boolean closeButton) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        this.idImage = id;
        this.closeButton = closeButton;
        this.textSize = 14f;
        if (context.getResources().getBoolean(R.bool.isTablet))
            this.textSize = 20f;
    }

    public ConfirmDialog(Context context, String title, String subtitle, int id) {
        this(context, title, subtitle, id, false);
    }

    /**
     * Title/Subtitle solo con testo
     *
     * @param context      Contesto in cui usare la dialog
     * @param title        Titolo della Dialog
     * @param subtitle     Sottotitolo della Dialog
     * @param closeButton  Icona per la chiusura
     */
    public ConfirmDialog(Context context, String title, String subtitle, boolean closeButton) {
        this(context, title, subtitle, -1, closeButton);
    }

    /**
     * Solo titolo
     *
     * @param context Contesto in cui usare la dialog
     * @param title   Titolo della Dialog
     */
    public ConfirmDialog(Context context, String title) {
        this(context, title, "", -1);
    }

    /**
     * Dialog vuota
     *
     * @param context Contesto in cui usare la dialog
     */
    public ConfirmDialog(Context context) {
        this(context, "", "");
    }

    /**
     * Dialog con titolo e sottotitolo da risorse
     *
     * @param context         Contesto in cui usare la dialog
     * @param id_string_title Risorsa R.string.id_risorsa del titolo
     * @param subtitle        Risorsa R.string.id_risorsa del sottotitolo
     */
    public ConfirmDialog(Context context, int id_string_title, int subtitle) {
        this(context, context.getString(id_string_title), context.getString(subtitle), -1);
    }

    /**
     * Dialog con titolo e sottotitolo
     *
     * @param context  Contesto in cui usare la dialog
     * @param title    Titolo della Dialog
     * @param subtitle Sottotitolo della Dialog
     */
    public ConfirmDialog(Context context, String title, String subtitle) {
        this(context, title, subtitle, -1);
    }

    /**
     * Dialog con solo titolo da risorsa
     *
     * @param context Contesto in cui usare la dialog
     * @param id      Risorsa R.string.id_risorsa
     */
    public ConfirmDialog(Context context, int id) {
        this(context, context.getString(id), "", -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_confirm);

        txtTitle.setText(this.title);
        txtSubtitle.setText(this.subtitle);

        // The close icon and a normal image share one view, so when closeButton is set, idImage is
        // ignored.
        if (!this.closeButton) {
            int id = this.idImage;
            if (id != -1)
                this.imageView.setImageResource(id);
            else
                this.imageView.setVisibility(View.GONE);
        } else {
            this.imageView.setVisibility(View.VISIBLE);
            // The close graphic is set as the background, not the image source. Its clicks reach
            // onClick, which ends by dismissing.
            this.imageView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.selector_d_close, this.getTheme()));
            this.imageView.setClickable(true);
            this.imageView.setOnClickListener(this);
        }

        // A button is added only if its setter was called before creation. Each is added once,
        // since a dialog's onCreate runs only on first creation.
        if (this.btCancel != null)
            this.linearButton.addView(this.btCancel);

        if (this.btNegative != null) {
            // -2 is WRAP_CONTENT. The negative button is wrapped in a container with flex grow 1,
            // so the container absorbs the spare width and the positive button ends up at the end
            // of the row. Example with all three set: [cancel][negative ....][positive].
            this.secondLlButton.setLayoutParams(new FlexboxLayout.LayoutParams(-2, -2));
            ((FlexboxLayout.LayoutParams) this.secondLlButton.getLayoutParams()).setFlexGrow(1f);
            this.secondLlButton.setGravity(Gravity.START);
            this.secondLlButton.addView(this.btNegative);
            this.linearButton.addView(this.secondLlButton);
        }
        if (this.btPositive != null)
            this.linearButton.addView(this.btPositive);
    }

    @Override
    protected void bindView() {
        this.txtTitle = findViewById(R.id.titleDialog);
        this.txtSubtitle = findViewById(R.id.textMessage);
        this.linearButton = findViewById(R.id.linearButton);
        this.imageView = findViewById(R.id.ic_image);
        // Built in code, not taken from the layout. It is attached only when a negative button
        // exists.
        this.secondLlButton = new LinearLayout(getMContext());
    }


    /**
     * res is a drawable resource used as the button's background.
     */
    public void setPositiveButton(int id, View.OnClickListener l, int res) {
        this.setPositiveButton(this.getString(id), l, res);
    }

    public void setPositiveButton(String id, View.OnClickListener l, int res) {
        this.positiveListner = l;
        this.btPositive = new AppCompatButton(getMContext());
        // onClick identifies this button by its tag, so the three tags must stay distinct.
        this.btPositive.setTag("POSITIVE");
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(-2, -2);
        // A flex grow of 0 keeps the button at its wrapped width; only the negative container
        // grows.
        lp.setFlexGrow(0);
        lp.setMargins(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
        this.btPositive.setBackground(ResourcesCompat.getDrawable(this.getResources(), res, this.getTheme()));
        this.btPositive.setPadding(Utils.dpToPx(10), 0, Utils.dpToPx(10), 0);
        this.btPositive.setLayoutParams(lp);
        // Positive and negative buttons use WhiteSmoke text, while the cancel button uses White.
        this.btPositive.setTextColor(ContextCompat.getColor(getMContext(), R.color.WhiteSmoke));
        this.btPositive.setOnClickListener(this);
        this.btPositive.setText(id);
        this.btPositive.setTextSize(this.textSize);
        this.btPositive.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String id, View.OnClickListener l) {
        this.setPositiveButton(id, l, R.drawable.confirm_button_selector);
    }

    public void setPositiveButton(int id, View.OnClickListener l) {
        this.setPositiveButton(this.getString(id), l);
    }

    public void setNegativeButton(int id, View.OnClickListener l, int res) {
        this.setNegativeButton(this.getString(id), l, res);
    }

    public void setNegativeButton(String id, View.OnClickListener l, int res) {
        this.negativeListner = l;
        this.btNegative = new AppCompatButton(getMContext());
        this.btNegative.setTag("NEGATIVE");
        // Uses LinearLayout params because this button sits inside secondLlButton, not directly in
        // the flexbox; the weight is 0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2, 0);
        lp.setMargins(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
        lp.gravity = Gravity.CENTER;
        this.btNegative.setBackground(ResourcesCompat.getDrawable(this.getResources(), res, this.getTheme()));
        this.btNegative.setPadding(Utils.dpToPx(10), 0, Utils.dpToPx(10), 0);
        this.btNegative.setLayoutParams(lp);
        this.btNegative.setOnClickListener(this);
        this.btNegative.setTextColor(ContextCompat.getColor(getMContext(), R.color.WhiteSmoke));
        this.btNegative.setTextSize(this.textSize);
        this.btNegative.setText(id);
        this.btNegative.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String id, View.OnClickListener l) {
        this.setNegativeButton(id, l, R.drawable.cal_button_selector);
    }

    public void setNegativeButton(int id, View.OnClickListener l) {
        this.setNegativeButton(this.getString(id), l);
    }

    public void setCancelButton(String id, View.OnClickListener l, int res) {
        this.cancelListner = l;
        this.btCancel = new AppCompatButton(getMContext());
        this.btCancel.setTag("CANCEL");
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(-2, -2);
        lp.setFlexGrow(0);
        lp.setMargins(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
        this.btCancel.setBackground(ResourcesCompat.getDrawable(this.getResources(), res, this.getTheme()));
        this.btCancel.setTextColor(ContextCompat.getColor(getMContext(), R.color.White));
        this.btCancel.setPadding(Utils.dpToPx(10), 0, Utils.dpToPx(10), 0);
        this.btCancel.setLayoutParams(lp);
        this.btCancel.setOnClickListener(this);
        this.btCancel.setText(id);
        this.btCancel.setVisibility(View.VISIBLE);
        this.btCancel.setTextSize(this.textSize);
    }

    public void setCancelButton(String id, View.OnClickListener l) {
        this.setCancelButton(id, l, R.drawable.secondary_button_selector);
    }

    public void setCancelButton(int id, View.OnClickListener l) {
        this.setCancelButton(this.getContext().getString(id), l);
    }

    /**
     * Works both before and after creation. Before, the flag makes onCreate set up the icon;
     * after, the bound view is updated immediately.
     */
    public void setCloseButton() {
        this.closeButton = true;
        if (this.imageView != null) {
            this.imageView.setVisibility(View.VISIBLE);
            this.imageView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.selector_d_close, this.getTheme()));
            this.imageView.setClickable(true);
            this.imageView.setOnClickListener(this);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Overrides Dialog.setTitle but only stores the text for txtTitle. The window title is left
     * unset, and BasicDialog removes the title bar on SDK N and later.
     */
    @Override
    public void setTitle(int id) {
        this.title = getString(id);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Resolved right away through getMContext, so the string follows that context's resources.
     */
    public void setSubtitle(int id) {
        this.subtitle = getString(id);
    }

    /**
     * Records the image resource for onCreate, which shows it only when no close icon is set.
     */
    public void setIcon(int id) {
        this.imageView = findViewById(R.id.ic_image);
        this.idImage = id;
    }

    @Override
    public void onClick(View view) {
        // Matching uses tag equality in the order cancel, negative, positive, and at most one
        // listener runs. A button without a listener just closes the dialog.
        if (this.btCancel != null && this.btCancel.getTag().equals(view.getTag()) && this.cancelListner != null)
            this.cancelListner.onClick(view);
        else if (this.btNegative != null && this.btNegative.getTag().equals(view.getTag()) && this.negativeListner != null)
            this.negativeListner.onClick(view);
        else if (this.btPositive != null && this.btPositive.getTag().equals(view.getTag()) && this.positiveListner != null)
            this.positiveListner.onClick(view);
        // Runs on every click after the listener. A listener that opens another dialog therefore
        // does so while this one is still showing.
        this.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
