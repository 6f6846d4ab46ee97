/*
 * Base class for the app's dialogs. A subclass calls onCreate(Bundle, int) with its layout, which
 * sets the content, makes the dialog non-cancelable with a transparent window background and then
 * calls the subclass's bindView. Resources, theme and strings are resolved through getMContext.
 * show and dismiss are wrapped so that failures are logged instead of thrown.
 */
package it.brasabex.mobipos_order.dialogs.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.interfaces.IDialog;
import it.brasabex.mobipos_order.utils.DebugLogger;

public abstract class BasicDialog extends Dialog implements IDialog {

    public BasicDialog(Context context) {
        super(context);
    }

    protected Resources getResources() {
        return this.getMContext().getResources();
    }

    /**
     * Called once from onCreate(Bundle, int) after setContentView, so findViewById finds the
     * layout's views here.
     */
    protected abstract void bindView();

    /**
     * Unwraps only one level: if the dialog's context is a ContextWrapper, its base context is
     * returned; otherwise the context itself.
     */
    public Context getMContext() {
        if (getContext() instanceof ContextWrapper)
            return ((ContextWrapper) getContext()).getBaseContext();
        else
            return getContext();
    }

    public String getString(int res) {
        return getResources().getString(res);
    }

    public String getString(int res, Object... formatArgs) {
        return getResources().getString(res, formatArgs);
    }

    protected void onCreate(Bundle savedInstanceState, int layoutID) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Window features must be requested before content is added, which is why this comes
            // before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(layoutID);
        // Neither the back key nor outside taps close the dialog, so each subclass must provide
        // its own close control.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        bindView();
    }

    protected Resources.Theme getTheme() {
        return this.getMContext().getTheme();
    }

    @Override
    public View getRootView() {
        try {
            // Falls back to the decor view when nothing has focus. Any exception yields null, so
            // callers must handle null.
            View rootView = getCurrentFocus();
            if (rootView == null) {
                rootView = getWindow().getDecorView();
            }
            return rootView.getRootView();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void dismiss() {
        try {
            // Any exception from the framework dismiss is logged and swallowed, so the caller
            // never sees a failure.
            super.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    @Override
    public void show() {
        try {
            // Same as dismiss: a failing show is logged, and the dialog simply does not appear.
            super.show();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
