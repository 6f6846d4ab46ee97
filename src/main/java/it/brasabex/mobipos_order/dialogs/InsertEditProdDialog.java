/*
 * Shows a dialog that either collects a quantity and price for a new sale line from a product, or
 * edits an existing MovimentoRisto row's quantity, turn, price and description. The constructor
 * fixes the +/- step and whether quantities are weights. onCreate then sets up the fields for
 * insert or edit mode and locks inputs the waiter may not change. Confirming validates the input,
 * then either stores the values for the caller to read through isComplete, getNewQty and
 * getNewPrezzo, or runs updateMov. updateMov saves the row directly, or asks for confirmation and
 * an optional reason before EditMovimentoWorker runs and completeUpdate saves it.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.guielementlibrary.EditDecimalText;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.OpMotivazioneType;
import it.brasabex.mobipos_order.evalue.RichiestaOpType;
import it.brasabex.mobipos_order.evalue.VenditaProdottoType;
import it.brasabex.mobipos_order.interfaces.IEditComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.mobipos_order.worker.operationtavolo.EditMovimentoWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

public class InsertEditProdDialog extends BasicDialog {

    private final Prodotto prodotto;
    private final Listino listino;
    private final double qtyEdt;
    private final Cameriere cameriere;
    private final MovimentoRisto movimentoRisto;
    private final DBHandler dbHandler;
    private final boolean isApeso;
    private AppCompatButton plusQty, minusQty, plusTurn, minusTurn;
    private ImageButton annulla, seleziona;
    private EditDecimalText txtQty;
    private AppCompatTextView lblQty, title;
    private AppCompatEditText txtDescrizione;
    private EditDecimalText txtPrezzo;
    private AppCompatTextView txtPrezzoInfo;
    private AppCompatEditText txtTurno;
    private LinearLayout llQta, llTurno, llPrezzo;
    private View llDisableDesc, llDisableQta, llDisablePrezzo, llDisableTurno;
    /**
     * Set true only by createMov or by a successful completeUpdate, and reset by the cancel
     * button, so callers read it after the dialog is dismissed.
     */
    private boolean isComplete;
    /**
     * Filled only by createMov; in edit mode both stay 0.
     */
    private double newPrezzo, newQty;

    /**
     * Insert-mode constructor: with no row to edit, confirming only returns the chosen quantity
     * and price.
     */
    public InsertEditProdDialog(final Context context, final Cameriere cameriere, final Listino listino, final Prodotto prodotto) {
        this(context, cameriere, listino, prodotto, null);
    }

    /**
     * At least one of prodotto and movimentoRisto must be non-null, since the step and weighed
     * flag below read from whichever is present; a non-null movimentoRisto selects edit mode.
     */
    public InsertEditProdDialog(final Context context, final Cameriere cameriere, final Listino listino, final Prodotto prodotto, final MovimentoRisto movimentoRisto) {
        super(context);
        this.dbHandler = DBHandler.getInstance(context);
        this.prodotto = prodotto;
        this.listino = listino;
        this.cameriere = cameriere;
        this.movimentoRisto = movimentoRisto;
        // step used by the +/- quantity buttons
        this.qtyEdt = prodotto == null ? movimentoRisto.getQty() % 1 == 0 ? 1d : 0.05d : prodotto.getTipoDiVendita().equals(VenditaProdottoType.PESO) ? 0.05d : prodotto.getQtaMulty();
        // A row counts as weighed when its quantity has a fractional part, e.g. 1.5 gives true and
        // 2.0 gives false; this flag picks the label, 3 or 0 decimals, and the quantity formatting
        // everywhere below.
        this.isApeso = (prodotto != null && prodotto.getTipoDiVendita().equals(VenditaProdottoType.PESO)) || (movimentoRisto != null && (movimentoRisto.getQty() % 1 != 0));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The views are used straight after this call, so bindView must have filled the fields by
        // then.
        super.onCreate(savedInstanceState, R.layout.dialog_insert_modifica);
        lblQty.setText(String.format("%s :", getString(this.isApeso ? R.string.d29 : R.string.d27)));
        txtQty.setMaxDecimali(this.isApeso ? 3 : 0);
        // The price row is shown only to waiters allowed to see totals.
        llPrezzo.setVisibility(this.cameriere.isVisSalaTotale() ? View.VISIBLE : View.GONE);

        // One listener serves every button and dispatches on the clicked view's id.
        View.OnClickListener onClickListener = (view) -> {
            if (view.getId() == R.id.txtPrezzoInfo) {
                MainLogger.getInstance(getMContext()).writeLog(cameriere, "APERTURA DIALOG LISTINO A SCALARE : " + prodotto.getDescrizione() + "(INSERT MOD PROD)");
                final PriceListiniScalareDialog scalareDialog = new PriceListiniScalareDialog(getMContext(), this.prodotto.getPriceDetails());
                scalareDialog.setOnDismissListener((dialogInterface) -> {
                    // A selected price of 0 or less leaves the current price untouched.
                    if (scalareDialog.getPriceSelect() > 0) {
                        MainLogger.getInstance(getMContext()).writeLog(cameriere, "FORZATO LISTINO A SCALARE  EURO : " + scalareDialog.getPriceSelect());
                        this.txtPrezzo.setText(Utils.customDecimalFormat(scalareDialog.getPriceSelect(), this.listino.getDecimali()));
                    }
                });
                scalareDialog.show();
            } else if (view.getId() == R.id.btqtypiu) {
                // The typed value is rounded first (3 decimals if weighed, none otherwise) and the
                // step added, e.g. "0.500" + 0.05 shows "0.550", and "2" + 1 shows "3".
                double qty = Precision.round(Utils.zeroIfNullOrEmpty(txtQty.getText().toString()), this.isApeso ? 3 : 0, BigDecimal.ROUND_HALF_UP) + qtyEdt;
                this.txtQty.setText(this.isApeso ? Utils.threeDecimalFormat(qty) : String.valueOf((int) qty));
            } else if (view.getId() == R.id.btqtymeno) {
                double qty = Precision.round(Utils.zeroIfNullOrEmpty(txtQty.getText().toString()), this.isApeso ? 3 : 0, BigDecimal.ROUND_HALF_UP);
                // Subtracting only when the value exceeds the step keeps it from reaching zero or
                // below, e.g. with step 1 a quantity of 1 stays 1.
                if (qty > qtyEdt)
                    qty -= qtyEdt;

                this.txtQty.setText(this.isApeso ? Utils.threeDecimalFormat(qty) : String.valueOf((int) qty));
            } else if (view.getId() == R.id.btturnpiu) {
                // Empty text counts as 0, so the first press gives turn 1.
                int turno = Utils.zeroIfNullOrEmptyToInt(txtTurno.getText().toString()) + 1;
                this.txtTurno.setText(String.valueOf(turno));
            } else if (view.getId() == R.id.btturnmeno) {
                int turno = Utils.zeroIfNullOrEmptyToInt(txtTurno.getText().toString());
                // Turns of 1 or less are rewritten unchanged, so minus never goes below 1 but
                // leaves an existing 0 as 0.
                if (turno <= 1) {
                    this.txtTurno.setText(String.valueOf(turno));
                } else {
                    turno -= 1;
                    this.txtTurno.setText(String.valueOf(turno));
                }
            } else if (view.getId() == R.id.annulla) {
                isComplete = false;
                this.dismiss();
            } else if (view.getId() == R.id.seleziona) {
                double qty = Utils.zeroIfNullOrEmptyWClear(txtQty.getText().toString());
                int turno = Utils.zeroIfNullOrEmptyToIntWClear(txtTurno.getText().toString());
                double prezzo = Utils.zeroIfNullOrEmptyWClear(txtPrezzo.getText().toString());
                // Stored upper-cased and trimmed; a blank description fails the first check below.
                String descrizione = txtDescrizione.getText().toString().trim().toUpperCase();
                try {
                    // Checks run in order and the first failure shows a warning and keeps the
                    // dialog open.
                    if (descrizione.isEmpty())
                        throw new MessageException(getContext().getString(R.string.insertDescription), DialogType.WARNING);

                    if (qty == 0)
                        throw new MessageException(getContext().getString(this.isApeso ? R.string.d10 : R.string.d11), DialogType.WARNING);

                    // Turn 0 is rejected only when editing a row whose stored turn is non-zero.
                    if (turno == 0 && this.movimentoRisto != null && this.movimentoRisto.getnTurno() != 0)
                        throw new MessageException(getContext().getString(R.string.insertValidTurno), DialogType.WARNING);

                    if (prezzo < 0)
                        throw new MessageException(getContext().getString(R.string.priceRaiseup0), DialogType.WARNING);

                    if (this.prodotto != null) {
                        // Minimum sale quantity applies only to non-weighed products with a
                        // positive minimum, e.g. minimum 3 and quantity 2 is rejected.
                        if (!this.prodotto.getaPeso() && this.prodotto.getQtaMinVendita() > 0) {
                            if (this.prodotto.getQtaMinVendita() > qty)
                                throw new MessageException(getContext().getString(R.string.insertQtaMinProdotto, this.prodotto.getQtaMinVendita()), DialogType.WARNING);
                        }
                    }

                    if (this.movimentoRisto != null)
                        updateMov(qty, turno, prezzo, descrizione);
                    else
                        createMov(qty, prezzo);
                } catch (MessageException e) {
                    MessageController.generateMessage(getMContext(), e.getDialogType(), e.getMessage());
                }
            }
        };

        // Insert mode: the description comes from the product and the turn row is hidden.
        if (movimentoRisto == null && this.prodotto != null) {
            title.setText(R.string.insertProduct);
            txtDescrizione.setText(this.prodotto.getDescrizione());
            txtDescrizione.setEnabled(false);
            llTurno.setVisibility(View.GONE);
            // Every quantity change recalculates the price, including changes made by setText from
            // the +/- buttons and the initial value below.
            this.txtQty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // noting to do
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // noting to do
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updatePrezzo();
                }
            });
            // Posted so it runs after the views are laid out; price details are loaded first
            // because setting the quantity triggers updatePrezzo, which reads them for a scaled
            // list.
            this.txtQty.post(() -> {
                if (this.prodotto.getPriceDetails() == null)
                    this.prodotto.setPriceDetails(this.dbHandler.getPriceScalare(this.listino, this.prodotto.getId()));

                // Starts at the product's minimum sale quantity or 1, whichever is larger, e.g.
                // minimum 0 gives 1 and minimum 6 gives 6.
                double qty = Math.max(this.prodotto.getQtaMinVendita(), 1);
                this.txtQty.setText(this.isApeso ? Utils.threeDecimalFormat(qty) : String.valueOf((int) qty));
                this.txtQty.setSelection(txtQty.getText().toString().trim().length());
                this.txtPrezzo.setSelection(txtPrezzo.getText().toString().trim().length());
                // Each blocker overlays its input when the waiter lacks that edit permission, and
                // the matching field is also disabled.
                setInputBlockerVisible(llDisableQta, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.QUANTITA));
                setInputBlockerVisible(llDisablePrezzo, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                setInputBlockerVisible(llDisableDesc, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.DESCRZIONE));
                setInputBlockerVisible(llDisableTurno, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.TURNO));
                this.txtQty.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.QUANTITA));
                this.txtPrezzo.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                this.txtTurno.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.TURNO));
                this.txtDescrizione.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.DESCRZIONE));
            });
        } else {
            if (movimentoRisto != null) {
                // Edit mode is configured per row type: "O" locks the description and hides the
                // turn; "V" allows only the price, hiding quantity and turn; other types follow
                // all four permissions.
                switch (this.movimentoRisto.getTipo()) {
                    case "O":
                        txtDescrizione.setEnabled(false);
                        llTurno.setVisibility(View.GONE);
                        setInputBlockerVisible(llDisableQta, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.QUANTITA));
                        setInputBlockerVisible(llDisablePrezzo, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                        this.txtQty.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.QUANTITA));
                        this.txtPrezzo.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                        break;
                    case "V":
                        txtDescrizione.setEnabled(false);
                        setInputBlockerVisible(llDisablePrezzo, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                        this.txtPrezzo.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                        llTurno.setVisibility(View.GONE);
                        llQta.setVisibility(View.GONE);
                        break;
                    default:
                        setInputBlockerVisible(llDisableQta, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.QUANTITA));
                        setInputBlockerVisible(llDisablePrezzo, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                        setInputBlockerVisible(llDisableDesc, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.DESCRZIONE));
                        setInputBlockerVisible(llDisableTurno, !this.cameriere.haveConfEdit(Cameriere.EditRowConf.TURNO));
                        this.txtQty.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.QUANTITA));
                        this.txtPrezzo.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.PREZZO));
                        this.txtTurno.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.TURNO));
                        this.txtDescrizione.setEnabled(this.cameriere.haveConfEdit(Cameriere.EditRowConf.DESCRZIONE));
                        break;
                }
                // Fields are filled after the switch; no text watcher is attached in edit mode, so
                // changing the quantity here does not recalculate the price.
                this.txtPrezzo.setText(Utils.decimalFormat(this.movimentoRisto.getPrezzo()));
                this.txtDescrizione.setText(this.movimentoRisto.getDescrizioneProdotto());
                this.txtTurno.setText(String.valueOf(this.movimentoRisto.getnTurno()));
                this.txtQty.setText(this.isApeso ? Utils.threeDecimalFormat(this.movimentoRisto.getQty()) : String.valueOf((int) this.movimentoRisto.getQty()));
            }

            // Loaded so the scaled price dialog has details when a product accompanies the edited
            // row.
            if (this.prodotto != null && this.prodotto.getPriceDetails() == null)
                this.prodotto.setPriceDetails(this.dbHandler.getPriceScalare(this.listino, this.prodotto.getId()));

            title.setText(R.string.f20);
        }

        // Applied after both modes, so waiters without turn management never see the turn row.
        if (!cameriere.getGestioneTurni())
            llTurno.setVisibility(View.GONE);

        // The info icon and its price dialog are enabled only when a product and a scaled list are
        // both present.
        if ((this.prodotto != null && listino != null) && listino.isScalare()) {
            txtPrezzoInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_small, 0, 0, 0);
            txtPrezzoInfo.setOnClickListener(onClickListener);
        }

        this.plusQty.setOnClickListener(onClickListener);
        this.minusQty.setOnClickListener(onClickListener);
        this.minusTurn.setOnClickListener(onClickListener);
        this.plusTurn.setOnClickListener(onClickListener);
        this.annulla.setOnClickListener(onClickListener);
        this.seleziona.setOnClickListener(onClickListener);
    }

    /**
     * On a failed database write the error is shown and the dialog stays open with isComplete
     * unchanged.
     */
    private void completeUpdate() {
        if (this.dbHandler.updateMovimentoRistoById(this.movimentoRisto, true)) {
            isComplete = true;
            dismiss();
        } else
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getContext().getString(R.string.erroreInserimento));
    }

    /**
     * Nothing is written here; only quantity and price go back to the caller, and turn and
     * description are not returned.
     */
    private void createMov(double qty, double prezzo) {
        this.newQty = qty;
        this.newPrezzo = prezzo;
        isComplete = true;
        dismiss();
    }

    /**
     * The row object is modified before the transmission check; its quantity is rounded to 3
     * decimals and the total is price times the entered quantity, e.g. 2.50 × 3 = 7.50.
     */
    private void updateMov(double qty, int turno, double prezzo, String descrizione) {
        double oldQty = movimentoRisto.getQty();
        this.movimentoRisto.setQty(Precision.round(qty, 3, BigDecimal.ROUND_HALF_UP));
        this.movimentoRisto.setnTurno(turno);
        this.movimentoRisto.setPrezzo(prezzo);
        this.movimentoRisto.setPrezzoScontato(prezzo);
        this.movimentoRisto.setTotale(prezzo * qty);
        this.movimentoRisto.setDescrizioneProdotto(descrizione);
        this.movimentoRisto.setDescrizioneProdottoEcr(descrizione);
        this.movimentoRisto.setDescComanda(descrizione);
        // A row not yet transmitted is saved directly; a transmitted one first needs confirmation.
        if (dbHandler.checkMovimentoRistoIsTrasmit(movimentoRisto)) {
            // Negative difference means a decrease, e.g. 3 to 2 gives -1.
            double diff = Utils.substract(this.movimentoRisto.getQty(), oldQty);
            boolean decrement = diff < 0;
            // A third choice is offered only for a decrease when the waiter's cancel-order option
            // is on request.
            boolean needTransmitOption = decrement && this.cameriere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.warning, R.string.updateRowSelected);
            // An increase or equal quantity runs the worker with print on; a decrease goes through
            // the reason check with decrement true.
            confirmDialog.setPositiveButton(R.string.yesUpdate, view -> {
                if (!decrement)
                    launchEditQty(movimentoRisto, true, "");
                else
                    checkMotivazioneDecrementMov(movimentoRisto, true);
            });
            if (needTransmitOption) {
                // Passing false here ends in launchEditQty with print on, whereas the positive
                // button under on-request ends with print off.
                confirmDialog.setNegativeButton(R.string.yesUpdateTransmit, view -> checkMotivazioneDecrementMov(movimentoRisto, false), R.drawable.confirm_button_selector);
                confirmDialog.setCancelButton(R.string.cancel, null);
            } else
                confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        } else
            completeUpdate();
    }

    /**
     * If a reason is required and the reason dialog closes without one, nothing further runs.
     */
    private void checkMotivazioneDecrementMov(final MovimentoRisto movimento, final boolean decrement) {
        if (this.cameriere.needMotivation(OpMotivazioneType.ELIMINA_RIGO)) {
            final MotivazioniDialog motivazioniDialog = new MotivazioniDialog(getMContext());
            motivazioniDialog.setOnDismissListener(dialog -> {
                if (motivazioniDialog.getMotivazione() != null)
                    decrementaQtyRow(movimento, decrement, motivazioniDialog.getMotivazione());
            });
            motivazioniDialog.show();
        } else
            decrementaQtyRow(movimento, decrement, "");
    }

    /**
     * With decrement true, MAI and A_RICHIESTA run the worker without printing and SEMPRE with
     * printing; any other value launches nothing; with decrement false it always prints.
     */
    private void decrementaQtyRow(MovimentoRisto movimento, boolean decrement, String motivazione) {
        if (decrement) {
            switch (this.cameriere.getOpAnnullaComanda()) {
                case MAI:
                case A_RICHIESTA:
                    launchEditQty(movimento, false, motivazione);
                    break;
                case SEMPRE:
                    launchEditQty(movimento, true, motivazione);
                    break;
            }
        } else
            launchEditQty(movimento, true, motivazione);
    }

    /**
     * For a scaled list the price comes from the product's price details for the typed quantity,
     * otherwise from the product's base price, both formatted to the list's decimals; listino and
     * prodotto must be non-null.
     */
    private void updatePrezzo() {
        if (this.listino != null && this.listino.isScalare()) {
            final double qty = Utils.zeroIfNullOrEmpty(txtQty.getText().toString().trim());
            double price = this.prodotto.getPriceDetails().getPrezzo(qty);
            this.txtPrezzo.setText(Utils.customDecimalFormat(price, this.listino.getDecimali()));
        } else
            this.txtPrezzo.setText(Utils.customDecimalFormat(this.prodotto.getPrice(), this.listino.getDecimali()));
    }

    /**
     * Posted so the parent's height is known; a shown blocker takes the parent's full size and is
     * brought to the front to cover the inputs, a hidden one gets height 0 and GONE.
     */
    private void setInputBlockerVisible(final View blocker, final boolean show) {
        View parent = (View) blocker.getParent();
        parent.post(() -> {
            ViewGroup.LayoutParams params = blocker.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = show ? parent.getHeight() : 0;

            blocker.setLayoutParams(params);
            blocker.setVisibility(show ? View.VISIBLE : View.GONE);
            blocker.bringToFront();
        });
    }

    /**
     * Uses the normal numbering path (localNumber false).
     */
    private void launchEditQty(final MovimentoRisto selectedMovimentoRisto, final boolean print, final String motivazione) {
        launchEditQty(selectedMovimentoRisto, print, false, motivazione);
    }

    /**
     * The worker reports through this callback; only Success leads to completeUpdate, and every
     * error leaves the dialog open with the row unsaved.
     */
    private void launchEditQty(final MovimentoRisto selectedMovimentoRisto, final boolean print, final boolean localNumber, final String motivazione) {
        final IEditComplete editCompleteInterface = new IEditComplete() {
            @Override
            public void Success(DialogType type, MovimentoRisto mov, String code, boolean b) {
                // An empty code saves at once; otherwise the message is shown and saving happens
                // from its button.
                if (code.isEmpty())
                    completeUpdate();
                else
                    MessageController.generateMessage(getMContext(), type, code, view -> completeUpdate());
            }

            @Override
            public void ErrorCode(ComandaResponse responseMessage, boolean b) {
                switch (responseMessage) {
                    case ConnectionError:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.errorStpStatus));
                        break;
                    case UnAuthorized:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreAuthServer));
                        break;
                    case Exception:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreException));
                        break;
                    case NotFound:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.d20));
                        break;
                    case CoverRollPaperError:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.nt17));
                        break;
                    // Offers a plain retry or a retry with localNumber true, both reusing the same
                    // print flag and reason.
                    case ErrorLoadNumber:
                        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.errorOnLoadNumberComanda));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.setPositiveButton(R.string.retry, view -> launchEditQty(selectedMovimentoRisto, print, motivazione));
                        confirmDialog.setCancelButton(R.string.retrylocalNumber, view -> launchEditQty(selectedMovimentoRisto, print, true, motivazione));
                        confirmDialog.show();
                        break;
                    default:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreGenerico));
                        break;
                }
            }
        };
        EditMovimentoWorker worker = new EditMovimentoWorker(getMContext(), selectedMovimentoRisto, cameriere.getId(), print, localNumber, motivazione, editCompleteInterface);
        // The serial executor runs this task in order with other tasks submitted to the same
        // executor.
        worker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void bindView() {
        this.plusQty = findViewById(R.id.btqtypiu);
        this.minusQty = findViewById(R.id.btqtymeno);
        this.plusTurn = findViewById(R.id.btturnpiu);
        this.minusTurn = findViewById(R.id.btturnmeno);
        this.annulla = findViewById(R.id.annulla);
        this.seleziona = findViewById(R.id.seleziona);
        this.txtQty = findViewById(R.id.txtPeso);
        this.txtDescrizione = findViewById(R.id.txtDescrizione);
        this.txtTurno = findViewById(R.id.txtTurno);
        this.title = findViewById(R.id.mdfTitle);
        this.lblQty = findViewById(R.id.mdfText);
        this.txtPrezzo = findViewById(R.id.txtPrezzo);
        this.txtPrezzoInfo = findViewById(R.id.txtPrezzoInfo);
        this.llQta = findViewById(R.id.llQta);
        this.llTurno = findViewById(R.id.llTurno);
        this.llPrezzo = findViewById(R.id.llPrezzo);
        this.llDisableDesc = findViewById(R.id.llDisableDesc);
        this.llDisableQta = findViewById(R.id.llDisableQta);
        this.llDisablePrezzo = findViewById(R.id.llDisablePrezzi);
        this.llDisableTurno = findViewById(R.id.llDisableTurni);
    }

    /**
     * Meaningful only after the dialog is dismissed.
     */
    public boolean isComplete() {
        return isComplete;
    }

    /**
     * Set only in insert mode; 0 otherwise.
     */
    public double getNewPrezzo() {
        return newPrezzo;
    }

    /**
     * Set only in insert mode; 0 otherwise.
     */
    public double getNewQty() {
        return newQty;
    }
}
