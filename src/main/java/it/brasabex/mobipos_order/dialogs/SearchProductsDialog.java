/*
 * Full-screen product picker for one price list that searches the local database by text. Each
 * search runs in a SearchProductsWorker, which saves its text under the PSEARCH preference,
 * queries DBHandler on a background thread and then fills the RecyclerView with the results. On
 * open, the last saved text is restored and a search runs at once. Tapping an in-stock product
 * asks for confirmation. Confirming closes the dialog with that product left in selectedProduct,
 * so callers read getSelectedProduct after dismissal and treat null as no choice.
 */
package it.brasabex.mobipos_order.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.adapters.ListViewProductsAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("StaticFieldLeak")
public class SearchProductsDialog extends BasicDialog {

    /**
     * The price list narrows the query and is passed on to the adapter.
     */
    private final Listino listino;
    private final DBHandler dbHandler;
    private final Configurazione configurazione;
    /**
     * Filled from the worker's background thread and read on the UI thread by the result click
     * listener.
     */
    private ArrayList<Prodotto> prodotti;
    /**
     * Set when a row is tapped, and cleared again by the close button, by a cancelled confirmation
     * or by an out-of-stock product.
     */
    private Prodotto selectedProduct;
    private AppCompatEditText searchText;
    private ImageButton search, close;
    private RecyclerView list;

    public SearchProductsDialog(@NonNull Context context, Listino listino) {
        super(context);
        this.listino = listino;
        this.dbHandler = DBHandler.getInstance(context);
        this.configurazione = MobiOrderApp.getCf(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.dialog_search_products);

        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        list.setLayoutManager(new LinearLayoutManager(getMContext()));
        list.addItemDecoration(new DividerItemDecoration(getMContext(), LinearLayoutManager.VERTICAL));

        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.close) {
                selectedProduct = null;
                dismiss();

            } else if (v.getId() == R.id.search) {
                // The search button sends the raw text, untrimmed, to a new worker.
                new SearchProductsWorker(getMContext(), searchText.getText().toString()).execute();
            }
        };

        // The keyboard's search action runs the same search and consumes the event. Other editor
        // actions return false and get their default handling.
        searchText.setOnEditorActionListener((textView, i, keyEvent) -> {//Handle the search button on the keyboard
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                new SearchProductsWorker(getMContext(), searchText.getText().toString()).execute();
                return true;
            }
            return false;
        });

        close.setOnClickListener(listener);
        search.setOnClickListener(listener);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon appears while the field holds any text and is removed when it
                // becomes empty.
                if (!s.toString().isEmpty()) {
                    addDeleteEditText();
                } else {
                    removeDeleteEditText();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Restores the text of the last search, with the cursor at its end. When the preference
        // gives null, the field stays empty.
        String searchTextLastSaved = (String) Utils.LoadPreferences("PSEARCH", getMContext(), "string");
        if (searchTextLastSaved != null) {
            searchText.setText(searchTextLastSaved);
            searchText.setSelection(searchTextLastSaved.length());
        }

        // Posting with a 200 ms delay runs the focus and keyboard request later on the UI thread,
        // after onCreate has returned.
        list.postDelayed(() -> openKeyBoard(searchText), 200L);

        // The opening search trims the text. Because the worker constructor saves its argument,
        // the trimmed form replaces the saved preference.
        new SearchProductsWorker(getMContext(), searchText.getText().toString().trim()).execute();
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close);
        search = findViewById(R.id.search);
        searchText = findViewById(R.id.searchText);
        list = findViewById(R.id.list);
    }

    private void removeDeleteEditText() {
        searchText.setCompoundDrawables(null, null, null, null);
    }

    private void addDeleteEditText() {
        // The drawable's bounds start at 0,0, so its rectangle covers only the icon's own width
        // and height.
        final Drawable delete = ContextCompat.getDrawable(getContext(),
                it.brasabex.guielementlibrary.R.drawable.ic_remove_20);
        delete.setBounds(0, 0, delete.getIntrinsicWidth(), delete.getIntrinsicHeight());
        searchText.setCompoundDrawables(null, null, delete, null);

        // Each call installs a new touch listener that replaces the previous one.
        searchText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Rect bounds = delete.getBounds();

                // The hit test turns the touch into a point measured from the field's right edge,
                // shifted by 13 px. Example: in a 400 px wide field with a 40x40 icon, a touch at
                // (370, 30) gives tx = 400 - 383 = 17 and ty = 17, which is inside the icon and
                // clears the text. A touch at x = 300 gives tx = 87, which misses.
                int x = (int) event.getX();
                int y = (int) event.getY();

                //Check touch container size to prevent not work
                int extra = 13, tx = searchText.getWidth() - (x + extra), ty = y - extra;
                // Near the right edge the value goes negative. Adding the 13 back keeps it in
                // range: x = 395 gives -8, which becomes 5.
                if (tx <= 0) {
                    tx = tx + extra;
                }

                // Touches in the top 13 px fall back to the raw y, so the check does not get a
                // negative coordinate.
                if (ty <= 0) {
                    ty = y;
                }

                // A hit empties the field and runs a search with empty text, which also saves that
                // empty text as PSEARCH. Returning false for any other touch lets normal cursor
                // handling proceed.
                if (bounds.contains(tx, ty)) {
                    searchText.setText("");
                    searchText.requestFocus();
                    new SearchProductsWorker(getMContext(), searchText.getText().toString()).execute();
                    return true;
                }

            }
            return false;
        });
    }

    //PRIVATE METHODS
    private void openKeyBoard(AppCompatEditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }
    //END PRIVATE METHODS

    public Prodotto getSelectedProduct() {
        return selectedProduct;
    }

    //WORKERS
    private class SearchProductsWorker extends AsyncTask<Void, Integer, Integer> {

        private CustomProgressDialog pd;
        private final String txtToSearch;
        private final Context mContext;

        public SearchProductsWorker(Context context, String txtToSearch) {
            this.mContext = context;
            this.txtToSearch = txtToSearch;

            // Each worker saves its search text as it is built, before it runs, so the text is
            // stored even when the search later fails.
            Utils.SavePreference("PSEARCH", txtToSearch, context);
        }

        @Override
        public void onPreExecute() {
            // The progress dialog stays up until onPostExecute dismisses it.
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingProducts);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // The query takes the search text, the price list and the configuration's
                // getPresaComandaListinoSala value.
                ArrayList<Prodotto> result = dbHandler.getProductsBy(txtToSearch,
                        listino,
                        configurazione.getPresaComandaListinoSala());
                // A null result gives -2 and an exception gives Parameters.CDC_EXCEPTION.
                // onPostExecute treats every non-zero code alike, with a generic error and no list
                // update.
                if (result == null) return -2;
                // prodotti is replaced only on success, so a failed search leaves the previous
                // results in the field.
                prodotti = result;
                return 0;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                return Parameters.CDC_EXCEPTION;
            }
        }

        @Override
        public void onPostExecute(Integer value) {

            if (pd.isShowing()) pd.dismiss();

            if (value != 0) {
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        getString(R.string.warning),
                        getString(R.string.erroreGenerico));
                return;
            }

            View.OnClickListener listener = v -> {
                try {
                    // The Integer tag of the clicked row is used as an index into the current
                    // prodotti list.
                    selectedProduct = prodotti.get((Integer) v.getTag());
                    // Each refusal is thrown as a MessageException so that one catch block shows
                    // it with its own dialog type.
                    if (selectedProduct == null) {
                        throw new MessageException(getString(R.string.selectProduct), DialogType.INFO);
                    }

                    if (!selectedProduct.isOutOfStock()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.addProduct, R.string.secureInsertProduct);
                        // Confirming only dismisses this dialog, which leaves selectedProduct set
                        // for the caller. Cancelling clears it, and the search dialog stays open.
                        confirmDialog.setPositiveButton(R.string.yesInsert, view -> dismiss());
                        confirmDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), view -> selectedProduct = null);
                        confirmDialog.show();
                        return;
                    }

                    String message;
                    // For an out-of-stock product, the message includes the last out-of-stock
                    // change, formatted as a date, when one is recorded.
                    if (StringUtils.isEmpty(selectedProduct.getOutOfStockModified())) {
                        message = getString(R.string.productNotAvaible);
                    } else {
                        message = getString(R.string.productNotAvaibleLastEdit,
                                DateController.getInstance(mContext).toCurrentPattern(selectedProduct.getOutOfStockModified()));
                    }

                    selectedProduct = null;
                    throw new MessageException(message, DialogType.INFO);
                } catch (MessageException e) {
                    MessageController.generateMessage(mContext, e.getDialogType(), getString(R.string.warning), e.getMessage());
                }
            };//END ON CLICK LISTENER PRODOTTI

            // A new adapter is built on every successful search, holding the list as it stands now
            // and the shared row listener.
            list.setAdapter(new ListViewProductsAdapter(mContext, prodotti, listino, listener));
        }
    }
    //END CLASS WORKERS
}
