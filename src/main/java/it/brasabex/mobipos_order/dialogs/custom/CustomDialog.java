/*
 * A single-button message dialog whose icon and title colour depend on a DialogType. The button
 * runs the optional handler and then closes the dialog. cancel() is turned into a button click, so
 * an explicit cancel also runs the handler.
 */
package it.brasabex.mobipos_order.dialogs.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.evalue.DialogType;

public class CustomDialog extends BasicDialog {

    private AppCompatTextView txtTitle;
    private AppCompatTextView txtSubtitle;
    private ImageView imageView;
    private AppCompatButton buttonDialog;

    private final String title;
    private final String subtitle;
    private final DialogType type;
    /**
     * Optional. When it is null, the button only closes the dialog.
     */
    private final View.OnClickListener handler;

    public CustomDialog(Context context, String title, String subtitle, DialogType type) {
        this(context, title, subtitle, type, null);
    }

    public CustomDialog(Context context, String title, String subtitle, DialogType type, View.OnClickListener handler) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.handler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_custom);

        // Each of the four listed types sets its own icon and title colour; any other value keeps
        // the layout's defaults.
        switch (this.type) {
            case ERROR:
                this.imageView.setImageResource(R.drawable.ic_dialog_error);
                this.txtTitle.setTextColor(Color.parseColor("#c0392b"));
                break;
            case INFO:
                this.imageView.setImageResource(R.drawable.ic_dialog_info);
                this.txtTitle.setTextColor(Color.parseColor("#2980b9"));
                break;
            case SUCCESS:
                this.imageView.setImageResource(R.drawable.ic_dialog_ok);
                this.txtTitle.setTextColor(Color.parseColor("#0ec464"));
                break;
            case WARNING:
                this.imageView.setImageResource(R.drawable.ic_dialog_warning);
                this.txtTitle.setTextColor(Color.parseColor("#f1c40f"));
                break;
        }

        this.txtTitle.setText(this.title);
        this.txtSubtitle.setText(this.subtitle);
        // Runs the handler first and then dismisses, so the handler runs while the dialog is still
        // showing.
        buttonDialog.setOnClickListener(view -> {
            if (CustomDialog.this.handler != null)
                CustomDialog.this.handler.onClick(view);
            CustomDialog.this.dismiss();
        });
    }

    @Override
    protected void bindView() {
        this.txtTitle = findViewById(R.id.titleDialog);
        this.txtSubtitle = findViewById(R.id.textDialog);
        this.imageView = findViewById(R.id.imageDialog);
        this.buttonDialog = findViewById(R.id.btnDialog);
    }

    @Override
    public void cancel() {
        // Before onCreate the button is not bound and cancel does nothing. Afterwards it behaves
        // exactly like pressing the button, handler included.
        if (this.buttonDialog != null)
            this.buttonDialog.performClick();
    }
}
