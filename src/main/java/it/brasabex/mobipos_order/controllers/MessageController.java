/*
 * Shows user messages in two forms: modal CustomDialog popups and custom-styled Snackbars. The
 * many generateMessage overloads resolve string resources and either derive a title from the
 * DialogType or take one given by the caller; all of them end in showMessage. The public
 * makeSnackBar builds a transparent Snackbar that holds the toast_info layout. makeSnackBarToShow
 * checks a shared static reference to the last one built so that a second is not shown while one
 * is still on screen.
 */
package it.brasabex.mobipos_order.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.snackbar.Snackbar;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.dialogs.custom.CustomDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.utils.DebugLogger;

public class MessageController {

  public static void generateMessage(Context _context, Cameriere Cameriere, DialogType tipoMessage, String msg, View.OnClickListener handler) {
    String title = _context.getString(R.string.complete);
    // SUCCESS keeps the "complete" title, WARNING and ERROR share the warning title, INFO gets the
    // info title, and any other type falls back to "complete".
    if (!tipoMessage.equals(DialogType.SUCCESS)) {
      switch (tipoMessage) {
        case WARNING:
        case ERROR:
          title = _context.getString(R.string.warning);
          break;
        case INFO:
          title = _context.getString(R.string.info);
          break;
      }
    }
    // Only this overload catches and logs failures while building or showing the dialog. The
    // overloads that pass a title straight to showMessage let exceptions propagate.
    try {
      showMessage(_context, Cameriere, title, msg, tipoMessage, handler);
    } catch (Exception e) {
      DebugLogger.getInstance().writeException(e);
    }
  }

  /**
   * Uses the given title as it is; no title is derived from the DialogType.
   */
  public static void generateMessage(Context _context, DialogType tipoMessage, String title, String msg, View.OnClickListener handler) {
    showMessage(_context, null, title, msg, tipoMessage, handler);
  }

  public static void generateMessage(Context _context, DialogType tipoMessage, String msg, View.OnClickListener handler) {
    // Passes a null Cameriere and leaves the overload above to choose the title from the type.
    generateMessage(_context, null, tipoMessage, msg, handler);
  }


  public static void generateMessage(Context _context, DialogType tipoMessage, String title, String msg) {
    generateMessage(_context, null, tipoMessage, title, msg, null);
  }

  public static void generateMessage(Context _context, DialogType tipoMessage, String msg) {
    generateMessage(_context, null, tipoMessage, msg, null);
  }

  public static void generateMessage(Context _context, DialogType tipoMessage, int msg) {
    generateMessage(_context, null, tipoMessage, _context.getString(msg), null);
  }

  public static void generateMessage(Context _context, DialogType tipoMessage, int msg, int msgFoot) {
    // The first resource becomes the dialog title and msgFoot becomes its body text, because this
    // call lands in the overload that takes a title.
    generateMessage(_context, null, tipoMessage, _context.getString(msg), _context.getString(msgFoot), null);
  }

  public static void generateMessage(Context _context, DialogType tipoMessage, int msg, int msgFoot, View.OnClickListener handler) {
    generateMessage(_context, null, tipoMessage, _context.getString(msg), _context.getString(msgFoot), handler);
  }

  public static void generateMessage(Context _context, Cameriere Cameriere, DialogType tipoMessage, String title, String msg, View.OnClickListener handler) {

    showMessage(_context, Cameriere, title, msg, tipoMessage, handler);

  }

  public static void generateMessage(Context _context, Cameriere Cameriere, DialogType tipoMessage, String msg) {
    generateMessage(_context, Cameriere, tipoMessage, msg, null);
  }

  public static void generateMessage(Context _context, Cameriere Cameriere, DialogType tipoMessage, int msg) {
    generateMessage(_context, Cameriere, tipoMessage, _context.getString(msg), null);
  }

  public static void generateMessage(Context _context, Cameriere Cameriere, DialogType tipoMessage, int msg, View.OnClickListener handler) {
    generateMessage(_context, Cameriere, tipoMessage, _context.getString(msg), handler);
  }

  private static void showMessage(Context _context, Cameriere Cameriere, String title, String text, DialogType tipoMessage, View.OnClickListener handler) {
    CustomDialog msg = new CustomDialog(_context, title, text, tipoMessage, handler);
    msg.show();
  }

  private static Snackbar makeSnackBar(Context context, final String message, View.OnClickListener handler) {
    Activity activity = ((Activity) context);

    Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(
        android.R.id.content), "", Snackbar.LENGTH_SHORT);

    // Get the Snackbar View, and add the new view
    View snackView = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
    AppCompatTextView text = snackView.findViewById(R.id.txtMessage);

    snackbar.getView().setBackgroundColor(Color.TRANSPARENT);
    // Advance, get SnackbarLayout and too remove all padding
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    snackbarLayout.setPadding(0, 0, 0, 0);

    snackbar.addCallback(new Snackbar.BaseCallback<Snackbar>() {
      @Override
      public void onDismissed(Snackbar transientBottomBar, int event) {
        super.onDismissed(transientBottomBar, event);
        if (handler != null)
          handler.onClick(transientBottomBar.getView());
      }
    });

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    snackView.setLayoutParams(frameLayoutParams);
    snackView.setOnClickListener(handler);

    text.setText(message);

    snackbarLayout.addView(snackView, 0);

    return snackbar;
  }

  public static Snackbar makeSnackBar(Context context, final String message) {
    // The extra bottom margin is 80 pixels when orientation reads 0, which is
    // Configuration.ORIENTATION_UNDEFINED, and 60 for portrait or landscape.
    return makeSnackBar(((Activity) context).getWindow().getDecorView().findViewById((android.R.id.content)), context, message, context.getResources().getConfiguration().orientation == 0 ? 80 : 60, null);
  }


  /**
   * Holds the last Snackbar made by the public makeSnackBar. It is assigned only there and read
   * only by makeSnackBarToShow.
   */
  private static Snackbar snackbar;

  public static void makeSnackBarToShow(Context context, final String message) {
    // While a Snackbar is still shown, the new message is dropped, not queued.
    if (snackbar == null || !snackbar.isShown()) {
      makeSnackBar(context,
          message).show();
    }
  }

  public static Snackbar makeSnackBar(View view, Context context, final String message, int paddingBottom, View.OnClickListener handler) {

    // Assigning the static field here is what lets makeSnackBarToShow see this Snackbar.
    snackbar = Snackbar.make(
        view, "", Snackbar.LENGTH_SHORT);

    // Get the Snackbar View, and add the new view
    View snackView = ((Activity) context).getLayoutInflater().inflate(R.layout.toast_info, null);
    AppCompatTextView text = snackView.findViewById(R.id.txtMessage);
    // The default Snackbar background is cleared so that only the inflated toast_info layout is
    // visible.
    snackbar.getView().setBackgroundColor(Color.TRANSPARENT);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
    // The params object is edited in place and set back at the end, so paddingBottom adds to
    // whatever bottom margin the Snackbar already had.
    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + paddingBottom);

    // Get SnackbarLayout to host the custom view
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    // The handler runs on every dismissal, including the timeout after LENGTH_SHORT. Any exception
    // it throws is logged instead of escaping the callback.
    snackbar.addCallback(new Snackbar.BaseCallback<Snackbar>() {
      @Override
      public void onDismissed(Snackbar transientBottomBar, int event) {
        try {
          super.onDismissed(transientBottomBar, event);
          if (handler != null)
            handler.onClick(transientBottomBar.getView());
        } catch (Exception e){
          DebugLogger.getInstance().writeException(e);
        }
      }
    });

    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    snackView.setLayoutParams(frameLayoutParams);
    // The same handler is also the click listener of the custom view. A tap runs it once, and the
    // later dismissal runs it again.
    snackView.setOnClickListener(handler);

    text.setText(message);

    // Index 0 places the custom view before the Snackbar's own message and action views.
    snackbarLayout.addView(snackView, 0);
    snackbar.getView().setLayoutParams(params);
    return snackbar;
  }

}
