/*
 * A modal dialog for attaching variants and ingredients to an order row (MovimentoRisto).
 * LoadVariantiWorker loads the row's product and its variant list in the background and fills a
 * VariantiIngredientiAdapter; the user can filter, sort, check items, or add a custom one through
 * VariantePersonalizzataDialog. The insert buttons go through inserisciVarianti, then
 * checkInsertVarianti, then insertVarianti, and createMovimentoVariante builds one child row per
 * selected unit. The shared price field carries the chosen pricing mode from the click handler
 * into these steps. In noInsert mode nothing is written, and callers read getVariantiSelected()
 * and isInserted() after dismissal.
 */
package it.brasabex.mobipos_order.dialogs.extra;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.adapters.extra.VariantiIngredientiAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.ExtraType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.extra.Variante;
import it.brasabex.mobipos_order.models.extra.VariantiIngredienti;
import it.brasabex.mobipos_order.models.menu.ItemCfFrazVar;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class VariantiDialog extends BasicDialog {

    private ImageButton btClose;
    private RecyclerView lista;
    private AppCompatEditText edtSearch;
    private AppCompatButton btnPersonalizzato;
    private AppCompatButton btnInserisci;
    private AppCompatButton btnInserisciZero;
    private AppCompatTextView txtPietanza;
    private AppCompatTextView txtTipo;
    private AppCompatTextView txtDescrizione;
    private AppCompatTextView txtPrezzo;
    private AppCompatButton btnShowAll;

    private AppCompatTextView txtTotale;
    private AppCompatTextView labelTotale;

    /**
     * Set from the waiter's isVisSalaTotale flag; when false, the running total text is left empty
     * and the total and price columns are hidden.
     */
    private boolean isShowTotale;

    private final DBHandler dbHandler;
    private final Cameriere cameriere;
    private final ItemCfFrazVar cfFrazVar;

    private final Configurazione configurazione;
    /**
     * Starting amount for the total display; the selected variants' amount from the adapter is
     * added to it on every change.
     */
    private final double totaleRigo;
    /**
     * When true, confirming only closes the dialog with inserted set, so the caller can build rows
     * itself from getVariantiSelected().
     */
    private final boolean noInsert;

    /**
     * Loaded by LoadVariantiWorker; checkInsertVarianti and createMovimentoVariante read
     * getaPeso() from it, so they rely on a load having finished.
     */
    private Prodotto prodotto;
    private VariantiIngredientiAdapter adapter;

    /**
     * Not final: when a multi-unit row is split before inserting, it is replaced by the newly
     * created row.
     */
    private MovimentoRisto selectedVenbanRow;

    /**
     * Reported by isInserted(); set by a successful database insert, by the noInsert confirmation,
     * or by the custom-variant dialog, and cleared by either close button.
     */
    private boolean inserted;

    public VariantiDialog(Context context, MovimentoRisto selectedVenbanRow, double prezzoVariantiSelected, Cameriere cameriere, ItemCfFrazVar cfFrazVar, boolean noInsert) {
        super(context);
        this.dbHandler = DBHandler.getInstance(context);
        this.cameriere = cameriere;
        this.cfFrazVar = cfFrazVar;
        this.configurazione = MobiOrderApp.getCf(context);

        this.selectedVenbanRow = selectedVenbanRow;
        this.totaleRigo = prezzoVariantiSelected;
        this.noInsert = noInsert;

        this.isShowTotale = cameriere.isVisSalaTotale();
    }

    public VariantiDialog(Context mContext, MovimentoRisto selectedVenbanRow, Cameriere cameriere, ItemCfFrazVar cfFrazVar, boolean noInsert) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.cameriere = cameriere;
        this.cfFrazVar = cfFrazVar;
        this.configurazione = MobiOrderApp.getCf(mContext);

        this.selectedVenbanRow = selectedVenbanRow;
        // The starting total is read from the database as the sum of the variants already linked
        // to this row's id. The constructor above takes it as an argument instead.
        this.totaleRigo = this.dbHandler.getTotaleVariantiIngredientiByRiferimento(selectedVenbanRow.getId());
        this.noInsert = noInsert;

        this.isShowTotale = cameriere.isVisSalaTotale();
    }

    public VariantiDialog(Context mContext, MovimentoRisto selectedVenbanRow, Cameriere cameriere) {
        // Delegating constructors pass a null cfFrazVar, which is then handed to the adapter as
        // is.
        this(mContext, selectedVenbanRow, cameriere, null, false);
    }

    public VariantiDialog(Context mContext, MovimentoRisto selectedVenbanRow, Cameriere cameriere, boolean noInsert) {
        this(mContext, selectedVenbanRow, cameriere, null, noInsert);
    }

    public VariantiDialog(Context context, MovimentoRisto selectedVenbanRow, double prezzoVariantiSelected, Cameriere cameriere, boolean noInsert) {
        this(context, selectedVenbanRow, prezzoVariantiSelected, cameriere, null, noInsert);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view fields used below must already be bound by bindView at this point, or these
        // calls fail.
        super.onCreate(savedInstanceState, R.layout.dialog_varianti);
        edtSearch.setMaxWidth(Integer.MAX_VALUE);
        txtPietanza.setText(this.selectedVenbanRow.getDescrizioneProdotto());

        labelTotale.setVisibility(isShowTotale ? View.VISIBLE : View.GONE);
        txtPrezzo.setVisibility(isShowTotale ? View.VISIBLE : View.GONE);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Scrolling to the top before and after each change keeps the filtered results
                // visible from their first entry.
                lista.scrollToPosition(0);
                lista.isLayoutSuppressed();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null)
                    adapter.filterArray(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                lista.scrollToPosition(0);
                lista.isLayoutSuppressed();
                // The list is hidden entirely when the filter leaves no matches.
                lista.setVisibility(adapter != null && adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        View.OnClickListener listener = (v) -> {
            // Every click first resets the pricing mode to -1, meaning normal pricing. Only the
            // zero-amount button switches it to 0 before calling inserisciVarianti, so no earlier
            // click can leak a mode into a later insert.
            price = -1;
            if (v.getId() == R.id.btClose) {
                inserted = false;
                dismiss();
            } else if (v.getId() == R.id.btnImportoZero) {
                price = 0;
                ArrayList<VariantiIngredienti> items = adapter != null ? adapter.getCheckItems() : new ArrayList<>();
                boolean found = false;
                for (VariantiIngredienti var : items) {
                    // An item with a non-zero amount means the zero-amount insert would drop a
                    // real price, so the user is asked to confirm first. If every checked amount
                    // is already 0, the insert goes ahead directly.
                    if (var.getImporto() != 0) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ConfirmDialog dialog = new ConfirmDialog(getMContext(), R.string.warning, R.string.insertVariantiImporto0);
                    dialog.setPositiveButton(R.string.yes, v1 -> inserisciVarianti(items));
                    dialog.setNegativeButton(R.string.no, null);
                    dialog.show();
                } else {
                    inserisciVarianti(items);
                }
            } else if (v.getId() == R.id.btnInserisci) {
                inserisciVarianti(adapter != null ? adapter.getCheckItems() : new ArrayList<>());
            } else if (v.getId() == R.id.btnPersonalizzato) {
                VariantePersonalizzataDialog dialog = new VariantePersonalizzataDialog(getMContext());
                dialog.setOnDismissListener(v12 -> {
                    // Reads the outer inserted flag, which the custom dialog sets on Seleziona and
                    // clears on Annulla. On success, the total is refreshed and the list scrolls
                    // to the last row, where the new item was appended.
                    if (isInserted()) {
                        txtTotale.setText(isShowTotale ? Utils.decimalFormat(totaleRigo + adapter.getTotaleVariantiSelected()) : "");
                        lista.scrollToPosition(adapter.getItemCount() - 1);
                    }
                });
                dialog.show();
            } else if (v.getId() == R.id.btnShowAll) {
                // The tag is flipped first, and the worker receives the negation of the new tag.
                // Example: with tag true (per-product view), a click sets it to false and loads
                // with allVarianti=true.
                updateVisuallizaButton(!(boolean) btnShowAll.getTag());
                new LoadVariantiWorker(getMContext(), edtSearch.getText().toString(), !(boolean) btnShowAll.getTag()).execute();
            }
        };

        btClose.setOnClickListener(listener);
        btnInserisci.setOnClickListener(listener);
        btnInserisciZero.setOnClickListener(listener);
        btnPersonalizzato.setOnClickListener(listener);

        View.OnClickListener listenerOrdinamento = v -> {
            // The first click on an unselected header clears the other two headers, selects this
            // one and clicks it again. The second pass takes the else branch, so a single tap both
            // selects the column and sorts by it.
            if (!v.isSelected()) {
                txtDescrizione.setSelected(false);
                txtPrezzo.setSelected(false);
                txtTipo.setSelected(false);
                v.setSelected(true);
                v.performClick();
            } else {
                // Each click on the selected header toggles activated, which reverses the sort
                // direction. The chosen column is saved as 1=type, 2=price, 3=description, and the
                // worker replays it after every load.
                v.setActivated(!v.isActivated());
                if (v.getId() == R.id.txtDescrizione) {
                    Utils.SavePreference(Parameters.SP_ORDER_VARIANTI, 3, getMContext());
                    adapter.sortArray((obj1, obj2) -> {
                        if (v.isActivated())
                            return StringUtils.compare(obj1.getDescrizione(), obj2.getDescrizione());
                        return StringUtils.compare(obj2.getDescrizione(), obj1.getDescrizione());
                    });
                } else if (v.getId() == R.id.txtTipo) {
                    Utils.SavePreference(Parameters.SP_ORDER_VARIANTI, 1, getMContext());
                    adapter.sortArray((obj1, obj2) -> {
                        if (v.isActivated())
                            return Integer.compare(obj2.getType().getVal(), obj1.getType().getVal());
                        return Integer.compare(obj1.getType().getVal(), obj2.getType().getVal());
                    });
                } else if (v.getId() == R.id.txtPrezzo) {
                    Utils.SavePreference(Parameters.SP_ORDER_VARIANTI, 2, getMContext());
                    adapter.sortArray((obj1, obj2) -> {
                        if (v.isActivated())
                            return Double.compare(obj1.getImporto(), obj2.getImporto());
                        return Double.compare(obj2.getImporto(), obj1.getImporto());
                    });
                }
            }
        };

        txtDescrizione.setOnClickListener(listenerOrdinamento);
        txtPrezzo.setOnClickListener(listenerOrdinamento);
        txtTipo.setOnClickListener(listenerOrdinamento);

        btnShowAll.setOnClickListener(listener);
        // The starting tag true makes the first load below use allVarianti=false, the per-product
        // list.
        btnShowAll.setTag(true);

        if (!cameriere.getVariantiPersonalizzate())
            btnPersonalizzato.setVisibility(View.GONE);

        if (!cameriere.isAddVarianteZero())
            btnInserisciZero.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getMContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        lista.setLayoutManager(new LinearLayoutManager(getMContext()));
        lista.setItemAnimator(new DefaultItemAnimator());
        lista.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

        // With warehouse variants configured, the worker always queries per product, so the toggle
        // is hidden.
        btnShowAll.setVisibility(configurazione.isVariantiMagazzino() ? View.GONE : View.VISIBLE);

        (new LoadVariantiWorker(getMContext(), edtSearch.getText().toString(), !(boolean) btnShowAll.getTag())).execute();
    }

    @Override
    protected void bindView() {
        btClose = findViewById(R.id.btClose);
        lista = findViewById(R.id.lista);
        edtSearch = findViewById(R.id.edtSearch);
        btnPersonalizzato = findViewById(R.id.btnPersonalizzato);
        btnInserisci = findViewById(R.id.btnInserisci);
        btnInserisciZero = findViewById(R.id.btnImportoZero);
        txtPietanza = findViewById(R.id.txtPietanza);
        txtTipo = findViewById(R.id.txtTipo);
        txtTotale = findViewById(R.id.txtTotale);
        txtTotale.setText(isShowTotale ? Utils.decimalFormat(totaleRigo) : "");
        btnShowAll = findViewById(R.id.btnShowAll);
        txtDescrizione = findViewById(R.id.txtDescrizione);
        txtPrezzo = findViewById(R.id.txtPrezzo);
        labelTotale = findViewById(R.id.labelTotale);
    }

    private void inserisciVarianti(ArrayList<VariantiIngredienti> selectedItems) {
        if (selectedItems.isEmpty()) {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectOneFromList);
            return;
        }
        // Only normal pricing (-1) checks the sign. Example: a discounted price of 5.00 plus
        // selected variants of -6.00 gives -1.00, which is refused. The zero-amount mode skips
        // this check.
        if (price == -1 && selectedVenbanRow.getPrezzoScontato() + adapter.getTotaleVariantiSelected() < 0) {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.cantInsertVariante);
            return;
        }
        if (!noInsert)
            checkInsertVarianti(selectedItems, price);
        else {
            inserted = true;
            dismiss();
        }
    }

    private void checkInsertVarianti(ArrayList<VariantiIngredienti> selectedItems, double previousPrice) {
        // The choice is offered only for non-weighed products with a whole quantity above 1 and a
        // row type other than "MR". Example: qty 3.0 asks; qty 2.5 or 1.0 goes straight to
        // insertVarianti.
        if (!prodotto.getaPeso() && selectedVenbanRow.getQty() > 1 && (selectedVenbanRow.getQty() % 1) == 0 && !selectedVenbanRow.getTipo().equals("MR")) {
            ConfirmDialog dialog = new ConfirmDialog(getMContext(), R.string.insertVarIngredientiTitle, R.string.insertToAllProduct);
            dialog.setPositiveButton(R.string.yes, view -> {
                insertVarianti(selectedItems, previousPrice);
                dismiss();
            });
            dialog.setNegativeButton(R.string.no, view -> {
                // Answering no calls copyMovRistoAndRemoveqta with quantity 1.0. A positive
                // returned id is reloaded and becomes the row the variants attach to; any other
                // result shows an error and leaves the dialog open.
                long rowId = dbHandler.copyMovRistoAndRemoveqta(selectedVenbanRow.getId(), 1.0);
                if (rowId > 0) {
                    selectedVenbanRow = dbHandler.getMovimentoRistoById(rowId);
                    insertVarianti(selectedItems, previousPrice);
                    dismiss();
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorInsertVariante);
                }
            });
            dialog.show();
        } else {
            insertVarianti(selectedItems, previousPrice);
            dismiss();
        }
    }

    private void insertVarianti(ArrayList<VariantiIngredienti> selectedItems, double previousPrice) {
        // A failed insert stops the loop at once. Rows written before the failure stay in the
        // database, and inserted remains true if any of them succeeded.
        long res = -1;

        double price = 0;

        for (VariantiIngredienti variantiVenduto : selectedItems) {
            // With previousPrice 0 (zero-amount mode), price keeps its initial 0 for every item.
            // Otherwise, an item not flagged negativa but checked as NEGATIVE costs 0, a negativa
            // item checked as NEGATIVE costs -importo, and every other item costs importo.
            // Example: importo 1.50, negativa, NEGATIVE gives -1.50.
            if (previousPrice != 0) {
                price = (!variantiVenduto.isNegativa() && variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE)) ? 0 : variantiVenduto.isNegativa() && variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE) ? -variantiVenduto.getImporto() : variantiVenduto.getImporto();
            }
            // One row is written per unit of the item's own quantity. Example: getQty() 2 writes
            // two identical rows.
            for (int j = 0; j < variantiVenduto.getQty(); j++) {
                MovimentoRisto item = createMovimentoVariante(variantiVenduto, price);
                res = dbHandler.newMovimentoRisto(item);
                if (res <= 0) {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorInsertVariante);
                    return;
                } else {
                    inserted = true;
                }
            }
        }
    }

    private void updateVisuallizaButton(boolean showAll) {
        // The tag is true while the per-product list is shown. The label then names the mode a
        // click would switch to: "all" for tag true, "for product" for tag false.
        btnShowAll.setTag(showAll);
        if ((boolean)btnShowAll.getTag()) {
            btnShowAll.setText(R.string.all);
        } else {
            btnShowAll.setText(R.string.forProduct);
        }
    }

    private MovimentoRisto createMovimentoVariante(VariantiIngredienti variantiVenduto, double price) {
        // Weighed products get a quantity of 1.0. Other products inherit the parent row's
        // quantity, so a variant on a row of 3 is charged three times.
        double qta = !prodotto.getaPeso() ? selectedVenbanRow.getQty() : 1.0;
        // The row is typed "V" for custom items, VARIANTE items, and ALL items checked as
        // POSITIVE; every other case is typed "I".
        String tipo = (!variantiVenduto.isPersonalizzata() && !variantiVenduto.getType().equals(ExtraType.VARIANTE) && (!variantiVenduto.getType().equals(ExtraType.ALL) || !variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE))) ? "I" : "V";
        String descrizione = (variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE) ? "+ " : "- ") + variantiVenduto.getDescrizione();
        String descComanda = (!variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE) ? "- " : "+ ") + variantiVenduto.getDescComanda();
        // Custom variants have no id of their own, so they refer to the parent row's product id
        // instead.
        long riferimento = variantiVenduto.isPersonalizzata() ? selectedVenbanRow.getIdProdotto() : variantiVenduto.getId();
        // When the parent row is already printed, the link uses the remote id obtained from the
        // database instead of the local row id.
        long movRef = selectedVenbanRow.getStampato() ? dbHandler.getRemoteIdByMovimento(selectedVenbanRow) : selectedVenbanRow.getId();
        // Unit price and total are rounded half-up to 2 decimals. Example: price 0.335 and qta 3
        // give a unit price of 0.34 and a total of round(1.005) = 1.01 (subject to binary
        // representation of the product).
        return new MovimentoRisto(riferimento, selectedVenbanRow.getIdIva(), selectedVenbanRow.getIdColore(), selectedVenbanRow.getIdListino(), selectedVenbanRow.getIdCassiere(), 0, movRef, 0, selectedVenbanRow.getIdTavolo(), selectedVenbanRow.getIdSala(), tipo, descrizione, descrizione, descComanda, selectedVenbanRow.getFrazioneMix(), "", 0.0, qta, Precision.round(price, 2, BigDecimal.ROUND_HALF_UP), Precision.round(price, 2, BigDecimal.ROUND_HALF_UP), Precision.round(price * qta, 2, BigDecimal.ROUND_HALF_UP), DateController.internToday(), DateController.internToday(), selectedVenbanRow.getFidelity(), selectedVenbanRow.getnConto(), selectedVenbanRow.getnTurno(), 0, selectedVenbanRow.getIdSezioneMenu(), 0, 0L);
    }

    /**
     * Builds the same rows that insertVarianti would write, but only in memory and using the price
     * field as the pricing mode. This is how noInsert callers receive their rows.
     */
    public ArrayList<MovimentoRisto> getVariantiSelected() {
        ArrayList<VariantiIngredienti> selectedItems = adapter != null ? adapter.getCheckItems() : new ArrayList<>();
        ArrayList<MovimentoRisto> varianti = new ArrayList<>();
        double price = 0;
        for (VariantiIngredienti variantiVenduto : selectedItems) {
            if (this.price != 0) {
                price = !variantiVenduto.isNegativa() && variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE) ? 0 : variantiVenduto.isNegativa() && variantiVenduto.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE) ? -variantiVenduto.getImporto() : variantiVenduto.getImporto();
            }
            for (int j = 0; j < variantiVenduto.getQty(); j++) {
                MovimentoRisto item = createMovimentoVariante(variantiVenduto, price);
                varianti.add(item);
            }
        }
        return varianti;
    }

    public boolean isInserted() {
        return inserted;
    }

    /**
     * An inner dialog that creates a one-off variant from a typed description and amount, with
     * optional negative and save flags. It writes into the outer dialog's adapter and inserted
     * flag.
     */
    private class VariantePersonalizzataDialog extends BasicDialog {
        private final Context mContext;

        private AppCompatEditText descrizioneVariante;
        private AppCompatEditText importoVariante;
        private ImageButton btnSeleziona;
        private ImageButton btnAnnulla;
        private AppCompatCheckBox chkSaveV;
        private AppCompatCheckBox chkNegative;

        public VariantePersonalizzataDialog(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState, R.layout.dialog_variante_personalizzata);

            View.OnClickListener listener = v -> {
                if (v.getId() == R.id.vpAnnulla) {
                    VariantiDialog.this.inserted = false;
                    dismiss();
                } else if (v.getId() == R.id.vpSeleziona) {
                    // The amount is parsed before the emptiness check, but the check below looks
                    // at the raw text, so an empty amount field is still refused.
                    double importo = Utils.zeroIfNullOrEmpty(importoVariante.getText().toString().trim());
                    // The description is trimmed and uppercased with the device locale before the
                    // emptiness check.
                    String descrizione = descrizioneVariante.getText().toString().trim().toUpperCase(Locale.getDefault());

                    if (!descrizione.isEmpty() && !importoVariante.getText().toString().trim().isEmpty()) {
                        // The constant 1 and the 0/1 from the negative checkbox are passed to the
                        // Variante constructor as is.
                        Variante variante = new Variante(descrizione, importo, 1, chkNegative.isChecked() ? 1 : 0);
                        if (chkSaveV.isChecked())
                            VariantiDialog.this.dbHandler.newVariantePersonalizzata(variante);
                        VariantiIngredienti ingrediente = new VariantiIngredienti(variante, chkNegative.isChecked(), ExtraType.PERSONALIZZATA.getVal());
                        VariantiDialog.this.adapter.addItem(ingrediente);
                        VariantiDialog.this.inserted = true;
                        dismiss();
                    } else {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.completeAllParam);
                    }
                }
            };

            btnAnnulla.setOnClickListener(listener);
            btnSeleziona.setOnClickListener(listener);
        }

        @Override
        protected void bindView() {
            descrizioneVariante = findViewById(R.id.editDescrizioneVariante);
            importoVariante = findViewById(R.id.editImportoVariante);
            btnSeleziona = findViewById(R.id.vpSeleziona);
            btnAnnulla = findViewById(R.id.vpAnnulla);
            chkSaveV = findViewById(R.id.chkSaveV);
            chkNegative = findViewById(R.id.chkNegativa);
        }
    }

    /**
     * Pricing mode shared by the click handler, inserisciVarianti and getVariantiSelected: -1
     * means normal pricing, 0 means every inserted variant costs zero.
     */
    double price = -1;

    /**
     * Runs the product and variant queries off the UI thread behind a progress dialog, then builds
     * or refreshes the adapter and replays the saved sort on the UI thread.
     */
    private class LoadVariantiWorker extends AsyncTask<Void, Boolean, Boolean> {

        private final Context mContext;
        private ArrayList<VariantiIngredienti> varianti;
        private final String textToSearch;
        /**
         * Not final, because the fallback to the full list switches it to true. onPostExecute uses
         * it to set the toggle state.
         */
        private boolean allVarianti;
        private CustomProgressDialog pd;

        public LoadVariantiWorker(Context context, String textToSearch, boolean allVarianti) {
            this.mContext = context;
            this.textToSearch = textToSearch;
            this.allVarianti = allVarianti;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingVariante);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                varianti = new ArrayList<>();
                prodotto = dbHandler.getProductById(selectedVenbanRow.getIdProdotto(), selectedVenbanRow.getIdListino());
                // Warehouse mode always queries by product id. Otherwise the product-specific
                // query is used unless the full list was requested, in which case product id 0L is
                // passed.
                if (!allVarianti || configurazione.isVariantiMagazzino()) {
                    varianti = dbHandler.getAllVarianti(this.textToSearch, selectedVenbanRow.getIdListino(), selectedVenbanRow.getIdProdotto());
                    // no variants for this product: fall back to all variants
                    if (varianti != null && varianti.isEmpty() && !configurazione.isVariantiMagazzino()) {
                        varianti = dbHandler.getAllVarianti(this.textToSearch, selectedVenbanRow.getIdListino(), 0L);
                        allVarianti = true;
                    }
                } else {
                    varianti = dbHandler.getAllVarianti(this.textToSearch, selectedVenbanRow.getIdListino(), 0L);
                }
                // A null list counts as failure. A thrown exception is logged and also yields
                // false, which leads to the generic error message.
                return varianti != null;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd.isShowing())
                pd.dismiss();
            if (result) {
                // Syncs the toggle with what was loaded; a fallback load leaves it in the
                // full-list state.
                updateVisuallizaButton(!allVarianti);
                if (adapter != null) {
                    adapter.updateItems(varianti);
                } else {
                    // The adapter is created on the first successful load only; later loads swap
                    // in the new items. Its change callback refreshes the total and highlights the
                    // info view with the selected-row colour. The highlight is cleared to
                    // transparent when getCountLessVarianti() reports 0.
                    adapter = new VariantiIngredientiAdapter(mContext, varianti, v -> {
                        txtTotale.setText(isShowTotale ? Utils.decimalFormat(totaleRigo + adapter.getTotaleVariantiSelected()) : "");
                        findViewById(R.id.txtInfoVariante).setBackgroundColor(ContextCompat.getColor(mContext, R.color.selectedRow));
                        if (adapter != null && adapter.getCountLessVarianti() == 0) {
                            findViewById(R.id.txtInfoVariante).setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                        }
                    }, cfFrazVar, totaleRigo, cameriere.isVisSalaTotale());
                    lista.setAdapter(adapter);
                }
                // The default is 1, which is sort by type. Because performClick on a header that
                // is already selected toggles its direction, each reload reverses the current
                // order of that column.
                int order = (int) Utils.LoadPreferences(Parameters.SP_ORDER_VARIANTI, mContext, "int", 1);
                switch (order) {
                    case 1:
                        txtTipo.performClick();
                        break;
                    case 2:
                        txtPrezzo.performClick();
                        break;
                    case 3:
                        txtDescrizione.performClick();
                        break;
                }
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.erroreGenerico);
            }
        }
    }
}
