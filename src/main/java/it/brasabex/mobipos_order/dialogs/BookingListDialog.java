/*
 * Shows the online bookings for one room and table. The waiter can filter them by text, switch
 * rooms, read notes, change a booking's state and take a booking onto its table. LoadBooking reads
 * the bookings off the UI thread (and, the first time, the rooms) and rebuilds the adapter;
 * selecting an item stores it in booking and shows the permitted action buttons. Taking a booking
 * either joins its two tables, sends it to its single table, or reuses a table already holding it.
 * Then the tables are refreshed and the reopened table is stored for the caller to read through
 * getTavolo after dismissal.
 */
package it.brasabex.mobipos_order.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.bookings.BookingAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.StatoExtBooking;
import it.brasabex.mobipos_order.evalue.TransferType;
import it.brasabex.mobipos_order.interfaces.IOperationTavolo;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Comunicazione;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.worker.operationsala.ChangeStatoBookingWorker;
import it.brasabex.mobipos_order.worker.operationsala.UnisciTavoloWorker;
import it.brasabex.mobipos_order.worker.operationsala.UpdateTavoliWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.TransferDataWorker;

import java.util.ArrayList;
import java.util.LinkedList;

public class BookingListDialog extends BasicDialog {

    private RecyclerView lista;
    private BookingAdapter bookingAdapter;
    private ImageButton annulla, btGestisci, btChangeStato, btNoteBook;
    private AppCompatTextView title;
    private AppCompatEditText mySearch;
    private LinearLayout llAction;
    /**
     * Table filter passed to getBookings on every load; it is fixed for the dialog's life.
     */
    private final long idTavolo;
    private Spinner spnSale;
    /**
     * False until the first load has filled the room spinner; until then a selection only records
     * idSala and does not reload.
     */
    private boolean activeSpinner;
    private ArrayList<Sala> sale;
    /**
     * Booking currently selected in the list; it is null until the user picks one, and each
     * booking action checks it first.
     */
    private BookingOnline booking;
    /**
     * Result for the caller: set only in OpenTavolo after a successful table refresh, otherwise
     * null.
     */
    private Tavolo selectedTavolo;
    /**
     * Room used by the next load; it starts from the constructor value and then follows the
     * spinner.
     */
    private long idSala;
    private final Cameriere cameriere;
    private final DBHandler dbHandler;


    public BookingListDialog(Context mContext, Cameriere cameriere, long saleSelected, long idTavolo) {
        super(mContext);
        this.cameriere = cameriere;
        this.idTavolo = idTavolo;
        this.activeSpinner = false;
        this.selectedTavolo = null;
        this.idSala = saleSelected;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_booking);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Action buttons stay hidden until selectItem receives a booking.
        llAction.setVisibility(View.GONE);

        mySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lista.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until the first load completes, so typing before then
                // filters nothing.
                if (bookingAdapter != null) {
                    bookingAdapter.filterArray(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                lista.scrollToPosition(0);

                // The list is hidden when the filter leaves no rows; while the adapter is still
                // null the list stays visible.
                if (bookingAdapter != null && bookingAdapter.getItemCount() == 0) {
                    lista.setVisibility(View.GONE);
                } else {
                    lista.setVisibility(View.VISIBLE);
                }
            }
        });

        lista.setLayoutManager(new LinearLayoutManager(getMContext()));
        lista.setItemAnimator(new DefaultItemAnimator());
        lista.addItemDecoration(new DividerItemDecoration(getMContext(), LinearLayout.VERTICAL));

        // One listener serves all four buttons and dispatches on the view id; the three booking
        // actions show a warning and do nothing when no booking is selected.
        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.btClose) {
                dismiss();
            } else if (v.getId() == R.id.btNoteBook) {
                if(booking != null){
                    LinkedList<Comunicazione> notes = new LinkedList<>();

                    // The booking's single note is wrapped as a one-item list with id 0 so
                    // ComunicazioniDialog can show it.
                    notes.add(new Comunicazione(0,"Note", booking.getNote()));

                    new ComunicazioniDialog(getMContext(), notes, true).show();
                }
                else{
                    MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                }
            } else if (v.getId() == R.id.btGestisci) {
                if(booking != null){
                    // closeDialog decides how the booking's table is opened and dismisses only
                    // when that succeeds or nothing needs doing.
                    closeDialog();
                }
                else{
                    MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                }
            } else if (v.getId() == R.id.btChangeStato) {
                if(booking != null){
                    CustomOperationDialog dialog = new CustomOperationDialog(getMContext(), getString(R.string.bookingStatus), "");

                    // The states offered depend on the booking's current state, and
                    // getUpdateStatoByVal turns the chosen position into a state code, so that
                    // array's order and that mapping must agree.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, getResources().getStringArray(booking.getArrayStatoByCurrentStato()));
                    final Spinner s = new Spinner(getContext());
                    s.setAdapter(adapter);
                    dialog.setView(s);
                    dialog.setPositiveButton(getString(R.string.changeStatus), v1 -> {
                        final int newStato = booking.getUpdateStatoByVal(s.getSelectedItemPosition());

                        // The worker reports a code. 200 reloads the list for the same room
                        // without reading the rooms again. -11 shows the current and requested
                        // states' descriptions as a transition that cannot be made. The other
                        // codes map to fixed warnings.
                        new ChangeStatoBookingWorker(getMContext(), cameriere, booking, newStato, (code, dialog1) -> {
                            switch (code){
                                case Parameters.CDC_CONNECTION_ERROR:
                                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.checkInternet);
                                    break;
                                case -11:
                                    MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.cantChangeStatusFromTo, booking.getStatoExt().getDesc(getMContext()), StatoExtBooking.getStato(newStato, booking.getSorgente()).getDesc(getMContext())));
                                    break;
                                case 200:
                                    new LoadBooking(getMContext(), false).execute();
                                    break;
                                case 403:
                                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.unauthorizedCheckHelpDesk);
                                    break;
                                case 404:
                                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.bookingNotFound);
                                    break;
                                default:
                                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.erroreGenerico);
                                    break;
                            }
                        }).execute();
                    });
                    dialog.setNegativeButton(null);
                    dialog.show();
                }
                else{
                    MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                }
            }
        };

        annulla.setOnClickListener(listener);
        btChangeStato.setOnClickListener(listener);
        btNoteBook.setOnClickListener(listener);
        btGestisci.setOnClickListener(listener);

        title.setText(R.string.booking);

        spnSale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // idSala is updated on every selection, so later reloads use the chosen room.
                BookingListDialog.this.idSala = sale.get(position).getId();

                if (BookingListDialog.this.activeSpinner) {
                    Handler h = new Handler();
                    // The reload waits 200 ms and runs with firstTime false, so the room list
                    // itself is not read again.
                    h.postDelayed(() -> new LoadBooking(getMContext(), false).execute(), 200);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hides the soft keyboard for the search field as the dialog opens.
        InputMethodManager imm = (InputMethodManager) getMContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mySearch.getWindowToken(), 0);

        // The first load is posted 200 ms later on the list, after the setup above; it is the only
        // load that also reads the rooms.
        lista.postDelayed(() -> new LoadBooking(getMContext(), true).execute(), 200);
    }

    @Override
    protected void bindView() {
        // Every widget found here is used by onCreate, so these ids must exist in dialog_booking.
        annulla = findViewById(R.id.btClose);
        lista = findViewById(R.id.lista);
        title = findViewById(R.id.title);
        mySearch = findViewById(R.id.mySearch);
        llAction = findViewById(R.id.llAction);
        btGestisci = findViewById(R.id.btGestisci);
        btChangeStato = findViewById(R.id.btChangeStato);
        btNoteBook = findViewById(R.id.btNoteBook);
        spnSale = findViewById(R.id.spnSale);
    }


    /**
     * Stores the selection and rebuilds the action bar: hidden first, then shown only for a
     * non-null booking, which needs at least one table id. Change state shows only if the waiter
     * may change booking state and the table is not holding this booking with movements on it. For
     * example, a table whose current booking is 12, with movements, hides it for booking 12 and
     * shows it for booking 15. Assign follows the waiter's permission; Notes shows only for
     * non-empty note text.
     */
    private void selectItem(BookingOnline element) {
        booking = element;
        llAction.setVisibility(View.GONE);

        if (booking != null) {
            final Tavolo t = dbHandler.getTavoloById(booking.getIdTavoli().get(0));

            btChangeStato.setVisibility(cameriere.getCambiaStatoPrenotazione() && (t.currentBooking() != booking.getId() || !dbHandler.containMovimentiTavolo(t)) ? View.VISIBLE : View.GONE);
            btGestisci.setVisibility(cameriere.getAssegnaPrenotazione() ? View.VISIBLE : View.GONE);
            btNoteBook.setVisibility(!booking.getNote().isEmpty() ? View.VISIBLE : View.GONE);

            llAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the booking onto its first table. If that table already has movements and holds this
     * booking, the dialog just closes, leaving selectedTavolo unchanged. Otherwise a booking with
     * two or more tables joins the first two, and a single-table booking is sent to its table.
     * Both paths end in OpenTavolo.
     */
    private void closeDialog() {
        final Tavolo tavolo = dbHandler.getTavoloById(booking.getIdTavoli().get(0));

        if (dbHandler.containMovimentiTavolo(tavolo) && tavolo.currentBooking() == booking.getId()) {
            dismiss();
        } else {
            if (booking.getIdTavoli().size() > 1) {
                final Tavolo tav = dbHandler.getTavoloById(booking.getIdTavoli().get(1));

                // If either table is already joined to another table, a warning appears and nothing
                // is opened. When they are joined to each other, the table is opened.
                if (tavolo.getIdUnitoDestinatario() > 0 || tav.getIdUnitoSorgente() > 0) {
                    // Opens only when the pair is joined to each other, meaning tavolo's
                    // destination is tav and tav's source is tavolo; any other join blocks the
                    // booking.
                    if (tavolo.getIdUnitoDestinatario() != tav.getId() || tav.getIdUnitoSorgente() != tavolo.getId()) {
                        MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.tableAlreadyjoin);
                    } else {
                        OpenTavolo(null, tavolo, booking.getId());
                    }
                } else {
                    // Marks the table's selected bill with this booking before the join is sent.
                    tavolo.getContoSelected().setBookingId(booking.getId());

                    new UnisciTavoloWorker(getMContext(), cameriere, tavolo, tav, new IOperationTavolo() {
                        @Override
                        public void Success(CustomProgressDialog pd) {
                            // The worker's progress dialog is handed on so the refresh in
                            // OpenTavolo can use it.
                            OpenTavolo(pd, tavolo, booking.getId());
                        }

                        @Override
                        public void Error(int code) {
                            String msg;

                            // -1 is shown as an authorization failure; the Parameters codes and
                            // any other code map to fixed messages shown with this waiter.
                            switch (code) {
                                case -1:
                                    msg = getString(R.string.unauthorizedCheckHelpDesk);
                                    break;
                                case Parameters.CDC_EXCEPTION:
                                    msg = getString(R.string.erroreException);
                                    break;
                                case Parameters.CDC_CONNECTION_ERROR:
                                    msg = getString(R.string.checkWifi);
                                    break;
                                default:
                                    msg = getString(R.string.erroreGenerico);
                                    break;
                            }

                            MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, msg, null);
                        }
                    }).execute();
                }
            } else {
                // Single table: the bill is tagged with the booking and the data sent with
                // INVIA_BOOKING before the table is opened.
                tavolo.getContoSelected().setBookingId(booking.getId());

                new TransferDataWorker(getMContext(), tavolo, false, cameriere, TransferType.INVIA_BOOKING, new ITrasnferComplete() {
                    @Override
                    public void Success(DialogType dialogType, String msg, boolean assignDefTab) {
                        OpenTavolo(null, tavolo, booking.getId());
                    }

                    @Override
                    public void ErrorCode(ComandaResponse response, boolean resendData) {
                        String msg;
                        DialogType type = DialogType.ERROR;

                        // The message is chosen by the response's ordinal in ComandaResponse, so
                        // reordering that enum changes which message each response gets; unlisted
                        // ordinals get the generic exception message.
                        switch (response.ordinal()) {
                            case 1:
                                msg = getString(R.string.erroreAuthServer);
                                break;
                            case 3:
                                msg = getString(R.string.erroreException);
                                break;
                            case 2:
                                msg = getString(R.string.checkInternet);
                                break;
                            case 9:
                                msg = getString(R.string.noMovToSend);
                                break;
                            default:
                                msg = getString(R.string.erroreExceptionMsg);
                                break;
                        }

                        MessageController.generateMessage(getMContext(), type, msg);
                    }
                }).execute();
            }
        }
    }

    /**
     * Refreshes the tables, then reads this table again from the database and sets the booking id
     * on that copy before dismissing, so getTavolo returns the refreshed table with the booking on
     * its selected bill. p1 may be null. On a nonzero code the error is shown and the dialog stays
     * open.
     */
    private void OpenTavolo(CustomProgressDialog p1, Tavolo tavolo, long id) {
        new UpdateTavoliWorker(getMContext(), p1, true, (code, pd) -> {
            if (code != 0) {
                MessageController.generateMessage(getMContext(), cameriere, DialogType.ERROR, getString(R.string.erroreConCassa), null);
            } else {
                pd.dismiss();

                selectedTavolo = dbHandler.getTavoloById(tavolo.getId());
                selectedTavolo.getContoSelected().setBookingId(id);

                dismiss();
            }
        }).execute();
    }

    /**
     * Null unless OpenTavolo succeeded; read it once the dialog has been dismissed.
     */
    public Tavolo getTavolo() {
        return selectedTavolo;
    }

    @Override
    public void onStart() {
        // Window size, animation and soft input mode are applied again each time the dialog
        // starts.
        super.onStart();

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    /**
     * Loads the bookings for idSala and idTavolo; with firstTime it also reads the waiter's rooms
     * and fills the spinner. Failure, meaning a null list or an exception, shows an error whose
     * button closes the whole dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadBooking extends AsyncTask<Void, Boolean, Boolean> {

        private final Context mContext;
        private final boolean firstTime;
        private CustomProgressDialog pd;
        private ArrayList<BookingOnline> bookingOnlines;

        public LoadBooking(Context mContext, boolean firstTime) {
            this.mContext = mContext;
            this.firstTime = firstTime;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingBooking);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                bookingOnlines = dbHandler.getBookings(idSala, idTavolo);

                if (firstTime) {
                    sale = dbHandler.getSale(cameriere);
                }

                // Only the booking list decides success; the room list is not checked here.
                return bookingOnlines != null;
            } catch (Exception ex) {
                DebugLogger.getInstance().writeException(ex);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!success) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.erroreGenerico, view -> dismiss());
            } else {
                if (firstTime) {
                    // Builds the spinner labels and finds the index of idSala. For example, rooms
                    // with ids 3, 7 and 9 and idSala 7 give position 1. If no room matches,
                    // position stays -1.
                    ArrayList<String> saleDesc = new ArrayList<>(sale.size());

                    int position = -1, i = 0;
                    for (Sala s : sale) {
                        saleDesc.add(s.getDescrizione());

                        if (s.getId() == idSala) {
                            position = i;
                        }

                        i++;
                    }

                    spnSale.setAdapter(new ArrayAdapter<>(getMContext(), R.layout.simple_spinner_item, saleDesc));
                    spnSale.setSelection(position);

                    // From here on, a room selection triggers a reload.
                    activeSpinner = true;
                }

                // A new adapter replaces the old one on every load, and the text in the search
                // field is not applied to it again. Its click handler reads the adapter's current
                // selection and passes it to selectItem.
                bookingAdapter = new BookingAdapter(mContext, bookingOnlines, view -> selectItem(bookingAdapter.getSelected()));

                lista.setAdapter(bookingAdapter);
            }
        }
    }
}
