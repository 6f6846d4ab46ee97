/*
 * Builds a dialog with a title, an optional message, an optional caller-supplied view and confirm
 * and close buttons. Constructors and setters only store texts, listeners and the extra view.
 * bindView looks up the widgets, and onCreate copies the stored values into them, so setters take
 * effect only when called before onCreate runs. Either button first runs its optional listener and
 * then dismisses the dialog.
 */
package it.brasabex.mobipos_order.dialogs.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;

public class CustomOperationDialog extends BasicDialog implements View.OnClickListener {

    private String txtTitle;
    private String txtMessage;
    private String txtConfirm;
    private View.OnClickListener mListnerClose, mListnerConfirm;

    private AppCompatButton btConfirm;
    private ImageButton btClose;
    private AppCompatTextView lbTitle, lbMessage;
    private LinearLayout linearView;
    private View viewAdded;

    public CustomOperationDialog(Context context) {
        this(context, null, null);
    }

    public CustomOperationDialog(Context context, String txtTitle, String txtMessage) {
        this(context, txtTitle, txtMessage, null);
    }

    public CustomOperationDialog(Context context, String txtTitle, String txtMessage, String txtConfirm) {
        this(context, txtTitle, txtMessage, txtConfirm, null, null);
    }

    public CustomOperationDialog(Context context, String txtTitle, String txtMessage, String txtConfirm, View.OnClickListener mListnerClose, View.OnClickListener mListnerConfirm) {
        super(context);
        this.mListnerClose = mListnerClose;
        this.mListnerConfirm = mListnerConfirm;
        this.txtTitle = txtTitle;
        this.txtMessage = txtMessage;
        this.txtConfirm = txtConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The widget fields used below are assigned only in bindView, so this relies on bindView
        // having run by the time the base onCreate returns.
        super.onCreate(savedInstanceState, R.layout.dialog_edit_custom);

        btConfirm.setOnClickListener(this);
        btClose.setOnClickListener(this);

        // A null or empty confirm text keeps whatever label the layout gives the button.
        if (txtConfirm != null && !txtConfirm.isEmpty())
            btConfirm.setText(txtConfirm);

        // A null or empty message removes its label with GONE instead of leaving blank space.
        if (txtMessage != null && !txtMessage.isEmpty())
            lbMessage.setText(txtMessage);
        else
            lbMessage.setVisibility(View.GONE);

        // Only null is tested here, so an empty title still replaces the layout text with an empty
        // string.
        if (txtTitle != null)
            lbTitle.setText(txtTitle);

        if (viewAdded != null) {
            // The view must not have a parent yet, since ViewGroup.addView throws for a view that
            // is already attached. Its params are set afterwards to fill the width and wrap the
            // height.
            linearView.addView(viewAdded);
            viewAdded.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (viewAdded instanceof AppCompatEditText) {
            }
        }
    }

    @Override
    protected void bindView() {
        btConfirm = (AppCompatButton) findViewById(R.id.btConfermaEdit);
        btClose = (ImageButton) findViewById(R.id.btCloseCustomDialog);
        lbTitle = (AppCompatTextView) findViewById(R.id.lbTitleEdit);
        lbMessage = (AppCompatTextView) findViewById(R.id.lbMessageEdit);
        linearView = (LinearLayout) findViewById(R.id.llViewAdded);
    }

    public void setPositiveButton(String txtConfirm, View.OnClickListener mListnerConfirm) {
        this.txtConfirm = txtConfirm;
        this.mListnerConfirm = mListnerConfirm;
    }

    @Override
    public void setTitle(final CharSequence text) {
        super.setTitle(text);
        // String.valueOf stores a null title as the text "null". The stored value reaches lbTitle
        // only through onCreate.
        this.txtTitle = String.valueOf(text);
    }

    public void setMessage(final CharSequence text) {
        this.txtMessage = text != null ? text.toString() : null;
    }

    public void setNegativeButton(View.OnClickListener mListnerClose) {
        this.mListnerClose = mListnerClose;
    }

    public void setView(View v) {
        this.viewAdded = v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btConfermaEdit) {
            if (mListnerConfirm != null) {
                mListnerConfirm.onClick(v);
            }
        } else if (v.getId() == R.id.btCloseCustomDialog) {
            if (mListnerClose != null) {
                mListnerClose.onClick(v);
            }
        }
        // Dismissal follows the listener for either button, and for any other view routed here, so
        // a listener cannot keep the dialog open.
        dismiss();
    }
}
