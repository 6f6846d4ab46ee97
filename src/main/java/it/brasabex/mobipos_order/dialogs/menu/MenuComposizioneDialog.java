/*
 * Hosts a full-screen dialog in which a guided menu product is composed section by section. The
 * caller's item is kept as a baseline and every edit goes to a copy of it. A strip of section
 * buttons swaps a child fragment showing that section's products, while a second child fragment
 * lists what has been picked. Both fragments call back through the ISezione methods, which change
 * the copy and then refresh the list, total, quantity and step counter through UpdateChanges and
 * calcolaTotaleMenu. Saving runs minimum-amount and per-section checks before dismissing, and
 * closing resets the copy to the baseline's items and quantity.
 */
package it.brasabex.mobipos_order.dialogs.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.fragment.CMFgLista;
import it.brasabex.mobipos_order.fragment.CMFgSezioneProdotti;
import it.brasabex.mobipos_order.gui.ButtonSezione;
import it.brasabex.mobipos_order.interfaces.ISezione;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;
import it.brasabex.mobipos_order.models.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.Utils;

import org.apache.commons.lang3.StringUtils;

public class MenuComposizioneDialog extends DialogFragment implements ISezione {
    private static final String TAG = "dialog_composizione_menu";
    private final MenuComposizioneGuidata menu;
    private final Prodotto prodottoMenu;
    private final Cameriere cameriere;
    /**
     * The item passed in by the caller, left unedited here. Its piece count is compared on close,
     * and its items and quantity are copied back into the working item.
     */
    private final ItemListaMenuComposizione oldItem;
    /**
     * Working copy that every add, delete, quantity and course change goes to; it is what
     * getItemListaMenuComposizione hands back.
     */
    private final ItemListaMenuComposizione itemListaMenuComposizione;
    private final Context mContext;
    private LinearLayout sezioniScrollView;
    private AppCompatTextView txtTotale;
    private AppCompatTextView txtTitle;
    private AppCompatTextView txtSelezioneMassima;
    private AppCompatTextView txtSelezioneMinima;
    private AppCompatTextView txtQty;
    private ImageButton btSvuota;
    private AppCompatButton btLess;
    private AppCompatButton btPlus;
    private ImageButton btClose;
    private ImageButton btSave;
    /**
     * Section whose products are shown. It stays null until the first section button is clicked,
     * and it feeds the step counter.
     */
    private SezioneMenu selectedSezione;
    /**
     * Set to true by every change path and never reset here; callers read it through hasChanges.
     */
    private boolean hasChanges;
    private DialogInterface.OnDismissListener onDismissListner;
    private LinearLayout llQtyMenu;
    private LinearLayout llRegole;
    private CMFgLista cmFgLista;
    private FragmentManager fragmentManager;
    private AppCompatTextView txtStepSelezioneCorrente;
    /**
     * Course number stamped onto each product added through AddSezioneProdotto. It starts from the
     * item's current course and is moved by the course methods and by emptying the menu.
     */
    private int nTurno;

    /**
     * A long press opens the extra dialog only for sections that have extras. Unless that dialog
     * was closed, each chosen extra goes through AddSezioneProdotto, so it gets the current course
     * and refreshes the list. Returning false leaves the long press unconsumed.
     */
    private final View.OnLongClickListener sezioneLongClickHandler = view -> {
        SezioneMenu sezione = (SezioneMenu) view.getTag();

        if (sezione != null) {
            if (sezione.hasExtra()) {
                MenuComposizioneExtraDialog extraDialog = new MenuComposizioneExtraDialog(getContext(), sezione);
                extraDialog.setOnDismissListener(dialogInterface -> {
                    if (!extraDialog.isClose()) {
                        for (SezioneProdotto selezionati : extraDialog.getExtraSelezionati()) {
                            AddSezioneProdotto(selezionati);
                        }
                    }
                });
                extraDialog.show();
            }
        }

        return false;
    };

    private final View.OnClickListener sezioneClickHandler = view -> {
        SezioneMenu sezioneSelezionata = (SezioneMenu) view.getTag();

        if (sezioneSelezionata != null) {
            // Activates only the clicked button and clears all the others, so a single section
            // appears selected.
            for (int i = 0; i < sezioniScrollView.getChildCount(); i++)
                sezioniScrollView.getChildAt(i).setActivated(sezioniScrollView.getChildAt(i).equals(view));
            popolaDatiSezione(sezioneSelezionata);
        }
    };
    /**
     * View Click Listener
     */
    private final View.OnClickListener onClickListener = view -> {
        if (view.getId() == R.id.btSvuota) {
            svuotaContenutoHandler();
        } else if (view.getId() == R.id.btSave) {
            selezionaHandler();
        } else if (view.getId() == R.id.btclose) {
            // A piece count that differs between the working copy and the baseline means products
            // were added or removed. In that case the user must confirm before the edits are
            // discarded.
            if (MenuComposizioneDialog.this.itemListaMenuComposizione.getPezziMenu() != MenuComposizioneDialog.this.oldItem.getPezziMenu()) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MenuComposizioneDialog.this.mContext, R.string.warning, R.string.closeMenuAfterInsertProduct);
                confirmDialog.setPositiveButton(R.string.confirm, view1 -> {
                    // UpdateChanges runs before the reset, so hasChanges becomes true even though
                    // closing discards the edits.
                    UpdateChanges();
                    ///Riporto le quantità a stato iniziale
                    MenuComposizioneDialog.this.itemListaMenuComposizione.setMenuItems(MenuComposizioneDialog.this.oldItem.getMenuItems());
                    MenuComposizioneDialog.this.itemListaMenuComposizione.setQty(MenuComposizioneDialog.this.oldItem.getQty());
                    dismiss();
                });
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
            } else {
                UpdateChanges();
                ///Riporto le quantità a stato iniziale
                MenuComposizioneDialog.this.itemListaMenuComposizione.setMenuItems(MenuComposizioneDialog.this.oldItem.getMenuItems());
                MenuComposizioneDialog.this.itemListaMenuComposizione.setQty(MenuComposizioneDialog.this.oldItem.getQty());
                dismiss();
            }
        } else if (view.getId() == R.id.buttonPlus) {
            UpdateQty(1);
        } else if (view.getId() == R.id.buttonMinus) {
            UpdateQty(-1);
        }
    };

    /**
     * Builds a fresh item from the product id, its menu, the given quantities and the starting
     * course, then delegates to the editing constructor.
     */
    public MenuComposizioneDialog(Context context, Cameriere cameriere, Prodotto prodotto, double newQty, int qty, int nTurno) {
        this(context, cameriere, prodotto, new ItemListaMenuComposizione(1, qty, prodotto.getId(), newQty, prodotto.getMenu(), nTurno));
    }

    /**
     * The copy receives all edits while the passed item stays as the baseline. The product's menu
     * must be a MenuComposizioneGuidata, otherwise the cast throws ClassCastException.
     */
    public MenuComposizioneDialog(Context context, Cameriere cameriere, Prodotto prodotto, ItemListaMenuComposizione itemMenuComposizione) {
        mContext = context;
        prodottoMenu = prodotto;
        this.cameriere = cameriere;
        itemListaMenuComposizione = itemMenuComposizione.copy();
        oldItem = itemMenuComposizione;
        menu = (MenuComposizioneGuidata) prodotto.getMenu();
        nTurno = itemMenuComposizione.getCurrentTurno();
    }

    /**
     * Used when the fragment manager recreates the dialog. It has no menu to compose, so it closes
     * at once; the composition that was open is not kept.
     */
    public MenuComposizioneDialog() {
        mContext = null;
        prodottoMenu = null;
        cameriere = null;
        itemListaMenuComposizione = null;
        oldItem = null;
        menu = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance with no menu dismisses itself straight away. The state-loss variant avoids
        // the exception that a plain dismiss throws once the fragment state has been saved.
        if (menu == null)
            dismissAllowingStateLoss();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFull);
        // Not cancelable, so the back key and outside touches do not close it; leaving goes
        // through the close or save buttons.
        setCancelable(false);
    }

    public void display(FragmentManager fragmentManager) {
        this.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mView = (View) inflater.inflate(R.layout.dialog_composizione_menu, container, false);
        // The child manager keeps the list and section fragments inside this dialog's own
        // lifecycle. moveToFragment depends on this field being set here.
        fragmentManager = getChildFragmentManager();

        txtTotale = (AppCompatTextView) mView.findViewById(R.id.txtTotale);
        llRegole = (LinearLayout) mView.findViewById(R.id.llRegole);
        txtTitle = (AppCompatTextView) mView.findViewById(R.id.txtTitle);
        txtQty = (AppCompatTextView) mView.findViewById(R.id.txtQty);
        llQtyMenu = (LinearLayout) mView.findViewById(R.id.llQtyMenu);
        sezioniScrollView = mView.findViewById(R.id.scrollSezione);
        txtSelezioneMassima = mView.findViewById(R.id.txtSelezioneMassima);
        txtSelezioneMinima = mView.findViewById(R.id.txtSelezioneMinima);
        txtStepSelezioneCorrente = mView.findViewById(R.id.txtStepSelezioneCorrente);

        btSvuota = (ImageButton) mView.findViewById(R.id.btSvuota);
        btClose = (ImageButton) mView.findViewById(R.id.btclose);
        btSave = (ImageButton) mView.findViewById(R.id.btSave);
        btPlus = mView.findViewById(R.id.buttonPlus);
        btLess = mView.findViewById(R.id.buttonMinus);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The list fragment gets the working copy and this dialog as its ISezione callback, so
        // edits made from the list land in the copy.
        cmFgLista = new CMFgLista(itemListaMenuComposizione, cameriere, this, itemListaMenuComposizione.getMenu());

        ft.replace(R.id.containerLista, cmFgLista).setTransition(FragmentTransaction.TRANSIT_NONE).commit();

        btSave.setOnClickListener(onClickListener);
        btClose.setOnClickListener(onClickListener);
        btSvuota.setOnClickListener(onClickListener);
        btLess.setOnClickListener(onClickListener);
        btPlus.setOnClickListener(onClickListener);

        // Runs after fragmentManager is assigned, which the delayed first-section click posted by
        // popolaSezioni needs in order to swap in the section fragment.
        popolaDialog();

        return mView;
    }

    /**
     * Metodo che popola la selezione e prepara il frammento della sezione
     *
     * @param sezioneSelezionata Sezione di selezione da visualizzare
     */
    private void popolaDatiSezione(SezioneMenu sezioneSelezionata) {
        selectedSezione = sezioneSelezionata;

        // The rules panel shows only when a section is selected and the menu type is 1 or 3. A
        // type 2 menu, for example, always hides it.
        llRegole.setVisibility(selectedSezione == null || !(prodottoMenu.getMenu().getTipoMenu() == 1 ||
                prodottoMenu.getMenu().getTipoMenu() == 3) ? View.GONE : View.VISIBLE);

        if (selectedSezione != null) {
            UpdateSezione(selectedSezione);

            txtSelezioneMassima.setText(String.valueOf(sezioneSelezionata.getMaxEntry()));
            txtSelezioneMinima.setText(String.valueOf(sezioneSelezionata.getMinEntry()));
            // Fills the step string with the pieces already picked in this section and the section
            // minimum.
            txtStepSelezioneCorrente.setText(mContext.getString(R.string.stepSezioniQta, itemListaMenuComposizione.getTotalePezziSezione(selectedSezione), selectedSezione.getMinEntry()));
        }

        verificaVisibilitySvuotaContenutoButton();

    }

    /**
     * Replaces the content of the section container with a new products fragment for the given
     * section. The button template is taken from the category of the menu product.
     */
    private void moveToFragment(Movement move, SezioneMenu sezione) {
        CMFgSezioneProdotti fgSezioneProdotti = null;

        switch (move) {
            case GOTOSEZIONE:
                DBHandler db = DBHandler.getInstance(mContext);
                fgSezioneProdotti = new CMFgSezioneProdotti(sezione, menu, this, db.getCategorie(prodottoMenu.getIdCategoria()).getButtonTemplate());
                break;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Any movement that builds no fragment leaves the container unchanged, and the transaction
        // is not committed.
        if (fgSezioneProdotti != null)
            ft.replace(R.id.continerSezione, fgSezioneProdotti).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    private void svuotaContenutoHandler() {
        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.warning, R.string.deleteAllProductFromList);
        confirmDialog.setPositiveButton(R.string.yesDelete, view -> {
            // After emptying, the course restarts from whatever the emptied item reports and the
            // list quantity goes back to 1. Clicking the first section then reselects it and
            // reloads its products view.
            itemListaMenuComposizione.emptyAll();
            nTurno = itemListaMenuComposizione.getCurrentTurno();
            calcolaTotaleMenu();
            cmFgLista.updateLista();
            cmFgLista.updateQtyLista(1);
            sezioniScrollView.getChildAt(0).performClick();
        });
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    /**
     * Metodo che inizializza i dati del prodotto del menu
     */
    private void popolaDialog() {
        txtTitle.setText(mContext.getResources().getString(R.string.menuTitle, prodottoMenu.getDescrizione()));
        // The quantity controls are hidden for type 2, and for every type except 3 once the item
        // has printed content; type 3 always shows them. For example, type 1 with printed items
        // hides them. INVISIBLE keeps their layout space.
        llQtyMenu.setVisibility(menu.getTipoMenu() == 2 || (menu.getTipoMenu() != 3 && itemListaMenuComposizione.haveStampato()) ? View.INVISIBLE : View.VISIBLE);
        calcolaTotaleMenu();
        popolaSezioni();
    }

    /**
     * Metodo che crea e posiziona il bottone della sezione
     *
     * @param sezioneMenu Sezione del menu
     */
    private void createButtonSezione(SezioneMenu sezioneMenu) {
        // Each button is a quarter of MOrderController.getDimensioneWidth minus 4, so a value of
        // 1080 gives 1080/4-4 = 266.
        ButtonSezione buttonSezione = new ButtonSezione(mContext, sezioneMenu, getResources().getConfiguration().orientation, MOrderController.getDimensioneWidth(getActivity()) / 4 - 4, sezioniScrollView);
        buttonSezione.setOnClickListener(sezioneClickHandler);
        buttonSezione.setOnLongClickListener(sezioneLongClickHandler);
        sezioniScrollView.addView(buttonSezione);
    }

    /**
     * Metodo che popola le sezioni del menu
     */
    private void popolaSezioni() {
        try {
            sezioniScrollView.removeAllViews();

            // A null or empty section list creates no buttons and schedules no first-section
            // click.
            if (menu.getSezioni(mContext) != null && !menu.getSezioni(mContext).isEmpty()) {
                for (final SezioneMenu sez : menu.getSezioni(mContext)) {
                    // In a type 3 menu every section carries the current menu quantity, and
                    // UpdateQty keeps that value in step afterwards.
                    if (menu.getTipoMenu() == 3)
                        sez.setQtaMenu(itemListaMenuComposizione.getQty());

                    createButtonSezione(sez);
                }

                sezioniScrollView.scrollTo(0, 0);

                // The Handler is bound to the current thread's looper. The first button is clicked
                // after 300 ms rather than during view creation, and the null check covers a strip
                // that has been emptied in the meantime.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if (sezioniScrollView.getChildAt(0) != null)
                        sezioniScrollView.getChildAt(0).performClick();
                }, 300);
            }

        } catch (Exception ex) {
            // Any failure while loading sections is written to both logs and shown to the user as
            // an error message; the dialog stays open.
            DebugLogger.getInstance().writeException(ex);
            MainLogger.getInstance(mContext).writeLog("Caricamento Sezioni - Eccezione " + ex.getMessage());
            MessageController.generateMessage(mContext, null, DialogType.ERROR, getString(R.string.erroreExceptionMsg, ex.getMessage()), null);
        }
    }

    /**
     * Metodo che verifica la visibilita del bottone svuota contenuto
     */
    private void verificaVisibilitySvuotaContenutoButton() {
        // The empty-menu button shows only when at least one piece is in the menu.
        btSvuota.setVisibility(itemListaMenuComposizione.getPezziMenu() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Metodo che aggiorna il totale del menu
     */
    private void calcolaTotaleMenu() {
        txtQty.setText(String.valueOf(itemListaMenuComposizione.getQty()));
        // The total is the quantity-aware menu total, decimal-formatted and followed by the
        // currency symbol.
        txtTotale.setText(String.format("%s %s", Utils.decimalFormat(itemListaMenuComposizione.getTotaleMenuQty()), DigitUtils.currencySymbol()));
        verificaVisibilitySvuotaContenutoButton();
        // This runs before any section is selected (from popolaDialog), so the step text is
        // updated only once a section exists.
        if (selectedSezione != null) {
            txtStepSelezioneCorrente.setText(mContext.getString(R.string.stepSezioniQta, itemListaMenuComposizione.getTotalePezziSezione(selectedSezione), selectedSezione.getMinEntry()));
        }
    }

    /**
     * Metodo che imposta animazioni, schermo intero e sfondo trasparente della finestra
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void aggiungiProdottoMenu(SezioneProdotto sezProdotto) {
        if (sezProdotto != null) {
            itemListaMenuComposizione.addItem(sezProdotto.getIdSezione(), sezProdotto);
            verificaVisibilitySvuotaContenutoButton();
            calcolaTotaleMenu();
            // Reads selectedSezione without a null check, so a section must already be selected
            // when a product is added.
            txtStepSelezioneCorrente.setText(mContext.getString(R.string.stepSezioniQta, itemListaMenuComposizione.getTotalePezziSezione(selectedSezione), selectedSezione.getMinEntry()));
        }
    }

    /**
     * Metodo che verifica i vincoli del menu e chiude il dialog
     */
    private void selezionaHandler() {

        // A minimum sale amount above zero blocks saving while the getTotaleMenuQty1 total is
        // below it. A minimum of zero turns the check off.
        if (prodottoMenu.getImportoMinVendita() > 0 && itemListaMenuComposizione.getTotaleMenuQty1() < prodottoMenu.getImportoMinVendita()) {
            MessageController.generateMessage(mContext, DialogType.INFO, mContext.getString(R.string.warning), mContext.getString(R.string.valoreMinProdotto, Utils.decimalFormat(prodottoMenu.getImportoMinVendita())));
            return;
        }

        // A menu with no pieces can't be saved.
        if (itemListaMenuComposizione.getPezziMenu() == 0) {
            MessageController.generateMessage(mContext, null, DialogType.WARNING, R.string.insertProductInMenu);
            return;
        }

        StringBuilder sezioniEmpty = new StringBuilder();
        StringBuilder sezioniOverflow = new StringBuilder();
        int quantitaProdotti;
        // Each section of the menu is checked once. A section below its positive minimum is
        // reported as short and skips the maximum check. Otherwise a section above its positive
        // maximum is reported as overflowing. For example, with min 2 and max 3, 1 piece is short
        // and 4 pieces overflow.
        for (final SezioneMenu sezione : ((MenuComposizioneGuidata) prodottoMenu.getMenu()).getSezioni(mContext)) {
            quantitaProdotti = itemListaMenuComposizione.getTotalePezziSezione(sezione);

            if (sezione.getMinEntry() > 0 && quantitaProdotti < sezione.getMinEntry())
                sezioniEmpty.append(mContext.getResources().getString(R.string.msgMinProduct, sezione.getDescrizione(), quantitaProdotti, sezione.getMinEntry()));
            else {
                if (sezione.getMaxEntry() > 0 && quantitaProdotti > sezione.getMaxEntry())
                    sezioniOverflow.append(getResources().getString(R.string.msgMinProduct, sezione.getDescrizione(), quantitaProdotti, sezione.getMaxEntry()));
            }
        }

        // Shortfalls are reported ahead of overflows, and the dialog closes only when neither
        // message was built.
        if (!StringUtils.isEmpty(sezioniEmpty.toString())) {
            MessageController.generateMessage(mContext, null, DialogType.WARNING, getString(R.string.insertProductInSection, sezioniEmpty.toString().trim()), null);
        } else if (!StringUtils.isEmpty(sezioniEmpty.toString()))
            MessageController.generateMessage(mContext, null, DialogType.WARNING, getResources().getString(R.string.cantCompleteMenuMinProd) + sezioniEmpty, null);
        else if (!StringUtils.isEmpty(sezioniOverflow.toString())) {
            MessageController.generateMessage(mContext, null, DialogType.WARNING, getResources().getString(R.string.cantCompleteMenuMaxProd) + sezioniOverflow, null);
        } else
            dismiss();
    }

    /**
     * Metodo che aggiorna la sezione del menu
     *
     * @param sezioneMenu La sezione da aggiornare
     */
    @Override
    public void UpdateSezione(SezioneMenu sezioneMenu) {
        // Called from popolaDatiSezione and through ISezione; each call swaps in a newly built
        // section fragment.
        moveToFragment(Movement.GOTOSEZIONE, sezioneMenu);
    }


    /**
     * Metodo che restituisce il totale del menu
     *
     * @return Totale menu
     */
    @Override
    public double GetTotaleMenu() {
        return itemListaMenuComposizione.getTotaleMenuQty();
    }

    /**
     * Metodo che aggiunge un menu sezione prodotto
     *
     * @param produzioneSezione SezioneProdotto da aggiungere
     */
    @Override
    public long AddSezioneProdotto(SezioneProdotto produzioneSezione) {
        // The chosen product is wrapped in a new SezioneProdotto stamped with the current course,
        // added to the copy and inserted into the list. The method returns the section's piece
        // count after the add.
        SezioneProdotto newSezioneProdotto = new SezioneProdotto(produzioneSezione, nTurno);
        aggiungiProdottoMenu(newSezioneProdotto);
        cmFgLista.insertItem();
        UpdateChanges();

        return itemListaMenuComposizione.getTotalePezziSezione(produzioneSezione.getSezione());
    }

    /**
     * Metodo che restituisce il conteggio degli elementi nella sezione
     *
     * @param sezione SezioneMenu da verificare
     * @return Conteggio elementi
     */
    @Override
    public long GetCountSezione(SezioneMenu sezione) {
        return itemListaMenuComposizione.getTotalePezziSezione(sezione);
    }

    /**
     * Metodo che segna le modifiche e aggiorna lista e totale
     */
    @Override
    public void UpdateChanges() {
        // Common refresh point after any edit: marks changes, redraws the list and recomputes the
        // total and step text.
        hasChanges = true;
        cmFgLista.updateLista();
        calcolaTotaleMenu();
    }

    /**
     * Metodo che aggiorna la quantità
     *
     * @param operation 1 per incrementare, -1 per decrementare
     * @return Nuova quantità (0 per il menu di tipo 3)
     */
    @Override
    public long UpdateQty(int operation) {
        // For MENU_COMPOSIZIONE the item quantity changes and the list is given the new value. For
        // MENU_COMPOSIZIONE_OSPITE every section takes the new quantity, the selected section is
        // redrawn and 0 is returned. Any other type keeps the quantity only in the text view.
        switch (menu.getTipoMenu()) {
            case MenuAbstract.MENU_COMPOSIZIONE:
                if (operation == 1)
                    itemListaMenuComposizione.incrementaQty();
                else if (operation == -1) itemListaMenuComposizione.decrementaQty();

                cmFgLista.updateQtyLista(itemListaMenuComposizione.getQty());
                UpdateChanges();
                return itemListaMenuComposizione.getQty();
            case MenuAbstract.MENU_COMPOSIZIONE_OSPITE:
                if (operation == 1)
                    itemListaMenuComposizione.incrementaQty();
                else if (operation == -1)
                    itemListaMenuComposizione.decrementaQty();

                for (final SezioneMenu sez : menu.getSezioni(mContext))
                    sez.setQtaMenu(itemListaMenuComposizione.getQty());

                // popolaDatiSezione recreates the section fragment and the rules panel after the
                // section quantities change.
                popolaDatiSezione(selectedSezione);

                UpdateChanges();
                return 0;
            default: {
                // In this branch the item quantity is untouched and the value never drops below 1.
                // From 1, pressing -1 leaves 1 and pressing +1 gives 2.
                int qty = Utils.zeroIfNullOrEmptyToInt(txtQty.getText().toString());
                switch (operation) {
                    case -1:
                        if (qty > 1) {
                            txtQty.setText(String.valueOf(--qty));
                        }
                        break;
                    case 1:
                        txtQty.setText(String.valueOf(++qty));
                        break;
                }
                UpdateChanges();
                return qty;
            }
        }
    }

    @Override
    public boolean incrementaTurno(SezioneProdotto sezioneProdotto) {
        // The next course is the product's course plus one, and 0 is skipped, so a product at -1
        // goes to 1. The move is applied only up to one beyond getMaxTurni. With a maximum of 2,
        // course 2 moves to 3 but course 3 stays. nTurno keeps the attempted value even when the
        // move is refused.
        nTurno = sezioneProdotto.getnTurno();
        nTurno += 1;
        if (nTurno == 0) nTurno += 1;
        if (nTurno <= itemListaMenuComposizione.getMaxTurni(sezioneProdotto) + 1) {
            sezioneProdotto.setnTurno(nTurno);
            hasChanges = true;
            calcolaTotaleMenu();
        } else return itemListaMenuComposizione.isTurniDifferent();

        // Either way, the result tells whether the item now holds products on different courses.
        return itemListaMenuComposizione.isTurniDifferent();
    }

    @Override
    public boolean decrementaTurno(SezioneProdotto sezioneProdotto) {
        nTurno = sezioneProdotto.getnTurno();
        // The course never goes below 1; a product already on course 1 is left as it is.
        if (nTurno > 1) {
            nTurno -= 1;
            sezioneProdotto.setnTurno(nTurno);
            hasChanges = true;
            calcolaTotaleMenu();
        }
        return itemListaMenuComposizione.isTurniDifferent();
    }

    @Override
    public boolean muoviTurno(SezioneProdotto sezioneProdotto, int currentTurno) {
        // Only sets the course used for later additions and marks changes; the product passed in
        // is not modified here.
        this.nTurno = currentTurno;
        hasChanges = true;
        return itemListaMenuComposizione.isTurniDifferent();
    }

    @Override
    public int getTurno() {
        return nTurno;
    }

    @Override
    public boolean isProductAdded(SezioneProdotto sezioneProdotto) {
        return itemListaMenuComposizione.isProdottoPresente(sezioneProdotto);
    }

    /**
     * Metodo che elimina la sezione del menu
     *
     * @param produzioneSezione Sezione del menu
     */
    @Override
    public void DeleteSezione(SezioneProdotto produzioneSezione) {
        // Removes this one entry and refreshes; DeleteAllProdottoSezione is the path that removes
        // every matching entry.
        itemListaMenuComposizione.remove(produzioneSezione);
        UpdateChanges();
    }

    /**
     * Metodo che elimina tutti i prodotti dalla sezione del menu
     *
     * @param produzioneSezione Sezione del menu
     */
    @Override
    public void DeleteAllProdottoSezione(SezioneProdotto produzioneSezione) {
        itemListaMenuComposizione.removeAll(produzioneSezione);
        UpdateChanges();
    }

    /**
     * Metodo che verifica se la sezione ha raggiunto il limite massimo
     *
     * @param produzioneSezione SezioneProdotto da verificare
     * @return Vero o falso
     */
    @Override
    public boolean isNotMaxLimitSezione(SezioneProdotto produzioneSezione) {
        // The limit check is left entirely to the working item.
        return itemListaMenuComposizione.isNotMaxLimitSezione(produzioneSezione);
    }

    /**
     * Metodo che restituisce se ci sono stati cambiamenti nel menu
     * @return Cambiamenti
     */
    public boolean hasChanges() {
        return hasChanges;
    }

    /**
     * Metodo di impostazione del dismiss listener
     * @param onDismissListner Listener
     */
    public void setOnDismissListner(DialogInterface.OnDismissListener onDismissListner) {
        this.onDismissListner = onDismissListner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs before the fragment's own dismiss handling, while the working
        // item still holds its final state.
        if (onDismissListner != null) onDismissListner.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    public ItemListaMenuComposizione getItemListaMenuComposizione() {
        return itemListaMenuComposizione;
    }

    /**
     * The only target that moveToFragment knows how to build.
     */
    enum Movement {
        GOTOSEZIONE
    }
}
