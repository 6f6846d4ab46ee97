package it.brasabex.mobipos_order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.CalculatorDialog;
import it.brasabex.mobipos_order.dialogs.EditQtaDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.gui.ProductMenuLinear;
import it.brasabex.mobipos_order.interfaces.ISezione;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;
import it.brasabex.mobipos_order.utils.DebugLogger;

/**
 * Shows one menu section as a grid of product cards. A click adds a product within the section
 * limits; a long press removes all of its movements.
 */
public class CMFgSezioneProdotti extends Fragment {

    private final MenuComposizioneGuidata menu; //Il menu attuale
    private final ISezione iSezione; //Interfaccia chiamata menu
    private final SezioneMenu sezioneMenu; //La sezione menu in esame in questo momento
    private final String buttonTamplate;
    private GridLayout gridProdottiSezioni;
    private int width;

    public CMFgSezioneProdotti(@NonNull SezioneMenu sezioneMenu, MenuComposizioneGuidata menu, ISezione iSezione, String template) {
        this.menu = menu;
        this.iSezione = iSezione;
        this.sezioneMenu = sezioneMenu;
        this.buttonTamplate = template;
    }

    /**
     * Used when the fragment manager recreates the fragment. Its menu dialog closes at once when
     * recreated, so it is never shown.
     */
    public CMFgSezioneProdotti() {
        this(null, null, null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Carico la Vista
        View view = inflater.inflate(R.layout.cm_sezioneprodotti_fragment, container, false);
        // getWidth returns 0 if the container has not been laid out yet; the value sizes every
        // card.
        this.width = container.getWidth();
        //Carica la lista dei prodotti
        gridProdottiSezioni = view.findViewById(R.id.gridProdottiSezioni);
        popolaProdottiSezione(sezioneMenu);
        return view;
    }

    /**
     * Creazione della Carta con il Prodotto Menu Guidato
     *
     * @param prodotto di tipo SezioneProdotto con tutte le info del prodotto
     */
    private void creaCardProdotto(@NonNull SezioneProdotto prodotto) {
        // Products without a Prodotto get no card and cannot be selected.
        if (prodotto.getProdotto() != null) {
            ProductMenuLinear cardProdotto = new ProductMenuLinear(getContext(), gridProdottiSezioni.getColumnCount(), prodotto.getProdotto(), width, buttonTamplate);
            cardProdotto.setOnClickListener(prodottoClickHandler);
            cardProdotto.setOnLongClickListener(prodottoLongClickListner);
            // Both listeners read the SezioneProdotto back from this tag.
            cardProdotto.setTag(prodotto);
            prodotto.setHasExtra(false);
            gridProdottiSezioni.addView(cardProdotto);
        }
    }

    /**
     * Popola la griglia dei prodotti
     *
     * @param menu SezioneMenu da analizzare per i prodotti
     */
    private void popolaProdottiSezione(@NonNull final SezioneMenu menu) {
        // If any card fails, the error is logged and shown, and the grid keeps only the cards
        // built before the failure.
        try {
            gridProdottiSezioni.removeAllViews();
            if (!menu.getProdotti().isEmpty()) {
                for (final SezioneProdotto prodotto : menu.getProdotti()) {
                    creaCardProdotto(prodotto);
                }
            }
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(getContext()).writeLog("Caricamento Prodotti Sezione " + menu.getDescrizione() + " - Eccezione " + e.getMessage());
            MessageController.generateMessage(getContext(), null, DialogType.ERROR, getString(R.string.erroreExceptionMsg, e.getMessage()), null);
        }
    }

    /**
     * Dato un prodotto con molteplici quantità permette di selezionare quest'ultima
     *
     * @param prodotto SezioneProdotto da analizzare
     */
    private void aggiungiProdottoMultiMax(@NonNull final SezioneProdotto prodotto) {
        // Only this copy, on the current turn, gets the chosen quantity and is added. The
        // section's own product is never modified, so each accepted dialog adds a new copy.
        final SezioneProdotto copiaProdotto = new SezioneProdotto(prodotto, iSezione.getTurno());
        if (prodotto.getQtaMulty() == 1) {
            // The start value is the minimum sale quantity, raised to 1 when it is 0 or less.
            CalculatorDialog dialog = new CalculatorDialog(getContext(), Math.max(1, prodotto.getQtaMinVendita()), CalculatorDialog.TypeCalculator.GENERIC_QTA, 0);
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.getPreviousValue() > 0) {
                    //Setta la qta che vuole l'utente
                    copiaProdotto.setQty(dialog.getPreviousValue());
                    //Controlla che ci sia un limite max altrimenti sicuramente l'utente puo aggiungere
                    if (prodotto.getSezione().getMaxEntry() == 0 || iSezione.isNotMaxLimitSezione(copiaProdotto)) {
                        if ((prodotto.getQtaMinVendita() > 0) && (prodotto.getQtaMinVendita() > dialog.getPreviousValue())) {
                            // Pressing the message reopens the quantity dialog, which builds a
                            // fresh copy; nothing is added meanwhile.
                            MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.insertQtaMinProdotto, prodotto.getQtaMinVendita()), view2 -> aggiungiProdottoMultiMax(prodotto));
                        } else
                            iSezione.AddSezioneProdotto(copiaProdotto); //Aggiungi il prodotto
                    } else {
                        //Limite massimo superato, avvisa l'utente
                        MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.maxProductMenu, prodotto.getSezione().getDescrizione(), prodotto.getSezione().getMaxEntry()));
                    }
                }
            });
            dialog.show();
        } else {
            // qtaMulty is also clamped to at least 1 before reaching the dialog.
            EditQtaDialog dialog = new EditQtaDialog(getContext(), Math.max(1, prodotto.getQtaMinVendita()), Math.max(1, prodotto.getQtaMulty()));
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.getQta() > 0) {
                    //Setta la qta che vuole l'utente
                    copiaProdotto.setQty(dialog.getQta());
                    //Controlla che ci sia un limite max altrimenti sicuramente l'utente puo aggiungere
                    if (prodotto.getSezione().getMaxEntry() == 0 || iSezione.isNotMaxLimitSezione(copiaProdotto)) {
                        if ((prodotto.getQtaMinVendita() > 0) && (prodotto.getQtaMinVendita() > dialog.getQta())) {
                            MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.insertQtaMinProdotto, prodotto.getQtaMinVendita()), view2 -> aggiungiProdottoMultiMax(prodotto));
                        } else
                            iSezione.AddSezioneProdotto(copiaProdotto); //Aggiungi il prodotto
                    } else {
                        //Limite massimo superato, avvisa l'utente
                        MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.maxProductMenu, prodotto.getSezione().getDescrizione(), prodotto.getSezione().getMaxEntry()));
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Aggiunge un prodotto all'elenco prodotti del menu
     *
     * @param item di tipo prodotto
     */
    private void aggiungiProdottoMenu(@NonNull SezioneProdotto item) {
        //Aggiungi il prodotto
        iSezione.AddSezioneProdotto(item);
    }

    /**
     * Listener per l'aggiunta di un prodotto
     */
    private final View.OnClickListener prodottoClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final SezioneProdotto prodotto = (SezioneProdotto) view.getTag();
            if (prodotto != null) {
                //Prima di aggiungere il prodotto controlla i limiti della sezione
                if (!menu.isMultimax() && iSezione.isProductAdded(prodotto)) {
                    MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.cantSelectProductMenu, prodotto.getSezione().getDescrizione(), prodotto.getProdotto().getDescrizione()));
                } else {
                    //Controlla che ci sia un limite max altrimenti sicuramente l'utente puo aggiungere
                    if (prodotto.getSezione().getMaxEntry() == 0 || iSezione.isNotMaxLimitSezione(prodotto)) {
                        // In multimax menus the quantity is asked for first; otherwise the product
                        // is added as is.
                        if (menu.isMultimax()) //Se l'utente puo creare piu menu uno stesso
                            aggiungiProdottoMultiMax(prodotto);
                        else
                            aggiungiProdottoMenu(prodotto);
                    } else {
                        //Limite massimo superato, avvisa l'utente
                        MessageController.generateMessage(getContext(), DialogType.INFO, getResources().getString(R.string.warning), getString(R.string.maxProductMenu, prodotto.getSezione().getDescrizione(), prodotto.getSezione().getMaxEntry()));
                    }
                }
            }
        }
    };

    /**
     * Listener per l'eliminazione di tutti i movimenti del prodotto
     */
    private final View.OnLongClickListener prodottoLongClickListner = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final SezioneProdotto prodotto = (SezioneProdotto) view.getTag();
            if (prodotto != null) {
                //Eliminazione prodotto
                if (iSezione.isProductAdded(prodotto)) {
                    ConfirmDialog dialog = new ConfirmDialog(getContext(), getString(R.string.deleteProduct), getString(R.string.deleteAllMovProduct, prodotto.getProdotto().getDescrizione()));
                    dialog.setPositiveButton(R.string.delete, clicked -> iSezione.DeleteAllProdottoSezione(prodotto));
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.show();
                    return true;
                }
            }
            // When no dialog opens, returning false leaves the long press unconsumed, so on release
            // the click handler also runs and may add the product.
            return false;
        }
    };
}
