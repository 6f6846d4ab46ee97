/*
 * Holds the component products that make up an exploded menu, taken from its invoking product.
 * They are loaded from the database on first request and cached in a list that updateMenuProduct
 * refills in place.
 */
package it.brasabex.mobipos_order.models.menu;

import android.content.Context;

import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.Prodotto;

import java.util.ArrayList;

public class MenuEsplosioneComposizione extends MenuAbstract {

    private final ArrayList<Prodotto> menuProdotti = new ArrayList<>();

    public MenuEsplosioneComposizione(int tipoMenu, Prodotto prodotto, int idListino) {
        super(tipoMenu, prodotto, idListino);
    }


    /**
     * @return Esplosione del menu
     */
    public ArrayList<Prodotto> getMenuProdotti(Context context) {
        // No load happens for MENU_NOTHING. An empty database result leaves the cache empty, so
        // the query runs again on the next call.
        if (menuProdotti.isEmpty() && getTipoMenu() != MenuAbstract.MENU_NOTHING) {
            updateMenuProduct(DBHandler.getInstance(context).getProdottiEsplosioneMenu(getProdotto().getId()));
        }
        return menuProdotti;
    }

    /**
     * Refills the same list object, so a list returned earlier sees the new contents.
     */
    public void updateMenuProduct(ArrayList<Prodotto> menuProdotti) {
        this.menuProdotti.clear();
        this.menuProdotti.addAll(menuProdotti);
    }
}
