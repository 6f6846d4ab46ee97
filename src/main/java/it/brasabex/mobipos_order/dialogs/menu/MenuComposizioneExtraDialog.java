/*
 * Shows the extras of one menu section in a searchable list, keeps a running price total of the
 * checked ones, and hands the checked extras back to the caller. The adapter gets calcolaTotale as
 * its callback, and the search box narrows the list through the adapter's filter. Apply stores the
 * selection and dismisses only when it is non-empty, while the close button dismisses with close
 * set. Every dismissal clears the checked and extra flags on the section's extras.
 */
package it.brasabex.mobipos_order.dialogs.menu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.menu.ExtraMenuAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class MenuComposizioneExtraDialog extends BasicDialog {

    private RecyclerView listaExtra;
    private AppCompatTextView txtTitle, txtTotale;
    private ImageButton closeButton, applyButton;
    private AppCompatEditText editSearch;

    /**
     * Section whose extras are listed; it is also passed to the adapter's getSelected when the
     * choice is collected.
     */
    private final SezioneMenu sezione;
    private ExtraMenuAdapter extraMenuAdapter;

    /**
     * extraSezione is a new list but holds the same SezioneProdotto objects as the section, so
     * flag changes made here reach the section's items; extraSelezionati stays null until an apply
     * succeeds.
     */
    private ArrayList<SezioneProdotto> extraSezione, extraSelezionati;
    /**
     * Set true by the close button and false by a successful apply; any other dismissal leaves its
     * previous value, which starts as false.
     */
    private boolean close;

    public MenuComposizioneExtraDialog(Context context, SezioneMenu sezioneMenu) {
        super(context);
        this.sezione = sezioneMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_extra);

        // The view fields are used from here on, so bindView must have assigned them before this
        // point.
        txtTitle.setText(getString(R.string.productExtra, sezione.getDescrizione()));

        extraSezione = new ArrayList<>(sezione.getSezioneExtra());

        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.apply) applyHandler();
            else if (v.getId() == R.id.close) {
                close = true;
                dismiss();
            }
        };

        closeButton.setOnClickListener(listener);
        applyButton.setOnClickListener(listener);

        // This runs after every change of the search text, whatever keyboard produced it.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing spaces are dropped, so a query of "  cola " is passed to
                // the filter as "cola".
                extraMenuAdapter.filterItem(s.toString().trim());
            }
        });

        // The adapter receives calcolaTotale as its callback so it can recompute the total; the
        // adapter must exist before calcolaTotale first runs below, since that method reads it.
        extraMenuAdapter = new ExtraMenuAdapter(extraSezione, this::calcolaTotale);
        listaExtra.setAdapter(extraMenuAdapter);
        listaExtra.setLayoutManager(new LinearLayoutManager(getMContext()));
        listaExtra.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        calcolaTotale();

        InputMethodManager imm = (InputMethodManager) getMContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the dialog opens, even though the search field is
        // present.
        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
    }

    /**
     * Read by the caller after dismissal, together with isClose, to tell an apply from a close.
     */
    public ArrayList<SezioneProdotto> getExtraSelezionati() {
        return extraSelezionati;
    }

    @Override
    protected void bindView() {
        listaExtra = findViewById(R.id.listaExtra);
        txtTitle = findViewById(R.id.title);
        txtTotale = findViewById(R.id.txtTotale);
        closeButton = findViewById(R.id.close);
        applyButton = findViewById(R.id.apply);
        editSearch = findViewById(R.id.mysearch);
    }

    private void applyHandler() {
        // Applying with nothing checked shows an info message and leaves the dialog open.
        extraSelezionati = extraMenuAdapter.getSelected(sezione);
        if (extraSelezionati.isEmpty()) {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectOneFromList);
            return;
        }
        close = false;
        dismiss();
    }

    /**
     * Sums the prices of the currently selected extras; with selected prices 1.50 and 2.00 the
     * total is 3.5, shown through Utils.decimalFormat followed by a space and the currency symbol.
     * Streams are used only from API level 24 (N), and older devices take the equivalent loop.
     */
    private void calcolaTotale() {
        double tot = 0.0D;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tot = extraMenuAdapter.getSelected(sezione).stream().mapToDouble(SezioneProdotto::getPrezzo).sum();
        } else {
            for (SezioneProdotto sezioneProdotto : extraMenuAdapter.getSelected(sezione)) {
                tot += sezioneProdotto.getPrezzo();
            }
        }
        txtTotale.setText(String.format("%s %s", Utils.decimalFormat(tot), DigitUtils.currencySymbol()));
    }

    @Override
    public void dismiss() {
        // applyHandler reads the selection before calling dismiss because the flags are cleared
        // here, which makes the next opening of this section start with nothing checked.
        for (SezioneProdotto sezioneProdotto : extraSezione) {
            sezioneProdotto.setChecked(false);
            sezioneProdotto.setHasExtra(false);
        }
        super.dismiss();
    }

    public boolean isClose() {
        return close;
    }
}
