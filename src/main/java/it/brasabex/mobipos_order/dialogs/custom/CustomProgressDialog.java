/*
 * Shows a progress dialog with a title, a message and an optional action button. The bar sits
 * either in a horizontal row or in a vertical block that adds a count and a percentage. The
 * progress type set before bindView decides which message and bar views are bound. Only the line
 * layout binds the count and percentage labels, which is why those are null-checked. Setters store
 * values in fields for onCreate and also update views at once when these are bound. Progress
 * values are only buffered outside the onStart–onStop span.
 */
package it.brasabex.mobipos_order.dialogs.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

public class CustomProgressDialog extends BasicDialog implements View.OnClickListener {

    /**
     * Selects the layout branch in bindView. The context-only and title/message constructors
     * default to CIRCLE, while the constructor taking a maximum uses LINE.
     */
    public enum ProgressType {
        CIRCLE, LINE
    }

    private AppCompatButton button;
    private AppCompatTextView txtMessage, txtTitle, txtProgress, txtProgressPerc;
    private ProgressBar progressBar;
    private LinearLayout linearLayoutVert, linearLayoutHorz;
    private CharSequence titleText;
    private CharSequence message;
    private CharSequence textButton;
    private View.OnClickListener actionButton;
    private ProgressType progressType;
    /**
     * A maxProgress of 0 means no known maximum, and then onCreate lets the indeterminate flag
     * govern the bar.
     */
    private int maxProgress, mProgressVal;
    /**
     * mHasStarted is true between onStart and onStop and gates whether setProgress touches the
     * bar.
     */
    private boolean indeterminate, mHasStarted;

    public CustomProgressDialog(Context context) {
        this(context, "", "", ProgressType.CIRCLE, 0);
    }

    public CustomProgressDialog(Context context, String titleText, String message) {
        this(context, titleText, message, ProgressType.CIRCLE, 0);
    }

    public CustomProgressDialog(Context context, String titleText, String message, int maxProgress) {
        this(context, titleText, message, ProgressType.LINE, maxProgress);
    }

    public CustomProgressDialog(Context context, String titleText, String message, ProgressType progressType, int maxProgress) {
        super(context);
        this.message = message;
        this.titleText = titleText;
        this.textButton = "";
        this.actionButton = null;
        this.progressType = progressType;
        this.maxProgress = maxProgress;
        mProgressVal = 0;
        // Starts indeterminate, which matters only while maxProgress is 0, because a positive
        // maximum forces a determinate bar in onCreate and setMax.
        this.indeterminate = true;
    }

    public void setActionButton(final String text, final View.OnClickListener listener) {
        textButton = text;
        actionButton = listener;
        // Before the views are bound, the text and listener are only stored and onCreate shows the
        // button. Afterwards, an empty text leaves the button as it was but still replaces the
        // listener that onClick calls.
        if (button != null && text.length() > 0) {
            button.setVisibility(View.VISIBLE);
            button.setText(textButton);
            button.setOnClickListener(this);
        }
    }

    public void disableActionButton(){
        // Acts only once the button exists and has text, which is when it can be visible.
        if (button != null && textButton.length() > 0) {
            button.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_custom_progress);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Hidden by default and shown only when setActionButton stored a non-empty text before
        // creation.
        button.setVisibility(View.GONE);
        if (textButton.length() > 0) {
            button.setVisibility(View.VISIBLE);
            button.setText(textButton);
            button.setOnClickListener(this);
        }
        txtMessage.setText(message);
        txtTitle.setText(titleText);
        // With a positive maximum, the stored progress is drawn right away. Example: 1 of 3 gives
        // 33.333…, which Precision.round to two decimals with HALF_UP turns into 33.33 for the
        // percentage label.
        if (maxProgress == 0) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(mProgressVal);
            if (txtProgress != null) {
                txtProgress.setText(String.format("%s / %s", mProgressVal, maxProgress));
                txtProgressPerc.setText(Utils.replaceComma(Utils.formattaSconto(Precision.round(((double) mProgressVal / maxProgress) *100, 2, BigDecimal.ROUND_HALF_UP)) + " %"));
            }
        }
    }

    @Override
    protected void bindView() {
        button = (AppCompatButton) findViewById(R.id.button);
        txtTitle = (AppCompatTextView) findViewById(R.id.title);
        linearLayoutHorz = (LinearLayout) findViewById(R.id.llProgressHori);
        linearLayoutVert = (LinearLayout) findViewById(R.id.llProgressVertical);

        // LINE binds the vertical block with the count and percentage labels, while CIRCLE leaves
        // txtProgress and txtProgressPerc null. setProgressType must therefore be called before
        // bindView to change the layout.
        if (ProgressType.LINE.equals(progressType)) {
            txtMessage = (AppCompatTextView) findViewById(R.id.textVertical);
            progressBar = (ProgressBar) findViewById(R.id.progressVertical);
            txtProgress = (AppCompatTextView) findViewById(R.id.txtProgress);
            txtProgressPerc = (AppCompatTextView) findViewById(R.id.txtProgressPerc);
            linearLayoutHorz.setVisibility(View.GONE);
            linearLayoutVert.setVisibility(View.VISIBLE);
        } else {
            txtMessage = (AppCompatTextView) findViewById(R.id.textHorz);
            progressBar = (ProgressBar) findViewById(R.id.progressHor);
            linearLayoutVert.setVisibility(View.GONE);
            linearLayoutHorz.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        this.titleText = text;
        if (txtTitle != null)
            txtTitle.setText(text);
    }

    @Override
    public void setTitle(int id) {
        try {
            // If resolving the id throws, titleText keeps its previous value, the visible title is
            // blanked and the exception is logged.
            this.titleText = getString(id);
            if (txtTitle != null)
                txtTitle.setText(this.titleText);
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            if (txtTitle != null)
                txtTitle.setText("");
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (txtMessage != null)
            txtMessage.setText(message);
    }

    public void setMessage(int id) {
        try {
            // On failure, the stored message keeps its previous value and only the visible label
            // is cleared.
            this.message = getString(id);
            if (txtMessage != null)
                txtMessage.setText(this.message);
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            if (txtMessage != null)
                txtMessage.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // The action button does not dismiss the dialog; the listener decides what happens next.
        if (actionButton != null && v.getId() == R.id.button) {
            actionButton.onClick(v);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before setProgress so the buffered value is drawn instead of only being
        // stored again.
        mHasStarted = true;
        setProgress(mProgressVal);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this, setProgress calls are buffered until the next onStart.
        mHasStarted = false;
    }

    public void setProgress(int value) {
        // When the dialog is not started, the value is only stored. onStart pushes the stored
        // value to the bar.
        if (mHasStarted && progressBar != null) {
            mProgressVal = value;
            progressBar.setProgress(mProgressVal);
            if (txtProgress != null) {
                txtProgress.setText(String.format("%s / %s", mProgressVal, maxProgress));
                // Example: value 3 with maximum 8 shows 3 / 8 and a percentage of 37.5, rounded to
                // two decimals before formatting.
                txtProgressPerc.setText(String.format("%s %%", Utils.decimalFormat(Precision.round(((double) (mProgressVal) / maxProgress) * 100, 2, BigDecimal.ROUND_HALF_UP))));
            }
        } else {
            mProgressVal = value;
        }
    }

    public void setMax(int max) {
        maxProgress = max;
        // A new maximum is applied as soon as the bar is bound, even before onStart. It switches
        // the bar to determinate mode while keeping the stored progress value.
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(mProgressVal);
            if (txtProgress != null) {
                txtProgress.setText(String.format("%s / %s", mProgressVal, maxProgress));
                txtProgressPerc.setText(String.format("%s %%", Utils.decimalFormat(Precision.round(((double) (mProgressVal) / maxProgress) * 100, 2, BigDecimal.ROUND_HALF_UP))));
            }
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        // Read only in onCreate and only when maxProgress is 0, so changing it later does not
        // update a shown bar.
        this.indeterminate = indeterminate;
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
    }

    @Override
    public void show() {
        // Si crea solo se non esiste già la dialog!!!
        if (!isShowing())
            super.show();
    }

}
