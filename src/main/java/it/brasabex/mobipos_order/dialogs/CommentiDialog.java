/*
 * Lets a waiter attach comments to one order row. The comment list is loaded from the database in
 * the background, filtered by the search box, and can be extended with free-text comments from
 * CommentoPersonalizzatoDialog. On insert, each checked comment becomes a new row of type "C" that
 * copies the target row's product, table, account, turn and quantity. These rows are written to
 * the database unless notInsert is set; in that case the caller collects them through
 * getCommentiRisto. For a row with a whole quantity above 1, the user first chooses whether the
 * comments cover all units or one unit split off into its own row.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.CommentiAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Commento;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

public class CommentiDialog extends BasicDialog {
    private final DBHandler dbHandler;
    private final Cameriere cameriere;
    private AppCompatButton btnPersonalizzato;
    private ImageButton annulla;
    private CommentiAdapter commentiAdapter;
    private AppCompatEditText mySearch;
    private RecyclerView lista;
    /**
     * The row the comments attach to. It is replaced by the split-off row when the user chooses a
     * single unit.
     */
    private MovimentoRisto selectedVenbanRow;
    private AppCompatButton btnInserisci;
    /**
     * When true, insert only dismisses the dialog and writes nothing here.
     */
    private final boolean notIsert;


    public CommentiDialog(Context context, MovimentoRisto riga, Cameriere cameriere) {
        this(context,riga,cameriere,false);
    }

    public CommentiDialog(Context context, MovimentoRisto riga, Cameriere cameriere, boolean notInsert) {
        super(context);
        this.dbHandler = DBHandler.getInstance(context);
        this.selectedVenbanRow = riga;
        this.cameriere = cameriere;
        this.notIsert = notInsert;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.dialog_commenti);
        mySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lista.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only after the background load succeeds, so typing before
                // then filters nothing.
                if (commentiAdapter!=null) {
                    commentiAdapter.filterArray(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                lista.scrollToPosition(0);
                // Hides the list when the filter leaves no items, and shows it again otherwise.
                if (commentiAdapter != null && commentiAdapter.getItemCount()==0){
                    lista.setVisibility(View.GONE);
                }else{
                    lista.setVisibility(View.VISIBLE);
                }
            }
        });

        View.OnClickListener listener = v -> {
            if(v.getId()==R.id.commentiAnnulla){
                dismiss();
            }else if(v.getId()==R.id.btnPersonalizzato){
                CommentoPersonalizzatoDialog commentoPersonalizzatoDialog = new CommentoPersonalizzatoDialog(getMContext());
                // A custom comment is added only if the user confirmed one. Cancelling returns
                // null.
                commentoPersonalizzatoDialog.setOnDismissListener(dialog -> {
                    if(commentoPersonalizzatoDialog.getCommento()!=null && commentiAdapter!=null){
                        commentiAdapter.addItem(commentoPersonalizzatoDialog.getCommento());
                    }
                });
                commentoPersonalizzatoDialog.show();
            }else if(v.getId()==R.id.btnInserisci){
                ArrayList<Commento> arr = new ArrayList<>();
                if(commentiAdapter!=null){
                    arr = commentiAdapter.getCheckItems();
                }
                // With nothing checked, an info message appears and the dialog stays open.
                if(arr.isEmpty()){
                    MessageController.generateMessage(getMContext(),DialogType.INFO,R.string.warning,R.string.d5);
                }else if(!notIsert){
                    checkInsertCommenti(arr);
                }else{
                    dismiss();
                }
            }
        };
        annulla.setOnClickListener(listener);
        btnInserisci.setOnClickListener(listener);
        btnPersonalizzato.setOnClickListener(listener);
        // The custom comment button appears only for waiters allowed to write their own comments.
        if(!cameriere.getCommentiPersonalizzati()){
            btnPersonalizzato.setVisibility(View.GONE);
        }
        lista.setLayoutManager(new LinearLayoutManager(getMContext()));
        lista.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        ((InputMethodManager)getMContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mySearch.getWindowToken(), 0);

        // Loads the full list with an empty search text 300 ms after creation. Later filtering is
        // done inside the adapter, not by reloading.
        lista.postDelayed(() -> new LoadCommentiWorker(getMContext(),"").execute(),300);
    }

    @Override
    protected void bindView() {
        annulla = findViewById(R.id.commentiAnnulla);
        lista = findViewById(R.id.lista);
        btnPersonalizzato = findViewById(R.id.btnPersonalizzato);
        btnInserisci = findViewById(R.id.btnInserisci);
        mySearch = findViewById(R.id.mySearch);
    }

    /**
     * Builds unsaved comment rows from the checked items, for use in notInsert mode. The list is
     * empty if the adapter was never created.
     */
    public ArrayList<MovimentoRisto> getCommentiRisto() {
        ArrayList<Commento> arr = new ArrayList<>();
        if(commentiAdapter!=null){
            arr = commentiAdapter.getCheckItems();
        }

        ArrayList<MovimentoRisto> cm = new ArrayList<>();
        for (Commento c: arr) {
            cm.add(createMovimentoCommento(c.getDescrizione()));
        }
        return cm;
    }

    /**
     * Shows a progress dialog on the UI thread, queries the database in the background, then
     * builds the adapter back on the UI thread.
     */
    private class LoadCommentiWorker extends AsyncTask<Void,Boolean,Boolean> {
        private final Context mContext;
        private final String textToSearch;
        private CustomProgressDialog pd;
        private ArrayList<Commento> commenti;

        public LoadCommentiWorker(Context mContext, String textToSearch) {
            this.mContext = mContext;
            this.textToSearch = textToSearch;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingCommenti);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                commenti = dbHandler.getAllCommenti(textToSearch);
                // A null result counts as a failure.
                return commenti != null;
            }catch (Exception e){
                DebugLogger.getInstance().writeException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if(pd.isShowing()){
                pd.dismiss();
            }
            if(!b){
                // On failure no adapter is created, so search and insert later find no items.
                MessageController.generateMessage(mContext,DialogType.WARNING, R.string.erroreGenerico);
            }else{
                // Delete handler for list items. The view's tag holds the adapter position. After
                // confirmation, the item leaves the list only if the database delete reports
                // success.
                View.OnClickListener listener = v -> {
                        Commento commento = commentiAdapter.getItem((Integer)v.getTag());
                        ConfirmDialog confirm = new ConfirmDialog(mContext,R.string.warning,R.string.deleteCommentoPers);
                        confirm.setPositiveButton(R.string.confirm,vi->{
                            if(dbHandler.deleteCommentoPersonalizzato(commento.getId())){
                                commentiAdapter.removeItem(commento);
                            }
                        });
                        confirm.setNegativeButton(R.string.cancel,null);
                        confirm.show();
                };
                commentiAdapter = new CommentiAdapter(mContext,commenti,cameriere,listener);
                lista.setAdapter(commentiAdapter);
            }
        }
    }

    /**
     * Writes one row per comment, in order, and stops at the first insert that returns an id of 0
     * or less. Rows written before that stay in the database, and the callers dismiss the dialog
     * afterwards either way.
     */
    private void insertCommento(ArrayList<Commento> arr){
        for (Commento comm: arr) {
            MovimentoRisto commentoRisto = createMovimentoCommento(comm.getDescrizione());
            if(dbHandler.newMovimentoRisto(commentoRisto)<=0){
                MessageController.generateMessage(getMContext(),cameriere,DialogType.ERROR,R.string.errorInsertCommento);
                break;
            }
        }
    }

    private void checkInsertCommenti(ArrayList<Commento> arr) {
        // A quantity of 3.0 passes both tests and asks the user. A quantity of 2.5 or 1, or a row
        // of type MR, inserts directly.
        if ((selectedVenbanRow.getQty() > 1 && selectedVenbanRow.getQty() % 1 == 0) && !selectedVenbanRow.getTipo().equals("MR")) {
            ConfirmDialog confirm = new ConfirmDialog(getMContext(), R.string.insertCommentiTitle, R.string.insertToAllProduct);
            confirm.setPositiveButton(R.string.yes,v->{
                insertCommento(arr);
                dismiss();
            });
            confirm.setNegativeButton(R.string.no, v->{
                // For "no", a new row is made from the selected one with the argument 1, and the
                // comments target that row. A non-positive id shows an error and keeps the dialog
                // open.
                long idRiga = dbHandler.copyMovRistoAndRemoveqta(selectedVenbanRow.getId(),1);
                if(idRiga>0){
                    selectedVenbanRow = dbHandler.getMovimentoRistoById(idRiga);
                    insertCommento(arr);
                    dismiss();
                }else{
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning,R.string.errorInsertCommento);
                }
            });
            confirm.show();
        }else{
            insertCommento(arr);
            dismiss();
        }
    }

    private MovimentoRisto createMovimentoCommento(String descrizione) {
        // A printed row is linked through the remote id from the database; an unprinted row uses
        // its local id.
        long id = selectedVenbanRow.getStampato() ? dbHandler.getRemoteIdByMovimento(selectedVenbanRow) : selectedVenbanRow.getId();
        // The comment row uses the text in three description fields, zero prices, the parent's
        // quantity and today's date for both timestamps.
        return new MovimentoRisto(selectedVenbanRow.getIdProdotto(),selectedVenbanRow.getIdIva(),selectedVenbanRow.getIdColore(),
                selectedVenbanRow.getIdListino(),selectedVenbanRow.getIdCassiere(), 0,
                id, 0,selectedVenbanRow.getIdTavolo(),
                selectedVenbanRow.getIdSala(),"C",descrizione,descrizione,
                descrizione,"","",0.0,
                selectedVenbanRow.getQty(),0.0,0.0,0.0,
                DateController.internToday(), DateController.internToday(),selectedVenbanRow.getFidelity(),
                selectedVenbanRow.getnConto(),selectedVenbanRow.getnTurno(),0,0L,0,0L);
    }
}
