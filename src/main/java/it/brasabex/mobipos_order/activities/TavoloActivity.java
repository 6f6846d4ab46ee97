/*
 * Runs the order screen for one table and bill: a category and product grid, the table's order
 * rows in a RecyclerView, a bar of turn buttons and a functions popup. Loading is a callback
 * chain: launchUpdateTavolo, checkAddCopertiOnLoad, checkAddAccontoOnLoad, completeLoadTavolo,
 * then LoaderWorker, CategorieWorker and, for a leaf category, ProductLoader. Local changes are
 * written through DBHandler and redrawn by updateMovimentiRistoAfterInsert, which reloads the rows
 * from the database. Remote operations run as workers with completion callbacks, and several end
 * in reloadTavolo, which restarts the activity. The fields movimentoRisto, nTurno, qty and listino
 * are shared by all these paths.
 */
package it.brasabex.mobipos_order.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.QuickAction;
import it.brasabex.guielementlibrary.quickaction.ActionItem;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.movristo.RistoDecorationTurno;
import it.brasabex.mobipos_order.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.controllers.PosController;
import it.brasabex.mobipos_order.controllers.SoftPosController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.ChooseInvio;
import it.brasabex.mobipos_order.dialogs.CommentiDialog;
import it.brasabex.mobipos_order.dialogs.CopertiDialog;
import it.brasabex.mobipos_order.dialogs.EsistenzaDialog;
import it.brasabex.mobipos_order.dialogs.InsertEditProdDialog;
import it.brasabex.mobipos_order.dialogs.LegendaDialog;
import it.brasabex.mobipos_order.dialogs.MessageDialog;
import it.brasabex.mobipos_order.dialogs.MotivazioniDialog;
import it.brasabex.mobipos_order.dialogs.ProductLiberoDialog;
import it.brasabex.mobipos_order.dialogs.SearchProductsDialog;
import it.brasabex.mobipos_order.dialogs.SpostaTurnoDialog;
import it.brasabex.mobipos_order.dialogs.StampaFiscaleDialog;
import it.brasabex.mobipos_order.dialogs.StampaPrecontoDialog;
import it.brasabex.mobipos_order.dialogs.StpCProduzioni;
import it.brasabex.mobipos_order.dialogs.TurniDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.dialogs.extra.VariantiDialog;
import it.brasabex.mobipos_order.dialogs.menu.MenuComposizioneDialog;
import it.brasabex.mobipos_order.dialogs.menu.MenuMixDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.OpMotivazioneType;
import it.brasabex.mobipos_order.evalue.RichiestaOpType;
import it.brasabex.mobipos_order.evalue.RowFunction;
import it.brasabex.mobipos_order.evalue.TransferType;
import it.brasabex.mobipos_order.evalue.VenditaProdottoType;
import it.brasabex.mobipos_order.gui.ButtonCattegory;
import it.brasabex.mobipos_order.gui.ButtonProdouct;
import it.brasabex.mobipos_order.gui.HistoryCategory;
import it.brasabex.mobipos_order.interfaces.IButtonCategory;
import it.brasabex.mobipos_order.interfaces.IEditComplete;
import it.brasabex.mobipos_order.interfaces.IOperation;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.PianificazioneListini;
import it.brasabex.mobipos_order.models.PriceListino;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.models.Turno;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;
import it.brasabex.mobipos_order.models.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos_order.models.menu.MenuEsplosioneComposizione;
import it.brasabex.mobipos_order.models.menu.MenuMix;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.mobipos_order.worker.operationtavolo.AnnulloComandaWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.AnnulloMovimentoWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.EditMovimentoWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.StampaTurnoWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.TransferDataWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.TransferRistampaWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.TrasmettiMovimentoWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.UpdateThisTavoloWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The layout is passed to the two-argument super.onCreate, and bindView fills the view fields.
 * Because onCreate uses descCat right after that super call, the views must already be bound when
 * it returns. Any new view field has to be resolved in bindView before it is touched in onCreate.
 */
public class TavoloActivity extends AbstractActivity {
    //elementi del layout
    private AppCompatTextView
            descCat,
            totaleTavolo,
            copertiTavolo,
            txtCameriere;
    private ScrollView scrollProducts;
    private GridLayout gridProduct;
    private LinearLayout
            linearLayoutProductsNascondi,
            categoryHistory,
            linearLayoutCategory,
            llTurno;
    private ImageButton
            btShow,
            btChangeVis,
            btQuick,
            btGestSale,
            btPiu,
            btMeno,
            btBacK;
    private FrameLayout
            scrollCategory;
    private RecyclerView listViewRiepilogo;
    /**
     * tipoVisualizzazione picks the category layout: 0 puts category buttons in
     * linearLayoutCategory beside the products, and 1 draws them inside gridProduct with a back
     * button. turniAttivi holds the number of turns last counted for this table. lastTurnoInserted
     * holds the turn of the row selected at the last refresh. updateMovimentiRistoAfterInsert
     * compares both against fresh values to decide whether the turn bar must be redrawn.
     */
    private int orientation,
            tipoVisualizzazione,
            lastTurnoInserted, turniAttivi;
    //oggetti presenti nell'activity
    private Configurazione configurazione;
    /**
     * Holds the category tree loaded by CategorieWorker in the background. It is read on the UI
     * thread in onPostExecute to choose the category to show.
     */
    private TreeNode<RaggruppamentoPulsante> categorie;
    /**
     * The price list currently in force. It can be null, because getIdListino and getDecimali fall
     * back when it is. updateListino replaces it when a planned price list becomes active.
     */
    private Listino listino;
    private Tavolo thisTavolo;
    private Cameriere cameriere;
    /**
     * Loop flag for threadCheckListino. onCreate sets it to true only when a later price-list
     * planning exists for the room. stopThread clears it so that the polling loop ends.
     */
    private boolean tavoloIsLoad;
    private Sala thisSala;
    private RowRistoCustomAdapter rowCustomAdapter;
    /**
     * funzioniQuickAction is the functions menu and is built once in loadFunzioni. quickAction is
     * the per-row popup, which listViewClickHandler dismisses and recreates on every row tap.
     */
    private QuickAction funzioniQuickAction, quickAction;
    /**
     * Created only when the waiter may advance turns and the configuration is not in turno-comanda
     * mode; otherwise it stays null. UpdateActionItemAvanzaTurno checks it for null before
     * changing its title.
     */
    private ActionItem actionItemAvanzaTurno;
    private DBHandler dbHandler;
    /**
     * qty is the quantity used by the next insert and is reset to 1 after every refresh. nTurno is
     * the turn selected in the turn bar, which new rows receive through getTurnoByProd and which
     * reloadTavolo carries over to the restarted activity.
     */
    private int qty, nTurno;
    private Toolbar toolbar;
    /**
     * The selected order row, shared by the row popup, the plus, minus and quick buttons, swipes
     * and the menu dialogs. deleteMovimento and removeMovLocal act on this field rather than on a
     * parameter, so callers set it to the target row first.
     */
    private MovimentoRisto movimentoRisto;
    private CopertiDialog copertiDialog;
    /**
     * Kept in a field so that pagamentoListner can reach the open fiscal dialog when a card
     * payment completes.
     */
    private StampaFiscaleDialog stampaFiscaleDialog;

    /**
     * Receives the card-payment outcome from PosController. Only a completed payment resumes work:
     * it starts the fiscal print in stampaFiscaleDialog, and only while that dialog is still
     * showing. Every other outcome just shows a message.
     */
    private final PosController.PagamentoListner pagamentoListner = new PosController.PagamentoListner() {
        @Override
        public void CompletePagamento(double importo, PaymentPosResult paymentPosResult) {
            if (stampaFiscaleDialog != null && stampaFiscaleDialog.isShowing())
                stampaFiscaleDialog.startPrint(paymentPosResult);
        }

        @Override
        public void ErrorPagamento(String txtErr, String ricevuta, boolean printFirst, boolean prnErrorRicevuta) {
            MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, txtErr, null);
        }

        @Override
        public void CancelPagamento() {
            MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.WARNING, "Pagamento cancellato.", null);
        }

        @Override
        public void ErroreCheckFiscal(String error) {
            MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, error, null);
        }

        @Override
        public void CantCompleteOperation(String cause) {
            // When the operation cannot be completed, closing the error leaves the table: the room
            // management screen is opened with the same waiter and this activity finishes.
            MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, cause, view -> {
                Intent intent = new Intent(TavoloActivity.this, GestioneSaleActivity.class);
                intent.putExtra(Parameters.SRZ_OBJ_CASSIERE, cameriere);
                startActivity(intent);
                finish();
            });
        }
    };

    /**
     * Relies on each product button carrying its Prodotto as the view tag. The tap goes through
     * doOneClickProduct, the same path used by the search dialog.
     */
    private final View.OnClickListener productsClickHandler = view -> doOneClickProduct(((Prodotto) view.getTag()));

    /**
     * A long press on a product opens a popup titled with the product name. Its only possible
     * entry, the stock check, is added only for stock-tracked products when the waiter may check
     * stock. The click handler therefore ignores actionId and checks the same conditions again on
     * the product stored as custom data.
     */
    private final View.OnLongClickListener procutsLongClickHandler = view -> {
        QuickAction quickAction = new QuickAction(this, QuickAction.VERTICAL);
        Prodotto prodotto = (Prodotto) view.getTag();
        quickAction.setCustomData(prodotto);
        if (prodotto != null) {
            if (prodotto.isMagazzino() && cameriere.getCheckEsistenza())
                quickAction.addActionItem(new ActionItem(1, getString(R.string.esistenza),
                        getDrawable(R.drawable.ic_search)));
            quickAction.setLabel(prodotto.getDescrizione());
        }
        quickAction.setOnActionItemClickListener((source, pos, actionId) -> {
            Prodotto p = (Prodotto) source.getCustomData();
            if (p != null && p.isMagazzino() && cameriere.getCheckEsistenza())
                new EsistenzaDialog(this, p).show();
        });
        quickAction.show(view);
        return true;
    };

    /**
     * Both the strip or grid category buttons and the history trail buttons use this handler, so
     * every view it is attached to must implement IButtonCategory, or the cast fails.
     */
    private final View.OnClickListener categoryClickHandler = view -> {
        IButtonCategory buttonCategory = (IButtonCategory) view;
        updateLastCategory(buttonCategory.getCatNodo());
    };

    /**
     * Runs the row function chosen in the row popup. Swipes also call it directly, with a null
     * source and the action id of QTY_P or QTY_L, after selecting the swiped row in the adapter.
     */
    private final QuickAction.OnActionItemClickListener quickActionClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // With no selection it falls back to the adapter's last row, so the action and the log
            // line that follows always have a row to work on.
            movimentoRisto = rowCustomAdapter.getMovimentoSelect() == null ? rowCustomAdapter.selectLast() : rowCustomAdapter.getMovimentoSelect();
            RowFunction functionSelected = RowFunction.getFunctionBy(actionId);
            MainLogger.getInstance(TavoloActivity.this).writeLog(cameriere, thisTavolo, "OPERAZIONE SUL RIGO : " + movimentoRisto.getDescrizioneProdotto() + " | ID - ROW : " + movimentoRisto.getId() + " | FUNZIONE : " + functionSelected.getName());
            Prodotto p;
            switch (functionSelected) {
                case TRANSMIT:
                    ConfirmDialog confirmDialog = new ConfirmDialog(TavoloActivity.this,
                            getString(R.string.transmitRow),
                            getString(R.string.confirmTransmitRow));
                    // Transmitting a single row needs confirmation, and only the positive button
                    // starts the worker.
                    confirmDialog.setPositiveButton(R.string.yes, view -> launcTrasmettiRigo(movimentoRisto));
                    confirmDialog.setNegativeButton(R.string.no, null);
                    confirmDialog.show();
                    break;
                case COMMENT:
                    CommentiDialog commentiDialog = new CommentiDialog(TavoloActivity.this, movimentoRisto, cameriere);
                    // The comment and variant dialogs refresh the list on any dismissal, because
                    // they may have written rows without reporting it.
                    commentiDialog.setOnDismissListener(dialog -> updateMovimentiRistoAfterInsert());
                    commentiDialog.show();
                    break;
                case VARIANT:
                    VariantiDialog variantiDialog = new VariantiDialog(TavoloActivity.this, movimentoRisto, cameriere);
                    variantiDialog.setOnDismissListener(dialog -> updateMovimentiRistoAfterInsert());
                    variantiDialog.show();
                    break;
                case EDIT:
                    // V rows are not looked up as products, so p stays null for them and
                    // InsertEditProdDialog receives a null product.
                    p = (!movimentoRisto.getTipo().equals("V")) ? dbHandler.getProductById(movimentoRisto.getIdProdotto(), getIdListino()) : null;
                    // ME rows are menus and are edited through the menu dialogs. If the menu
                    // product can no longer be found, the action does nothing.
                    if (movimentoRisto.getTipo().equalsIgnoreCase("ME")) {
                        if (p == null)
                            return;
                        // Mix menus reopen MenuMixDialog on the selected row, which is held in the
                        // movimentoRisto field.
                        if (p.getMenu().getTipoMenu() == MenuAbstract.MENU_MIX) {
                            openMenuMix();
                            return;
                        }
                        // Rebuilds the composition from the stored row and its child rows. The
                        // quantity is cast to int, so a stored 2.0 becomes 2 and any fraction is
                        // dropped.
                        ItemListaMenuComposizione itemMov = new ItemListaMenuComposizione((int) movimentoRisto.getQty(), getIdListino(), p.getId(), movimentoRisto.getPrezzoScontato(), p.getMenu(), movimentoRisto.getnTurno());
                        itemMov.setMenuItems(dbHandler.getMenuItemsRow(movimentoRisto));
                        // The edit dialog opens only when the rebuilt composition has at least one
                        // piece; otherwise the action does nothing.
                        if (itemMov.getPezziMenu() > 0) {
                            MenuComposizioneDialog composizioneDialogEdit = new MenuComposizioneDialog(TavoloActivity.this, cameriere, p, itemMov);
                            composizioneDialogEdit.setOnDismissListner(di -> {
                                // Only a changed composition is saved. A new quantity also
                                // recomputes the total: qty 3 at a discounted price of 12.50 gives
                                // 37.50. The row is saved, then its turn is set from checkTurno
                                // and saved, and only then does aggiornaRigheMenu rewrite the
                                // child rows that point to it.
                                if (composizioneDialogEdit.hasChanges()) {
                                    if (movimentoRisto.getQty() != composizioneDialogEdit.getItemListaMenuComposizione().getQty()) {
                                        movimentoRisto.setQty(composizioneDialogEdit.getItemListaMenuComposizione().getQty());
                                        movimentoRisto.setTotale(composizioneDialogEdit.getItemListaMenuComposizione().getQty() * movimentoRisto.getPrezzoScontato());
                                    }
                                    dbHandler.updateMovimentoRistoById(movimentoRisto);
                                    movimentoRisto.setnTurno(itemMov.checkTurno());
                                    dbHandler.updateTurnoMovimentoRisto(movimentoRisto, false);
                                    aggiornaRigheMenu(composizioneDialogEdit.getItemListaMenuComposizione(), p, movimentoRisto);
                                }
                            });
                            composizioneDialogEdit.display(getSupportFragmentManager());
                        }
                    } else {
                        // Every other row type is edited in InsertEditProdDialog, and the list is
                        // refreshed only if the dialog reports completion.
                        InsertEditProdDialog insertEditProdDialog = new InsertEditProdDialog(TavoloActivity.this, cameriere, listino, p, movimentoRisto);
                        insertEditProdDialog.setOnDismissListener(di -> {
                            if (insertEditProdDialog.isComplete())
                                updateMovimentiRistoAfterInsert();
                        });
                        insertEditProdDialog.show();
                    }
                    break;
                case CHECK_ESISTENZA:
                    // Looks the product up again, because the stock dialog needs the full product
                    // and not the row.
                    Prodotto productById = dbHandler.getProductById(movimentoRisto.getIdProdotto(), getIdListino());
                    if (productById != null && productById.isMagazzino() && cameriere.getCheckEsistenza())
                        new EsistenzaDialog(TavoloActivity.this, productById).show();
                    break;
                // Moves the row one turn later, for example from 2 to 3. After a successful save,
                // riordinaTurni renumbers the table's turns. nTurno then becomes the table's last
                // turn and the turn bar is rebuilt with scrolling.
                case TURNO_P:
                    nTurno = movimentoRisto.getnTurno();
                    nTurno++;
                    movimentoRisto.setnTurno(nTurno);
                    if (dbHandler.updateTurnoMovimentoRisto(movimentoRisto)) {
                        dbHandler.riordinaTurni(thisTavolo);
                        updateMovimentiRistoAfterInsert();
                        nTurno = dbHandler.getLastTurnoByTavolo(thisTavolo);
                        workTurno(true);
                    }
                    break;
                case TURNO_L:
                    nTurno = movimentoRisto.getnTurno();
                    // A row already in turn 1 is left unchanged, because no earlier turn exists.
                    if (nTurno > 1) {
                        nTurno--;
                        movimentoRisto.setnTurno(nTurno);
                        if (dbHandler.updateTurnoMovimentoRisto(movimentoRisto)) {
                            dbHandler.riordinaTurni(thisTavolo);
                            updateMovimentiRistoAfterInsert();
                            nTurno = dbHandler.getLastTurnoByTavolo(thisTavolo);
                            workTurno(true);
                        }
                    }
                    break;
                // QTY_P raises and QTY_L lowers the quantity; both go through editQtyMov, whose
                // second argument marks a decrease.
                case QTY_P:
                    editQtyMov(movimentoRisto, false);
                    break;
                case QTY_L:
                    editQtyMov(movimentoRisto, true);
                    break;
                case DELETE:
                    deleteMovimento();
                    break;
                case MOVE_TURNO:
                    // The dialog returns null when it is closed without a choice, and then nothing
                    // is moved.
                    SpostaTurnoDialog spostaTurnoDialog = new SpostaTurnoDialog(TavoloActivity.this);
                    spostaTurnoDialog.setOnDismissListener(dialog -> {
                        if (spostaTurnoDialog.getSpostaTurnoItem() != null) {
                            nTurno = spostaTurnoDialog.getSpostaTurnoItem().getSelectedTurno();
                            // In the shifting mode, every sale row at or after the chosen turn
                            // moves up by one to make room. With target 2, rows in turns 2 and 3
                            // go to 3 and 4, and then the selected row is placed in turn 2.
                            if (spostaTurnoDialog.getSpostaTurnoItem().isSpostaSlitta()) {
                                for (MovimentoRisto m : rowCustomAdapter.getItems()) {
                                    if (m.getnTurno() >= nTurno && m.isRowVendita()) {
                                        m.setnTurno(m.getnTurno() + 1);
                                        dbHandler.updateTurnoMovimentoRisto(m);
                                    }
                                }
                            }
                            movimentoRisto.setnTurno(nTurno);
                            if (dbHandler.updateTurnoMovimentoRisto(movimentoRisto)) {
                                dbHandler.riordinaTurni(thisTavolo);
                                updateMovimentiRistoAfterInsert();
                                nTurno = dbHandler.getLastTurnoByTavolo(thisTavolo);
                            }
                            // The turn bar is redrawn even when saving the moved row fails, so it
                            // always reflects nTurno as set from the dialog.
                            workTurno(true);
                        }
                    });
                    spostaTurnoDialog.show();
                    break;
            }
        }
    };

    /**
     * Central refresh after any local change. It reloads the rows, recounts the turns, and finds
     * the selected row again by id in the fresh list, because the old object has been replaced. It
     * redraws the turn bar only when the turn count changed or the selected row sits in a
     * different turn from last time. Finally it resets qty to 1 and updates the totals and the
     * buttons.
     */
    private void updateMovimentiRistoAfterInsert() {
        updateListaAdapter();
        int oldTurniAttivi = turniAttivi;
        turniAttivi = dbHandler.getTurniByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()).size();
        boolean changeturni = oldTurniAttivi != turniAttivi;
        // The selection is looked up by id so that later actions use the freshly loaded object,
        // not the stale one held before the reload.
        movimentoRisto = movimentoRisto != null ? MOrderController.findItem(rowCustomAdapter.getItems(),
                movimentoRisto1 -> movimentoRisto1.getId() == movimentoRisto.getId()) : movimentoRisto;
        if (movimentoRisto != null && lastTurnoInserted != movimentoRisto.getnTurno()) {
            lastTurnoInserted = movimentoRisto.getnTurno();
            changeturni = true;
        }
        if (changeturni)
            workTurno(false);
        qty = 1;
        updateTotaleTavolo();
        // The plus and minus buttons show only for rows that showLessPlus accepts, and the quick
        // button needs any selected row.
        btPiu.setVisibility(showLessPlus(movimentoRisto) ? View.VISIBLE : View.GONE);
        btMeno.setVisibility(showLessPlus(movimentoRisto) ? View.VISIBLE : View.GONE);
        btQuick.setVisibility(movimentoRisto == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Dragging is disabled (drag flags 0) and rows can be swiped both ways. A swipe never removes
     * a row: it turns into a quantity change or redraws the row back in place.
     */
    private final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe toward END runs onRTLFling, which increases the quantity (QTY_P). A swipe
            // toward START runs onLTRFling, which decreases it (QTY_L).
            if (direction == ItemTouchHelper.END) {
                onRTLFling(viewHolder.getAdapterPosition());
            } else if (direction == ItemTouchHelper.START) {
                onLTRFling(viewHolder.getAdapterPosition());
            }
        }

        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Positions with no row item cannot be swiped at all, because returning 0 disables
            // both directions there.
            MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(viewHolder.getAdapterPosition());
            if (movimentoRisto == null)
                return 0;
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        // Checks whether the waiter may decrease this row. If so, it selects the row and replays
        // the popup action. If not, notifyDataSetChanged redraws the swiped row back into place.
        private void onLTRFling(int position) {
            if (position >= 0) {
                final MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(position);
                boolean canUse = RowFunction.canUseFunction(getBaseContext(), RowFunction.QTY_L, movimentoRisto, cameriere);
                if (canUse) {
                    rowCustomAdapter.setSelection(position);
                    quickActionClickListener.onItemClick(null, 0, RowFunction.QTY_L.getActionId());
                } else {
                    rowCustomAdapter.notifyDataSetChanged();
                }
            }
        }

        // Same as onLTRFling, but for an increase with QTY_P.
        private void onRTLFling(int position) {
            if (position >= 0) {
                final MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(position);
                boolean canUse = RowFunction.canUseFunction(getBaseContext(), RowFunction.QTY_P, movimentoRisto, cameriere);
                if (canUse) {
                    rowCustomAdapter.setSelection(position);
                    quickActionClickListener.onItemClick(null, 0, RowFunction.QTY_P.getActionId());
                } else {
                    rowCustomAdapter.notifyDataSetChanged();
                }
            }
        }

    };

    /**
     * Set as the adapter's item click listener, so it runs after the adapter has recorded the
     * tapped row as selected. Any open popup is dismissed before a new one is built for the row,
     * which keeps popups from stacking. The popup's items come from RowFunction for this row and
     * waiter.
     */
    public void listViewClickHandler(View view) {
        if (!rowCustomAdapter.isEmpty()) {
            movimentoRisto = rowCustomAdapter.getMovimentoSelect();
            if (movimentoRisto != null) {
                btPiu.setVisibility(showLessPlus(movimentoRisto) ? View.VISIBLE : View.GONE);
                btMeno.setVisibility(showLessPlus(movimentoRisto) ? View.VISIBLE : View.GONE);
                btQuick.setVisibility(movimentoRisto == null ? View.GONE : View.VISIBLE);
                if (quickAction != null) quickAction.dismiss();
                quickAction = RowFunction.createQuickActionBy(TavoloActivity.this, movimentoRisto, cameriere);
                quickAction.setOnActionItemClickListener(quickActionClickListener);
                quickAction.show(view);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.app_bar_ntavolo);
        // Starts at one turn. LoaderWorker replaces it with the real count from the database.
        turniAttivi = 1;
        descCat.setText(StringUtils.EMPTY);
        orientation = getResources().getConfiguration().orientation;
        dbHandler = DBHandler.getInstance(this);
        configurazione = MobiOrderApp.getCf(this);
        // The product layout mode is read from preferences and defaults to 0, the category strip.
        tipoVisualizzazione = (int) Utils.LoadPreferences(Parameters.SH_TYPE_VISUAL_PRODCUTS, this, "int", 0);
        // The table and the waiter must be passed as serializable extras; the code reads them
        // without null checks.
        thisTavolo = (Tavolo) getIntent().getSerializableExtra(Parameters.SRZ_OBJ_TAVOLO);
        cameriere = (Cameriere) getIntent().getSerializableExtra(Parameters.SRZ_OBJ_CASSIERE);
        qty = 1;
        // The turn defaults to 1. reloadTavolo passes the current turn so the selection survives a
        // restart.
        nTurno = getIntent().getIntExtra(Parameters.SRZ_NTURNO, 1);
        //carico il tavolo
        thisSala = dbHandler.getSalaById(thisTavolo.getIdSala());
        // The room's default price list. checkListinoPianificazione, called next, may replace it
        // with a planned list or with the list used by the table's latest row.
        listino = dbHandler.getListinoBy(thisSala.getIdListino());
        registerOnBack();
        checkListinoPianificazione(true);
        // The polling thread starts only when a planning later today exists for the room. The
        // field thread is started at most once per activity instance.
        if (dbHandler.todayAfterNowIsPresentPianificazione(thisTavolo.getIdSala())) {
            tavoloIsLoad = true;
            threadCheckListino.start();
        }
        // Reads the table fresh from the database to get the current bill count. With more than
        // one bill the title gets the bill number, for example "Room 1 / 5 C : 2".
        Tavolo t = dbHandler.getTavoloById(thisTavolo.getId());
        String title = thisSala.getDescrizione().trim() + " / " + thisTavolo.getDescrizione();
        if (t.getnConto() > 1)
            title = title + " C : " + thisTavolo.getnConto();
        txtCameriere.setText(cameriere.getNominativo());
        setTitle(title);
        //carimento listview
        rowCustomAdapter = new RowRistoCustomAdapter(this, new TreeNode<>(), cameriere.isVisSalaTotale());
        quickAction = new QuickAction(this, QuickAction.GRID_X4);
        listViewRiepilogo.setLayoutManager(new LinearLayoutManager(this));
        listViewRiepilogo.addItemDecoration(new RistoDecorationTurno(this, true, rowCustomAdapter));
        listViewRiepilogo.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        listViewRiepilogo.setAdapter(rowCustomAdapter);
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(listViewRiepilogo);
        rowCustomAdapter.setItemClickListner(this::listViewClickHandler);
        // A long press on the products header toggles the product grid, but only outside
        // landscape. It returns false, so the event is not consumed.
        linearLayoutProductsNascondi.setOnLongClickListener(v -> {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (scrollProducts.getVisibility() == View.VISIBLE)
                    scrollProducts.setVisibility(View.GONE);
                else
                    scrollProducts.setVisibility(View.VISIBLE);
            }
            return false;
        });
        // A tap on the toolbar injects a BACK key-down event, which reaches onKeyDown and
        // therefore goBack.
        toolbar.setOnClickListener(v -> {
            new BaseInputConnection(v, true).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        });
        View.OnClickListener handlerButton = view -> {
            // Back reloads the categories with firstTime false. In mode 1 this shows the top-level
            // categories again; in mode 0 it selects the first category.
            if (view.getId() == R.id.btBack)
                new CategorieWorker(this, false, null).execute();
            else if (view.getId() == R.id.btPiu) {
                if (movimentoRisto != null)
                    editQtyMov(movimentoRisto, false);
            } else if (view.getId() == R.id.btMeno) {
                if (movimentoRisto != null)
                    editQtyMov(movimentoRisto, true);
            } else if (view.getId() == R.id.btShow) {
                collapseExpandProductsCategory();
            } else if (view.getId() == R.id.btGestSale) {
                checkGoBackToSale();
            } else if (view.getId() == R.id.btChangeVis) {
                // Toggles between modes 0 and 1, saves the choice, and rebuilds the categories in
                // the new layout.
                int vis = tipoVisualizzazione == 0 ? 1 : 0;
                Utils.SavePreference(Parameters.SH_TYPE_VISUAL_PRODCUTS, vis, this);
                tipoVisualizzazione = vis;
                new CategorieWorker(this, false, null).execute();
            } else if (view.getId() == R.id.btQuick) {
                if (movimentoRisto != null) {
                    View v = null;
                    // The row popup opens only if the selected row's view holder is currently laid
                    // out; otherwise the tap does nothing.
                    if (listViewRiepilogo.findViewHolderForAdapterPosition(rowCustomAdapter.getSelected()) != null)
                        v = listViewRiepilogo.findViewHolderForAdapterPosition(rowCustomAdapter.getSelected()).itemView;
                    if (v != null)
                        listViewClickHandler(v);
                }
            }
        };
        btBacK.setOnClickListener(handlerButton);
        btPiu.setOnClickListener(handlerButton);
        btMeno.setOnClickListener(handlerButton);
        btShow.setOnClickListener(handlerButton);
        btGestSale.setOnClickListener(handlerButton);
        btChangeVis.setOnClickListener(handlerButton);
        btQuick.setOnClickListener(handlerButton);
        //fase di caricamento del tavolo
        new Handler().postDelayed(this::launchUpdateTavolo, 200);
        //carico la quick action
        loadFunzioni();
    }

    /**
     * Action ids match the ids given to the items in loadFunzioni, so a new menu entry needs a
     * matching case here.
     */
    private final QuickAction.OnActionItemClickListener funzioniListener = (source, pos, actionId) -> {
        switch (actionId) {
            case 1:
                // The covers dialog refreshes the rows only if covers were actually inserted.
                copertiDialog = new CopertiDialog(TavoloActivity.this, getIdListino(), cameriere, TavoloActivity.this.thisTavolo, TavoloActivity.this.thisSala);
                copertiDialog.setOnDismissListener(dialog -> {
                    if (copertiDialog.isIserted())
                        updateMovimentiRistoAfterInsert();
                });
                copertiDialog.show();
                break;
            case 56:
                LegendaDialog legendaDialog = new LegendaDialog(this, LegendaDialog.TipoLegenda.ROW);
                legendaDialog.show();
                break;
            case 55:
                new MessageDialog(this, cameriere, TavoloActivity.this.thisTavolo).show();
                break;
            case 22:
                // The turn advance is refused while rows still wait for transmission or printing.
                // It also needs more than one turn and a connection; when the current turn is
                // already the last, a completion message is shown instead.
                if (dbHandler.checkMovimentiRistoToTrasmitOrPrint(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    MessageController.generateMessage(this, cameriere, DialogType.INFO, getString(R.string.someMovNotransmit), null);
                    return;
                }
                if (dbHandler.getTurniByTavoloAndSala(thisTavolo, false).size() > 1) {
                    int turnoMax = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
                    if (dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(thisTavolo) == turnoMax)
                        MessageController.generateMessage(this, cameriere, DialogType.SUCCESS, getString(R.string.avanzaTurniComplete), null);
                    else if (Utils.checkConnectivity(this))
                        UpdateActionItemAvanzaTurno(true);
                    else
                        MessageController.generateMessage(this, cameriere, DialogType.ERROR, getString(R.string.checkConWithPc), null);
                } else
                    MessageController.generateMessage(this, cameriere, DialogType.INFO, getString(R.string.noTurni), null);
                break;
            case 10:
                ConfirmDialog confirmDialog;
                // deletePrint is true when part of the order has been transmitted.
                // deleteOnlyTransmit is true when the waiter's cancellation policy is A_RICHIESTA.
                boolean deletePrint = dbHandler.checkMovimentiRistoIsTrasmit(TavoloActivity.this.thisTavolo.getId(), thisSala.getId(), TavoloActivity.this.thisTavolo.getnConto());
                boolean deleteOnlyTransmit = cameriere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
                confirmDialog = new ConfirmDialog(TavoloActivity.this);
                confirmDialog.setTitle(getString(R.string.f12));
                confirmDialog.setIcon(R.drawable.ic_dialog_warning);
                confirmDialog.setSubtitle(getString(R.string.nt5));
                // The confirm button passes true only when something was transmitted and the
                // policy is SEMPRE. It passes false under MAI or A_RICHIESTA, and whenever nothing
                // was transmitted.
                confirmDialog.setPositiveButton(getString(R.string.yesCancel), v -> {
                    if (deletePrint)
                        switch (cameriere.getOpAnnullaComanda()) {
                            case MAI:
                            case A_RICHIESTA:
                                checkMotivazioneAnnulloComanda(false);
                                break;
                            case SEMPRE:
                                checkMotivazioneAnnulloComanda(true);
                                break;
                        }
                    else
                        checkMotivazioneAnnulloComanda(false);
                });
                // Under A_RICHIESTA with transmitted rows, a third choice cancels with true. It
                // then takes the negative slot, and a separate cancel button appears.
                if (deletePrint && deleteOnlyTransmit) {
                    confirmDialog.setNegativeButton(getString(R.string.yesDeletePrint), v -> checkMotivazioneAnnulloComanda(true), R.drawable.confirm_button_selector);
                    confirmDialog.setCancelButton(getString(R.string.cancel), null);
                } else confirmDialog.setNegativeButton(getString(R.string.cancel), null);
                confirmDialog.show();
                break;
            case 11:
                TurniDialog dialog = new TurniDialog(this, TavoloActivity.this.thisTavolo, cameriere);
                dialog.show();
                break;
            case 44:
                // The pre-bill needs a connection, no untransmitted rows and at least one row on
                // this bill; each missing condition shows its own message.
                if (Utils.checkConnectivity(this)) {
                    if (!TavoloActivity.this.dbHandler.checkMovimentiRistoNotrasmitted(TavoloActivity.this.thisTavolo.getId(), TavoloActivity.this.thisSala.getId(), TavoloActivity.this.thisTavolo.getnConto()))
                        if (TavoloActivity.this.dbHandler.containMovimentiTavolo(TavoloActivity.this.thisTavolo, TavoloActivity.this.thisTavolo.getnConto())) {
                            new StampaPrecontoDialog(this, TavoloActivity.this.thisTavolo, thisSala, TavoloActivity.this.thisTavolo.getnConto(), cameriere).show();
                        } else
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.nt3));
                    else
                        MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.nt4));
                } else
                    MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.checkInternet));
                break;
            case 33:
                // The totals are refreshed first. Reprinting is offered only when nothing is
                // pending print.
                updateTotaleTavolo();
                if (!dbHandler.checkMovToPrint(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    StpCProduzioni stpCProduzioni = new StpCProduzioni(this);
                    stpCProduzioni.setOnDismissListener(di -> {
                        // A null list means the dialog was closed without confirming, and nothing
                        // happens. An empty list means no printer was ticked, which gives a
                        // warning.
                        ArrayList<StpComanda> stpComandaArrayList = stpCProduzioni.getStpCheck();
                        if (stpComandaArrayList != null) {
                            if (!stpComandaArrayList.isEmpty())
                                launchRistampa(stpComandaArrayList);
                            else
                                MessageController.generateMessage(this, DialogType.WARNING, getString(R.string.noPrinterSelected));
                        }
                    });
                    stpCProduzioni.show();
                } else
                    MessageController.generateMessage(this, cameriere, DialogType.WARNING, getString(R.string.someMovNotransmit), null);
                break;
            case 45:
                // The fiscal receipt is blocked while anything is untransmitted and when every row
                // totals zero.
                if (dbHandler.thereIsSomethingToTransmitt(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    MessageController.generateMessage(this, cameriere, DialogType.WARNING, R.string.someItemsNotTransmitt, null);
                    return;
                }
                boolean nonZeroMov = false;
                for (MovimentoRisto m : rowCustomAdapter.getItems())
                    if (m.getTotale() != 0) {
                        nonZeroMov = true;
                        break;
                    }
                if (!nonZeroMov) {
                    MessageController.generateMessage(this, cameriere, DialogType.ERROR, R.string.allProductsZero, null);
                    return;
                }
                boolean zeroTotalFound = false;
                // Only P and O rows are checked for a zero total. If the configuration allows
                // printing zero amounts, the scan stops at the first zero row and the receipt
                // proceeds; otherwise an error is shown and the receipt is skipped.
                for (MovimentoRisto m : rowCustomAdapter.getItems())
                    if (m.getTipo().equalsIgnoreCase("P") || m.getTipo().equalsIgnoreCase("O")) {
                        if (m.getTotale() == 0) {
                            if (configurazione.isStampaImportoZero())
                                break;
                            MessageController.generateMessage(this, cameriere, DialogType.ERROR, R.string.importoZeroProduct, null);
                            zeroTotalFound = true;
                            break;
                        }
                    }
                if (!zeroTotalFound) {
                    // Stored in the field so that pagamentoListner can call startPrint on it after
                    // a card payment.
                    stampaFiscaleDialog = new StampaFiscaleDialog(this, TavoloActivity.this.thisTavolo, thisSala, TavoloActivity.this.thisTavolo.getnConto(), pagamentoListner, cameriere);
                    stampaFiscaleDialog.show();
                }
                break;
        }
    };

    /**
     * Builds the functions menu from the waiter's permissions and the configuration. It runs only
     * in onCreate, so the entries stay fixed for this instance, and reloadTavolo is what rebuilds
     * them. The legend and covers entries are always present.
     */
    private void loadFunzioni() {
        funzioniQuickAction = new QuickAction(this, QuickAction.VERTICAL);
        funzioniQuickAction.addActionItem(new ActionItem(56, getString(R.string.legendRow), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_legend, getTheme())));
        funzioniQuickAction.addActionItem(new ActionItem(1, getString(R.string.f11), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_conti, getTheme())));
        if (cameriere.getAnnulloComanda())
            funzioniQuickAction.addActionItem(new ActionItem(10, getString(R.string.f12), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete_table, getTheme())));
        // Reprint is listed only if, at load time, no row is pending print.
        if (cameriere.getRistampaComanda() && !dbHandler.checkMovToPrint(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()))
            funzioniQuickAction.addActionItem(new ActionItem(33, getString(R.string.reprintComanda), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_comanda_unlock, getTheme())));
        if (cameriere.getGestioneTurni()) {
            if (cameriere.getStampaTurni())
                funzioniQuickAction.addActionItem(new ActionItem(11, getString(R.string.f13), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_turni, getTheme())));
            if (cameriere.getAvanzaTurni()) {
                // The advance-turn entry is kept in a field so UpdateActionItemAvanzaTurno can
                // change its title later.
                if (!configurazione.isTurnoComanda()) {
                    actionItemAvanzaTurno = new ActionItem(22, getString(R.string.f23), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_turni, getTheme()));
                    funzioniQuickAction.addActionItem(actionItemAvanzaTurno);
                }
            }
        }
        if (cameriere.getStampaPreconto())
            funzioniQuickAction.addActionItem(new ActionItem(44, getString(R.string.f14), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_print_comanda, getTheme())));
        if (cameriere.getGestioneMessaggi())
            funzioniQuickAction.addActionItem(new ActionItem(55, getString(R.string.f6), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_messages, getTheme())));
        if (cameriere.getStampaFiscale()) {
            funzioniQuickAction.addActionItem(new ActionItem(45, getString(R.string.fScontrino), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_receipt, getTheme())));
        }
        funzioniQuickAction.setOnActionItemClickListener(funzioniListener);
    }

    @Override
    protected void bindView() {
        // The toolbar is installed as the action bar so that onCreateOptionsMenu inflates the
        // transmit and search actions into it.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        linearLayoutProductsNascondi = findViewById(R.id.llnascondi);
        categoryHistory = findViewById(R.id.categoryHistory);
        llTurno = findViewById(R.id.llTurno);
        descCat = findViewById(R.id.descCat);
        gridProduct = findViewById(R.id.gridProduct);
        scrollProducts = findViewById(R.id.scroolProducts);
        linearLayoutCategory = findViewById(R.id.linearCategory);
        totaleTavolo = findViewById(R.id.totaleTavolo);
        copertiTavolo = findViewById(R.id.copertiTavolo);
        txtCameriere = findViewById(R.id.txtCameriere);
        btShow = findViewById(R.id.btShow);
        btChangeVis = findViewById(R.id.btChangeVis);
        btQuick = findViewById(R.id.btQuick);
        btGestSale = findViewById(R.id.btGestSale);
        btPiu = findViewById(R.id.btPiu);
        btMeno = findViewById(R.id.btMeno);
        btBacK = findViewById(R.id.btBack);
        scrollCategory = findViewById(R.id.scroolCategory);
        listViewRiepilogo = findViewById(R.id.listview1);
    }

    private void collapseExpandProductsCategory() {
        // Refreshes the stored orientation and does nothing in landscape. Otherwise it shows or
        // hides the product grid and swaps the button icon to match.
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            return;
        if (scrollProducts.getVisibility() == View.VISIBLE) {
            scrollProducts.setVisibility(View.GONE);
            btShow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_collapse, getTheme()));
        } else {
            scrollProducts.setVisibility(View.VISIBLE);
            btShow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_espand, getTheme()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu item) {
        // Both menu items use custom action views, so their clicks are wired to the action view,
        // not through onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.ntavolo, item);
        ImageView c = item.findItem(R.id.action_trasmit).getActionView().findViewById(R.id.icon);
        c.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_print_comanda, getTheme()));
        item.findItem(R.id.action_trasmit).getActionView().setOnClickListener(view -> {
                    if (Utils.checkConnectivity(this)) {
                        // Three checks decide what can be sent: rows to transmit, rows transmitted
                        // but not printed, and, in turno-comanda mode with more than one turn, the
                        // first unprinted turn.
                        boolean isToTransmitt = dbHandler.thereIsSomethingToTransmitt(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        boolean transmittedNotPrinted = dbHandler.thereAreMovimentiRistoTrasmittedNotPrinted(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        int turnoToAvanza = -1;
                        if (configurazione.isTurnoComanda() && turniAttivi > 1) {
                            turnoToAvanza = dbHandler.firstTurnoNotPrinted(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        }
                        // Shows "nothing to print" only when no row was transmitted unprinted,
                        // nothing needs transmitting, and no turn above 0 is pending. For example,
                        // false, false and -1 end here.
                        if (!transmittedNotPrinted && !(isToTransmitt | turnoToAvanza > 0)) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.noMovToPrint));
                            return;
                        }
                        ChooseInvio chooseInvio = new ChooseInvio(this, cameriere, transmittedNotPrinted, turnoToAvanza, isToTransmitt);
                        chooseInvio.setOnDismissListener(dialog -> {
                            // NOTHING means the send dialog was closed without a choice.
                            TransferType type = chooseInvio.getTipo();
                            if (type.equals(TransferType.NOTHING))
                                return;
                            launchTrasnferData(type);
                        });
                        chooseInvio.show();
                    } else
                        MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.checkInternet));
                }
        );
        ImageView b = item.findItem(R.id.action_ricerca).getActionView().findViewById(R.id.icon);
        b.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search, getTheme()));
        // A product picked in the search dialog takes the same path as a tap on its grid button.
        item.findItem(R.id.action_ricerca).getActionView().setOnClickListener((source) -> {
            SearchProductsDialog d = new SearchProductsDialog(TavoloActivity.this, getListino());
            d.setOnDismissListener((dialog) -> {
                if (d.getSelectedProduct() != null)
                    doOneClickProduct(d.getSelectedProduct());
            });
            d.show();
        });
        return true;
    }

    private void updateListaAdapter() {
        // Reloads the rows from the database and tells the adapter whether the table uses turns,
        // then highlights the current turn.
        rowCustomAdapter.resetMovimentiRisto(dbHandler.getMovimentBy(thisTavolo), dbHandler.haveTurni(thisTavolo));
        rowCustomAdapter.updateTurno(nTurno);
        // Keeps the current selection when there is one. Otherwise it scrolls to the end and
        // selects the last row, so plus and minus act on the newest row.
        if (movimentoRisto != null) {
            rowCustomAdapter.setSelection(movimentoRisto);
            listViewRiepilogo.scrollToPosition(rowCustomAdapter.getSelected());
        } else {
            listViewRiepilogo.scrollToPosition(rowCustomAdapter.getItemCount() - 1);
            if (rowCustomAdapter.getItemCount() > 0)
                movimentoRisto = rowCustomAdapter.getItem(rowCustomAdapter.getItemCount() - 1);
        }
        btPiu.setVisibility(showLessPlus(movimentoRisto) ? View.VISIBLE : View.GONE);
        btMeno.setVisibility(showLessPlus(movimentoRisto) ? View.VISIBLE : View.GONE);
        btQuick.setVisibility(movimentoRisto == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The functions popup is anchored to the menu item's view.
        if (item.getItemId() == R.id.action_funzioni) {
            funzioniQuickAction.show(findViewById(R.id.action_funzioni));
            funzioniQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkGoBackToSale() {
        // With rows still to transmit or print, the waiter is asked first. Yes sends them: only
        // transmission in turno-comanda mode, transmission and printing otherwise. The worker's
        // callback then decides whether to leave. No checks the bills and leaves without sending.
        if (dbHandler.checkMovimentiRistoToTrasmitOrPrint(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(R.string.warning);
            confirmDialog.setSubtitle(R.string.someMovNotransmitConfirm);
            confirmDialog.setPositiveButton(R.string.yes, v -> {
                if (Utils.checkConnectivity(this))
                    launchTrasnferData((configurazione.isTurnoComanda() ? TransferType.INVIA : TransferType.INVIAESTAMPA), false);
                else
                    MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, getString(R.string.checkWifi), null);
            });
            confirmDialog.setNegativeButton(R.string.no, v -> {
                dbHandler.checkValueConti(thisTavolo.getId());
                goToGestioneSale();
            });
            confirmDialog.show();
        } else {
            dbHandler.checkValueConti(thisTavolo.getId());
            goToGestioneSale();
        }
    }

    private void registerOnBack() {
        // On Android 13 and later, back is routed through the back dispatcher. Older versions
        // reach goBack through onKeyDown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    private void goBack() {
        // Brings the table state in line with its rows before leaving: a free table with rows
        // becomes occupied, and an occupied table without rows becomes free. The state read is the
        // one on the Tavolo passed in the intent.
        if (dbHandler.thereAreMovimentiTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) && thisTavolo.getStato() == Tavolo.TB_LIBERO) {
            dbHandler.updateStatoTavolo(Tavolo.TB_OCCUPATO, thisTavolo.getId(), thisTavolo.getnConto());
        }
        if (!dbHandler.thereAreMovimentiTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) && thisTavolo.getStato() == Tavolo.TB_OCCUPATO) {
            dbHandler.updateStatoTavolo(Tavolo.TB_LIBERO, thisTavolo.getId(), thisTavolo.getnConto());
        }
        checkGoBackToSale();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is always consumed, so the activity closes only through goBack's own navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private int getIdListino() {
        // Without a loaded price list, the room's default id is used.
        if (listino != null)
            return listino.getId();
        return thisSala.getIdListino();
    }

    private int getDecimali() {
        // Prices for esplosione menus are rounded to the price list's decimals, which default to 2
        // without a list.
        if (listino != null)
            return listino.getDecimali();
        return 2;
    }

    private Listino getListino() {
        return listino;
    }

    private void updateTotaleTavolo() {
        // The cover count is always shown. The total is shown, as the currency symbol followed by
        // the formatted amount, only when the waiter may see totals; otherwise it is cleared.
        int coperti = dbHandler.getCopertiFromTavoloAndSalaAndConto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false);
        if (cameriere.isVisSalaTotale()) {
            double totale = dbHandler.getTotaleFromTavoloAndSalaAndConto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
            totaleTavolo.setText(String.format("%s %s", DigitUtils.currencySymbol(), Utils.decimalFormat(totale)));
        } else {
            totaleTavolo.setText("");
        }
        copertiTavolo.setText(getString(R.string.numCoperti, coperti));
    }

    /* METODI PER LA GESTIONE DELLE CATEGORIE E DEI PRODOTTI */
    void updateLastCategory(TreeNode<RaggruppamentoPulsante> categoria) {
        // Shows a category: saves it as the latest one, highlights it in the strip, rebuilds the
        // history trail and fills the grid. A leaf gets its products, loaded asynchronously; a
        // category with children gets child buttons drawn at once. A null category does nothing.
        if (categoria != null) {
            // The saved id is what CategorieWorker restores on its next first-time load.
            Utils.SavePreference(Parameters.LATEST_CATEGORY, categoria.getValue().getId(), this);
            descCat.setText(categoria.getValue().getDescrizione());
            // The node returned by getFirstParent decides both which strip button is highlighted
            // and whether a history trail is needed.
            RaggruppamentoPulsante lastCatParent = categoria.getFirstParent().getValue();
            //verifico la tipologia di visualizzaizone
            if (tipoVisualizzazione == 0) {
                for (int i = 0; i < linearLayoutCategory.getChildCount(); i++) {
                    if (linearLayoutCategory.getChildAt(i) instanceof IButtonCategory && ((IButtonCategory) linearLayoutCategory.getChildAt(i)).setActive(lastCatParent)) {
                        linearLayoutCategory.scrollTo(linearLayoutCategory.getChildAt(i).getScrollX(), linearLayoutCategory.getChildAt(i).getScrollY());
                    }
                }
            }
            // History button height: grid width divided by 9, minus 2 (900 px gives 98). In
            // landscape it is 40% of the strip width, minus 2 (300 px gives 118).
            int minSize = (gridProduct.getWidth() / 9) - 2;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                minSize = (linearLayoutCategory.getWidth() * 40 / 100) - 2;
            }
            //riproduco la lista di categorie in alto
            categoryHistory.removeAllViews();
            // The trail is built only when the category is not that parent node itself. Each node
            // from listOfParent gets a button followed by an arrow, and the last arrow is removed
            // so that arrows sit only between buttons.
            if (lastCatParent.getId() != categoria.getValue().getId()) {
                //aggiungo le categorie alla history
                LinearLayout.LayoutParams paramsCategory = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, minSize);
                ImageView arrow = null;
                for (TreeNode<RaggruppamentoPulsante> child : categoria.listOfParent()) {
                    arrow = new ImageView(TavoloActivity.this);
                    // Each arrow is 20% of one grid column wide: an 800 px grid with 4 columns
                    // gives 40 px.
                    arrow.setLayoutParams(new LinearLayout.LayoutParams((gridProduct.getWidth() / gridProduct.getColumnCount()) * 20 / 100, LinearLayout.LayoutParams.MATCH_PARENT));
                    arrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.right_arrow_cat, getTheme()));
                    HistoryCategory buttonCattegory = new HistoryCategory(TavoloActivity.this, child, paramsCategory);
                    buttonCattegory.setOnClickListener(categoryClickHandler);
                    categoryHistory.addView(buttonCattegory);
                    categoryHistory.addView(arrow);
                }
                if (arrow != null)
                    categoryHistory.removeView(arrow);
            }
            for (int i = 0; i < categoryHistory.getChildCount(); i++) {
                if (categoryHistory.getChildAt(i) instanceof IButtonCategory && ((IButtonCategory) categoryHistory.getChildAt(i)).setActive(categoria.getValue())) {
                    categoryHistory.scrollTo(categoryHistory.getChildAt(i).getScrollX(), categoryHistory.getChildAt(i).getScrollY());
                }
            }

            // In mode 1 the back button and the category title show, and landscape uses 5 product
            // columns.
            if (tipoVisualizzazione == 1) {
                btBacK.setVisibility(View.VISIBLE);
                descCat.setVisibility(View.VISIBLE);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridProduct.setColumnCount(5);
                }
            }
            if (!categoria.hasChildren()) {
                // ProductLoader clears the grid and adds product buttons asynchronously. The
                // branch below replaces the grid with child category buttons synchronously.
                new ProductLoader(this, categoria).execute();
            } else {
                gridProduct.removeAllViews();
                TableRow.LayoutParams p = ButtonProdouct.createParams(gridProduct.getWidth(), gridProduct.getColumnCount());
                for (TreeNode<RaggruppamentoPulsante> child : categoria.getChildren()) {
                    ButtonCattegory buttonCattegory = new ButtonCattegory(this, child, p);
                    buttonCattegory.setOnClickListener(categoryClickHandler);
                    gridProduct.addView(buttonCattegory);
                }
            }
        }
    }

    // COMPORTAMENTO DEL TAVOLO AL CARICAMENTO
    private void checkAddCopertiOnLoad() {
        // Entry used after deleting an O row, with no worker result and no progress dialog to
        // close.
        checkAddCopertiOnLoad(0, null);
    }

    /**
     * Callback of UpdateThisTavoloWorker. It closes the worker's progress dialog. Code -7 leaves
     * for room management at once; any other non-zero code shows a connection toast and loading
     * continues from local data.
     */
    private void checkAddCopertiOnLoad(int code, CustomProgressDialog pd) {
        if (pd != null) pd.dismiss();
        if (code != 0) {
            switch (code) {
                case -7:
                    goToGestioneSale();
                    return;
                default:
                    Toast.makeText(TavoloActivity.this, getString(R.string.erroreConCassa), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        // Covers are requested only when all of these hold: the waiter does not skip covers, the
        // room is not MANUALE, the bill has zero covers, and either the room is not OPZIONALE or
        // the table has no rows. An OPZIONALE room with rows skips the request.
        if (!cameriere.getSaltaCoperto() && !thisSala.getTypeCoperto().equals(Sala.TypeCoperto.MANUALE)
                && dbHandler.getCopertiFromTavoloAndSalaAndConto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false) == 0
                && (!thisSala.getTypeCoperto().equals(Sala.TypeCoperto.OPZIONALE) || !dbHandler.haveMovimentByTavol(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()))) {
            // Prevents a second covers dialog if this runs again while one is open.
            if (copertiDialog != null && copertiDialog.isShowing()) {
                return;
            }
            copertiDialog = new CopertiDialog(TavoloActivity.this, getIdListino(), cameriere, thisTavolo, thisSala);
            copertiDialog.setOnDismissListener(dialog -> {
                // In an OBBLIGATORIO room, closing without inserting covers leaves the table. In
                // every other case loading continues with the deposit step.
                if (!copertiDialog.isIserted() && thisSala.getTypeCoperto().equals(Sala.TypeCoperto.OBBLIGATORIO)) {
                    goToGestioneSale();
                } else {
                    checkAddAccontoOnLoad();
                }
            });
            copertiDialog.show();
        } else {
            checkAddAccontoOnLoad();
        }
    }

    private void checkAddAccontoOnLoad() {
        // Every branch ends in completeLoadTavolo, either directly or from a dialog button. A
        // deposit already on the bill skips the booking lookup.
        if (dbHandler.containsAcconto(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())) {
            completeLoadTavolo();
        } else {
            BookingOnline bookingOnline = dbHandler.getBooking(thisTavolo.currentBooking());
            if (bookingOnline != null) {
                if (bookingOnline.getAcconto() != 0) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(TavoloActivity.this,
                            R.string.insertAccontoTitle,
                            R.string.insertAccontoSubTitle);
                    confirmDialog.setPositiveButton(R.string.yesInsert, view -> {
                        // The deposit is stored as an AC row with negative prices, so it lowers
                        // the bill: a 20.00 deposit becomes qty 1 at -20.00 with a total of
                        // -20.00.
                        movimentoRisto = createMovimento(0L, 0, 0L,
                                "AC", configurazione.getDescAcconto(), configurazione.getDescAcconto(), configurazione.getDescAcconto(),
                                1, -bookingOnline.getAcconto(), -bookingOnline.getAcconto(), -bookingOnline.getAcconto(), 1, 0L, false);
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cameriere, TavoloActivity.this.thisTavolo, "AGGIUNTO ACCONTO TAVOLO EURO : " + bookingOnline.getAcconto());
                        // The deposit is written to Venban only when the row insert succeeded;
                        // loading continues either way.
                        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1)
                            dbHandler.WriteVenbanAcconto(movimentoRisto);
                        completeLoadTavolo();
                    });
                    confirmDialog.setNegativeButton(R.string.no, view -> completeLoadTavolo());
                    confirmDialog.show();
                } else {
                    completeLoadTavolo();
                }
            } else {
                completeLoadTavolo();
            }
        }
    }

    /**
     * First background step of loading: counts the turns and finds the last one. On the UI thread
     * it then refreshes the list and totals and, when asked, continues with the categories. The
     * progress dialog is created here or passed in, and is handed on to CategorieWorker.
     */
    private class LoaderWorker extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private final boolean loadCategory;
        private CustomProgressDialog pd;

        public LoaderWorker(Context mContext, CustomProgressDialog pd, boolean loadCategory) {
            super();
            this.mContext = mContext;
            this.loadCategory = loadCategory;
            this.pd = pd;
        }

        @Override
        protected void onPreExecute() {
            // Reuses the caller's progress dialog when one is given, so only one dialog shows
            // across the chain.
            if (pd == null)
                pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                turniAttivi = dbHandler.getTurniByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()).size();
                nTurno = dbHandler.getLastTurnoByTavolo(thisTavolo);
                return true;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                updateListaAdapter();
                updateTotaleTavolo();
                // CategorieWorker receives the same dialog and closes it. The advance-turn entry
                // is only retitled here (false), and no turn is printed.
                if (loadCategory) {
                    new CategorieWorker(mContext, true, pd).execute();
                    UpdateActionItemAvanzaTurno(false);
                } else
                    closeProgress(pd);
            } else {
                // Even on failure, loading continues after the user closes the error message.
                MessageController.generateMessage(mContext, DialogType.ERROR, getString(R.string.erroreGenerico), v -> {
                    if (loadCategory) {
                        new CategorieWorker(mContext, true, pd).execute();
                        UpdateActionItemAvanzaTurno(false);
                    } else
                        closeProgress(pd);
                });
            }
            // The turn bar is drawn at once in both outcomes, without waiting for the error
            // dialog.
            workTurno(true);
        }
    }

    /**
     * Fills gridProduct with one button per product of a leaf category. Products are published
     * from the background one at a time, and each button is built on the UI thread as it arrives.
     */
    private class ProductLoader extends AsyncTask<Void, Prodotto, Boolean> {
        private final Context mContext;
        private final TreeNode<RaggruppamentoPulsante> categoria;
        private CustomProgressDialog pd;

        public ProductLoader(Context mContext, TreeNode<RaggruppamentoPulsante> categoria) {
            this(mContext, categoria, null);
        }

        public ProductLoader(Context mContext, TreeNode<RaggruppamentoPulsante> categoria, CustomProgressDialog pd) {
            super();
            this.mContext = mContext;
            this.categoria = categoria;
            this.pd = pd;
        }

        @Override
        protected void onProgressUpdate(Prodotto... prodotto) {
            // Each button is sized from the grid's current width and column count, which
            // onPreExecute has already set.
            ButtonProdouct buttonProdouct = new ButtonProdouct(mContext, prodotto[0], categoria, gridProduct.getWidth(), gridProduct.getColumnCount());
            buttonProdouct.setOnClickListener(productsClickHandler);
            buttonProdouct.setOnLongClickListener(procutsLongClickHandler);
            gridProduct.addView(buttonProdouct);
        }

        @Override
        protected void onPreExecute() {
            if (pd == null)
                pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loading);
            if (!pd.isShowing())
                pd.show();
            // Prepares the grid: sets the title, re-expands a hidden product area, clears it, and
            // sets 4 columns, or 5 in landscape in mode 1.
            descCat.setText(categoria.getValue().getDescrizione());
            if (scrollProducts.getVisibility() == View.GONE) {
                collapseExpandProductsCategory();
            }
            gridProduct.removeAllViews();
            gridProduct.setColumnCount(4);
            if (tipoVisualizzazione == 1) {
                btBacK.setVisibility(View.VISIBLE);
                descCat.setVisibility(View.VISIBLE);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    gridProduct.setColumnCount(5);
            }
            scrollProducts.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A null list counts as failure and shows an error. An empty list succeeds with an
                // empty grid.
                ArrayList<Prodotto> prodottoArrayList = dbHandler.getProductsBy(categoria.getValue().getId(), getListino(), configurazione.getPresaComandaListinoSala());
                if (prodottoArrayList != null) {
                    for (Prodotto prod : prodottoArrayList)
                        publishProgress(prod);
                    return true;
                }
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            closeProgress(pd);
            if (res) {
                updateTotaleTavolo();
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreGenerico));
            }
        }
    }

    /**
     * Rebuilds the category buttons from the database. On a first-time load it restores the last
     * saved category, falling back to the first top-level one. Later loads select the first
     * top-level category in mode 0, and select none in mode 1, which leaves only the top-level
     * buttons in the grid.
     */
    private class CategorieWorker extends AsyncTask<Void, TreeNode<RaggruppamentoPulsante>, Boolean> {
        private final Context mContext;
        private final boolean firstTime;
        /**
         * lastIndex stays -1 when the selected category is not among the top-level nodes; then the
         * strip is not scrolled to it.
         */
        private int lastCat, lastIndex, height, width;
        private boolean sleepView;
        private TreeNode<RaggruppamentoPulsante> lastCategoria;
        private CustomProgressDialog pd;

        public CategorieWorker(Context mContext, boolean firstTime, CustomProgressDialog pd) {
            super();
            this.mContext = mContext;
            this.sleepView = false;
            this.lastIndex = -1;
            this.pd = pd;
            this.firstTime = firstTime;
        }

        @Override
        protected void onProgressUpdate(TreeNode<RaggruppamentoPulsante>... values) {
            super.onProgressUpdate(values);
            // Buttons go into gridProduct in mode 1 and into linearLayoutCategory in mode 0.
            ButtonCattegory buttonCattegory = new ButtonCattegory(mContext, values[0], orientation, width, height);
            buttonCattegory.setOnClickListener(TavoloActivity.this.categoryClickHandler);
            if (tipoVisualizzazione == 1)
                gridProduct.addView(buttonCattegory);
            else
                linearLayoutCategory.addView(buttonCattegory);
        }

        @Override
        protected void onPreExecute() {
            if (pd == null)
                pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loading);
            if (!pd.isShowing())
                pd.show();
            categoryHistory.removeAllViews();
            //rimuovo tutte le view delle categorie
            linearLayoutCategory.removeAllViews();
            // Orientation is refreshed here. Landscape stacks the strip vertically; portrait gets
            // a 2 px right padding.
            orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearLayoutCategory.setOrientation(LinearLayout.VERTICAL);
            } else {
                scrollCategory.setPadding(0, 0, 2, 0);
            }
            descCat.setVisibility(View.GONE);
            // If the strip was already visible, the background step waits 700 ms before publishing
            // buttons.
            sleepView = scrollCategory.getVisibility() == View.VISIBLE;
            if (tipoVisualizzazione == 1) {
                scrollCategory.setVisibility(View.GONE);
                gridProduct.removeAllViews();
                gridProduct.setColumnCount(4);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    gridProduct.setColumnCount(5);
            } else
                scrollCategory.setVisibility(View.VISIBLE);
            btBacK.setVisibility(View.INVISIBLE);
            // Category button size in mode 1: height is grid width / (2 × columns − 1) − 2, width
            // is grid width / columns − 4. An 800 px grid with 4 columns gives 112 × 196.
            height = (gridProduct.getWidth() / ((gridProduct.getColumnCount() * 2) - 1)) - 2;
            width = (gridProduct.getWidth() / gridProduct.getColumnCount()) - 4;
            // Mode 0 overrides these: in landscape, 40% of the strip width minus 2 and full width;
            // in portrait, grid width / 9 − 2, with full width on phones.
            if (tipoVisualizzazione == 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    height = (linearLayoutCategory.getWidth() * 40 / 100) - 2;
                    width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    height = (gridProduct.getWidth() / 9) - 2;
                    if (!getResources().getBoolean(R.bool.isTablet)) {
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                categorie = dbHandler.getCategorie(getListino(), configurazione.getPresaComandaListinoSala());
                // A negative saved id is treated as 0 before searching the tree.
                lastCat = (int) Utils.LoadPreferences(Parameters.LATEST_CATEGORY, mContext, "int");
                if (lastCat < 0)
                    lastCat = 0;
                if (this.firstTime) {
                    // If the saved id is not found, the first top-level category is used. An empty
                    // tree makes get(0) throw, which is logged and reported as an error.
                    this.lastCategoria = categorie.findNodeBy(pulsante -> pulsante.getId() == lastCat);
                    if (this.lastCategoria == null)
                        this.lastCategoria = categorie.getChildren().get(0);
                } else if (tipoVisualizzazione == 0)
                    this.lastCategoria = categorie.getChildren().get(0);
                if (sleepView)
                    Thread.sleep(700);
                int counter = 0;
                // The selection is replaced by the node from getFirstParent when that node carries
                // a value. A node whose value is null counts as no selection.
                if (lastCategoria != null && lastCategoria.getFirstParent().getValue() != null)
                    lastCategoria = lastCategoria.getFirstParent();
                if (lastCategoria != null && lastCategoria.getValue() == null)
                    lastCategoria = null;
                for (TreeNode<RaggruppamentoPulsante> node : categorie.getChildren()) {
                    if (lastCategoria != null && lastCategoria.getValue().getId() == node.getValue().getId()) {
                        this.lastIndex = counter;
                    }
                    publishProgress(node);
                    counter++;
                }
                return true;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress dialog closes first. In mode 0 the strip is then focused on the
            // selected top-level button before updateLastCategory shows it. With no categories
            // only the totals are refreshed.
            closeProgress(pd);
            if (!success) {
                MessageController.generateMessage(mContext, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreGenerico));
            } else {
                if (!categorie.isEmpty()) {
                    if (lastIndex >= 0) {
                        if (tipoVisualizzazione == 0) {
                            linearLayoutCategory.requestChildFocus(linearLayoutCategory.getChildAt(lastIndex), linearLayoutCategory.getChildAt(lastIndex));
                        }
                    }
                    updateLastCategory(lastCategoria);
                } else {
                    updateTotaleTavolo();
                }
            }
        }
    }

    private void completeLoadTavolo() {
        // Last step of the load chain. It loads categories as well, which also retitles the
        // advance-turn entry.
        new LoaderWorker(this, null, true).execute();
    }

    /**
     * METODI PER LE FUNZIONI IN LISTVIEW
     */
    private void checkMotivazioneAnnulloMovimento(MovimentoRisto movimentoRisto, boolean deleteComplete) {
        // When the waiter must give a reason for row deletion, a dialog asks for one. A null
        // reason means the dialog was dismissed, and nothing is cancelled. Otherwise the
        // cancellation runs with an empty reason.
        if (cameriere.needMotivation(OpMotivazioneType.ELIMINA_RIGO)) {
            MotivazioniDialog dialog = new MotivazioniDialog(this);
            dialog.setOnDismissListener(di -> {
                if (dialog.getMotivazione() != null)
                    launchAnnulloMovimento(movimentoRisto, deleteComplete, dialog.getMotivazione());
            });
            dialog.show();
        } else
            launchAnnulloMovimento(movimentoRisto, deleteComplete, StringUtils.EMPTY);
    }

    private void checkMotivazioneDecrementMov(MovimentoRisto movimentoRisto, boolean deleteComplete) {
        // Same reason check as checkMotivazioneAnnulloMovimento, but it leads to a quantity
        // decrease instead of a row cancellation.
        if (cameriere.needMotivation(OpMotivazioneType.ELIMINA_RIGO)) {
            MotivazioniDialog dialog = new MotivazioniDialog(this);
            dialog.setOnDismissListener(di -> {
                if (dialog.getMotivazione() != null)
                    decrementaQtyRow(movimentoRisto, deleteComplete, dialog.getMotivazione());
            });
            dialog.show();
        } else
            decrementaQtyRow(movimentoRisto, deleteComplete, StringUtils.EMPTY);
    }

    private void decrementaQtyRow(MovimentoRisto movimentoRisto, boolean deleteComplete, String motivation) {
        // editQtyMov passes true from the confirm button and false from the alternative button.
        // With true, the delete flag follows the policy: true under SEMPRE, false under MAI and
        // A_RICHIESTA. With false it is always true.
        if (deleteComplete)
            switch (cameriere.getOpAnnullaComanda()) {
                case MAI:
                case A_RICHIESTA:
                    launchEditQty(movimentoRisto, false, motivation);
                    break;
                case SEMPRE:
                    launchEditQty(movimentoRisto, true, motivation);
                    break;
            }
        else
            launchEditQty(movimentoRisto, true, motivation);
    }

    private void launchAnnulloMovimento(MovimentoRisto mv, boolean deleteComplete, String motivation) {
        // Cancels one transmitted row through the worker. On success the selection is cleared and
        // the turns are renumbered. An O row reruns the covers check; any other row refreshes the
        // list. The turn bar is redrawn in both cases.
        AnnulloMovimentoWorker annulloMovimentoWorker = new AnnulloMovimentoWorker(this, mv, cameriere, deleteComplete, motivation, new ITrasnferComplete() {
            @Override
            public void Success(DialogType type, String message, boolean goToSale) {
                MessageController.makeSnackBar(TavoloActivity.this, getString(R.string.movDeletedSucces)).show();
                movimentoRisto = null;
                dbHandler.riordinaTurni(thisTavolo);
                if (mv.getTipo().equalsIgnoreCase("O"))
                    checkAddCopertiOnLoad();
                else
                    updateMovimentiRistoAfterInsert();
                workTurno(true);
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean deleteComplete) {
                String details;
                // cases follow the position of the response in ComandaResponse
                switch (error.ordinal()) {
                    case 1:
                        details = getString(R.string.erroreAuthServer);
                        break;
                    case 2:
                        details = getString(R.string.errorStpStatus);
                        break;
                    case 3:
                        details = getString(R.string.erroreGenerico);
                        break;
                    case 4:
                        details = getString(R.string.nt16);
                        break;
                    case 8:
                        details = getString(R.string.nt17);
                        break;
                    default:
                        details = getString(R.string.erroreRemove);
                        break;
                }
                // Every failure is shown as an error, and the row list is left as it is.
                MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, details);
            }
        });
        // SERIAL_EXECUTOR runs this after earlier serial tasks, one at a time, so table operations
        // keep the order in which they were started.
        annulloMovimentoWorker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void editQtyMov(MovimentoRisto movimento, boolean decr) {
        // A transmitted row needs confirmation and goes through the worker. A local row is saved
        // directly.
        boolean deleteComplete = dbHandler.checkMovimentoRistoIsTrasmit(movimento);

        boolean coperti = movimento.getTipo().equalsIgnoreCase("O");
        boolean deleteWithChoice = decr && cameriere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
        Prodotto p = dbHandler.getProductById(movimento.getIdProdotto(), movimento.getIdListino());
        // The step defaults to 1 and the minimum to 0 when the product no longer exists.
        int qtaMulty = p == null ? 1 : p.getQtaMulty();
        int qtaMin = p == null ? 0 : p.getQtaMinVendita();
        double finalQty;
        if (decr) {
            // Lowering to the step or below means removing the row. deleteMovimento acts on the
            // movimentoRisto field, which every caller here has set to this row.
            if (movimento.getQty() <= qtaMulty) {
                deleteMovimento();
                return;
            }
            // The minimum sale quantity is enforced: qty 3, step 1 and minimum 3 would drop to 2 <
            // 3, so a warning shows and the row is redrawn. qty 6, step 2 and no minimum gives 4.
            if (qtaMin > 0 && qtaMin > (movimento.getQty() - qtaMulty)) {
                MessageController.generateMessage(TavoloActivity.this, DialogType.WARNING,
                        getString(R.string.insertQtaMinProdotto, qtaMin), view -> rowCustomAdapter.notifyDataSetChanged());
                return;
            }
            finalQty = movimento.getQty() - qtaMulty;
        } else
            finalQty = movimento.getQty() + qtaMulty;
        double oldQty = movimento.getQty();
        // The new quantity is applied in memory before any confirmation. Every cancel path must
        // therefore restore oldQty.
        movimento.updateQty(finalQty);
        if (deleteComplete) {
            // Cancelling puts the row back to its quantity before this change and redraws it.
            View.OnClickListener restoreQty = view -> {
                movimento.updateQty(oldQty);
                rowCustomAdapter.notifyDataSetChanged();
            };
            ConfirmDialog confirmDialog = new ConfirmDialog(TavoloActivity.this, R.string.warning, R.string.updateQtaRowSelected);
            confirmDialog.setPositiveButton(R.string.yesUpdate, view -> {
                MainLogger.getInstance(TavoloActivity.this).writeLog("CLICCATO TASTO " + (decr ? "-" : "+") + "QTA " + movimento.getDescrizioneProdotto());
                if (!decr) launchEditQty(movimento, true, StringUtils.EMPTY);
                else checkMotivazioneDecrementMov(movimento, true);
            });
            // Only a confirm and a cancel are shown, unless the decrease falls under the
            // A_RICHIESTA policy on a row that is not O.
            if (!deleteWithChoice || coperti) {
                confirmDialog.setNegativeButton(R.string.cancel, restoreQty);
            } else {
                confirmDialog.setNegativeButton(R.string.yesUpdateTransmit, view -> {
                    MainLogger.getInstance(TavoloActivity.this).writeLog("CLICCATO TASTO " + (decr ? "-" : "+") + "QTA " + movimento.getDescrizioneProdotto());
                    // The alternative path only runs while the quantity before the decrease is
                    // above the sale multiple, or for RE rows. Otherwise the button just closes
                    // the dialog.
                    if (oldQty > qtaMulty || movimento.getTipo().equalsIgnoreCase("RE"))
                        checkMotivazioneDecrementMov(movimento, false);
                }, R.drawable.confirm_button_selector);
                confirmDialog.setCancelButton(R.string.cancel, restoreQty);
            }
            confirmDialog.show();
        } else {
            MainLogger.getInstance(TavoloActivity.this).writeLog("CLICCATO TASTO " + (decr ? "-" : "+") + "QTA " + movimento.getDescrizioneProdotto());
            // Local rows are saved at once and the list is refreshed; a failed save shows the edit
            // error.
            if (dbHandler.updateMovimentoRistoById(movimento, true)) {
                updateMovimentiRistoAfterInsert();
            } else {
                showErrorEditDialog();
            }
        }
    }

    private void launchEditQty(MovimentoRisto movimento, boolean delete, String motivation) {
        // Defaults to taking the order number remotely; only the ErrorLoadNumber retry passes
        // forceLocal.
        launchEditQty(movimento, delete, false, motivation);
    }

    private void launchEditQty(MovimentoRisto movimento, boolean delete, boolean forceLocal, String motivation) {
        // On success the row returned by the worker is saved locally, and the list refreshes at
        // once or after the worker's message is closed. Every error also refreshes the list after
        // its message, which drops the unsaved in-memory quantity. ErrorLoadNumber offers a plain
        // retry or a retry with a local number.
        IEditComplete editComplete = new IEditComplete() {
            @Override
            public void Success(DialogType type, MovimentoRisto movimentoRisto, String message, boolean delete) {
                if (dbHandler.updateMovimentoRistoById(movimentoRisto, true)) {
                    if (!message.isEmpty()) {
                        MessageController.generateMessage(TavoloActivity.this, cameriere, type, message,
                                view -> updateMovimentiRistoAfterInsert());
                    } else {
                        updateMovimentiRistoAfterInsert();
                    }
                } else {
                    showErrorEditDialog();
                }
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean deleteComplete) {
                switch (error) {
                    case NotFound:
                        MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, getString(R.string.d20), v -> updateMovimentiRistoAfterInsert());
                        break;
                    case UnAuthorized:
                        MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, getString(R.string.erroreAuthServer), v -> updateMovimentiRistoAfterInsert());
                        break;
                    case ConnectionError:
                        MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, getString(R.string.errorStpStatus), v -> updateMovimentiRistoAfterInsert());
                        break;
                    case Exception:
                        MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, getString(R.string.erroreException), v -> updateMovimentiRistoAfterInsert());
                        break;
                    case CoverRollPaperError:
                        MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR, getString(R.string.nt17), v -> updateMovimentiRistoAfterInsert());
                        break;
                    case ErrorLoadNumber:
                        ConfirmDialog confirmDialog = new ConfirmDialog(TavoloActivity.this,
                                getString(R.string.warning),
                                getString(R.string.errorOnLoadNumberComanda));
                        confirmDialog.setNegativeButton(R.string.cancel, v -> updateMovimentiRistoAfterInsert());
                        confirmDialog.setPositiveButton(R.string.retry, v -> launchEditQty(movimento, delete, motivation));
                        confirmDialog.setCancelButton(R.string.retrylocalNumber, v -> launchEditQty(movimento, delete, true, motivation));
                        confirmDialog.show();
                        break;
                    default:
                        MessageController.generateMessage(TavoloActivity.this, cameriere, DialogType.ERROR,
                                getString(R.string.erroreGenerico),
                                view -> updateMovimentiRistoAfterInsert());
                        break;

                }
            }
        };

        // Queued on SERIAL_EXECUTOR like the other table operations.
        new EditMovimentoWorker(this, movimento, cameriere.getId(), delete, forceLocal, motivation, editComplete).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void showErrorEditDialog() {
        MessageController.generateMessage(TavoloActivity.this, DialogType.WARNING, R.string.errorEdit);
    }

    private void launchRistampa(ArrayList<StpComanda> stpComandaArrayList) {
        // Defaults to taking the order number remotely.
        launchRistampa(stpComandaArrayList, false);
    }

    private void launchRistampa(ArrayList<StpComanda> stpComandaArrayList, boolean forceLocal) {
        // Reprints the chosen order slips. Success only shows the worker's message, if any.
        // ErrorLoadNumber offers a retry or a local number and returns early, so no second warning
        // appears.
        TransferRistampaWorker transferRistampaWorker = new TransferRistampaWorker(this, thisTavolo, cameriere, forceLocal, stpComandaArrayList, new ITrasnferComplete() {
            @Override
            public void Success(DialogType type, String message, boolean goToSale) {
                if (!message.isEmpty())
                    MessageController.makeSnackBarToShow(TavoloActivity.this, message);
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean deleteComplete) {
                String details;
                switch (error) {
                    case UnAuthorized: {
                        details = getString(R.string.erroreAuthServer);
                        break;
                    }
                    case NotFound:
                        details = getString(R.string.noStpSelected);
                        break;
                    case GenericError:
                        details = getString(R.string.erroreGenerico);
                        break;
                    case ConnectionError: {
                        details = getString(R.string.checkInternet);
                        break;
                    }
                    case noMovSynOrNotAssociated: {
                        details = getString(R.string.noMovSynOrNotAssociated);
                        break;
                    }
                    case ErrorLoadNumber: {
                        ConfirmDialog confirmDialog = new ConfirmDialog(TavoloActivity.this,
                                getString(R.string.warning),
                                getString(R.string.errorOnLoadNumberComanda));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.setPositiveButton(R.string.retry, v -> launchRistampa(stpComandaArrayList, false));
                        confirmDialog.setCancelButton(R.string.retrylocalNumber, v -> launchRistampa(stpComandaArrayList, true));
                        confirmDialog.show();
                        return;
                    }
                    default: {
                        details = getString(R.string.erroreException);
                        break;
                    }
                }
                MessageController.generateMessage(TavoloActivity.this, DialogType.WARNING, details);
            }
        });
        transferRistampaWorker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void checkMotivazioneAnnulloComanda(boolean deleteComplete) {
        // Cancelling the whole order may need a reason. A dismissed reason dialog cancels nothing.
        if (cameriere.needMotivation(OpMotivazioneType.ANNULLA_OP)) {
            MotivazioniDialog dialog = new MotivazioniDialog(this);
            dialog.setOnDismissListener(di -> {
                if (dialog.getMotivazione() != null)
                    launchAnnulloComanda(deleteComplete, dialog.getMotivazione());
            });
            dialog.show();
        } else
            launchAnnulloComanda(deleteComplete, StringUtils.EMPTY);
    }

    private void launchAnnulloComanda(boolean deleteComplete, String motivation) {
        // After the worker finishes, closing its message restarts the activity through
        // reloadTavolo, so every view is rebuilt from the database.
        AnnulloComandaWorker annulloComandaWorker = new AnnulloComandaWorker(this, thisTavolo, cameriere, deleteComplete, motivation, new ITrasnferComplete() {
            @Override
            public void Success(DialogType type, String message, boolean goToSale) {
                MessageController.generateMessage(TavoloActivity.this, type, message,
                        view -> reloadTavolo());
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean deleteComplete) {
                String details;
                // cases follow the position of the response in ComandaResponse
                switch (error.ordinal()) {
                    case 1:
                        details = getString(R.string.erroreAuthServer);
                        break;
                    case 2:
                        details = getString(R.string.errorStpStatus);
                        break;
                    case 3:
                        details = getString(R.string.erroreException);
                        break;
                    case 4:
                        details = getString(R.string.nt16);
                        break;
                    case 8:
                        details = getString(R.string.nt17);
                        break;
                    default:
                        details = getString(R.string.erroreGenerico);
                        break;
                }
                MessageController.generateMessage(TavoloActivity.this, DialogType.WARNING, details);
            }
        });
        annulloComandaWorker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void launchTrasnferData(TransferType op) {
        launchTrasnferData(op, false);
    }

    private void launchTrasnferData(TransferType op, boolean forceLocal) {
        // Sends, or sends and prints, the table's rows. After the worker's message, goToSale
        // decides between leaving for room management and restarting this screen. Error messages
        // follow the same rule, except the order-number retry dialog, which returns early.
        TransferDataWorker transferDataWorker = new TransferDataWorker(this, thisTavolo, forceLocal, cameriere, op, new ITrasnferComplete() {
            @Override
            public void Success(DialogType type, String message, boolean goToSale) {
                MessageController.generateMessage(TavoloActivity.this, type, message,
                        view -> {
                            if (goToSale)
                                goToGestioneSale();
                            else
                                reloadTavolo();
                        });
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean goToSale) {
                String details;
                DialogType dialogType = DialogType.ERROR;
                // cases follow the position of the response in ComandaResponse
                switch (error.ordinal()) {
                    case 1:
                        details = getString(R.string.erroreAuthServer);
                        break;
                    case 2:
                        details = getString(R.string.checkInternet);
                        break;
                    case 3:
                        details = getString(R.string.erroreException);
                        break;
                    case 4:
                        // This outcome is shown as information, not as an error.
                        dialogType = DialogType.INFO;
                        details = getString(R.string.noMovPrinted);
                        break;
                    case 6: {
                        ConfirmDialog confirmDialog = new ConfirmDialog(TavoloActivity.this,
                                getString(R.string.warning),
                                getString(R.string.errorOnLoadNumberComanda));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.setPositiveButton(R.string.retry, v -> launchTrasnferData(op, false));
                        confirmDialog.setCancelButton(R.string.retrylocalNumber, v -> launchTrasnferData(op, true));
                        confirmDialog.show();
                        return;
                    }
                    case 9:
                        details = getString(R.string.noMovToSend);
                        break;
                    default:
                        details = getString(R.string.erroreGenerico);
                        break;
                }
                MessageController.generateMessage(TavoloActivity.this, dialogType, details,
                        view -> {
                            if (goToSale)
                                goToGestioneSale();
                            else
                                reloadTavolo();
                        });
            }
        });
        transferDataWorker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    //comportamento turni
    private void workTurno(final boolean scroll) {
        // Rebuilds the turn bar when the waiter manages turns, and hides it otherwise. Buttons run
        // from 1 to the larger of 6 and the last turn with rows: last turn 8 gives 8 buttons, last
        // turn 3 gives 6. A button is disabled when it is more than one past the last turn, so
        // with last turn 3, buttons 5 and 6 are disabled. The button for nTurno is activated
        // instead.
        if (cameriere.getGestioneTurni()) {
            View.OnClickListener listenerTurno = v -> {
                // Choosing a turn changes nTurno, so later products go into that turn through
                // getTurnoByProd. The list scrolls to the position that updateTurno returns.
                nTurno = ((int) v.getTag());
                for (int i = 0; i < llTurno.getChildCount(); i++)
                    llTurno.getChildAt(i).setActivated(false);
                v.setActivated(true);
                if (rowCustomAdapter != null) {
                    listViewRiepilogo.scrollToPosition(rowCustomAdapter.updateTurno(nTurno));
                }
            };
            llTurno.setVisibility(View.VISIBLE);
            int lastTurno = dbHandler.getLastTurnoInserted(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
            int turnoMax = Math.max(6, lastTurno);
            View activated = null;
            int width;
            // Sizes come from the list width in landscape and from the device width otherwise.
            // Each button is width / 6 − 4 wide and width / 10 high, so 720 px gives 116 × 72.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = listViewRiepilogo.getWidth();
            } else {
                width = MOrderController.getDimensioneWidth(this);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width / 6 - 4, width / 10, 0);
            lp.setMargins(2, 0, 2, 0);
            llTurno.removeAllViews();
            for (int i = 1; i < turnoMax + 1; i++) {
                AppCompatButton appCompatButton = new AppCompatButton(this);
                appCompatButton.setLayoutParams(lp);
                appCompatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_turno, getTheme()));
                appCompatButton.setTag(i);
                appCompatButton.setText(String.valueOf(i));
                appCompatButton.setOnClickListener(listenerTurno);
                appCompatButton.setTextColor(ContextCompat.getColor(this, R.color.WhiteSmoke));
                llTurno.addView(appCompatButton);
                if (nTurno == i) {
                    appCompatButton.setActivated(true);
                    activated = appCompatButton;
                } else if (lastTurno < (i - 1)) {
                    appCompatButton.setEnabled(false);
                }
                // The scroll is posted so that it runs after layout, when the activated button has
                // its final left position.
                if (activated != null) {
                    final View v = activated;
                    ((HorizontalScrollView) llTurno.getParent()).post(() -> ((HorizontalScrollView) llTurno.getParent()).scrollTo(v.getLeft(), 0));
                }
            }
            // The list follows the turn only when the caller asks for scrolling.
            if (rowCustomAdapter != null) {
                if (scroll)
                    listViewRiepilogo.scrollToPosition(rowCustomAdapter.updateTurno(nTurno));
            }
        } else
            llTurno.setVisibility(View.GONE);
    }

    private void UpdateActionItemAvanzaTurno(boolean isUpdateTurno) {
        // Only in non-turno-comanda mode, and for waiters allowed to advance turns.
        if (!configurazione.isTurnoComanda()) {
            if (cameriere.getAvanzaTurni()) {
                int turnoCurrent = dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(thisTavolo);
                int turnoNext = dbHandler.getNextTurnoByTavoloAndSalaAndNConto(thisTavolo, turnoCurrent);
                int turnoLast = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
                String description = getString(R.string.f23) + " ";
                // When advancing and turns remain, the title names the turn after the next one,
                // capped at the last turn. Then the next turn is printed. Current 1, next 2, last
                // 4 gives title 3 and prints 2. Current 2, next 3, last 4 gives title 4.
                if (turnoCurrent < turnoLast && isUpdateTurno) {
                    int nextChange = turnoNext + 1;
                    if (nextChange >= turnoLast) {
                        description = description + turnoLast;
                    } else if (turnoNext >= 1) {
                        description = description + (nextChange);
                    }
                    if (actionItemAvanzaTurno != null) {
                        actionItemAvanzaTurno.setTitle(description);
                        funzioniQuickAction.setActionItemWithId(actionItemAvanzaTurno);
                    }
                    launcAvanzaTurno(new Turno(turnoNext, getString(R.string.f18) + " " + turnoNext));
                } else {
                    // Without advancing, the title names the next turn.
                    description = description + turnoNext;
                    if (actionItemAvanzaTurno != null) {
                        actionItemAvanzaTurno.setTitle(description);
                        funzioniQuickAction.setActionItemWithId(actionItemAvanzaTurno);
                    }
                }
                // An empty row list also clears the table's advance-turn records.
                if (rowCustomAdapter.isEmpty())
                    dbHandler.deleteAvanzaTurni(thisTavolo);
            }
        }
    }

    private void launcTrasmettiRigo(MovimentoRisto movimentoRisto) {
        // Transmits one row. After the message, goToSale again decides between leaving and
        // reloading.
        TrasmettiMovimentoWorker printMovimentoWorker = new TrasmettiMovimentoWorker(this, movimentoRisto, thisTavolo, cameriere.getId(), new ITrasnferComplete() {
            @Override
            public void Success(DialogType type, String message, boolean goToSale) {
                MessageController.generateMessage(TavoloActivity.this, type, message,
                        view -> {
                            if (goToSale)
                                goToGestioneSale();
                            else
                                reloadTavolo();
                        });
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean goToSale) {
                String details;
                DialogType dialogType = DialogType.ERROR;
                // cases follow the position of the response in ComandaResponse
                switch (error.ordinal()) {
                    case 1:
                        details = getString(R.string.erroreAuthServer);
                        break;
                    case 2:
                        details = getString(R.string.checkInternet);
                        break;
                    case 3:
                        details = getString(R.string.erroreException);
                        break;
                    case 4:
                        details = getString(R.string.noMovPrinted);
                        dialogType = DialogType.INFO;
                        break;
                    case 9:
                        details = getString(R.string.noMovToSend);
                        break;
                    default:
                        details = getString(R.string.erroreGenerico);
                        break;
                }
                MessageController.generateMessage(TavoloActivity.this, dialogType, details,
                        view -> {
                            if (goToSale)
                                goToGestioneSale();
                            else
                                reloadTavolo();
                        });
            }
        });
        // Uses THREAD_POOL_EXECUTOR, so this transmit is not queued behind the SERIAL_EXECUTOR
        // table operations.
        printMovimentoWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void launcAvanzaTurno(Turno turno) {
        StampaTurnoWorker stampaTurnoWorker = new StampaTurnoWorker(this,
                cameriere.getId(), configurazione, turno, thisTavolo,
                true, new IOperation() {
            @Override
            public void SuccessOperation() {
                // After the turn prints, the advance is recorded and the full load chain runs
                // again, from the worker to covers, deposit and lists.
                dbHandler.updateAvanzaTurnoByTavoloAndNConto(thisTavolo, turno.getId());
                launchUpdateTavolo();
            }

            @Override
            public void ErrorOperation(int code) {

            }
        });
        stampaTurnoWorker.execute();
    }

    //COMPORTAMENTO SALA
    @Override
    public void finish() {
        // Every way of finishing, including navigation and reloads, also stops the price-list
        // polling thread.
        super.finish();
        stopThread();
    }

    private void stopThread() {
        // The flag is cleared before the interrupt. The interrupted sleep then logs and the loop
        // sees false and exits.
        tavoloIsLoad = false;
        try {
            if (threadCheckListino != null && threadCheckListino.isAlive())
                threadCheckListino.interrupt();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    /**
     * Every 120 seconds it rechecks the planned price list on the UI thread. The flag is checked
     * again after waking, so a thread woken after finish does not post the check.
     */
    final Thread threadCheckListino = new Thread(() -> {
        MainLogger.getInstance(TavoloActivity.this).writeLog("AVVIATO THREAD CHECK LISTINI");
        while (tavoloIsLoad) {
            try {
                Thread.sleep(120000);
            } catch (InterruptedException e) {
                DebugLogger.getInstance().writeException(e);
            }
            if (tavoloIsLoad) {
                runOnUiThread(() -> checkListinoPianificazione(false));
            }
        }
    });

    private void checkListinoPianificazione(boolean load) {
        // A non-zero result is the price list of the table's latest row. That list is kept on load
        // and never changed by polling, so rows already entered keep their prices.
        int listino = dbHandler.getLastListinoByMovment(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        if (listino == 0) {
            PianificazioneListini pianificazioneListino = dbHandler.getPianificazioneCurrent(thisSala.getId());
            if (pianificazioneListino != null) {
                // For an empty table, a planned list different from the current one is switched in
                // at load, and a notice appears 300 ms later. During polling the notice comes
                // first and the switch happens through updateListino below.
                if (pianificazioneListino.getIdListino() != getIdListino()) {
                    MainLogger.getInstance(this).writeLog("CHECK LISTINI - Trovata pianificazione : " + pianificazioneListino.getDescrizione() + "(" + pianificazioneListino.getIdListino() + ")");
                    if (load) {
                        try {
                            updateListino(pianificazioneListino.getIdListino());
                            new Handler().postDelayed(() -> MessageController.makeSnackBarToShow(this, getString(R.string.updateListinoByPianificazione)), 300);
                        } catch (Exception ignored) {
                        }
                        return;
                    } else {
                        MessageController.makeSnackBarToShow(this, getString(R.string.pianificazioneActived, pianificazioneListino.getDescrizione()));
                    }
                }
                updateListino(pianificazioneListino.getIdListino());
            } else
                updateListino(thisSala.getIdListino());
        } else {
            if (load)
                updateListino(listino);
        }
    }

    private void updateListino(int idListino) {
        // Only a real change reloads: the new list is fetched and the categories are rebuilt as a
        // first-time load, restoring the saved category.
        if (getIdListino() != idListino) {
            this.listino = dbHandler.getListinoBy(idListino);
            new CategorieWorker(this, true, null).execute();
        }
    }

    private void closeProgress(CustomProgressDialog pd) {
        try {
            // Dismissal errors are logged and not rethrown, so the worker's onPostExecute can go
            // on.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

    private void launchUpdateTavolo() {
        // The method reference must match the two-argument checkAddCopertiOnLoad, which receives
        // the worker's result code and progress dialog.
        UpdateThisTavoloWorker updateThisTavoloWorker = new UpdateThisTavoloWorker(this, thisTavolo, thisTavolo.getnConto(), this::checkAddCopertiOnLoad);
        updateThisTavoloWorker.execute();
    }

    private boolean showLessPlus(MovimentoRisto movimentoRisto) {
        return movimentoRisto != null && !movimentoRisto.getTipo().equalsIgnoreCase("V") && !movimentoRisto.getTipo().equalsIgnoreCase("C") && !movimentoRisto.getTipo().equalsIgnoreCase("I") && !movimentoRisto.getTipo().equalsIgnoreCase("MR") && !movimentoRisto.getTrasmesso();
    }

    private void reloadTavolo() {
        // Restarts this screen with the same waiter, table and turn. finish stops the polling
        // thread of the old instance.
        Intent intent = new Intent(this, TavoloActivity.class);
        intent.putExtra(Parameters.SRZ_OBJ_CASSIERE, cameriere);
        intent.putExtra(Parameters.SRZ_OBJ_TAVOLO, thisTavolo);
        intent.putExtra(Parameters.SRZ_NTURNO, nTurno);
        startActivity(intent);
        finish();
    }

    private void deleteMovimento() {
        // Needs the delete-row permission. Confirming cancels a transmitted row remotely when the
        // waiter may cancel orders, deletes an untransmitted row locally, and otherwise shows an
        // error. Under A_RICHIESTA, a printed row also gets a delete-and-print choice that passes
        // true. The cancel buttons redraw the list to undo a swipe.
        if (cameriere.getEliminaRigo()) {
            boolean deleteComplete = dbHandler.checkMovimentoRistoIsTrasmit(movimentoRisto);
            boolean isPrinted = dbHandler.checkMovimentoRistoIsPrint(movimentoRisto);
            boolean deleteWithChoice = cameriere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
            ConfirmDialog deleteRow = new ConfirmDialog(TavoloActivity.this);
            deleteRow.setTitle(getString(R.string.warning));
            deleteRow.setSubtitle(getString(R.string.nt23, movimentoRisto.getDescrizioneProdotto()));
            deleteRow.setIcon(R.drawable.ic_dialog_info);
            deleteRow.setPositiveButton(getString(R.string.yesDelete), v -> {
                // For transmitted rows the delete flag follows the policy: true only under SEMPRE.
                if (deleteComplete && cameriere.getAnnulloComanda()) {
                    switch (cameriere.getOpAnnullaComanda()) {
                        case MAI:
                        case A_RICHIESTA:
                            checkMotivazioneAnnulloMovimento(movimentoRisto, false);
                            break;
                        case SEMPRE:
                            checkMotivazioneAnnulloMovimento(movimentoRisto, true);
                            break;
                    }
                } else if (!deleteComplete) {
                    removeMovLocal();
                } else {
                    MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.warning), getString(R.string.nt22));
                }
            });
            if (isPrinted && deleteWithChoice) {
                deleteRow.setNegativeButton(getString(R.string.yesDeletePrint), v -> checkMotivazioneAnnulloMovimento(movimentoRisto, true), R.drawable.confirm_button_selector);
                deleteRow.setCancelButton(getString(R.string.cancel), v -> rowCustomAdapter.notifyDataSetChanged());
            } else {
                deleteRow.setNegativeButton(getString(R.string.cancel), v -> rowCustomAdapter.notifyDataSetChanged());
            }
            deleteRow.show();
        } else
            MessageController.generateMessage(TavoloActivity.this, DialogType.WARNING, R.string.warning, R.string.camerieCantDeleteRow);
    }

    private void removeMovLocal() {
        // When configured, removing an MR row of an exploded menu first adds a C comment row at
        // zero price, marked as without that product. The comment keeps the same reference and
        // uses the current turn, so the kitchen still sees the removal.
        if (movimentoRisto.getTipo().equalsIgnoreCase("MR") && movimentoRisto.isRowEsplosione() && configurazione.isTrasformaEliminaRigoCommento()) {
            MovimentoRisto m = new MovimentoRisto(movimentoRisto.getIdProdotto(), movimentoRisto.getIdIva(), 0, getIdListino(), cameriere.getId(), 0, movimentoRisto.getRiferimento(), 0, thisTavolo.getId(), thisSala.getId(), "C", getString(R.string.senzaProduct, movimentoRisto.getDescrizioneProdotto()), getString(R.string.senzaProduct, movimentoRisto.getDescrizioneProdottoEcr()), getString(R.string.senzaProduct, movimentoRisto.getDescComanda()), "", "", 0.0, 0, 0, 0, 0, DateController.internToday(), DateController.internToday(), "", thisTavolo.getnConto(), nTurno, 0, 0L, 0, 0L);
            if (dbHandler.newMovimentoRisto(m) > 0)
                MainLogger.getInstance(TavoloActivity.this).writeLog("Eliminato prodotto dal menu a esplosione composizione " + movimentoRisto.getIdProdotto() + " - " +
                        movimentoRisto.getDescrizioneProdotto() + " e trasformato in commento SENZA " + movimentoRisto.getDescrizioneProdotto());
        }
        // After a successful delete the turns are renumbered. The snackbar names the row type, and
        // nTurno moves to the table's last turn.
        if (dbHandler.deleteMovimentoRistoBySalaAndTavolo(movimentoRisto)) {
            dbHandler.riordinaTurni(thisTavolo);
            String cause;
            switch (movimentoRisto.getTipo()) {
                case "P":
                default:
                    cause = getString(R.string.nt24);
                    break;
                case "O":
                    cause = getString(R.string.nt26);
                    break;
                case "C":
                    cause = getString(R.string.nt25);
                    break;
                case "V":
                    cause = getString(R.string.nt27);
                    break;
                case "I":
                    cause = getString(R.string.deleteIngrediente);
                    break;
            }
            nTurno = dbHandler.getLastTurnoByTavolo(thisTavolo);
            MessageController.makeSnackBar(TavoloActivity.this, cause + " " + getString(R.string.nt28)).show();
            // Removing an O row reruns the covers check instead of a plain refresh. The selection
            // is cleared after the refresh.
            if (movimentoRisto.getTipo().equalsIgnoreCase("O")) {
                checkAddCopertiOnLoad();
            } else {
                updateMovimentiRistoAfterInsert();
                workTurno(true);
            }
            movimentoRisto = null;
        } else
            MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreRemove));
    }

    private void goToGestioneSale() {
        // Leaves the table for room management, passing only the waiter.
        Intent i = new Intent(this, GestioneSaleActivity.class);
        i.putExtra(Parameters.SRZ_OBJ_CASSIERE, cameriere);
        startActivity(i);
        finish();
    }

    private void launchMenu(Prodotto prodottoMenu, double prezzo) {
        // Composition, all-you-can-eat and guest-composition menus open the composition dialog
        // with the price stored on the product. Esplosione and mix menus have their own paths, and
        // any other menu type does nothing.
        if (prodottoMenu.getMenu().getTipoMenu() == MenuAbstract.MENU_COMPOSIZIONE || prodottoMenu.getMenu().getTipoMenu() == MenuAbstract.MENU_ALL_Y_CAN_EAT || prodottoMenu.getMenu().getTipoMenu() == MenuAbstract.MENU_COMPOSIZIONE_OSPITE) {
            prodottoMenu.setPrice(prezzo);
            MenuComposizioneDialog composizioneDialog = new MenuComposizioneDialog(this, cameriere, prodottoMenu, prezzo, getIdListino(), getTurnoByProd(prodottoMenu));
            composizioneDialog.setOnDismissListner(di -> {
                if (composizioneDialog.hasChanges()) {
                    salvaRigheMenu(composizioneDialog.getItemListaMenuComposizione(), prodottoMenu);
                }
            });
            composizioneDialog.display(getSupportFragmentManager());
        } else if (prodottoMenu.getMenu().getTipoMenu() == MenuAbstract.MENU_ESPLOSIONE) {
            esplosioneMenu(prodottoMenu, prezzo);
        } else if (prodottoMenu.getMenu().getTipoMenu() == MenuAbstract.MENU_MIX) {
            mixMenu(prodottoMenu, prezzo);
        }
    }

    private void esplosioneMenu(Prodotto prodottoMenu, double prezzo) {
        // The price is rounded half up to the price list's decimals: 12.345 with 2 decimals gives
        // 12.35.
        double finalPrezzo = Precision.round(prezzo, getDecimali(), BigDecimal.ROUND_HALF_UP);
        MovimentoRisto menuMov = createMovimento(prodottoMenu, 0, "ME", qty, finalPrezzo, finalPrezzo, finalPrezzo, -1);
        MenuEsplosioneComposizione esplosioneComposizione = (MenuEsplosioneComposizione) prodottoMenu.getMenu();
        long idRiferimentoMenu = dbHandler.newMovimentoRisto(menuMov);
        // The menu row is saved first. Then each enabled product becomes an MR child row at zero
        // price, in the menu row's turn and with the current qty. An insert that returns -1 adds
        // no children.
        if (idRiferimentoMenu != -1) {
            ArrayList<Prodotto> prodottoList = esplosioneComposizione.getMenuProdotti(this);
            MovimentoRisto m;
            for (Prodotto p : prodottoList) {
                if (p.isAbilitato()) {
                    m = createMovimento(p, menuMov.getId(), "MR", this.qty, 0, 0, 0, -1);
                    m.setnTurno(menuMov.getnTurno());
                    dbHandler.newMovimentoRisto(m);
                }
            }
            updateMovimentiRistoAfterInsert();
        }
    }

    private void mixMenu(Prodotto prodottoMenu, double prezzo) {
        MenuMix mixMenu = (MenuMix) prodottoMenu.getMenu();
        mixMenu.getMenuProdotti(this);
        // The quantity starts at the product's minimum sale quantity, at least 1, and the total is
        // qty × price: 2 × 9.00 gives 18.00. The row is not saved here but handed to
        // MenuMixDialog.
        qty = Math.max(1, prodottoMenu.getQtaMinVendita());
        movimentoRisto = new MovimentoRisto(prodottoMenu.getId(), prodottoMenu.getIdIva(), 0, getIdListino(), cameriere.getId(), 0, 0, 0, thisTavolo.getId(), thisSala.getId(), "ME", prodottoMenu.getDescrizione(), prodottoMenu.getDescrizioneScontrino(), prodottoMenu.getDescComanda(), "", "", 0.0, qty, prezzo, prezzo, qty * prezzo, DateController.internToday(), DateController.internToday(), "", thisTavolo.getnConto(), getTurnoByProd(prodottoMenu), 0, 0L, 0, 0L);
        openMenuMix();
    }

    private void openMenuMix() {
        MenuMixDialog menuMixDialog = new MenuMixDialog(this, movimentoRisto, getListino(), cameriere);
        menuMixDialog.setOnDismissListener(dialog -> {
            if (menuMixDialog.isUpdate())
                updateMovimentiRistoAfterInsert();
        });
        menuMixDialog.show();
    }

    private void aggiornaRigheMenu(ItemListaMenuComposizione itemListaMenuComposizione, Prodotto prodottoMenu, MovimentoRisto movimentoRisto) {
        // Rewrites a menu's child rows after an edit. The ids of the menu row and of already
        // printed sections are kept. Every unprinted section is inserted again as a new MR row,
        // with its extras as children of that row. At the end every child of the menu whose id was
        // not kept is deleted.
        if (itemListaMenuComposizione.getPezziMenu() > 0) {
            ArrayList<Long> idMovimentiVisualized = new ArrayList<>();
            idMovimentiVisualized.add(movimentoRisto.getId());
            for (SezioneProdotto s : itemListaMenuComposizione.getAdapterMenuMov()) {
                if (s.isStampato()) {
                    idMovimentiVisualized.add(s.getIdVenbanRow());
                    continue;
                }
                double qta = 1;
                // Menu types 2 and 3, and guided menus with multimax, take the section's own
                // quantity. Every type except 2 and 3 then multiplies by the menu quantity: 1 ×
                // menu qty 2 gives 2.
                if (prodottoMenu.getMenu().getTipoMenu() == 2 || prodottoMenu.getMenu().getTipoMenu() == 3 || (prodottoMenu.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodottoMenu.getMenu()).isMultimax())) {
                    qta = s.getQty();
                }
                if (prodottoMenu.getMenu().getTipoMenu() != 2 && prodottoMenu.getMenu().getTipoMenu() != 3)
                    qta = qta * movimentoRisto.getQty();
                double prezzoVendita = s.getPrezzo();
                // The menu row's percentage discount also applies to the sections: price 10.00
                // with 20% gives 8.00.
                if (movimentoRisto.getSconto() > 0)
                    prezzoVendita -= (s.getPrezzo() * movimentoRisto.getSconto()) / 100;
                MovimentoRisto m = createMovimento(s.getProdotto(), movimentoRisto.getId(), "MR", qta, s.getPrezzo(), prezzoVendita, qta * prezzoVendita, s.getnTurno(), s.getIdSezione(), s.hasExtra());
                long id = dbHandler.newMovimentoRisto(m);
                idMovimentiVisualized.add(id);
                for (MovimentoRisto movimento : s.getMovimentiAssociati()) {
                    MovimentoRisto movimentoExtra = createMovimento(movimento.getIdProdotto(), movimento.getIdIva(), id, movimento.getTipo(), movimento.getDescrizioneProdotto(), movimento.getDescrizioneProdottoEcr(), movimento.getDescComanda(), qta, movimento.getPrezzo(), movimento.getPrezzoScontato(), movimento.getPrezzoScontato() * qta, s.getnTurno(), 0, false);
                    long idIngrediente = dbHandler.newMovimentoRisto(movimentoExtra);
                    idMovimentiVisualized.add(idIngrediente);
                }
            }
            dbHandler.deleteRigheMenuRistoNotIn(idMovimentiVisualized, movimentoRisto.getId());
            dbHandler.riordinaTurni(thisTavolo);
            updateMovimentiRistoAfterInsert();
        }
    }

    private void salvaRigheMenu(ItemListaMenuComposizione itemListaMenuComposizione, Prodotto prodottoMenu) {
        // Saves a newly composed menu. The ME row gets the composition's quantity and turn and the
        // price set on the product by launchMenu. Then each section becomes an MR child row
        // without discount, and its extras become children of that section row. A failed menu
        // insert shows an error and saves nothing more.
        if (itemListaMenuComposizione.getPezziMenu() > 0) {
            MovimentoRisto m = createMovimento(prodottoMenu, 0, "ME", itemListaMenuComposizione.getQty(), prodottoMenu.getPrice(), prodottoMenu.getPrice(), itemListaMenuComposizione.getQty() * prodottoMenu.getPrice(), itemListaMenuComposizione.checkTurno(), 0, false);
            long idRiferimentoMenu = dbHandler.newMovimentoRisto(m);
            if (idRiferimentoMenu != -1) {
                for (SezioneProdotto s : itemListaMenuComposizione.getAdapterMenuMov()) {
                    double qta = 1;
                    if (prodottoMenu.getMenu().getTipoMenu() == 2 || prodottoMenu.getMenu().getTipoMenu() == 3 || (prodottoMenu.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodottoMenu.getMenu()).isMultimax())) {
                        qta = s.getQty();
                    }
                    if (prodottoMenu.getMenu().getTipoMenu() != 2 && prodottoMenu.getMenu().getTipoMenu() != 3)
                        qta = qta * m.getQty();
                    MovimentoRisto movimentoRisto = createMovimento(s.getProdotto(), idRiferimentoMenu, "MR", qta, s.getPrezzo(), s.getPrezzo(), s.getPrezzo() * qta, s.getnTurno(), s.getSezione().getId(), s.hasExtra());
                    dbHandler.newMovimentoRisto(movimentoRisto);
                    for (MovimentoRisto movimento : s.getMovimentiAssociati()) {
                        MovimentoRisto movimentoExtra = createMovimento(movimento.getIdProdotto(), movimento.getIdIva(), movimentoRisto.getId(), movimento.getTipo(), movimento.getDescrizioneProdotto(), movimento.getDescrizioneProdottoEcr(), movimento.getDescComanda(), qta, movimento.getPrezzo(), movimento.getPrezzoScontato(), movimento.getPrezzoScontato() * qta, movimentoRisto.getnTurno(), 0, false);
                        dbHandler.newMovimentoRisto(movimentoExtra);
                    }
                }
                dbHandler.riordinaTurni(thisTavolo);
                updateMovimentiRistoAfterInsert();
            } else {
                MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.errorInsertMenu);
            }
        }
    }

    protected MovimentoRisto createMovimento(long idProdotto, int idIva, long riferimento, String tipo, String descrizioneProdotto, String descrizioneProdottoEcr, String descrizioneReparto, double qty, double prezzo, double prezzoVendita, double subtotale, int nTurno, long idSezione, boolean hasExtra) {
        // Every row built here gets the current price list, waiter, table, room, bill and today's
        // date. The subtotal is always rounded half up to 2 decimals, whatever the price list's
        // decimals: 0.333 × 3.00 gives 1.00.
        return new MovimentoRisto(idProdotto, idIva, 0, getIdListino(), cameriere.getId(), 0, riferimento, 0, thisTavolo.getId(), thisSala.getId(), tipo, descrizioneProdotto, descrizioneProdottoEcr, descrizioneReparto, "", "", 0.0, qty, prezzo, prezzoVendita, Precision.round(subtotale, 2, BigDecimal.ROUND_HALF_UP), DateController.internToday(), DateController.internToday(), "", thisTavolo.getnConto(), nTurno, 0, idSezione, hasExtra ? 1 : 0, 0L);
    }

    private MovimentoRisto createMovimento(Prodotto prodotto, long riferimento, String tipo, double qty, double prezzo, double prezzoVendita, double subTotale, long riga) {
        // The turn comes from getTurnoByProd, and riga is passed on as the section id.
        return createMovimento(prodotto.getId(), prodotto.getIdIva(), riferimento, tipo, prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), prodotto.getDescComanda(), qty, prezzo, prezzoVendita, subTotale, getTurnoByProd(prodotto), riga, false);
    }

    private int getTurnoByProd(Prodotto prodotto) {
        // Products flagged as immediate go to turn 0, but only when the table and room ids are
        // non-zero. Every other case uses the selected nTurno.
        if (thisTavolo.getId() == 0 || thisTavolo.getIdSala() == 0 || prodotto == null || !prodotto.isTurnoImmediato())
            return nTurno;
        else return 0;
    }

    private MovimentoRisto createMovimento(Prodotto prodotto, long riferimento, String tipo, double qty, double prezzo, double prezzoVendita, double subTotale, int nTurno, long idSezione, boolean hasExtra) {
        return createMovimento(prodotto.getId(), prodotto.getIdIva(), riferimento, tipo, prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), prodotto.getDescComanda(), qty, prezzo, prezzoVendita, subTotale, nTurno, idSezione, hasExtra);
    }

    private void doOneClickProduct(Prodotto prodotto) {
        // An out-of-stock product shows when it was last changed, if that is known, and is not
        // inserted.
        if (prodotto.isOutOfStock()) {
            MessageController.generateMessage(TavoloActivity.this, DialogType.INFO, !StringUtils.isEmpty(prodotto.getOutOfStockModified()) ?
                    getString(R.string.productNotAvaibleLastEdit, DateController.getInstance(TavoloActivity.this).toCurrentPattern(prodotto.getOutOfStockModified()))
                    : getString(R.string.productNotAvaible)
            );
            return;
        }
        if (getListino() == null) {
            MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.listinoNotFound));
            return;
        }
        // Price details are cached on the product after the first lookup, so later taps skip the
        // database.
        PriceListino priceListino = prodotto.getPriceDetails() == null ?
                dbHandler.getPriceScalare(getListino(), prodotto.getId()) : prodotto.getPriceDetails();
        prodotto.setPriceDetails(priceListino);
        // Only a scaled price list asks for quantity and price in a dialog, and then only for
        // products that are neither menus nor LIBERO sales. All others insert directly with the
        // list price.
        if (!getListino().isScalare() || prodotto.isMenu() || prodotto.getTipoDiVendita().equals(VenditaProdottoType.LIBERO))
            insertProduct(prodotto, priceListino.getPrezzo());
        else {
            InsertEditProdDialog insertEditProdDialog = new InsertEditProdDialog(this, cameriere, getListino(), prodotto);
            insertEditProdDialog.setOnDismissListener(di -> {
                if (insertEditProdDialog.isComplete()) {
                    movimentoRisto = createMovimento(prodotto, 0, "P", insertEditProdDialog.getNewQty(), insertEditProdDialog.getNewPrezzo(), insertEditProdDialog.getNewPrezzo(), insertEditProdDialog.getNewQty() * insertEditProdDialog.getNewPrezzo(), 0L);
                    if (dbHandler.newMovimentoRisto(movimentoRisto) != -1)
                        checkAndInsertVariantMov(movimentoRisto);
                    else
                        MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreInserimento));
                }
            });
            insertEditProdDialog.show();
        }
    }

    private void insertProduct(Prodotto p, double prezzo) {
        if (!p.isMenu()) {
            switch (p.getTipoDiVendita()) {
                case PESO:
                    // Weight products open the quantity and price dialog unless their scale code
                    // type is 3.
                    if (p.getTipoCodiceBilancia() != 3) {
                        InsertEditProdDialog insertEditProdDialog = new InsertEditProdDialog(this, cameriere, getListino(), p);
                        insertEditProdDialog.setOnDismissListener(di -> {
                            if (insertEditProdDialog.isComplete()) {
                                movimentoRisto = createMovimento(p, 0, "P", insertEditProdDialog.getNewQty(), insertEditProdDialog.getNewPrezzo(), insertEditProdDialog.getNewPrezzo(), insertEditProdDialog.getNewQty() * insertEditProdDialog.getNewPrezzo(), 0L);
                                if (dbHandler.newMovimentoRisto(movimentoRisto) != -1)
                                    checkAndInsertVariantMov(movimentoRisto);
                                else
                                    MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreInserimento));
                            }
                        });
                        insertEditProdDialog.show();
                        break;
                    }
                    // scale code type 3 is inserted like a price-list product
                case LISTINO:
                    // The quantity starts at the minimum sale quantity, at least 1: minimum 3 at
                    // 2.50 gives 3 × 2.50 = 7.50.
                    qty = Math.max(1, p.getQtaMinVendita());
                    movimentoRisto = createMovimento(p, 0, "P", qty, prezzo, prezzo, qty * prezzo, 0L);
                    if (configurazione.isRaggruppaMovimenti()) {
                        // With grouping enabled, a positive id names an existing row to merge
                        // into. Its quantity is raised and saved, and the selection is kept
                        // instead of redrawing the list.
                        long idRowAggregate = dbHandler.checkNewMovimentoRistoRaggruppa(movimentoRisto);
                        if (idRowAggregate > 0) {
                            // The row to merge must be among the rows already loaded in the
                            // adapter; otherwise the insert reports an error.
                            movimentoRisto = MOrderController.findItem(rowCustomAdapter.getItems(), m -> m.getId() == idRowAggregate);
                            if (movimentoRisto != null) {
                                if (movimentoRisto.updateQty(movimentoRisto.getQty() + qty) && dbHandler.updateMovimentoRistoById(movimentoRisto, true)) {
                                    checkAndInsertVariantMov(movimentoRisto, true);
                                } else {
                                    MessageController.generateMessage(this, cameriere, DialogType.ERROR, getString(R.string.erroreInserimento), null);
                                }
                            } else {
                                MessageController.generateMessage(this, cameriere, DialogType.ERROR, getString(R.string.erroreInserimento), null);
                            }
                        } else {
                            if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                checkAndInsertVariantMov(movimentoRisto);
                            } else {
                                MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreInserimento));
                            }
                        }
                    } else {
                        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                            checkAndInsertVariantMov(movimentoRisto);
                        } else {
                            MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreInserimento));
                        }
                    }
                    break;
                case LIBERO:
                    if (getListino() == null) {
                        MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.listinoNotFound));
                        return;
                    }
                    ProductLiberoDialog productLiberoDialog = new ProductLiberoDialog(TavoloActivity.this, p, getListino());
                    productLiberoDialog.setOnDismissListener(dialog -> {
                        if (productLiberoDialog.isEdited()) {
                            // The dialog's total price becomes the unit price, and the quantity
                            // starts at the minimum sale quantity, at least 1.
                            double prezzoTot = productLiberoDialog.getPrezzoTot();
                            qty = Math.max(1, p.getQtaMinVendita());
                            movimentoRisto = createMovimento(p, 0, "P", qty, prezzoTot, prezzoTot, qty * prezzoTot, 0L);
                            if (dbHandler.newMovimentoRisto(movimentoRisto) != -1)
                                checkAndInsertVariantMov(movimentoRisto);
                            else
                                MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreInserimento));
                        }
                    });
                    productLiberoDialog.show();
                    break;
            }
        } else {
            launchMenu(p, prezzo);
        }
    }

    private void checkAndInsertVariantMov(MovimentoRisto movimentoRisto) {
        // New inserts pass false, so the list is refreshed afterwards.
        checkAndInsertVariantMov(movimentoRisto, false);
    }

    private void checkAndInsertVariantMov(MovimentoRisto movimentoRisto, boolean fromSelection) {
        // When the waiter has automatic variants on and the row has variants, the variants dialog
        // opens first. After a merge into an existing row (fromSelection) with nothing added, only
        // the selection is restored; every other dismissal refreshes the list.
        if (this.cameriere.isShowAutoVaianti() && this.dbHandler.hasVarianti(movimentoRisto)) {
            MainLogger.getInstance(this).writeLog(this.cameriere, this.thisTavolo, "Aperta dialog selezione varianti. (AUTOMATICA)");
            VariantiDialog variantiDialog = new VariantiDialog(this, movimentoRisto, this.cameriere);
            variantiDialog.setOnDismissListener(di -> {
                if (fromSelection && !variantiDialog.isInserted()) {
                    this.rowCustomAdapter.setSelection(this.movimentoRisto);
                    this.listViewRiepilogo.scrollToPosition(this.rowCustomAdapter.getSelected());
                } else
                    updateMovimentiRistoAfterInsert();
            });
            variantiDialog.show();
        } else {
            if (fromSelection) {
                this.rowCustomAdapter.setSelection(this.movimentoRisto);
                this.listViewRiepilogo.scrollToPosition(this.rowCustomAdapter.getSelected());
            } else
                updateMovimentiRistoAfterInsert();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the soft-POS payment result only while the application holds a payment listener.
        // An OK result with data completes the payment; anything else cancels it through the
        // listener.
        if (requestCode == SoftPosController.REQUEST_BF_PAY) {
            if (((MobiOrderApp) getApplication()).getPagamentoListner() != null)
                if (data != null && resultCode == RESULT_OK) {
                    SoftPosController.completeOperationBFPay(data, ((MobiOrderApp) getApplication()));
                } else
                    ((MobiOrderApp) getApplication()).getPagamentoListner().CancelPagamento();
        }
    }
}
