/*
 * Lets a waiter set the number of covers for a table's current bill, either creating a cover row
 * or changing the quantity of an existing one. onCreate loads the cover services configured for
 * the room, prefills the count and wires the calculator and the buttons. Apply inserts a new
 * MovimentoRisto, merges into a matching row, or updates the edited row through
 * checkAndSendUpdate. Rows that were already transmitted need a confirmation and then go through
 * EditMovimentoWorker, which asks for a motivation and a print choice when the quantity goes down.
 * isIserted tells the caller whether anything was saved.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.OpMotivazioneType;
import it.brasabex.mobipos_order.interfaces.IEditComplete;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.CopService;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.worker.operationtavolo.EditMovimentoWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class CopertiDialog extends BasicDialog {
        /**
         * isIserted becomes true only after a successful insert or update. firsClick makes the
         * first calculator key replace the prefilled count instead of appending to it.
         */
        private boolean isIserted, firsClick;
    private final int idListino;
    private final Sala sala;
    private final Tavolo tavolo;
    private final Cameriere cameriere;
    private final DBHandler dbHandler;
    private ImageButton btnAnnulla, btnApplica;
    private AppCompatButton btLess, btPlus;
    /**
     * This is the quantity before the edit. It is used to restore the row when a save fails and to
     * tell an increase from a decrease.
     */
    private double oldCoperti;

    private AppCompatTextView txtTitle, txtSubTitle, txtValCop;
    private SpinnerView spnSelected;
    private CalculatorView calculatorView;
    private ArrayList<CopService> listCopService;
    private CopService selected;
    private MovimentoRisto movimentoRisto;

    public CopertiDialog(Context context, int idListino, Cameriere cameriere, Tavolo tavolo, Sala sala) {
        this(context, cameriere, idListino, tavolo, sala, null);
    }

    public CopertiDialog(Context context, Cameriere cameriere, int idListino, Tavolo tavolo, Sala sala, MovimentoRisto movimentoRisto) {
        super(context);
        // When an existing row is being edited, its own price list wins over the one passed in.
        this.idListino = movimentoRisto != null ? movimentoRisto.getIdListino() : idListino;
        this.cameriere = cameriere;
        this.tavolo = tavolo;
        this.sala = sala;
        this.isIserted = false;
        this.firsClick = true;
        this.movimentoRisto = movimentoRisto;
        this.oldCoperti = movimentoRisto != null ? movimentoRisto.getQty() : 0;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_coperti_service);
        try {
            txtValCop.setText("1");
            // The stored cover count is read only to decide whether to prefill from a booking.
            // When editing, the row's quantity is used instead.
            int coperti = movimentoRisto == null ? dbHandler.getCopertiFromTavoloAndSalaAndConto(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), false) : (int) movimentoRisto.getQty();

            // If the table has a booking and no covers recorded yet, the booking's cover count
            // replaces the default "1". Otherwise "1" stays.
            if (tavolo.currentBooking() > 0 && coperti == 0) {
                BookingOnline booking = dbHandler.getBooking(tavolo.currentBooking());

                if (booking != null)
                    txtValCop.setText(String.valueOf(booking.getCoperti()));
            }

            listCopService = dbHandler.getCopertiServiceBy(sala.getId(), CopService.Type.COPERTO);

            // selected is set before the empty check so the catch block can tell "nothing
            // configured" (selected still null) apart from other failures.
            selected = listCopService.isEmpty() ? null : listCopService.get(0);
            txtTitle.setText(getString(R.string.insCoperti, Utils.decimalFormat((selected == null ? 0 : selected.getImporto())), DigitUtils.currencySymbol()));
            txtSubTitle.setText(getString(R.string.numOfObj, selected == null ? "" : selected.getDescrizione()));

            if (listCopService.isEmpty()) {
                // Throwing here skips all listener setup. The catch then shows the
                // almostOneCopertoConfigured message and dismisses the dialog.
                throw new Exception(getString(R.string.noCopertiConfigured));
            }

            int size = listCopService.size();

            // The spinner is only useful with two or more services. With exactly one, it is hidden
            // and selected stays at index 0.
            if (size > 1) {
                ArrayAdapter<CopService> adapter = new ArrayAdapter<>(getMContext(), R.layout.simple_spinner_item, listCopService);
                spnSelected.setAdapter(adapter);
            } else {
                spnSelected.setVisibility(View.GONE);
            }

            spnSelected.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Changing the service updates the unit price in the title and the description
                    // in the subtitle. The typed count is kept.
                    selected = listCopService.get(i);
                    txtTitle.setText(getString(R.string.insCoperti, Utils.decimalFormat(selected.getImporto()), DigitUtils.currencySymbol()));
                    txtSubTitle.setText(getString(R.string.numOfObj, selected.getDescrizione()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            calculatorView.addClickListner(view -> {
                String action = (String) view.getTag();
                // CL always empties the field. Any other first key clears the prefilled value, so
                // typing 4 gives "4" and not "14".
                if (action.equals("CL")) {
                    txtValCop.setText("");
                    return;
                }
                if (firsClick) {
                    txtValCop.setText("");
                    firsClick = false;
                }
            });

            calculatorView.addClickPostListner(v -> {
                firsClick = false;
                // After each key the text is parsed back to an int and capped at 999. For example,
                // typing 1, 2, 3, 4 gives "1234", which is shown as 999.
                int fVal = Utils.zeroIfNullOrEmptyToIntWClear(txtValCop.getText().toString());
                if (fVal > 999) {
                    fVal = 999;
                }
                txtValCop.setText(String.valueOf(fVal));
            });

            txtSubTitle.setText(getString(R.string.numOfObj, selected.getDescrizione()));

            View.OnClickListener onBtPin = view -> {
                // The count is parsed once, before branching, so every button sees the value
                // currently on screen.
                int fVal = Utils.zeroIfNullOrEmptyToIntWClear(txtValCop.getText().toString());
                if (view.getId() == R.id.editAnnulla) {
                    isIserted = false;
                    dismiss();
                } else if (view.getId() == R.id.editSeleziona) {
                    // A count of zero is refused with an info message and the dialog stays open.
                    if (fVal == 0) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.secureDeleteRow);
                        return;
                    }

                    if (movimentoRisto == null) {
                        // A fresh cover row is built with quantity fVal, the service price as unit
                        // price and fVal × price as the total. For example, 3 covers at 2.50 gives
                        // 7.50.
                        movimentoRisto = new MovimentoRisto(selected.getIdCoperto(), selected.getIdIva(), 0, idListino, cameriere.getId(), 0, 0, 0, tavolo.getId(), sala.getId(), "O", selected.getDescrizione(), selected.getDescrizione(), selected.getDescrizione(), "", "", 0, fVal, selected.getImporto(), selected.getImporto(), fVal * selected.getImporto(), DateController.internToday(), DateController.internToday(), "", tavolo.getnConto(), 1, 0, 0, 0, 0);
                        // A positive result is the id of an existing row this one can be grouped
                        // with. That row is loaded and edited instead of inserting a duplicate.
                        long result = dbHandler.checkNewMovimentoRistoRaggruppa(movimentoRisto);

                        if (result > 0) {
                            movimentoRisto = dbHandler.getMovimentoRistoById(result);
                            // oldCoperti is taken from the merged row so that a rollback or the
                            // decrement check compares against its real previous quantity.
                            oldCoperti = movimentoRisto.getQty();
                            movimentoRisto.updateQty(fVal);
                            checkAndSendUpdate();
                        } else {
                            // A return value of -1 means the insert failed. The dialog then stays
                            // open with a generic error.
                            if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                isIserted = true;
                                dismiss();
                            } else {
                                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreGenerico));
                            }
                        }
                        return;
                    }

                    // When editing a row that already exists, the new count is applied in memory
                    // first. checkAndSendUpdate restores it if saving fails.
                    movimentoRisto.updateQty(fVal);
                    checkAndSendUpdate();
                } else if (view.getId() == R.id.btLess) {
                    // The minus button treats an empty or zero field as 1 and never goes below 1.
                    // For example: 0→1, 1→1, 5→4.
                    if (fVal == 0)
                        fVal = 1;
                    if (fVal > 1)
                        fVal = fVal - 1;
                    txtValCop.setText(String.valueOf(fVal));
                } else if (view.getId() == R.id.btPlus) {
                    // The plus button is capped at 999, the same limit the calculator uses.
                    fVal++;
                    if (fVal > 999)
                        fVal = 999;
                    txtValCop.setText(String.valueOf(fVal));
                }
            };

            btLess.setOnClickListener(onBtPin);
            btPlus.setOnClickListener(onBtPin);
            btnApplica.setOnClickListener(onBtPin);
            btnAnnulla.setOnClickListener(onBtPin);
        } catch (Exception e) {
            // The message is posted to the view's queue so it is shown after onCreate finishes.
            // Either branch dismisses the dialog when the message is closed.
            txtTitle.post(() -> {
                if (selected == null) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, getString(R.string.almostOneCopertoConfigured), view -> dismiss());
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.erroreExceptionMsg, e.getMessage()), view -> dismiss());
                }
            });
        }
    }

    public void checkAndSendUpdate() {
        // A row that has not been transmitted is just updated locally with no reprint. A
        // transmitted row needs confirmation and goes through the worker.
        boolean isPrinted = dbHandler.checkMovimentoRistoIsTrasmit(movimentoRisto);
            /* L'elemento non è stato trasmetto quindi possiamo semplicemente aggiornare il movimento nel database senza ristampare. */
        if (!isPrinted) {
            if (dbHandler.updateMovimentoRistoById(movimentoRisto)) {
                this.isIserted = true;
                this.dismiss();
            } else {
                // A failed update puts the in-memory quantity back to oldCoperti, so the row is
                // not left showing an unsaved value.
                movimentoRisto.updateQty(oldCoperti);
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreGenerico));
            }
        } else {
            boolean decrementa = false;
            // A negative difference means covers were removed. For example, old 4 and new 2 gives
            // -2, which takes the decrement path with its motivation and print rules. An increase
            // always prints, with an empty motivation.
            if (Utils.substract(movimentoRisto.getQty(), oldCoperti) < 0)
                decrementa = true;
            final boolean finalDecrement = decrementa;
            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.warning, R.string.updateRowSelected);
            confirmDialog.setPositiveButton(R.string.yesUpdate, view -> {
                if (!finalDecrement)
                    launchEditQty(movimentoRisto, true, "");
                else
                    checkMotivazioneDecrementMov(movimentoRisto);
            });
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        }
    }

    private void checkMotivazioneDecrementMov(MovimentoRisto mRisto) {
        // When this waiter must give a reason for deleting rows, a MotivazioniDialog is shown. A
        // null motivation on dismissal means it was cancelled, and nothing is sent.
        if (cameriere.needMotivation(OpMotivazioneType.ELIMINA_RIGO)) {
            MotivazioniDialog dialog = new MotivazioniDialog(getMContext());
            dialog.setOnDismissListener(dialog1 -> {
                String motivazione = dialog.getMotivazione();
                if (motivazione != null) {
                    decrementaQtyRow(mRisto, motivazione);
                }
            });
            dialog.show();
        } else {
            decrementaQtyRow(mRisto, "");
        }
    }

    private void decrementaQtyRow(MovimentoRisto mRisto, String motivazione) {
        // Only SEMPRE prints the decrement. A_RICHIESTA and MAI both send it without printing.
        switch (cameriere.getOpAnnullaComanda()) {
            case SEMPRE:
                launchEditQty(mRisto, true, motivazione);
                break;
            case A_RICHIESTA:
            case MAI:
                launchEditQty(mRisto, false, motivazione);
                break;
        }
    }

    @Override
    protected void bindView() {
        btnAnnulla = findViewById(R.id.editAnnulla);
        btnApplica = findViewById(R.id.editSeleziona);
        btLess = findViewById(R.id.btLess);
        btPlus = findViewById(R.id.btPlus);
        txtTitle = findViewById(R.id.txtTitle);
        txtSubTitle = findViewById(R.id.txtMessage);
        txtValCop = findViewById(R.id.txtValCop);
        spnSelected = findViewById(R.id.spnSelected);
        calculatorView = findViewById(R.id.calculatorView);
    }

    /**
     * Callers read this after dismissal. It is true only if an insert or an update actually
     * succeeded.
     */
    public boolean isIserted() {
        return isIserted;
    }

    private void launchEditQty(MovimentoRisto selectedMovimentoRisto, boolean print, String motivazione) {
        // This overload is the normal path. It uses the remote order number, with retryLocalNumber
        // set to false.
        launchEditQty(selectedMovimentoRisto, print, false, motivazione);
    }

    private void launchEditQty(MovimentoRisto selectedMovimentoRisto, boolean print, boolean retryLocalNumber, String motivazione) {
        IEditComplete iEditComplete = new IEditComplete() {
            @Override
            public void Success(DialogType dialogType, MovimentoRisto movimentoRisto, String messageComanda, boolean eliminaPreconto) {
                // The dialog's own row is saved, not the one passed to the callback. On failure
                // its quantity goes back to oldCoperti before the error is shown.
                if (dbHandler.updateMovimentoRistoById(CopertiDialog.this.movimentoRisto)) {
                    CopertiDialog.this.isIserted = true;
                    CopertiDialog.this.dismiss();
                }else {
                    CopertiDialog.this.movimentoRisto.updateQty(oldCoperti);
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreGenerico));
                }
                // An empty message dismisses the dialog straight away. Otherwise the worker's
                // message is shown, and closing it dismisses the dialog.
                if (messageComanda.isEmpty())
                    dismiss();
                else
                    MessageController.generateMessage(getMContext(), dialogType, messageComanda, (view -> dismiss()));
            }

            @Override
            public void ErrorCode(ComandaResponse comandaResponse, boolean elimina_preconto) {
                switch (comandaResponse) {
                    // If the order number cannot be loaded, the user can retry the same edit or
                    // retry it with retryLocalNumber set to true.
                    case ErrorLoadNumber:
                        ConfirmDialog dialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.errorOnLoadNumberComanda));
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.setPositiveButton(R.string.retry, view -> launchEditQty(selectedMovimentoRisto, print, motivazione));
                        dialog.setCancelButton(R.string.retrylocalNumber, view -> launchEditQty(selectedMovimentoRisto, print, true, motivazione));
                        dialog.show();
                        break;
                    case ConnectionError:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.errorStpStatus));
                        break;
                    case CoverRollPaperError:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.nt17));
                        break;
                    case NotFound:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.d20));
                        break;
                    case UnAuthorized:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreAuthServer));
                        break;
                    case Exception:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreException));
                        break;
                    default:
                        MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreGenerico));
                        break;
                }
            }
        };

        // The serial executor runs edits one at a time in submission order, so retries queue
        // behind any edit still running.
        new EditMovimentoWorker(getMContext(), selectedMovimentoRisto, cameriere.getId(), print, retryLocalNumber, motivazione, iEditComplete).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
