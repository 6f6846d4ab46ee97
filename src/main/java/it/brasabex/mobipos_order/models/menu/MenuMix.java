/*
 * Holds the component products of a mix menu together with the way its value is computed
 * (menuValueType). Products are loaded lazily from the database through the invoking product's id
 * and a listino id that depends on the value type. The result is cached in a list that
 * updateMenuProduct refills in place.
 */
package it.brasabex.mobipos_order.models.menu;

import android.content.Context;

import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.Prodotto;

import java.util.ArrayList;

public class MenuMix extends MenuAbstract {

    private final ArrayList<Prodotto> menuProdotti = new ArrayList<>();

    private final int menuValueType;

    /**
     * Among these value types, only MIX_VALUE_ZERO changes how products are queried here; the
     * others use the menu's own listino.
     */
    public static final int MIX_VALUE_LISTINO = 0;
    public static final int MIX_VALUE_ZERO = 1;
    public static final int MIX_VALUE_HIGHEST = 2;

    public MenuMix(int tipoMenu, Prodotto prodotto, int idListino, int menuValueType) {
        super(tipoMenu, prodotto, idListino);
        this.menuValueType = menuValueType;
    }

    public int getMenuValueType() {
        return menuValueType;
    }

    /**
     * @return Esplosione del menu
     */
    public ArrayList<Prodotto> getMenuProdotti(Context context) {
        if (menuProdotti.isEmpty() && getTipoMenu() != MenuAbstract.MENU_NOTHING) {
            // With MIX_VALUE_ZERO, listino id 0 is queried instead of the
            // menu's own listino. An empty result is queried again on each call.
            updateMenuProduct(DBHandler.getInstance(context).getProdottiEsplosioneMenu((menuValueType == MIX_VALUE_ZERO) ? 0 : getIdListino(), getProdotto().getId()));
        }

        return menuProdotti;
    }

    /**
     * The list keeps its identity, so callers holding the result of getMenuProdotti see the
     * replaced contents.
     */
    public void updateMenuProduct(ArrayList<Prodotto> menuProdotti) {
        this.menuProdotti.clear();
        this.menuProdotti.addAll(menuProdotti);
    }
}
