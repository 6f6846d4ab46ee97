/*
 * Shows the restaurant's rooms (sale) as a row of buttons and the tables (tavoli) of the selected
 * room as a grid, and lets the logged-in waiter open a table or run table operations such as
 * emptying, splitting, moving, joining, printing a preconto, advancing a course and sending
 * orders. Each load goes through launchReloadSale: ReSyncSalaWorker runs first, then
 * SaleLoaderWorker reads the rooms from DBHandler and builds their buttons, then
 * TavoliLoaderWorker builds one TavoloLayout per table of selectedSala, and one progress dialog is
 * passed along that chain. Table operations are started from the functions menu or from a table's
 * long-click menu and run in workers that report back through iOperationTavolo, which reloads the
 * screen. The fields currentFunction, click, tavoloSorgente and tavoloDestinazione form a shared
 * mode state that decides what a table tap does, and seResetTavolo clears that state once an
 * operation or its error message ends.
 */
package it.brasabex.mobipos_order.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import it.brasabex.guielementlibrary.QuickAction;
import it.brasabex.guielementlibrary.quickaction.ActionItem;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.CheckClick;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.BookingListDialog;
import it.brasabex.mobipos_order.dialogs.ChooseInvio;
import it.brasabex.mobipos_order.dialogs.DividiTavoloDialog;
import it.brasabex.mobipos_order.dialogs.LegendaDialog;
import it.brasabex.mobipos_order.dialogs.LoginDialog;
import it.brasabex.mobipos_order.dialogs.MessageDialog;
import it.brasabex.mobipos_order.dialogs.MotivazioniDialog;
import it.brasabex.mobipos_order.dialogs.SelectContiDialog;
import it.brasabex.mobipos_order.dialogs.StampaPrecontoDialog;
import it.brasabex.mobipos_order.dialogs.SvuotaTabelleDialog;
import it.brasabex.mobipos_order.dialogs.configuration.ConfigurationInfoDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.ComandaResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.OpMotivazioneType;
import it.brasabex.mobipos_order.evalue.TransferType;
import it.brasabex.mobipos_order.gui.SaleButton;
import it.brasabex.mobipos_order.gui.TavoloLayout;
import it.brasabex.mobipos_order.interfaces.IOperation;
import it.brasabex.mobipos_order.interfaces.IOperationTavolo;
import it.brasabex.mobipos_order.interfaces.ITrasnferComplete;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.PianificazioneListini;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.Turno;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.worker.SyncDataWorker;
import it.brasabex.mobipos_order.worker.operationsala.DividiTavoloWorker;
import it.brasabex.mobipos_order.worker.operationsala.GetPinSelfOrderByTavWorker;
import it.brasabex.mobipos_order.worker.operationsala.ReSyncSalaWorker;
import it.brasabex.mobipos_order.worker.operationsala.SpostaTavoloWorker;
import it.brasabex.mobipos_order.worker.operationsala.SvuotaTavoloWorker;
import it.brasabex.mobipos_order.worker.operationsala.UnisciTavoloWorker;
import it.brasabex.mobipos_order.worker.operationsala.UpdateDescTempTavoloWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.StampaTurnoWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.TransferDataWorker;
import it.brasabex.mobipos_order.worker.operationtavolo.UpdateThisTavoloWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shares its mode state between the room and table listeners, the menu callbacks and the worker
 * callbacks, all of which run on the UI thread except the doInBackground bodies of the two loader
 * workers.
 */
public class GestioneSaleActivity extends AbstractActivity {

    private Toolbar toolbar;
    private GridLayout gridTavoli;
    private LinearLayout saleLayout;

    private DBHandler dbHandler;

    /**
     * Room whose tables fill the grid. It is set by a room button tap, or by SaleLoaderWorker from
     * the saved "ULTIMA_SALA" preference or the first room, and is mirrored as gridTavoli's tag
     * once the rooms are loaded.
     */
    private Sala selectedSala;
    /**
     * Replaced on every SaleLoaderWorker run with the rooms DBHandler returns for the current
     * waiter.
     */
    private ArrayList<Sala> saleArray;
    /**
     * Waiter from the launching intent. Its permission flags decide which menu items exist and
     * which table actions are allowed, so it must be present before onCreate builds the menu.
     */
    private Cameriere cameriere;

    /**
     * Functions menu built once in onCreate, so its items reflect the waiter's permissions at
     * creation time.
     */
    private QuickAction functionsQuickAction;
    /**
     * Long-click menu for a single table, rebuilt on every long click so its items match that
     * table's current state.
     */
    private QuickAction quickActionTavolo;
    private Configurazione configurazione;
    private BookingListDialog bookingListDialog;

    /**
     * Set only when a long-click menu adds the advance-course item; UpdateActionItemAvanzaTurno
     * retitles it when it is not null.
     */
    private ActionItem actionItemAvanzaTurno;

    /**
     * Source and destination chosen across two taps in move or join mode; both are cleared by
     * seResetTavolo.
     */
    private Tavolo tavoloSorgente, tavoloDestinazione;

    /**
     * Mode that decides what a table tap does in clickTavolo; GEST_SALE_FUNC_NOTHING opens the
     * table.
     */
    private int currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
    /**
     * Step of the two-tap move and join modes: 1 waits for the source table, 2 waits for the
     * destination, 0 is idle after a reset.
     */
    private int click = 0;

    private final View.OnClickListener buttonHandlerSala = view -> {
        // Ignores the tap unless CheckClick.isClickEvent(0) accepts it.
        if (!CheckClick.isClickEvent(0))
            return;
        // Move and join modes survive a room switch, so a source chosen in one room can be paired
        // with a destination in another. Any other mode is cancelled when the room changes.
        currentFunction = (currentFunction == Parameters.GEST_SALE_FUNC_SPOSTA || currentFunction == Parameters.GEST_SALE_FUNC_UNISCI) ? currentFunction : Parameters.GEST_SALE_FUNC_NOTHING;
        selectedSala = (Sala) view.getTag();
        toolbar.setTitle(selectedSala.getDescrizione());
        // Saves the room id so that SaleLoaderWorker can select the same room again after a later
        // reload or restart.
        Utils.SavePreference("ULTIMA_SALA", selectedSala.getId(), this);
        // selectedSala is already set here, so SaleLoaderWorker keeps it and loads its tables
        // after the resync.
        launchReloadSale(null);
    };

    private final View.OnLongClickListener tavoliLongClicker = view -> {
        // Returns true even for views that are not tables, so the long press is always consumed.
        if (!(view.getTag() instanceof Tavolo)) return true;
        // Works on a copy of the tag's table, held in a one-element array so the nested lambdas
        // below share one reference.
        final Tavolo[] thisTavolo = {new Tavolo((Tavolo) view.getTag())};
        // For a table joined into another, checks and actions use the destination table's record;
        // otherwise they use a fresh database read of the same table. The read happens before the
        // update worker runs.
        final Tavolo tavolo2Check = thisTavolo[0].getIdUnitoDestinatario() != 0 ? dbHandler.getTavoloById(thisTavolo[0].getIdUnitoDestinatario()) : dbHandler.getTavoloById(thisTavolo[0].getId());

        // Refreshes this table from the server for its account count before the menu is built.
        // Result 0 builds and shows the menu; other, when not null, is a dialog that is dismissed
        // in every branch.
        new UpdateThisTavoloWorker(this, thisTavolo[0], thisTavolo[0].getnConto(), (result, other) -> {
            switch (result) {
                case 0:

                    // Re-read after the update, so the menu conditions below use the table's
                    // latest database state.
                    Tavolo t = this.dbHandler.getTavoloById(tavolo2Check.getId());
                    // Recomputes the account values of the checked table, and also those of its
                    // join destination when it has one.
                    dbHandler.checkValueConti(tavolo2Check.getId()); //check valueConti of the tavolo

                    if (tavolo2Check.getIdUnitoDestinatario() != 0) {//check il tavolo unito
                        dbHandler.checkValueConti(tavolo2Check.getIdUnitoDestinatario());
                        gridTavoli.requestLayout();
                    }

                    // Ownership is judged on the join destination when the table is joined,
                    // matching what clickTavolo does.
                    boolean handledByOther = thisTavolo[0].getIdUnitoDestinatario() != 0 ? dbHandler.handledByOtherUser(cameriere.getId(), thisTavolo[0].getIdUnitoDestinatario()) : dbHandler.handledByOtherUser(cameriere.getId(), thisTavolo[0].getId());
                    // status is true when the table holds movements or is in any state other than
                    // free; most actions below need it, and splitting needs it false.
                    boolean status = dbHandler.containMovimentiTavolo(thisTavolo[0]) || thisTavolo[0].getStato() != Tavolo.TB_LIBERO; //status true contains movimenti
                    quickActionTavolo = new QuickAction(this, QuickAction.VERTICAL);

                    // The ids handled here match those given to the ActionItems added below; only
                    // items actually added can be chosen.
                    quickActionTavolo.setOnActionItemClickListener((qa, pos, actionId) -> {
                        switch (actionId) {
                            case 1: //f2
                                SvuotaTavolo(thisTavolo[0]);
                                break;
                            case 2: //f3
                                DividiTavolo(thisTavolo[0]);
                                break;
                            case 3: //f14
                                // A single-account table prints directly. With several accounts a
                                // chooser is shown first, and when it closes without isReturn the
                                // preconto is printed for the chosen account of tavolo2Check.
                                if (thisTavolo[0].getnConto() == 1)
                                    StampaPreconto(thisTavolo[0]);
                                else {
                                    SelectContiDialog dialog = new SelectContiDialog(this, thisTavolo[0], this.cameriere, true);
                                    dialog.setOnDismissListener(di -> {
                                        if (!dialog.isReturn()) {
                                            tavolo2Check.setnConto(thisTavolo[0].getnConto());
                                            StampaPreconto(tavolo2Check);
                                        }
                                    });
                                    dialog.show();
                                }

                                break;
                            case 4: //f23
                                // Only reachable when the advance-course item was added, which
                                // requires a single-account table.
                                AvanzaTurno(thisTavolo[0]);
                                break;
                            case 5: //f10
                                // Only offered for single-account tables.
                                launcEditTempDesc(thisTavolo[0]);
                                break;
                            case 6: //f24
                                // Runs on the thread pool so that it does not queue behind other
                                // AsyncTasks that use the default serial executor.
                                new GetPinSelfOrderByTavWorker(this, cameriere, thisTavolo[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 7: //f15
                                // Sending orders needs a network connection; without one only an
                                // error message is shown.
                                if (Utils.checkConnectivity(this)) {
                                    // All three checks use tavolo2Check, so a joined table sends
                                    // through its destination, although the turno lookup takes the
                                    // account number from the long-pressed table.
                                    boolean thereIsSomethingJustSyn = dbHandler.thereIsSomethingToTransmitt(tavolo2Check.getId(), tavolo2Check.getIdSala(), tavolo2Check.getnConto());
                                    boolean thereIsSomethingJustGenerate = dbHandler.thereAreMovimentiRistoTrasmittedNotPrinted(tavolo2Check.getId(), tavolo2Check.getIdSala(), tavolo2Check.getnConto());
                                    int turni = dbHandler.getTurniByTavoloAndSala(tavolo2Check.getId(), tavolo2Check.getIdSala(), tavolo2Check.getnConto()).size();
                                    // turno is looked up only when courses are tracked per comanda
                                    // and the table has more than one course; otherwise it is -1
                                    // and counts as "no course to print".
                                    int turno = configurazione.isTurnoComanda() && turni > 1 ? dbHandler.firstTurnoNotPrinted(tavolo2Check.getId(), tavolo2Check.getIdSala(), thisTavolo[0].getnConto()) : -1;

                                    // Example: nothing waiting to sync, nothing generated but
                                    // unprinted and turno -1 gives the info message. Any one of
                                    // them being set opens the send chooser.
                                    if (!thereIsSomethingJustGenerate && !thereIsSomethingJustSyn && turno <= 0) {
                                        MessageController.generateMessage(this, DialogType.INFO, this.getString(R.string.noMovToPrint));
                                    } else {
                                        // ChooseInvio receives the three flags so it can offer
                                        // only the sends that apply.
                                        ChooseInvio chooseInvio = new ChooseInvio(this, cameriere, thereIsSomethingJustGenerate, turno, thereIsSomethingJustSyn);
                                        chooseInvio.setOnDismissListener(di -> {
                                            TransferType tipo = chooseInvio.getTipo();
                                            // A chooser closed without a choice reports NOTHING
                                            // and starts no transfer.
                                            if (tipo.equals(TransferType.NOTHING)) return;
                                            launchTrasnferData(tavolo2Check, tipo);
                                        });
                                        chooseInvio.show();
                                    }
                                    break;
                                } else
                                    MessageController.generateMessage(this, DialogType.ERROR, this.getString(R.string.checkInternet));
                                break;
                        }
                    });

                    // Emptying needs the waiter's permission and a table that is in use.
                    if (cameriere.getSvuotaTavoli() && status) {
                        quickActionTavolo.addActionItem(new ActionItem(1, this.getString(R.string.f2), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete_table, getTheme())));
                    }
                    // Splitting is only offered for a free table that has self ordering disabled,
                    // when the waiter may split.
                    if (t.isSelfDisabled() && cameriere.getDividiTavolo() && !status) {
                        quickActionTavolo.addActionItem(new ActionItem(2, this.getString(R.string.f3), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_split, getTheme())));
                    }
                    // Printing the preconto needs the permission and a table that is in use.
                    if (cameriere.getStampaPreconto() && status) {
                        quickActionTavolo.addActionItem(new ActionItem(3, this.getString(R.string.f14), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_print_comanda, getTheme())));
                    }
                    if (t.getnConto() == 1) {
                        quickActionTavolo.addActionItem(new ActionItem(5, this.getString(R.string.f10), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_edit, getTheme())));
                    }
                    // Advancing a course needs a single account, both course permissions, courses
                    // not tracked per comanda, and at least one course recorded for the table.
                    if (t.getnConto() == 1 && cameriere.getGestioneTurni() && cameriere.getAvanzaTurni() && !configurazione.isTurnoComanda() && !dbHandler.getTurniByTavoloAndSala(thisTavolo[0], false).isEmpty()) {
                        actionItemAvanzaTurno = new ActionItem(4, this.getString(R.string.f23), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_turni, getTheme()));
                        quickActionTavolo.addActionItem(actionItemAvanzaTurno);
                        // With doAction false this only writes the next course number into the
                        // item title; no advance is sent.
                        UpdateActionItemAvanzaTurno(thisTavolo[0], false);
                    }
                    // Sending is allowed on an in-use single-account table when the table is not
                    // handled by another waiter, or when this waiter may manage other waiters'
                    // tables.
                    if (t.getnConto() == 1 && status && (!handledByOther || cameriere.getGestioneAltriTavoli())) {
                        quickActionTavolo.addActionItem(new ActionItem(7, this.getString(R.string.f15), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_print_comanda, getTheme())));
                    }
                    // PIN generation depends on both the waiter's flag and the table's own
                    // canGeneratePin.
                    if (cameriere.isGestPinSelfOrder() && t.canGeneratePin()) {
                        quickActionTavolo.addActionItem(new ActionItem(6, this.getString(R.string.f24), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock_24, getTheme())));
                    }

                    ((TavoloLayout) view).refresh(t);
                    // The menu is shown even when no item was added.
                    quickActionTavolo.show(view);
                    if (other != null)
                        other.dismiss();
                    break;
                default:
                    if (other != null)
                        other.dismiss();
                    // Every failure result except -7 also shows the erroreConCassa toast.
                    if (result != -7)
                        Toast.makeText(this, getString(R.string.erroreConCassa), Toast.LENGTH_SHORT).show();
                    break;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    };

    private final View.OnClickListener tavoliClickHandler = view -> {
        RelativeLayout relativeLayout = (RelativeLayout) view;
        if (relativeLayout.getTag() instanceof Tavolo) {
            // Dims the table for 150 ms as tap feedback, then handles the tap.
            relativeLayout.setAlpha(0.7f);
            relativeLayout.postDelayed(() -> {
                relativeLayout.setAlpha(1.0f);
                // Reads the tag again after the delay, so the table handled is the one attached to
                // the view at that moment.
                clickTavolo((Tavolo) relativeLayout.getTag());
            }, 150);
        }
    };

    /**
     * Shared callback for split, move, join, empty, temporary description and course-advance
     * errors.
     */
    private final IOperationTavolo iOperationTavolo = new IOperationTavolo() {
        @Override
        public void Success(CustomProgressDialog pd) {
            // Reloads rooms and tables reusing the worker's progress dialog, then shows the
            // success message.
            launchReloadSale(pd);
            // Leaving the success message resets the move and join state and the current mode.
            MessageController.generateMessage(GestioneSaleActivity.this, cameriere, DialogType.SUCCESS, R.string.gs26, v -> seResetTavolo());
        }

        @Override
        public void Error(int error) {
            String err;
            switch (error) {
                case Parameters.CDC_EXCEPTION:
                    err = getString(R.string.erroreException);
                    break;
                // -1 is reported as a server authorisation error; unknown codes fall back to the
                // generic message.
                case -1:
                    err = getString(R.string.erroreAuthServer);
                    break;
                case Parameters.CDC_CONNECTION_ERROR:
                    err = getString(R.string.checkWifi);
                    break;
                default:
                    err = getString(R.string.erroreGenerico);
                    break;
            }
            // As on success, dismissing the error message resets the mode, so a failed move or
            // join has to be started again from the menu.
            MessageController.generateMessage(GestioneSaleActivity.this, cameriere, DialogType.ERROR, err, view -> seResetTavolo());
        }
    };

//    ****************** ACTIVITY OVERRIDE ******************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes the layout to AbstractActivity, which sets up the views; bindView fills the
        // fields used below.
        super.onCreate(savedInstanceState, R.layout.app_bar_gestione_sale);
        saleArray = new ArrayList<>();
        // Later code dereferences cameriere without a null check, so the caller must put it in the
        // intent.
        cameriere = (Cameriere) getIntent().getSerializableExtra(Parameters.SRZ_OBJ_CASSIERE);
        dbHandler = DBHandler.getInstance(this);
        configurazione = MobiOrderApp.getCf(this);

//        menu popup sale
        functionsQuickAction = new QuickAction(this, QuickAction.VERTICAL);

        functionsQuickAction.addActionItem(new ActionItem(4, this.getString(R.string.f9), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_sync, getTheme())));
        functionsQuickAction.addActionItem(new ActionItem(12, this.getString(R.string.legendaTavoli), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_legend, getTheme())));

        if (cameriere.getSvuotaTavoli())
            functionsQuickAction.addActionItem(new ActionItem(1, this.getString(R.string.f2), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete_table, getTheme())));
        if (cameriere.getDividiTavolo())
            functionsQuickAction.addActionItem(new ActionItem(2, this.getString(R.string.f3), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_split, getTheme())));
        if (cameriere.getSpostaTavoli())
            functionsQuickAction.addActionItem(new ActionItem(5, this.getString(R.string.f4), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move, getTheme())));
        if (cameriere.getUnisciTavoli())
            functionsQuickAction.addActionItem(new ActionItem(7, this.getString(R.string.f5), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_merge, getTheme())));
        if (cameriere.getGestioneMessaggi())
            functionsQuickAction.addActionItem(new ActionItem(6, this.getString(R.string.f6), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_messages, getTheme())));
        // Clearing tables is offered when any of the messages, custom comments or custom variants
        // permissions is set.
        if (cameriere.getGestioneMessaggi() || cameriere.getCommentiPersonalizzati() || cameriere.getVariantiPersonalizzate())
            functionsQuickAction.addActionItem(new ActionItem(11, this.getString(R.string.f8), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete, getTheme())));
        functionsQuickAction.addActionItem(new ActionItem(10, this.getString(R.string.updateApp), ResourcesCompat.getDrawable(getResources(), R.drawable.dapk, getTheme())));
        functionsQuickAction.addActionItem(new ActionItem(9, this.getString(R.string.f7), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_server, getTheme())));
        functionsQuickAction.addActionItem(new ActionItem(13, this.getString(R.string.infoApp), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_info, getTheme())));

        //assegna le azioni alle voci del menù
        functionsQuickAction.setOnActionItemClickListener((qa, pos, actionId) -> {
            switch (actionId) {
                case 12:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    LegendaDialog legendaDialog = new LegendaDialog(this, LegendaDialog.TipoLegenda.SALE);
                    legendaDialog.show();
                    break;
                case 13:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    ConfigurationInfoDialog configurationInfoDialog = new ConfigurationInfoDialog(this);
                    configurationInfoDialog.show();
                    break;
                case 1:
                    // Choosing the active mode again turns it off; otherwise the mode starts and a
                    // tooltip explains the next tap.
                    if (currentFunction != Parameters.GEST_SALE_FUNC_SVUOTA) {
                        currentFunction = Parameters.GEST_SALE_FUNC_SVUOTA;
                        genereteToolTip(this.getString(R.string.gs6));
                    } else {
                        currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    }
                    break;
                case 5:
                    if (currentFunction != Parameters.GEST_SALE_FUNC_SPOSTA) {
                        currentFunction = Parameters.GEST_SALE_FUNC_SPOSTA;
                        genereteToolTip(this.getString(R.string.gs10));
                        // click 1 arms the two-tap sequence, so the next table tap chooses the
                        // source.
                        click = 1;
                    } else {
                        currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    }
                    break;
                case 2:
                    if (currentFunction != Parameters.GEST_SALE_FUNC_DIVIDI) {
                        currentFunction = Parameters.GEST_SALE_FUNC_DIVIDI;
                        genereteToolTip(this.getString(R.string.gs7));
                    } else
                        currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    break;
                case 7:
                    if (currentFunction != Parameters.GEST_SALE_FUNC_UNISCI) {
                        currentFunction = Parameters.GEST_SALE_FUNC_UNISCI;
                        genereteToolTip(this.getString(R.string.gs11));
                        click = 1;
                    } else
                        currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    break;
                case 9:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    CustomOperationDialog dialog = new CustomOperationDialog(this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setMessage(getString(R.string.gs5));
                    final AppCompatEditText value = new AppCompatEditText(this);
                    dialog.setView(value);
                    dialog.setPositiveButton(getString(R.string.yes), v -> {
                        // The typed code is compared to MOrderController.getPassword() ignoring
                        // case; only a match opens ConfigurationActivity and closes this screen.
                        if (value.getText().toString().equalsIgnoreCase(MOrderController.getPassword())) {
                            Intent myIntent = new Intent(GestioneSaleActivity.this, ConfigurationActivity.class);
                            // FROM_GS tells ConfigurationActivity that it was opened from this
                            // screen.
                            myIntent.putExtra("FROM_GS", true);
                            GestioneSaleActivity.this.startActivity(myIntent);
                            GestioneSaleActivity.this.finish();
                        } else {
                            new CustomDialog(GestioneSaleActivity.this, getString(R.string.warning), getString(R.string.gs4), DialogType.ERROR).show();
                        }
                    });
                    dialog.setNegativeButton(null);
                    dialog.show();
                    break;
                case 6:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    MessageDialog dialogMessage = new MessageDialog(this, cameriere, null);
                    dialogMessage.show();
                    break;
                case 11:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    SvuotaTabelleDialog svuotaTabelleDialog = new SvuotaTabelleDialog(this, cameriere);
                    svuotaTabelleDialog.show();
                    break;
                case 10:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    CustomOperationDialog dialogUpdate = new CustomOperationDialog(this);
                    dialogUpdate.setTitle(GestioneSaleActivity.this.getString(R.string.downloadApk));
                    dialogUpdate.setMessage(GestioneSaleActivity.this.getString(R.string.insertCode));
                    final AppCompatEditText valueUpdate = new AppCompatEditText(this);
                    dialogUpdate.setView(valueUpdate);
                    dialogUpdate.setPositiveButton(GestioneSaleActivity.this.getString(R.string.confirm), v -> {
                        // The same code check guards the app download; a wrong code only shows a
                        // warning.
                        if (valueUpdate.getText().toString().equalsIgnoreCase(MOrderController.getPassword())) {
                            MOrderController.downloadUpgradeApp(this);
                        } else {
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.WARNING, R.string.gs4);
                        }
                    });
                    dialogUpdate.setNegativeButton(null);
                    dialogUpdate.show();
                    break;
                case 4:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    ConfirmDialog confirmDialog = new ConfirmDialog(GestioneSaleActivity.this);
                    confirmDialog.setTitle(GestioneSaleActivity.this.getString(R.string.gs8));
                    confirmDialog.setSubtitle(GestioneSaleActivity.this.getString(R.string.gs9));
                    confirmDialog.setIcon(R.drawable.ic_dialog_info);
                    // The data sync starts only after confirmation; on success launchSyncData
                    // reloads the rooms.
                    confirmDialog.setPositiveButton(GestioneSaleActivity.this.getString(R.string.yes), view -> launchSyncData());
                    confirmDialog.setNegativeButton(GestioneSaleActivity.this.getString(R.string.cancel), null);
                    confirmDialog.show();
                    break;
                case 3:
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    // Reloads the tables of the room stored on the grid's tag without a server
                    // resync.
                    selectedSala = (Sala) gridTavoli.getTag();
                    new TavoliLoaderWorker(this, null, cameriere, selectedSala).execute();
                    break;
                default:
                    break;
            }
        });
        // On Android 13 and later the back gesture is routed to goBack through the dispatcher;
        // older versions use onKeyDown.
        registerOnBack();
        // First load: resync, then rooms, then tables of the saved or first room.
        launchReloadSale(null);
    }

    /**
     * Associa il layout
     */
    @Override
    protected void bindView() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar for onCreateOptionsMenu to place sale_menu on
        // it.
        setSupportActionBar(toolbar);
        gridTavoli = findViewById(R.id.gridTavoli);
        saleLayout = findViewById(R.id.saleLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sale_menu, menu);
        // The update item uses a custom action view, so its icon and click are set on that view;
        // taps on it do not reach onOptionsItemSelected.
        ImageView icon = menu.findItem(R.id.action_update_sala).getActionView().findViewById(R.id.icon);
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_resync, getTheme()));
        // Triggers the same resync and reload chain as onCreate.
        menu.findItem(R.id.action_update_sala).getActionView().setOnClickListener(view -> launchReloadSale(null));
        return true;
    }

    /**
     * Assegna le sezioni relative al menu dell'activity
     *
     * @param item il menuItem selezionato
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_funzioni) {
            // The menu is anchored to the functions icon, the same view the mode tooltips point
            // at.
            functionsQuickAction.show(findViewById(R.id.action_funzioni));
            functionsQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
        } else if (id == R.id.action_booking) {
            // Prevents a second booking list while one is already showing.
            if (bookingListDialog != null && bookingListDialog.isShowing())
                Toast.makeText(this, this.getString(R.string.wait), Toast.LENGTH_LONG).show();
            else {
                // Needs selectedSala, which is set once the first room load has finished.
                bookingListDialog = new BookingListDialog(this, cameriere, selectedSala.getId(), 0L);
                bookingListDialog.setOnDismissListener(di -> {
                    // A table picked from the bookings is handled like a tap, so an active mode
                    // still applies to it.
                    if (bookingListDialog.getTavolo() != null) {
                        clickTavolo(bookingListDialog.getTavolo());
                    }
                });
                bookingListDialog.show();
            }
        }
        return true;
    }

    /**
     * Registra il pulsante back da Android 13 in poi
     */
    private void registerOnBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered with default priority for the lifetime of the activity.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    /**
     * Ascolta gli eventi sui pulsanti del dispositivo
     *
     * @param keyCode il pulsante premuto
     * @param event   l'evento del pulsante premuto
     * @return TRUE - FALSE
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // listen for if the back button was pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always returns to login; super.onKeyDown still runs afterwards.
            goBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // Starts LoginActivity and finishes this one, so the waiter has to log in again.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    //    ****************** METODI RELATIVI ALL'ACTIVITY ******************

    /**
     * Metodi relativi alla funzione per lo svuotamento del tavolo
     *
     * @param thistavolo il tavolo selezionato
     */
    private void SvuotaTavolo(final Tavolo thistavolo) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setTitle(this.getString(R.string.warning));
        confirmDialog.setSubtitle(this.getString(R.string.gs13, thistavolo.getDescrizione()));
        confirmDialog.setPositiveButton(this.getString(R.string.yes), view -> {
            // A joined table is emptied through its destination table.
            Tavolo tavolo = thistavolo;
            if (thistavolo.getIdUnitoDestinatario() != 0)
                tavolo = dbHandler.getTavoloById(thistavolo.getIdUnitoDestinatario());

            // Account 0 is passed here, as in the other whole-table checks of this file.
            boolean justSync = dbHandler.thereIsSomethingJustSync(tavolo.getId(), tavolo.getIdSala(), 0);
            // && binds tighter than ||: the server path runs when something is already synced, or
            // when the state is neither free nor occupied-not-transmitted.
            if (justSync || thistavolo.getStato() != Tavolo.TB_LIBERO && thistavolo.getStato() != Tavolo.TB_OCCUPATO_NON_TRASMESSO)  //se stato non uguale a 0 e 5
                checkMotivazioneSvuotaTavolo(tavolo);
            else {
                // A joined table always goes to the server path, even with nothing synced.
                if (thistavolo.getIdUnitoDestinatario() != 0) {
                    currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                    checkMotivazioneSvuotaTavolo(tavolo);
                } else {
                    // Example: an unjoined table in the occupied-not-transmitted state with
                    // nothing synced is wiped only in the local database and set free, then the
                    // grid reloads without a server call.
                    boolean status = dbHandler.svuotaTavoloAndSetLibero(thistavolo.getId(), thistavolo.getIdSala());
                    if (status) {
                        currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                        // The grid reload happens only when the grid's tag holds a room, which is
                        // true after the first room load.
                        if (gridTavoli.getTag() instanceof Sala) {
                            selectedSala = (Sala) gridTavoli.getTag();
                            new TavoliLoaderWorker(this, null, cameriere, selectedSala).execute();
                        }
                    } else
                        new CustomDialog(this, getString(R.string.warning), getString(R.string.erroreGenerico), DialogType.ERROR).show();
                }
            }

        }, R.drawable.selector_red_button);
        confirmDialog.setNegativeButton(this.getString(R.string.cancel), null);
        confirmDialog.show();
    }

    /**
     * Metodi per la richiesta di divisione tavolo al server
     *
     * @param thisTavolo il tavolo selezionato
     */
    private void DividiTavolo(final Tavolo thisTavolo) {
        // Only a free table can be split; any other state clears the mode and shows an error.
        if (thisTavolo.getStato() == Tavolo.TB_LIBERO) {
            DividiTavoloDialog dialog = new DividiTavoloDialog(this, thisTavolo);
            // The dismiss listener runs on every dismissal, cancel included, so the mode is always
            // cleared and DividiTavoloWorker is started whenever the grid has a room tag.
            dialog.setOnDismissListener(psd -> {
                currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
                if (gridTavoli.getTag() instanceof Sala) {
                    DebugLogger.getInstance().write("AUTOMATIC UPDATE SALA", "UPDATE STATUS TAVOLI");
                    launchDividiTavolo(thisTavolo.getId());
                }
            });
            dialog.show();
        } else {
            currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
            new CustomDialog(this, getString(R.string.warning), getString(R.string.gs21) + "\n" + getString(R.string.gs22), DialogType.ERROR).show();
        }
    }

    /**
     * Metodo per avanzare il turno del tavolo corrente
     *
     * @param tavolo tavolo corrente
     */
    private void AvanzaTurno(Tavolo tavolo) {
        // Advancing is refused while any movement still has to be transmitted or printed.
        if (!dbHandler.checkMovimentiRistoToTrasmitOrPrint(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto())) {
            // The table needs more than one course, so that there is a next course to move to.
            if (dbHandler.getTurniByTavoloAndSala(tavolo, false).size() > 1) {
                int maxTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(tavolo);
                int currTurno = dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(tavolo);
                // Example: current course 3 and maximum 3 means every course has been advanced, so
                // only a completion message is shown.
                if (currTurno == maxTurno) {
                    MessageController.generateMessage(this, this.cameriere, DialogType.SUCCESS, R.string.avanzaTurniComplete);
                } else {
                    if (Utils.checkConnectivity(this)) {
                        // With doAction true the item is retitled and the next course is sent for
                        // printing.
                        UpdateActionItemAvanzaTurno(tavolo, true);
                    } else
                        MessageController.generateMessage(this, this.cameriere, DialogType.ERROR, R.string.checkConWithPc);
                }
            } else
                MessageController.generateMessage(this, this.cameriere, DialogType.INFO, R.string.noTurni);
        } else {
            MessageController.generateMessage(this, this.cameriere, DialogType.INFO, R.string.someMovNotransmit);
        }
    }

    /**
     * Stampa preconto tavolo selezionato
     *
     * @param tavolo tavolo selezionato per stampare il preconto
     */
    private void StampaPreconto(Tavolo tavolo) {
        if (Utils.checkConnectivity(this)) {
            // The preconto is printed only when every movement of this account has been
            // transmitted.
            if (!dbHandler.checkMovimentiRistoNotrasmitted(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto())) { //controllo che tutti i movimenti siano tramistti
                StampaPrecontoDialog stampaPrecontoDialog = new StampaPrecontoDialog(this, tavolo, selectedSala, tavolo.getnConto(), cameriere, new IOperationTavolo() {
                    @Override
                    public void Success(CustomProgressDialog pd) {
                        // A successful print reloads the screen using the dialog's progress
                        // dialog; errors are left to StampaPrecontoDialog.
                        launchReloadSale(pd);
                    }

                    @Override
                    public void Error(int error) {
                        //do nothing
                    }
                });
                stampaPrecontoDialog.show();
            } else
                MessageController.generateMessage(this, DialogType.INFO, this.getString(R.string.warning), this.getString(R.string.nt4));
        } else
            MessageController.generateMessage(this, DialogType.INFO, this.getString(R.string.checkInternet), this.getString(R.string.nt3));
    }

    /**
     * Azione al click del tavolo
     *
     * @param tavolo il tavolo selezionato
     */
    private void clickTavolo(Tavolo tavolo) {
        // Ownership is checked on the join destination for joined tables.
        boolean handledByOther = tavolo.getIdUnitoDestinatario() != 0 ? dbHandler.handledByOtherUser(cameriere.getId(), tavolo.getIdUnitoDestinatario()) : dbHandler.handledByOtherUser(cameriere.getId(), tavolo.getId());
        //se il tavolo è servito da un altro cameriere check if
        if (handledByOther && !cameriere.getGestioneAltriTavoli()) {
            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs12));
            return;
        }
        switch (currentFunction) {
            case Parameters.GEST_SALE_FUNC_SVUOTA:
                SvuotaTavolo(tavolo);
                break;
            case Parameters.GEST_SALE_FUNC_DIVIDI:
                // Splitting a table with self ordering enabled is refused.
                if (tavolo.isSelfDisabled())
                    DividiTavolo(tavolo);
                else
                    MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantDoOperationWithSelf), v -> seResetTavolo());
                break;
            case Parameters.GEST_SALE_FUNC_UNISCI: //UNISCI TAVOLI
                if (tavolo.isSelfDisabled()) {
                    // First tap of join mode: the tapped table becomes the source and click moves
                    // to 2.
                    if (click == 1) {
                        tavoloSorgente = tavolo;
                        genereteToolTip(this.getString(R.string.gs15));
                        click = 2;
                    } else if (click == 2) {
                        tavoloDestinazione = tavolo;
                        // Both tables are checked in a fixed order: no pending movements, no
                        // preconto, not already joined. The first failing check shows its message
                        // and resets the mode.
                        if (dbHandler.checkMovimentiRistoToTrasmitOrPrint(tavoloSorgente.getId(), tavoloSorgente.getIdSala(), 0)) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs16, tavoloSorgente.getDescrizione()) + "\n" + getString(R.string.gs18), v -> seResetTavolo());
                        } else if (dbHandler.checkMovimentiRistoToTrasmitOrPrint(tavoloDestinazione.getId(), tavoloDestinazione.getIdSala(), 0)) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs16, tavoloDestinazione.getDescrizione()) + "\n" + getString(R.string.gs18), v -> seResetTavolo());
                        } else if (tavoloSorgente.getStato() == Tavolo.TB_PRECONTO) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantJoinTavoloPreconto), v -> seResetTavolo());
                        } else if (tavoloDestinazione.getStato() == Tavolo.TB_PRECONTO) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantJoinTavoloPreconto), v -> seResetTavolo());
                        } else if (tavoloSorgente.getIdUnitoDestinatario() != 0) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantJoinTavoloJoin), v -> seResetTavolo());
                        } else if (tavoloDestinazione.getIdUnitoDestinatario() != 0) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantJoinTavoloJoin), v -> seResetTavolo());
                        } else {
                            if (Utils.checkConnectivity(this)) {
                                // Join is sent only when connected and when source and destination
                                // are different tables; tapping the source again is rejected.
                                if (tavoloSorgente.getId() != tavoloDestinazione.getId())
                                    launchUnisciTavoli();
                                else
                                    MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs20), v -> seResetTavolo());
                            } else {
                                MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.checkWifi), v -> seResetTavolo());
                            }
                        }
                    }
                } else
                    MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantDoOperationWithSelf), v -> seResetTavolo());
                break;
            case Parameters.GEST_SALE_FUNC_SPOSTA: //SPOSTA TAVOLI
                // Self-order tables cannot be moved or be a move destination.
                if (!tavolo.isSelfDisabled()) {
                    MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantDoOperationWithSelf), v -> seResetTavolo());
                } else if (click == 1) {
                    // The source of a move must be in use, have nothing left to transmit or print,
                    // and not be joined.
                    if (tavolo.getStato() == Tavolo.TB_LIBERO) {
                        MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs17, tavolo.getDescrizione()), v -> seResetTavolo());
                    } else if (dbHandler.checkMovimentiRistoToTrasmitOrPrint(tavolo.getId(), tavolo.getIdSala(), 0)) {
                        MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs16, tavolo.getDescrizione()) + "\n" + getString(R.string.gs18), v -> seResetTavolo());
                    } else if (tavolo.getIdUnitoDestinatario() != 0) {
                        MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantMoveTavoloUnito), v -> seResetTavolo());
                    } else {
                        tavoloSorgente = tavolo;
                        genereteToolTip(this.getString(R.string.gs15));
                        click = 2;
                    }
                } else if (click == 2) {
                    if (tavolo.getIdUnitoDestinatario() != 0) {
                        MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.cantMoveTavoloUnito), v -> seResetTavolo());
                    } else if (dbHandler.checkMovimentiRistoToTrasmitOrPrint(tavolo.getId(), tavolo.getIdSala(), 0) && tavolo.getStato() == Tavolo.TB_LIBERO) {
                        MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs16, tavolo.getDescrizione()) + "\n" + getString(R.string.gs18), v -> seResetTavolo());
                    } else if (Utils.checkConnectivity(this)) {
                        tavoloDestinazione = tavolo;
                        // Tables with more than one account cannot be moved, on either side.
                        if (tavoloDestinazione.getnConto() > 1 || tavoloSorgente.getnConto() > 1) {
                            MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs36), v -> seResetTavolo());
                        } else {
                            // Choosing the source again as destination is rejected.
                            if (tavoloDestinazione.getId() != tavoloSorgente.getId())
                                lauchSpostaTavolo();
                            else
                                MessageController.generateMessage(this, DialogType.INFO, getString(R.string.warning), getString(R.string.gs19), v -> seResetTavolo());
                        }
                    } else {
                        MessageController.generateMessage(this, DialogType.WARNING, getString(R.string.warning), getString(R.string.checkWifi), v -> seResetTavolo());
                    }
                }
                break;
            default:
                // A joined table opens its destination table.
                if (tavolo.getIdUnitoDestinatario() != 0) { //Check tavolo is unito
                    tavolo = this.dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
                }
                if (tavolo.getnConto() == 1) {
                    final Intent newActivity = new Intent(this, TavoloActivity.class);
                    newActivity.putExtra(Parameters.SRZ_OBJ_TAVOLO, tavolo);
                    // With password-at-table, the waiter who logs in through LoginDialog is passed
                    // to TavoloActivity instead of the current one; closing the dialog without a
                    // login opens nothing.
                    if (cameriere.getPasswordAlTavolo()) {
                        LoginDialog dialog = new LoginDialog(this);
                        dialog.setOnDismissListener(di -> {
                            if (dialog.getCameriere() != null) {
                                newActivity.putExtra(Parameters.SRZ_OBJ_CASSIERE, dialog.getCameriere());
                                this.startActivity(newActivity);
                                this.finish();
                            }
                        });
                        dialog.show();
                    } else {
                        newActivity.putExtra(Parameters.SRZ_OBJ_CASSIERE, this.cameriere);
                        this.startActivity(newActivity);
                        this.finish();
                    }
                } else {
                    // A table with several accounts asks which account to open first.
                    SelectContiDialog dialog = new SelectContiDialog(this, tavolo, cameriere);
                    dialog.show();
                }

                break;
        }
    }

    private void launchTrasnferData(Tavolo t, TransferType op) {
        // The normal send uses the server's comanda numbering.
        launchTrasnferData(t, op, false);
    }

    private void launchTrasnferData(Tavolo t, TransferType op, boolean withCounterLocal) {
        // withCounterLocal is passed to TransferDataWorker and is set to true only by the
        // retry-with-local-number choice below.
        new TransferDataWorker(this, t, withCounterLocal, cameriere, op, new ITrasnferComplete() {
            @Override
            public void Success(DialogType type, String message, boolean printLogo) {
                // After any success message, the screen is reloaded.
                MessageController.generateMessage(GestioneSaleActivity.this, type, message, view -> launchReloadSale(null));
            }

            @Override
            public void ErrorCode(ComandaResponse error, boolean withCounterLocal) {
                String errorString;
                DialogType typeDialog = DialogType.ERROR;
                switch (error) {
                    case noMovSynOrNotAssociated:
                        errorString = getString(R.string.noMovToSend);
                        break;
                    case UnAuthorized:
                        errorString = getString(R.string.erroreAuthServer);
                        break;
                    case Exception:
                        errorString = getString(R.string.erroreException);
                        break;
                    case NotFound:
                        errorString = getString(R.string.noMovPrinted);
                        typeDialog = DialogType.INFO;
                        break;
                    case ConnectionError:
                        errorString = GestioneSaleActivity.this.getString(R.string.checkInternet);
                        break;
                    // A numbering failure offers cancel, retry with server numbering, or retry
                    // with local numbering, and returns without the generic message or a reload.
                    case ErrorLoadNumber:
                        ConfirmDialog dialog = new ConfirmDialog(GestioneSaleActivity.this, getString(R.string.warning), getString(R.string.errorOnLoadNumberComanda));
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.setPositiveButton(R.string.retry, view -> launchTrasnferData(t, op, false));
                        dialog.setCancelButton(R.string.retrylocalNumber, view -> launchTrasnferData(t, op, true));
                        dialog.show();
                        return;
                    default:
                        errorString = GestioneSaleActivity.this.getString(R.string.erroreGenerico);
                        break;
                }
                // Every other error shows its message and reloads the screen when it is closed.
                MessageController.generateMessage(GestioneSaleActivity.this, typeDialog, errorString, view -> launchReloadSale(null));
            }
        }).execute();
    }

    private void UpdateActionItemAvanzaTurno(final Tavolo tavolo, boolean doAction) {
        // Does nothing when courses are tracked per comanda or the waiter cannot advance courses.
        if (!configurazione.isTurnoComanda() && cameriere.getAvanzaTurni()) {
            int currTurno = dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(tavolo);
            int nextTurno = dbHandler.getNextTurnoByTavoloAndSalaAndNConto(tavolo, currTurno);
            int maxTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(tavolo);

            String message = this.getString(R.string.f23) + " ";

            // Example with doAction true: current 1, next 2, maximum 4 gives 2+1 = 3 < 4, so the
            // title shows 3; with next 3 it shows the maximum 4. With next below 1 and next+1
            // below the maximum, no number is added.
            if (currTurno < maxTurno && doAction) {
                if (nextTurno + 1 >= maxTurno) {
                    message += maxTurno;
                } else if (nextTurno >= 1) {
                    message += nextTurno + 1;
                }

                if (actionItemAvanzaTurno != null) {
                    actionItemAvanzaTurno.setTitle(message);
                    // The menu item with the same id is replaced so that the open menu shows the
                    // new title.
                    quickActionTavolo.setActionItemWithId(actionItemAvanzaTurno);
                }

                // The course sent is nextTurno, while the title already shows the course after it.
                launcAvanzaTurno(tavolo, new Turno(nextTurno, this.getString(R.string.f18) + " " + nextTurno));
            } else {
                // With doAction false, or when already at the last course, the title shows
                // nextTurno itself.
                message += nextTurno;
                if (actionItemAvanzaTurno != null) {
                    actionItemAvanzaTurno.setTitle(message);
                    quickActionTavolo.setActionItemWithId(actionItemAvanzaTurno);
                }
            }

            // A free table has its stored course advances removed.
            if (tavolo.getStato() == Tavolo.TB_LIBERO) {
                dbHandler.deleteAvanzaTurni(tavolo);
            }
        }
    }

    private void launchDividiTavolo(int idTavolo) {
        // Results arrive in iOperationTavolo, which reloads and resets the mode.
        new DividiTavoloWorker(this, idTavolo, iOperationTavolo).execute();
    }

    /**
     * Gestisce lo spostamento del tavolo
     */
    private void lauchSpostaTavolo() {
        // Both rooms come from the tables' room ids, so source and destination may be in different
        // rooms.
        Sala sorgente = dbHandler.getSalaById(tavoloSorgente.getIdSala());
        Sala destinazione = dbHandler.getSalaById(tavoloDestinazione.getIdSala());
        PianificazioneListini pianificazioneCurrentDest = dbHandler.getPianificazioneCurrent(destinazione.getId());
        //Check si pianificazione attiva controllo che il listino della pianificazine sia uguale a quello della sala se diverso setto il listino della pianificazione
        int idListino = pianificazioneCurrentDest != null && destinazione.getIdListino() != pianificazioneCurrentDest.getIdListino() ? pianificazioneCurrentDest.getIdListino() : destinazione.getIdListino();
        ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning);
        dialog.setSubtitle(getString(R.string.tavoloMoveConfirm, tavoloSorgente.getDescrizione(), tavoloDestinazione.getDescrizione()));
        dialog.setPositiveButton(R.string.yes, view -> {
            // A destination that is in use or holds movements asks for a second confirmation with
            // the same text before the move.
            if (dbHandler.containMovimentiTavolo(tavoloDestinazione) || tavoloDestinazione.getStato() != Tavolo.TB_LIBERO) {
                ConfirmDialog dialog1 = new ConfirmDialog(GestioneSaleActivity.this, R.string.warning);
                dialog1.setSubtitle(getString(R.string.tavoloMoveConfirm, tavoloSorgente.getDescrizione(), tavoloDestinazione.getDescrizione()));
                dialog1.setPositiveButton(R.string.yes, view1 -> completeSpostaTavolo(destinazione, sorgente, idListino));
                dialog1.setNegativeButton(R.string.cancel, view1 -> seResetTavolo());
                dialog1.show();
            } else
                completeSpostaTavolo(destinazione, sorgente, idListino);
        });
        // Cancelling at either confirmation resets the move state.
        dialog.setNegativeButton(R.string.cancel, view -> seResetTavolo());
        dialog.show();
    }

    private void completeSpostaTavolo(Sala destinazione, Sala sorgente, int idListino) {
        // If the moved (source) movements use a listino other than the destination's, the user
        // chooses between repricing them (true) and keeping their prices (false). Otherwise the
        // move runs without repricing.
        if (dbHandler.checkDifferentListinoMovRisto(tavoloSorgente.getId(), tavoloSorgente.getIdSala(), 0, idListino)) {
            ConfirmDialog confirmDialogSv = new ConfirmDialog(GestioneSaleActivity.this, R.string.warning, R.string.reloadPriceByListinoDest);
            confirmDialogSv.setPositiveButton(R.string.yes, view1 -> new SpostaTavoloWorker(GestioneSaleActivity.this, tavoloSorgente, tavoloDestinazione, cameriere, true, iOperationTavolo).execute());
            confirmDialogSv.setNegativeButton(R.string.no, view1 -> new SpostaTavoloWorker(GestioneSaleActivity.this, tavoloSorgente, tavoloDestinazione, cameriere, false, iOperationTavolo).execute());
            confirmDialogSv.show();
        } else {
            new SpostaTavoloWorker(GestioneSaleActivity.this, tavoloSorgente, tavoloDestinazione, cameriere, false, iOperationTavolo).execute();
        }
    }

    private void launcEditTempDesc(Tavolo tavolo) {
        CustomOperationDialog dialog = new CustomOperationDialog(GestioneSaleActivity.this, getString(R.string.descTemporaneaTitle), getString(R.string.descTemporaneasSubTitle));
        final AppCompatEditText value = new AppCompatEditText(this);
        // The temporary description is limited to 32 characters, and an empty value is rejected.
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        dialog.setView(value);
        dialog.setNegativeButton(null);
        dialog.setPositiveButton(getString(R.string.confirm), view -> {
            if (!value.getText().toString().isEmpty())
                new UpdateDescTempTavoloWorker(this, tavolo, value.getText().toString(), iOperationTavolo).execute();
            else
                MessageController.generateMessage(this, DialogType.ERROR, R.string.insertDescription);
        });
        dialog.show();
        // Focus is requested after show so the field is ready for input.
        value.requestFocus();
    }

    private void launchUnisciTavoli() {
        // Source and destination were validated in clickTavolo before this call.
        new UnisciTavoloWorker(this, cameriere, tavoloSorgente, tavoloDestinazione, iOperationTavolo).execute();
    }

    /**
     * On click on confirm of svuota tavolo dialog, check if the operation need a motivation and launch motivation dialog
     * If not need motivation call direct the svuota tavolo operation
     *
     * @param tavolo : tavolo to be empty
     */
    private void checkMotivazioneSvuotaTavolo(Tavolo tavolo) {
        // When the waiter needs a motivation to empty tables, closing MotivazioniDialog without
        // one cancels the operation.
        if (cameriere.needMotivation(OpMotivazioneType.SVUOTA_TAVOLO)) {
            MotivazioniDialog dialog = new MotivazioniDialog(this);
            dialog.setOnDismissListener(view -> {
                if (dialog.getMotivazione() != null) {
                    this.launchSvuotaTavolo(tavolo, dialog.getMotivazione());
                }
            });
            dialog.show();
        } else {
            // Without that requirement, the empty string is sent as the motivation.
            this.launchSvuotaTavolo(tavolo, "");
        }
    }

    /**
     * Launch Svuota tavolo operation
     *
     * @param tavolo      : tavolo to be empty
     * @param motivazione : the motivazione of the operation
     */
    private void launchSvuotaTavolo(Tavolo tavolo, String motivazione) {
        new SvuotaTavoloWorker(this, tavolo, cameriere, motivazione, iOperationTavolo).execute();
    }

    private void launchSyncData() {
        // On success the rooms are reloaded directly with SaleLoaderWorker, reusing the sync's
        // progress dialog and skipping the room resync.
        new SyncDataWorker(this, (result, pd) -> {
            String error = "";
            switch (result) {
                case 0:
                    new SaleLoaderWorker(this, pd).execute();
                    break;
                case Parameters.CDC_CONNECTION_ERROR:
                    error = this.getString(R.string.checkWifi);
                    break;
                case Parameters.CDC_EXCEPTION:
                    error = this.getString(R.string.erroreException);
                    break;
                default:
                    error = this.getString(R.string.erroreGenerico);
                    break;
            }
            // On failure the progress dialog is closed here because no loader will take it over.
            if (!error.isEmpty()) {
                if (pd != null) pd.dismiss();
                MessageController.generateMessage(this, DialogType.ERROR, error);
            }
        }).execute();
    }

    private void launcAvanzaTurno(Tavolo tavolo, Turno turno) {

        // The true flag and the chosen Turno are passed to StampaTurnoWorker; only success records
        // the advance.
        new StampaTurnoWorker(this, cameriere.getId(), configurazione, turno, tavolo, true, new IOperation() {
            @Override
            public void SuccessOperation() {
                // The advanced course is stored locally before the reload, so the redrawn tables
                // show it.
                dbHandler.updateAvanzaTurnoByTavoloAndNConto(tavolo, turno.getId());
                launchReloadSale(null);
            }

            @Override
            public void ErrorOperation(int result) {
                // Errors use the shared handler, which also clears the mode.
                iOperationTavolo.Error(result);
            }
        }).execute();
    }

    private void launchReloadSale(CustomProgressDialog pd) {
        // The rooms are reloaded whatever the resync result, so local data is still shown when the
        // server cannot be reached.
        new ReSyncSalaWorker(this, pd, (result, pd1) -> {
            String msg = "";
            switch (result) {
                case Parameters.CDC_EXCEPTION:
                    msg = getString(R.string.erroreException);
                    break;
                case Parameters.CDC_CONNECTION_ERROR:
                    msg = getString(R.string.checkWifi);
                    break;
                case -6:
                    msg = getString(R.string.erroreGenerico);
                    break;
            }
            // Only the three listed codes produce a toast; other non-zero results are silent.
            if (!msg.isEmpty())
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            // pd1 is handed on so one progress dialog stays open until the tables are drawn.
            new SaleLoaderWorker(this, pd1).execute();
        }).execute();
    }

//    ****************** WORKERS ******************

    /**
     * Worker per il caricamento delle sale
     */
    private class SaleLoaderWorker extends AsyncTask<Void, Sala, Boolean> {
        /**
         * Runs from launchReloadSale and launchSyncData; on success it chains TavoliLoaderWorker
         * with the same progress dialog.
         */
        private final Context mContext;
        private CustomProgressDialog pd;
        private int dimension;

        public SaleLoaderWorker(Context context, CustomProgressDialog loading) {
            this.mContext = context;
            this.pd = loading;
        }

        protected void onPreExecute() {
            // Reuses the dialog passed in, or creates one when called without it.
            if (pd == null) {
                this.pd = new CustomProgressDialog(mContext);
            }
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingSale);
            pd.show();
            // Old room buttons are removed before new ones are published.
            saleLayout.removeAllViews();

            int nCol;
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE: tablets use 8 columns in
            // landscape and 5 otherwise, and phones always use 3.
            int orientation = getResources().getConfiguration().orientation;
            if (getResources().getBoolean(R.bool.isTablet))
                nCol = orientation != 2 ? 5 : 8;
            else
                nCol = 3;
            // Room buttons take the size of one grid column minus 6 pixels. Example: a
            // 1200-pixel-wide grid on a landscape tablet gives 1200 / 8 - 6 = 144.
            dimension = gridTavoli.getWidth() / nCol - 6;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Recomputes the account values of all tables before the screen is rebuilt.
                dbHandler.checkValueConti();
                saleArray = dbHandler.getSale(cameriere);
                // Saved room id, 0 when none has been saved.
                int ultimaSala = (int) Utils.LoadPreferences("ULTIMA_SALA", mContext, "int", 0);
                for (Sala sala : saleArray) {
                    // An already chosen room is kept. Otherwise, with no saved id the first room
                    // is taken, and with a saved id the matching room is taken. Example: saved 7
                    // and rooms [3, 7] selects room 7.
                    if (selectedSala == null && (ultimaSala == 0 || sala.getId() == ultimaSala))
                        selectedSala = sala;
                    // Each room is published to the UI thread, where its button is created.
                    publishProgress(sala);
                }
                return saleArray != null;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                MainLogger.getInstance(mContext).writeLog("ERROR - SALE LOADER WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Sala... values) {
            super.onProgressUpdate(values);
            SaleButton b = new SaleButton(mContext, values[0], dimension);
            b.setOnClickListener(buttonHandlerSala);
            // Only the selected room's button is highlighted.
            b.setSelected(selectedSala != null && values[0].getId() == selectedSala.getId());
            saleLayout.addView(b);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                closeProgress(pd);
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.gs30);
            } else if (!saleArray.isEmpty()) {
                // When the saved room is no longer in the list, the first room is used.
                if (selectedSala == null) {
                    selectedSala = saleArray.get(0);
                }
                // The grid's tag is the room that other code reads back as the current room.
                gridTavoli.setTag(selectedSala);
                toolbar.setTitle(selectedSala.getDescrizione());
                // The progress dialog stays open and is closed by TavoliLoaderWorker.
                new TavoliLoaderWorker(mContext, pd, cameriere, selectedSala).execute();
            } else {
                // An empty room list closes the progress dialog and shows a different error than a
                // failed load.
                closeProgress(pd);
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.gs31);
            }
        }
    }

    /**
     * Worker per il caricamento dei tavoli della sala corrente
     */
    private class TavoliLoaderWorker extends AsyncTask<Void, Tavolo, Boolean> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private final Sala sala;
        private final Cameriere cameriere;
        private int dimension;

        public TavoliLoaderWorker(Context context, CustomProgressDialog loading, Cameriere cameriere, Sala sala) {
            this.mContext = context;
            this.pd = loading;
            this.cameriere = cameriere;
            this.sala = sala;
        }

        protected void onPreExecute() {
            // A dialog is created only when none is passed in.
            if (pd == null)
                pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingTavoli);
            pd.show();
            // Old table views are removed before new ones are published.
            gridTavoli.removeAllViews();

            int nCol;
            int orientation = getResources().getConfiguration().orientation;

            if (getResources().getBoolean(R.bool.isTablet))
                nCol = orientation != 2 ? 5 : 8;
            else
                nCol = 3;

            // Uses the same column rule as SaleLoaderWorker, and here also sets the grid's column
            // count.
            gridTavoli.setColumnCount(nCol);
            // Each table view is one column wide minus 6 pixels.
            dimension = gridTavoli.getWidth() / gridTavoli.getColumnCount() - 6;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The tables come from the activity's current selectedSala; this worker's sala
                // field is only passed to each TavoloLayout.
                ArrayList<Tavolo> list = dbHandler.getTavoliByIdSala(selectedSala.getId());
                // A null list counts as a failure, while an empty list succeeds with an empty
                // grid.
                if (list != null) {
                    for (Tavolo tavolo : list) {
                        publishProgress(tavolo);
                    }
                    return true;
                }
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                MainLogger.getInstance(mContext).writeLog("ERROR - TAVOLI LOADER WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Tavolo... values) {
            // Each table view gets the per-comanda course flag, the room and the waiter, and both
            // click listeners.
            TavoloLayout t = new TavoloLayout(mContext, values[0], dbHandler, dimension, configurazione.isTurnoComanda(), sala, cameriere);
            t.setOnClickListener(tavoliClickHandler);
            t.setOnLongClickListener(tavoliLongClicker);
            gridTavoli.addView(t);
        }

        protected void onPostExecute(Boolean result) {
            // The dialog is closed in every case, and a message is added on failure.
            closeProgress(pd);
            if (!result) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.gs32);
            }
        }
    }

//    ****************** OTHER INTERNAL METHOD ******************

    /**
     * Metodo per la visualizzazione del popup informativo
     */
    private void genereteToolTip(String text) {
        // The tooltip points at the functions menu icon and explains the next step of the chosen
        // mode.
        new SimpleTooltip.Builder(this)
                .anchorView(findViewById(R.id.action_funzioni))
                .text(text)
                .arrowColor(ContextCompat.getColor(this, R.color.selectedRow))
                .backgroundColor(ContextCompat.getColor(this, R.color.selectedRow))
                .textColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .gravity(Gravity.BOTTOM)
                .animated(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                .dismissOnOutsideTouch(true)
                .transparentOverlay(true)
                .build()
                .show();
    }

    /**
     * Clears the two-tap state and the mode; it is used by message and dialog callbacks after an
     * operation ends or is refused.
     */
    private void seResetTavolo() {
        click = 0;
        tavoloDestinazione = null;
        tavoloSorgente = null;
        currentFunction = Parameters.GEST_SALE_FUNC_NOTHING;
    }

    private void closeProgress(CustomProgressDialog pd) {
        try {
            // Dismisses only a showing dialog, and any exception from dismissing is logged instead
            // of thrown.
            if (pd != null && pd.isShowing())
                pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
