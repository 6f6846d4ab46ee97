package it.brasabex.mobipos_order.models.menu;

import it.brasabex.mobipos_order.models.Prodotto;

/**
 * Base of all menus. tipoMenu holds one of the MENU_* constants, and the idListino given here is
 * the one getIdListino returns.
 */
public abstract class MenuAbstract {

    /**
     * Costanti per definire il calcolo dei limiti delle sezioni
     * CALCOLO_MAX_MIN_SEZ_QTY -> Comprese le quantità
     * CALCOLO_MAX_MIN_SEZ_RIGA -> Calcolo le righe
     */
    public final static int CALCOLO_MAX_MIN_SEZ_QTY = 0;
    public final static int CALCOLO_MAX_MIN_SEZ_RIGA = 1;

    /**
     * Costanti per definire il tipi di comportamento dei menu
     * <p>
     * MENU_NOTHING -> Quando in fase di modifica non siamo ancora entrati in un nessuno degli altri
     * MENU_ESPLOSIONE -> Quando ci troviamo all'interno della modalita interna esplosione componenti
     * MENU_COMPOSIZIONE -> Quando ci troviamo all'interno della modalita interna composizione guidata
     * MENU_MIX -> Quando ci troviamo all'interno della modalita mix
     */
    public final static int MENU_NOTHING = -1;
    public final static int MENU_ESPLOSIONE = 0;
    public final static int MENU_COMPOSIZIONE = 1;
    /**
     * These two types are not in the list above. In ItemListaMenuComposizione they make extras
     * charged once per row instead of once per unit.
     */
    public final static int MENU_ALL_Y_CAN_EAT = 2;
    public final static int MENU_COMPOSIZIONE_OSPITE = 3;
    public final static int MENU_MIX = 4;

    /**
     * Tipo di menu
     */
    private final int tipoMenu;

    /**
     * Prodotto invocante
     */
    private final Prodotto prodotto;

    /**
     * Id del listino associato
     */
    private final int idListino;

    public MenuAbstract(int tipoMenu, Prodotto prodotto, int idListino) {
        this.tipoMenu = tipoMenu;
        this.prodotto = prodotto;
        this.idListino = idListino;
    }

    /**
     * @return Prodotto invocante
     */
    public Prodotto getProdotto() {
        return prodotto;
    }

    /**
     * @return Id del listino associato
     */
    public int getIdListino() {
        return idListino;
    }

    /**
     * @return Ritorna la tipologia di menu descritta nelle costanti
     */
    public int getTipoMenu() {
        return tipoMenu;
    }
}
