/*
 * Shows the rows of a guided menu composition as a vertical list and lets the user edit each row
 * through popup quick actions. onCreateView builds a MenuComposizioneAdapter from the
 * ItemListaMenuComposizione. It routes taps on product rows and on their attached movement rows to
 * two QuickAction popups, then creates those popups. Each action either changes the
 * SezioneProdotto directly or opens a dialog whose dismiss listener applies the result. Changes
 * are reported back through ISezione and the adapter is re-sorted. The owner calls updateQtyLista,
 * updateLista and insertItem to refresh the list after it changes the items itself.
 */
package it.brasabex.mobipos_order.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.QuickAction;
import it.brasabex.guielementlibrary.quickaction.ActionItem;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.menu.MenuComposizioneAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.CalculatorDialog;
import it.brasabex.mobipos_order.dialogs.CommentiDialog;
import it.brasabex.mobipos_order.dialogs.EditQtaDialog;
import it.brasabex.mobipos_order.dialogs.SpostaTurnoDialog;
import it.brasabex.mobipos_order.dialogs.extra.VariantiDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.ISezione;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.SpostaTurnoItem;
import it.brasabex.mobipos_order.models.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;
import it.brasabex.mobipos_order.models.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CMFgLista extends Fragment {

    /**
     * Source of the adapter data, the quantity, the menu type, the price list id and the menu
     * totals used when building temporary movements.
     */
    private final ItemListaMenuComposizione listaMenuComposizione; //Items Lista MenuComposizione
    private final ISezione iSezione; //Interfaccia chiamata menu
    //Grid List Items
    private RecyclerView listaMenu;
    //QuickActions
    private QuickAction funzioniRigaMenuQuickAction, funzioniVarComQuickAction;
    /**
     * Supplies the waiter id for temporary movements and is passed to the comment and variant
     * dialogs.
     */
    private final Cameriere cameriere;
    private MenuComposizioneAdapter menuComposizioneAdapter;
    private final MenuComposizioneGuidata menu;

    public CMFgLista(@NonNull ItemListaMenuComposizione listaMenuComposizione, Cameriere cameriere, ISezione iSezione, MenuComposizioneGuidata menu) {
        this.listaMenuComposizione = listaMenuComposizione;
        this.iSezione = iSezione;
        this.cameriere = cameriere;
        this.menu = menu;
    }

    /**
     * Used when the fragment manager recreates the fragment. Its menu dialog closes at once when
     * recreated, so it is never shown.
     */
    public CMFgLista() {
        // The fields are final, so chaining to the main constructor is the only way to give them
        // values here.
        this(null, null, null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Carico la Vista
        View view = inflater.inflate(R.layout.cm_sezione_fragment, container, false);
        listaMenu = view.findViewById(R.id.listSezione);
        //Setup Adapter
        menuComposizioneAdapter = new MenuComposizioneAdapter(listaMenuComposizione.getAdapterMenu(), listaMenuComposizione.getQty(), menu, listaMenuComposizione.isTurniDifferent());
        // The adapter is attached first and then sorted once. Most actions call orderItems() with
        // no argument, while updateLista passes the turn flag.
        listaMenu.setAdapter(menuComposizioneAdapter);
        menuComposizioneAdapter.orderItems();
        // The adapter puts the row index in the view tag, and the cast unboxes it to int. The
        // product is stored as custom data so the popup's click listener can read it back. The
        // popup is assigned in creaQuickAction, which runs later in onCreateView but before any
        // tap can arrive.
        menuComposizioneAdapter.setHandlerItem(view1 -> {
            int index = (int) view1.getTag();
            final SezioneProdotto item = menuComposizioneAdapter.getItem(index);
            if (item != null) {
                funzioniRigaMenuQuickAction.setCustomData(item);
                funzioniRigaMenuQuickAction.show(view1);
                funzioniRigaMenuQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
            }
        });
        // For movement rows the tag holds the MovimentoRisto itself rather than an index.
        menuComposizioneAdapter.setHandlerMovimento(view1 -> {
            final MovimentoRisto movimento = (MovimentoRisto) view1.getTag();
            if (movimento != null) {
                funzioniVarComQuickAction.setCustomData(movimento);
                funzioniVarComQuickAction.show(view1);
                funzioniVarComQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
            }
        });
        listaMenu.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        listaMenu.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        //Create QuickAction
        creaQuickAction();
        return view;
    }

    /**
     * Aggiorna la quantità della lista MenuComposizione
     *
     * @param idx quantità da impostare
     */
    public void updateQtyLista(int idx) {
        // The null check lets the owner call this before onCreateView has created the adapter; in
        // that case the call does nothing.
        if (menuComposizioneAdapter != null) menuComposizioneAdapter.updateQty(idx);
    }

    /**
     * Aggiorna la lista MenuComposizione
     */
    public void updateLista() {
        // The list model is refreshed before the adapter is re-sorted, so the sort sees the new
        // items. The adapter must already exist, so call this only after onCreateView.
        listaMenuComposizione.updateItems();
        menuComposizioneAdapter.orderItems(listaMenuComposizione.isTurniDifferent());
    }

    /**
     * Aggiorna la lista e scorre all'ultimo elemento
     */
    public void insertItem() {
        updateLista();
        // Scrolls to the last row, for example position 4 when the adapter holds 5 rows.
        listaMenu.scrollToPosition(menuComposizioneAdapter.getItemCount() - 1);
    }

    /**
     * Genera le QuickAction per gestione Menu Composizione
     */
    @SuppressLint("StringFormatInvalid")
    private void creaQuickAction() {
        // The product-row popup uses a four-column grid. The movement-row popup uses a single
        // horizontal strip.
        funzioniRigaMenuQuickAction = new QuickAction(getContext(), QuickAction.GRID_X4);
        funzioniVarComQuickAction = new QuickAction(getContext(), QuickAction.HORIZONTAL);

        ActionItem delete = new ActionItem(1, getString(R.string.delete), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete, getContext().getTheme()));
        //Aggiungi bottoni al Contenitore
        funzioniRigaMenuQuickAction.addActionItem(delete);
        // The same delete item, id 1, goes into both popups, and each listener tests id 1 for
        // delete.
        funzioniVarComQuickAction.addActionItem(delete);
        //Modifica quantità
        if ((listaMenuComposizione.getMenu().getTipoMenu() == MenuAbstract.MENU_ALL_Y_CAN_EAT) || listaMenuComposizione.getMenu().isMultimax()) {
            // Quantity editing, id 6, is offered only for all-you-can-eat or multimax menus.
            funzioniRigaMenuQuickAction.addActionItem(new ActionItem(6, getString(R.string.qta), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calculator, getContext().getTheme())));
        }
        //Decrementa turno
        ActionItem turno_dec = new ActionItem(10, getString(R.string.turno), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_turno_dec, getContext().getTheme()));
        // The listener picks behaviour by action id, not by position: 10 lowers the turn, 9 raises
        // it, 11 moves it, 4 adds comments, 5 adds variants. The order in which items are added
        // only sets the popup layout.
        funzioniRigaMenuQuickAction.addActionItem(turno_dec);
        //Incrementa turno
        ActionItem turno_inc = new ActionItem(9, getString(R.string.turno), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_turno_inc, getContext().getTheme()));
        funzioniRigaMenuQuickAction.addActionItem(turno_inc);
        //Sposta turno
        ActionItem turno_sposta = new ActionItem(11, getString(R.string.moveTurno), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_turnox, getContext().getTheme()));
        funzioniRigaMenuQuickAction.addActionItem(turno_sposta);

        //Commenti
        ActionItem commento = new ActionItem(4, getString(R.string.commento), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_commento, getContext().getTheme()));
        funzioniRigaMenuQuickAction.addActionItem(commento);
        //Varianti
        ActionItem variante = new ActionItem(5, getString(R.string.variante), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_var_ingre, getContext().getTheme()));
        funzioniRigaMenuQuickAction.addActionItem(variante);

        //Imposta funzioni per ogni bottone sulla riga del menu
        funzioniRigaMenuQuickAction.setOnActionItemClickListener((quickAction, pos, id) -> {
            final SezioneProdotto item = (SezioneProdotto) funzioniRigaMenuQuickAction.getCustomData();
            if (item != null) {
                // A temporary movement is built from the product, the price list, the waiter and
                // the menu totals on every click. Only the comment and variant cases read it.
                MovimentoRisto movimentoTmp = new MovimentoRisto(0L, item.getProdotto().getId(), item.getProdotto().getIdIva(), 0, listaMenuComposizione.getIdListino(), cameriere.getId(), 0, 0L, 0, 0, 0, "", item.getProdotto().getDescrizione(), item.getProdotto().getDescrizioneScontrino(), item.getProdotto().getDescComanda(), "", "", 0.0, item.getQty(), listaMenuComposizione.getTotaleMenuQty1(), listaMenuComposizione.getTotaleMenuQty1(), listaMenuComposizione.getTotaleMenuQty1(), DateController.internToday(), DateController.internToday(), "", 0, 0, 0, 0L, 0, 0L);
                switch (id) {
                    case 1: //Delete Riga
                        // This case uses break, not return, so control also reaches the re-sort at
                        // the end of the listener.
                        iSezione.DeleteSezione(item);
                        menuComposizioneAdapter.orderItems();
                        break;
                    // When qtaMulty is 1 the quantity is free and a calculator is shown. Otherwise
                    // EditQtaDialog is given qtaMulty as its multiple.
                    case 6:
                        if (item.getQtaMulty() == 1) {
                            CalculatorDialog dialog = new CalculatorDialog(getContext(), item.getQty(), CalculatorDialog.TypeCalculator.GENERIC_QTA, 0);
                            dialog.setOnDismissListener(dialogInterface -> {
                                // A value of 0 or less means no choice was made. The new quantity
                                // is set before the checks so the limit check sees it, and val
                                // keeps the old one for restoring.
                                if (dialog.getPreviousValue() > 0) {
                                    double val = item.getQty();
                                    item.setQty(dialog.getPreviousValue());
                                    // A maxEntry of 0 means the section has no limit. Example: qty
                                    // 2 changed to 5 in a section whose limit is exceeded shows a
                                    // warning and restores 2.
                                    if (item.getSezione().getMaxEntry() == 0 || iSezione.isNotMaxLimitSezione(item)) { //Controlla che ci sia un limite max altrimenti sicuramente l'utente puo aggiungere
                                        // A qtaMinVendita of 0 means no minimum. Example: with a
                                        // minimum of 3 and an entry of 1, a warning is shown and
                                        // the old quantity is restored.
                                        if ((item.getQtaMinVendita() > 0) && (item.getQtaMinVendita() > dialog.getPreviousValue())) {
                                            MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.insertQtaMinProdotto, item.getQtaMinVendita()));
                                            item.setQty(val);
                                        } else
                                            iSezione.UpdateChanges();
                                    } else {
                                        //Limite massimo superato, avvisa l'utente
                                        MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.maxProductMenu, item.getSezione().getDescrizione(), item.getSezione().getMaxEntry()));
                                        item.setQty(val);
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            // The cast drops the fraction of the current quantity, so 2.0 becomes
                            // 2.
                            EditQtaDialog dialog = new EditQtaDialog(getContext(), (int) item.getQty(), item.getQtaMulty());
                            dialog.setOnDismissListener(dialogInterface -> {
                                if (dialog.getQta() > 0) {
                                    double val = item.getQty();
                                    item.setQty(dialog.getQta());
                                    //Controlla che ci sia un limite max altrimenti sicuramente l'utente puo aggiungere
                                    if (item.getSezione().getMaxEntry() == 0 || iSezione.isNotMaxLimitSezione(item)) {
                                        // This applies the same minimum rule as the calculator
                                        // branch, using the quantity from the multiple-based
                                        // dialog.
                                        if ((item.getQtaMinVendita() > 0) && (item.getQtaMinVendita() > dialog.getQta())) {
                                            MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.insertQtaMinProdotto, item.getQtaMinVendita()));
                                            item.setQty(val);
                                        } else
                                            iSezione.UpdateChanges();
                                    } else {
                                        //Limite massimo superato, avvisa l'utente
                                        MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.maxProductMenu, item.getSezione().getDescrizione(), item.getSezione().getMaxEntry()));
                                        item.setQty(val);
                                    }
                                }
                            });
                            dialog.show();
                        }
                        // The return skips the final re-sort, because at this point the dialog has
                        // only been shown and its result arrives later in the dismiss listener.
                        return;
                    case 9: //Incrementa turno prodotto
                        // The result of incrementaTurno is passed as the orderItems argument, the
                        // same way updateLista passes isTurniDifferent().
                        menuComposizioneAdapter.orderItems(iSezione.incrementaTurno(item));
                        return;
                    case 10: //Decrementa turno prodotto
                        menuComposizioneAdapter.orderItems(iSezione.decrementaTurno(item));
                        return;
                    case 11: //Sposta turno prodotto
                        SpostaTurnoDialog dialog = new SpostaTurnoDialog(getContext());
                        dialog.setOnDismissListener(dialogInterface -> {
                            SpostaTurnoItem spostaTurnoItem = dialog.getSpostaTurnoItem();
                            // A null item means the dialog was closed without a choice, so nothing
                            // changes.
                            if (spostaTurnoItem != null) {
                                int turnoNuovo = spostaTurnoItem.getSelectedTurno();
                                // In shift mode every row whose turn is at least the current turn
                                // moves up by one. Example: with current turn 2, rows in turns 1,
                                // 2 and 3 become 1, 3 and 4.
                                if (spostaTurnoItem.isSpostaSlitta()) {
                                    //Incrementa di uno il turno degli item con turno maggiore o uguale al turno corrente
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //SDK >= NOUGAT
                                        // Streams need API 24, so this branch runs only on Nougat
                                        // or later; the other branch does the same filter through
                                        // Utils.filterItems.
                                        List<SezioneProdotto> collect = menuComposizioneAdapter.getItems().stream().filter(prod -> prod.getnTurno() >= iSezione.getTurno()).collect(Collectors.toList());
                                        for (SezioneProdotto prodotto : collect) { //Modifica gli items
                                            prodotto.setnTurno(prodotto.getnTurno() + 1);
                                        }
                                    } else {
                                        List<SezioneProdotto> collect = Utils.filterItems(menuComposizioneAdapter.getItems(), prod -> prod.getnTurno() >= iSezione.getTurno());
                                        for (SezioneProdotto prodotto : collect) { //Modifica gli items
                                            prodotto.setnTurno(prodotto.getnTurno() + 1);
                                        }
                                    }
                                }
                                //Sposta turno item
                                item.setnTurno(iSezione.getTurno());
                                // The item is first set to the current turn, which also undoes any
                                // shift it received above, and then muoviTurno moves it to the
                                // chosen turn.
                                menuComposizioneAdapter.orderItems(iSezione.muoviTurno(item, turnoNuovo));
                            }
                        });
                        dialog.show();
                        return;
                    case 4: //Commenti
                        CommentiDialog dialogComm = new CommentiDialog(getContext(), movimentoTmp, cameriere, true);
                        dialogComm.setOnDismissListener(dialogInterface -> {
                            // Only a non-empty result is attached. insertItem refreshes the list
                            // and scrolls to the end before the owner is notified.
                            if (!dialogComm.getCommentiRisto().isEmpty()) {
                                item.addAllMovimenti(dialogComm.getCommentiRisto());
                                insertItem();
                                iSezione.UpdateChanges();
                            }
                        });
                        dialogComm.show();
                        break;
                    case 5: //Varianti
                        // The variant dialog gets the temporary movement and that movement's
                        // total.
                        VariantiDialog dialogVari = new VariantiDialog(getContext(), movimentoTmp, movimentoTmp.getTotale(), cameriere, true);
                        dialogVari.setOnDismissListener(dialogInterface1 -> {
                            //Controlla gli elementi Varianti
                            ArrayList<MovimentoRisto> listaMovimenti = dialogVari.getVariantiSelected();
                            // Same rule as for comments: an empty selection leaves the row
                            // unchanged.
                            if (!listaMovimenti.isEmpty()) {
                                item.addAllMovimenti(listaMovimenti);
                                insertItem();
                                iSezione.UpdateChanges();
                            }
                        });
                        dialogVari.show();
                        break;
                }
                // Reached only on the break paths (delete, comments, variants). For the dialogs
                // this runs right after they are shown, before their results are applied.
                menuComposizioneAdapter.orderItems(); //Riordina la lista
            }
        });

        funzioniVarComQuickAction.setOnActionItemClickListener((quickAction, pos, actionId) -> {
            // Unlike the row listener, this reads the custom data from the popup passed to the
            // callback.
            final MovimentoRisto item = (MovimentoRisto) quickAction.getCustomData();
            if (item != null) {
                // The movement's riferimento is used as the adapter index of its parent row,
                // narrowed from long to int. If no parent is found, nothing is removed.
                SezioneProdotto parent = menuComposizioneAdapter.getItem((int) item.getRiferimento());
                // Only delete is handled. Any other id just re-sorts the list.
                if (actionId == 1) { //Delete
                    if (parent != null) {
                        // Removes the movement by object from the parent's associated list, and
                        // only then notifies the owner.
                        parent.getMovimentiAssociati().remove(item); //Rimuovi il movimento
                        iSezione.UpdateChanges();
                    }
                }
                menuComposizioneAdapter.orderItems();
            }
        });
    }
}
