/*
 * A full-screen dialog where the user writes a message as typed text, a freehand drawing on
 * DrawView, or both, and then passes it to MessageStampantiDialog to choose printers. onCreate
 * wires the views that bindView looks up, so those fields must be set by the time the base
 * onCreate returns. The stroke width is read from preferences at start and written back on cancel
 * or send. The canvas sits in a scroll view: the up and down buttons repeat while held through
 * myGuiHandler, and scrolling near the bottom makes the canvas taller. CommentiLoader fills the
 * text field's suggestions from stored messages in the background and closes the dialog if loading
 * fails.
 */
package it.brasabex.mobipos_order.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.slider.Slider;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.gui.VerticalScrollview;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.ItemMessaggio;
import it.brasabex.mobipos_order.models.Messaggio;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.paintdraw.DrawView;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class MessageDialog extends BasicDialog {

    /**
     * The msg.what value for the repeat-while-held check; handleMessage ignores any other value.
     */
    public final static int MESSAGE_CHECK_BTN_STILL_PRESSED = 1;
    private final Cameriere cameriere;
    private final Tavolo tavolo;
    private final DBHandler dbHandler;
    /**
     * Drives press-and-hold repeat: each message clicks the button whose id is in arg1 and, while
     * that button is still tagged as pressed, posts itself again after arg2 ms.
     */
    @SuppressLint("HandlerLeak")
    public final Handler myGuiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            /* controllare gli argomenti: msg.arg1 e' l'identificativo del pulsante
             * msg.arg2 è il tempo di attesa per inviare il prossimo messaggio */
            if (msg.what == MESSAGE_CHECK_BTN_STILL_PRESSED) {
                ImageButton b = findViewById(msg.arg1);
                // A non-null tag means the finger is still down; ACTION_UP or ACTION_CANCEL clears
                // it, which ends the loop at the next check.
                if (b.getTag() != null) {
                    DebugLogger.getInstance().write("pressed", b.getId() + " ");
                    b.callOnClick();

                    // A dispatched Message is recycled once handleMessage returns, so a fresh copy
                    // is posted instead of the original.
                    Message message = new Message();
                    message.copyFrom(msg);

                    myGuiHandler.sendMessageDelayed(message, message.arg2);
                }
            }
        }
    };
    private ImageButton buttonSendMessage, btClear, btShowMessaggi, closeDialog;
    private AppCompatAutoCompleteTextView editText;
    private AppCompatTextView txtMessage;
    private Slider slider;
    private DrawView drawView;
    private ArrayList<Messaggio> messaggi;
    private VerticalScrollview scrollView;
    private LinearLayout llDraw, llMessaggi;

    public MessageDialog(Context context, Cameriere cameriere, Tavolo tavolo) {
        super(context);
        this.cameriere = cameriere;
        this.tavolo = tavolo;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_messaggi);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // setto l'ascoltatore per i movimenti di scroll
        View.OnTouchListener clickListenerMove = (v, event) -> {
            // This listener consumes every touch by returning true, so the button's own click
            // never fires from the touch and clicks come only through myGuiHandler. Example:
            // holding for 450 ms gives clicks at about 0, 200 and 400 ms.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // salvo in un messaggio l'id del pulsante da controllare e dopo controllo se è stato rilasciato
                    Message msg = new Message();
                    msg.what = MESSAGE_CHECK_BTN_STILL_PRESSED;
                    msg.arg1 = v.getId();
                    msg.arg2 = 200; // aspetto 200 ms

                    // The tag doubles as the pressed flag that myGuiHandler checks.
                    v.setTag(v);
                    // mando il messaggio
                    myGuiHandler.sendMessageDelayed(msg, 0);

                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    v.setTag(null);

                    break;
                }
            }
            return true;
        };

        // Slider changes apply to the drawing at once; the value is saved to preferences only on
        // cancel or send.
        slider.addOnChangeListener((slider, value, fromUser) -> drawView.setStrokeWidth((int) value));

        // Restores the last saved stroke width, or 10 if none was saved.
        int progressSize = (Integer) Utils.LoadPreferences(Parameters.SH_STROKE_MSG, getMContext(), "int", 10);
        slider.setValue(progressSize);
        drawView.setStrokeWidth((int) slider.getValue());
        // diff is how far the content bottom lies below the visible bottom. Example: bottom 2000,
        // height 800 and scrollY 1100 give 100, which is within 150, so the canvas grows by 150
        // px. The size is passed to reInit as height then width, the same order init uses.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            View view = scrollView.getChildAt(0);
            int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());

            if (diff <= 150) {
                drawView.setLayoutParams(new LinearLayout.LayoutParams(drawView.getMeasuredWidth(), drawView.getMeasuredHeight() + 150));
                int width = drawView.getMeasuredWidth();
                int height = drawView.getMeasuredHeight();
                drawView.reInit(height, width);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    DebugLogger.getInstance().writeException(e);
                }
            }
        });

        // tutti i listener per tutte le view
        View.OnClickListener clickListener = v -> {
            // Near the end, Down grows the canvas as the scroll listener does and then jumps to
            // the new bottom; otherwise it steps 50 px. Up steps 50 px but not above the scroll
            // view's top; for example, scrollY 30 with top 0 goes to 0.
            if (v.getId() == R.id.btDown) {
                View view = scrollView.getChildAt(0);
                int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
                if (diff <= 150) {
                    drawView.setLayoutParams(new LinearLayout.LayoutParams(drawView.getMeasuredWidth(), drawView.getMeasuredHeight() + 150));
                    int width = drawView.getMeasuredWidth();
                    int height = drawView.getMeasuredHeight();
                    drawView.reInit(height, width);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        DebugLogger.getInstance().writeException(e);
                    }

                    scrollView.scrollTo(0, scrollView.getChildAt(0).getBottom());
                } else
                    scrollView.scrollTo(0, scrollView.getScrollY() + 50);
            } else if (v.getId() == R.id.btUp)
                scrollView.scrollTo(0, Math.max(scrollView.getScrollY() - 50, scrollView.getTop()));
            else if (v.getId() == R.id.btMessaggi) {
                // Toggles the text panel; the keyboard is hidden only when the panel closes.
                llMessaggi.setVisibility(llMessaggi.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                if (llMessaggi.getVisibility() == View.GONE)
                    hideKeyboard(getMContext());
            } else if (v.getId() == R.id.btElimina) {
                // Deleting asks first. On confirm, the panel closes, the view returns to the top,
                // and the canvas is shrunk back to llDraw's size before it is cleared.
                ConfirmDialog cd = new ConfirmDialog(getMContext(), R.string.deleteDrawTitle, R.string.deleteDrawSubTitle);
                cd.setPositiveButton(R.string.yesDelete, v1 -> {
                    llMessaggi.setVisibility(View.GONE);
                    if (llMessaggi.getVisibility() == View.GONE)
                        hideKeyboard(getMContext());

                    scrollView.scrollTo(0, scrollView.getChildAt(0).getTop());

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        DebugLogger.getInstance().writeException(e);
                    }

                    drawView.setLayoutParams(new LinearLayout.LayoutParams(llDraw.getMeasuredWidth(), llDraw.getMeasuredHeight()));
                    int width = llDraw.getMeasuredWidth();
                    int height = llDraw.getMeasuredHeight();
                    drawView.reInit(height, width);
                    drawView.clear();
                });
                cd.setNegativeButton(R.string.cancel, null);
                cd.show();
            } else if (v.getId() == R.id.messaggiAnnulla) {
                // Cancel still keeps the chosen stroke width for next time.
                Utils.SavePreference(Parameters.SH_STROKE_MSG, (int) slider.getValue(), getMContext());
                dismiss();
            } else if (v.getId() == R.id.btnSendMessage) {
                // salvo tutto
                String messaggio = editText.getText().toString().trim();

                // txtMessage is visible only while nothing is drawn (see the DrawableView
                // callbacks), so this rejects a send that has neither text nor drawing.
                if (StringUtils.isEmpty(messaggio) && txtMessage.getVisibility() == View.VISIBLE) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.insertMsgOrDraw);
                    return;
                } else if (messaggio.contains("-")) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.cantUseLess);
                    return;
                }

                // The bitmap is taken only when something is drawn; a text-only message carries a
                // null image.
                Bitmap image = null;
                if (txtMessage.getVisibility() != View.VISIBLE)
                    image = drawView.save();

                Utils.SavePreference(Parameters.SH_STROKE_MSG, (int) slider.getValue(), getMContext());
                ItemMessaggio msg = new ItemMessaggio(messaggio, image, cameriere, tavolo);
                // This dialog is dismissed before the printer dialog is shown, so the
                // ItemMessaggio is all that carries over.
                dismiss();
                (new MessageStampantiDialog(getMContext(), msg)).show();
            }
        };

        buttonSendMessage.setOnClickListener(clickListener);
        closeDialog.setOnClickListener(clickListener);
        btShowMessaggi.setOnClickListener(clickListener);
        // Up and Down get both a click listener, which callOnClick runs, and a touch listener,
        // which produces the repeats.
        findViewById(R.id.btDown).setOnClickListener(clickListener);
        findViewById(R.id.btUp).setOnClickListener(clickListener);

        findViewById(R.id.btDown).setOnTouchListener(clickListenerMove);
        findViewById(R.id.btUp).setOnTouchListener(clickListenerMove);

        btClear.setOnClickListener(clickListener);

        // The text panel starts hidden, so the canvas is what shows first.
        llMessaggi.setVisibility(View.GONE);

        // Runs once, at the first layout when llDraw has a measured size, then removes itself; the
        // stroke width is applied again after init.
        drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawView.setLayoutParams(new LinearLayout.LayoutParams(llDraw.getMeasuredWidth(), llDraw.getMeasuredHeight()));
                drawView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = llDraw.getMeasuredWidth();
                int height = llDraw.getMeasuredHeight();
                drawView.init(height, width);
                drawView.setStrokeWidth((int) slider.getValue());
            }
        });

        // The visibility of txtMessage serves as the has-drawing flag that the send button reads.
        drawView.setTouchableView(new DrawView.DrawableView() {
            @Override
            public void onAddDraw() {
                txtMessage.setVisibility(View.GONE);
            }

            @Override
            public void onRemoveDraw() {
                txtMessage.setVisibility(View.VISIBLE);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Marks the panel button as active whenever nonblank text is waiting, even with
                // the panel closed.
                btShowMessaggi.setActivated(!editText.getText().toString().trim().isEmpty());
            }
        });

        // Loads suggestions in the background while a progress dialog covers this one.
        new CommentiLoader(getMContext()).execute();
    }

    @Override
    protected void bindView() {
        buttonSendMessage = findViewById(R.id.btnSendMessage);
        slider = findViewById(R.id.slider);
        drawView = findViewById(R.id.drawView);
        closeDialog = findViewById(R.id.messaggiAnnulla);
        btShowMessaggi = findViewById(R.id.btMessaggi);
        llDraw = findViewById(R.id.llDraw);
        editText = findViewById(R.id.editText);
        btClear = findViewById(R.id.btElimina);
        llMessaggi = findViewById(R.id.llMessaggio);
        scrollView = findViewById(R.id.scrollView);
        txtMessage = findViewById(R.id.txtMessage);
    }

    /**
     * Uses editText's window token, so it targets the window this dialog is shown in.
     */
    public void hideKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the views are touched only before and after the query.
     */
    private class CommentiLoader extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private CustomProgressDialog pd;

        public CommentiLoader(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingMessage);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // If the query throws, messaggi keeps its earlier value, which is null on the
                // first run, and the result is false.
                messaggi = dbHandler.getAllMessages();
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
            }
            return messaggi != null;
        }

        @Override
        protected void onPostExecute(Boolean r) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!r) {
                // On failure, the error message's callback closes the whole message dialog.
                MessageController.generateMessage(mContext, DialogType.ERROR, getString(R.string.d6), view -> dismiss());
            } else {
                // Example: three messages with descriptions a, empty and c fill slots with a and c
                // and leave one null slot; copyOf then trims the array to two.
                String[] commenti = new String[messaggi.size()];

                int i = 0;

                for (Messaggio msg : messaggi) {
                    if (!StringUtils.isEmpty(msg.getDescrizione())) {
                        commenti[i] = msg.getDescrizione();
                        i++;
                    }
                }

                // solo le descrizioni non vuote, senza posizioni null in coda
                commenti = Arrays.copyOf(commenti, i);

                editText.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, commenti));
                // Suggestions appear after one typed character; tapping the field shows the full
                // list.
                editText.setThreshold(1);
                editText.setOnClickListener(v -> editText.showDropDown());
            }
        }
    }
}
