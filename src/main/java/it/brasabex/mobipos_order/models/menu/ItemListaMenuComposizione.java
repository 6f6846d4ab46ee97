/*
 * Holds one line of a guided-composition menu order: the products chosen for each menu section,
 * the menu quantity and the course (turno) numbers. Products live in menuItems, keyed by section
 * id. Every mutator then rebuilds adapterMenu, the flat list that the turno, price and print
 * checks read. Totals combine the base menu price with surcharges, extras and associated
 * movements, and the quantity multiplies them differently by menu type. Section limits count
 * either quantities or rows, according to the menu's calculation mode.
 */
package it.brasabex.mobipos_order.models.menu;

import android.os.Build;
import android.util.LongSparseArray;

import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Riga di menu a composizione guidata in cui vengono salvati i prodotti associati alle sezioni del menu.
 * La classe calcola anche sovraprezzi, extra e movimenti aggiuntivi.
 */
public class ItemListaMenuComposizione {

    /**
     * Quantità di menu nella riga
     */
    private int qty;

    /**
     * Id del listino selezionato attualmente
     */
    private final int idListino;

    /**
     * Menu selezionato attualmente
     */
    private final MenuComposizioneGuidata menu;

    /**
     * Prezzo del menu selezionato attualmente
     */
    private final double prezzoMenu;

    /**
     * Id del menu selezionato attualmente
     */
    private final long idMenu;

    /**
     * Turno della riga
     */
    private final int nTurno;

    /**
     * Campo in cui vengono salvati i prodotti, che vengono associati alle sezioni a seconda del
     * key.
     */
    private LongSparseArray<ArrayList<SezioneProdotto>> menuItems;

    /**
     * Flat copy of every product in menuItems, in ascending section-key order. It is rebuilt only
     * by popolaAdapterMenu, and getAdapterMenu re-sorts it in place by section ordering, so code
     * that edits the lists from getMenuItems directly must call updateItems afterwards.
     */
    private final ArrayList<SezioneProdotto> adapterMenu;

    /**
     * The menu argument is cast to MenuComposizioneGuidata, so passing any other MenuAbstract
     * subclass throws ClassCastException here.
     */
    public ItemListaMenuComposizione(int qty, int idListino, long idMenu, double prezzoMenu, MenuAbstract menu, int nTurno) {
        this.qty = qty;
        this.menu = (MenuComposizioneGuidata) menu;
        this.idListino = idListino;
        this.prezzoMenu = prezzoMenu;
        this.idMenu = idMenu;
        this.nTurno = nTurno;
        this.menuItems = new LongSparseArray<>();
        this.adapterMenu = new ArrayList<>();
    }

    public MenuComposizioneGuidata getMenu() {
        return menu;
    }

    public int getnTurno() {
        return nTurno;
    }

    /**
     * Lowest turno among the products, or 1 when the line has none; the loop path starts at
     * Integer.MAX_VALUE so the first product always replaces it.
     */
    public int getMinTurni() {
        int r = adapterMenu.isEmpty() ? 1 : Integer.MAX_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            r = adapterMenu.stream().mapToInt(SezioneProdotto::getnTurno).min().orElse(1);
        } else {
            for (SezioneProdotto p : adapterMenu) {
                if (r > p.getnTurno()) {
                    r = p.getnTurno();
                }
            }
        }

        return r;
    }

    /**
     * Highest turno among the products, or 1 when empty; for example, turni 2, 1 and 3 give 3.
     */
    public int getMaxTurni() {
        int turno = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            turno = adapterMenu.stream().mapToInt(SezioneProdotto::getnTurno).max().orElse(1);
        } else {
            for (SezioneProdotto p : adapterMenu) {
                if (turno < p.getnTurno()) {
                    turno = p.getnTurno();
                }
            }
        }

        return turno;
    }

    /**
     * Same maximum but ignoring entries equal to sap, so it gives the highest turno of the other
     * products, and 1 if sap is the only one.
     */
    public int getMaxTurni(SezioneProdotto sap) {
        int turno = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            turno = adapterMenu.stream().filter(i -> !sap.equals(i)).mapToInt(SezioneProdotto::getnTurno).max().orElse(1);
        } else {
            for (SezioneProdotto p : adapterMenu) {
                if (!sap.equals(p)) {
                    if (turno < p.getnTurno()) {
                        turno = p.getnTurno();
                    }
                }
            }
        }

        return turno;
    }

    /**
     * Falls back to the line's own nTurno when no product is present; otherwise it returns the
     * highest product turno, not nTurno.
     */
    public int getCurrentTurno() {
        int turno = nTurno;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!adapterMenu.isEmpty())
                turno = adapterMenu.stream().mapToInt(SezioneProdotto::getnTurno).max().getAsInt();
            else
                turno = nTurno;
        } else {
            if (!adapterMenu.isEmpty())
                turno = getMaxTurni();
        }

        return turno;
    }

    /**
     * True when at least one product's turno differs from the minimum; for example, turni 1, 1 and
     * 2 give true, and 2, 2 give false.
     */
    public boolean isTurniDifferent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !adapterMenu.isEmpty() && (adapterMenu.stream().mapToInt(SezioneProdotto::getnTurno).anyMatch(x -> x != getMinTurni()));
        } else {
            if (adapterMenu.isEmpty())
                return false;
            for (SezioneProdotto s : adapterMenu) {
                if (s.getnTurno() != getMinTurni())
                    return true;
            }

            return false;
        }
    }

    /**
     * Metodo di check per riportare al valore giusto il numero di turni della riga.
     */
    public int checkTurno() {
        // With mixed turni the minimum is returned and the products are left untouched. Otherwise
        // every product is forced to the line's nTurno, which is then returned.
        if (isTurniDifferent()) {
            return getMinTurni();
        } else if (!isTurniDifferent()) {
            for (SezioneProdotto p : adapterMenu) {
                p.setnTurno(getnTurno());
            }
        }
        return getnTurno();
    }

    public int getIdListino() {
        return idListino;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public int incrementaQty() {
        qty++;

        return qty;
    }

    /**
     * Quantity never drops below 1 through this method; the new value is returned either way.
     */
    public int decrementaQty() {
        if (qty > 1) {
            qty--;
        }

        return qty;
    }


    /**
     * @return Prezzo del menu
     */
    public double getPrezzoMenu() {
        return prezzoMenu;
    }

    /**
     * @return Metodo che ritorna la sommatoria dei sovraprezzi settati per ogni prodotto delle sezioni
     */
    public double getSumSovraprezzo() {
        double totale = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only positive-priced non-extra products count, each weighted by its own quantity;
            // for example, price 1.5 with qty 2 adds 3.0. Extras are summed separately by
            // getSumExtra.
            totale = getAdapterMenu().stream().filter(x -> x.getPrezzo() > 0 && !x.hasExtra()).mapToDouble(x -> x.getPrezzo() * x.getQty()).sum();
        } else {
            ArrayList<SezioneProdotto> prodotti = Utils.filterItems(getAdapterMenu(), x -> x.getPrezzo() > 0 && !x.hasExtra());
            for (SezioneProdotto p : prodotti) {
                totale += (p.getPrezzo() * p.getQty());
            }
        }

        return totale;
    }

    public double getSumExtra() {
        double extra = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            extra = getAdapterMenu().stream().filter(x -> x.getPrezzo() > 0 && x.hasExtra()).mapToDouble(x -> x.getPrezzo() * x.getQty()).sum();
        } else {
            ArrayList<SezioneProdotto> prodotti = Utils.filterItems(getAdapterMenu(), x -> x.getPrezzo() > 0 && x.hasExtra());
            for (SezioneProdotto p : prodotti) {
                extra += (p.getPrezzo() * p.getQty());
            }
        }

        return extra;
    }

    /**
     * Each associated movement's price is multiplied by the quantity of the product that owns it,
     * and the result is rounded to 2 decimals half-up. For example, 0.333 × 3 = 0.999 becomes
     * 1.00.
     */
    public double getTotaleMovimentiAggiuntivi() {
        double totale = 0;
        for (SezioneProdotto sezioneProdotto : getAdapterMenu()) {
            for (MovimentoRisto r : sezioneProdotto.getMovimentiAssociati()) {
                totale += (r.getPrezzo() * sezioneProdotto.getQty());
            }
        }

        return Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP);
    }

    public double getTotaleMenuQty() {
        // For all-you-can-eat and guest-composition menus only the base price is multiplied by
        // qty, and the additions count once. Otherwise the whole per-menu total is multiplied.
        // With qty 2, price 10 and additions 3, the first gives 23 and the second 26.
        if (menu.getTipoMenu() == MenuAbstract.MENU_ALL_Y_CAN_EAT || menu.getTipoMenu() == MenuAbstract.MENU_COMPOSIZIONE_OSPITE) {
            return (getQty() * getPrezzoMenu()) + (getSumExtra() + getSumSovraprezzo() + getTotaleMovimentiAggiuntivi());
        } else {
            return getQty() * (getPrezzoMenu() + getSumExtra() + getSumSovraprezzo() + getTotaleMovimentiAggiuntivi());
        }
    }

    /**
     * Total for a single menu, with the quantity ignored.
     */
    public double getTotaleMenuQty1() {
        return getPrezzoMenu() + getSumExtra() + getSumSovraprezzo() + getTotaleMovimentiAggiuntivi();
    }

    /**
     * Metodo che controlla se all'interno della lista vi sono prodotti stampati
     *
     * @return True se almeno un prodotto è stato stampato
     */
    public boolean haveStampato() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getAdapterMenu().stream().anyMatch(SezioneProdotto::isStampato);
        } else {
            for (SezioneProdotto a : getAdapterMenu()) {
                if (a.isStampato()) {
                    return true;
                }
            }

            return false;
        }
    }

    public int getTotalePezziSezione(SezioneMenu sezioneMenu) {
        return getTotalePezziSezione(sezioneMenu.getId());
    }

    /**
     * Extras are never counted. In CALCOLO_MAX_MIN_SEZ_QTY mode the quantities are summed and
     * converted to int; otherwise rows are counted. For example, products with qty 2 and 1 give 3
     * in quantity mode and 2 in row mode. A section with no list gives 0.
     */
    public int getTotalePezziSezione(long sezione) {
        int calcSezione = menu.getCalcQtaSezione();
        if (calcSezione == MenuAbstract.CALCOLO_MAX_MIN_SEZ_QTY) {
            if (getMenuItems().get(sezione) == null)
                return 0;
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return (int) getMenuItems().get(sezione).stream().filter(x -> !x.hasExtra()).mapToDouble(SezioneProdotto::getQty).sum();
                } else {
                    int sum = 0;
                    for (SezioneProdotto splist : getMenuItems().get(sezione)) {
                        if (!splist.hasExtra())
                            sum += (int) splist.getQty();
                    }
                    return sum;
                }
            }
        } else {
            if (getMenuItems().get(sezione) == null)
                return 0;
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return (int) getMenuItems().get(sezione).stream().filter(x -> !x.hasExtra()).count();
                } else {
                    int sum = 0;
                    for (SezioneProdotto splist : getMenuItems().get(sezione)) {
                        if (!splist.hasExtra())
                            sum++;
                    }
                    return sum;
                }
            }
        }
    }

    /**
     * Controllo per verificare se dopo aggiunto l'articolo abbiamo superato o meno la quantità massima di
     * prodotti da inserire nella lista.
     *
     * @return True se il prodotto può essere aggiunto correttamente
     */
    public boolean isNotMaxLimitSezione(SezioneProdotto s) {
        // Extras bypass the section maximum entirely.
        if (s.hasExtra())
            return true;
        else {
            int calcSezione = menu.getCalcQtaSezione();
            if (calcSezione == MenuAbstract.CALCOLO_MAX_MIN_SEZ_QTY) {
                if (getMenuItems().get(s.getSezione().getId()) == null)
                    return s.getSezione().getMaxEntry() >= s.getQty();
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The candidate is excluded from the existing entries via equals and then
                        // added back with its own qty, so an item already in the list is not
                        // counted twice. For example, with max 3 and others totalling 2, qty 1
                        // passes and qty 2 fails.
                        return (getMenuItems().get(s.getSezione().getId()).stream().filter(x -> !x.hasExtra() && !s.equals(x)).mapToDouble(SezioneProdotto::getQty).sum() + s.getQty()) <= s.getSezione().getMaxEntry();
                    } else {
                        double qt = 0;
                        qt += s.getQty();

                        for (SezioneProdotto sp : getMenuItems().get(s.getSezione().getId())) {
                            if (!sp.hasExtra() && !s.equals(sp)) {
                                qt += sp.getQty();
                            }
                        }
                        return qt <= s.getSezione().getMaxEntry();
                    }
                }
            } else {
                if (getMenuItems().get(s.getSezione().getId()) == null)
                    return s.getSezione().getMaxEntry() >= 1;
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Row mode counts the other non-extra rows plus one for the candidate,
                        // whatever its quantity.
                        return (getMenuItems().get(s.getSezione().getId()).stream().filter(x -> !x.hasExtra() && !s.equals(x)).count() + 1) <= s.getSezione().getMaxEntry();
                    } else {
                        int qt = 0;
                        qt++;

                        for (SezioneProdotto sp : getMenuItems().get(s.getSezione().getId())) {
                            if (!sp.hasExtra() && !s.equals(sp)) {
                                qt++;
                            }
                        }
                        return qt <= s.getSezione().getMaxEntry();
                    }
                }
            }
        }
    }

    public boolean isProdottoPresente(SezioneProdotto s) {
        if (getMenuItems() == null || getMenuItems().get(s.getSezione().getId()) == null)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A match needs the same product id and the same extra flag, so one product can be
            // present both as an extra and as a normal choice.
            return getMenuItems().get(s.getSezione().getId()).stream().anyMatch(x -> x.getProdotto().getId() == s.getProdotto().getId() && x.hasExtra() == s.hasExtra());
        } else {
            for (SezioneProdotto p : getMenuItems().get(s.getSezione().getId())) {
                if (p.getProdotto().getId() == s.getProdotto().getId() && p.hasExtra() == s.hasExtra())
                    return true;
            }

            return false;
        }
    }

    /**
     * Rimuove dalle sezioni i prodotti non ancora stampati e riporta la quantità a 1
     *
     * @return Numero di prodotti rimossi
     */
    public int emptyAll() {
        int pezziRimossi = 0;
        // Unprinted items are first gathered in toRemove and removed after the loop, which avoids
        // modifying a list while iterating it. Section keys stay in menuItems even when their
        // lists become empty.
        for (int i = 0; i < menuItems.size(); i++) {
            ArrayList<SezioneProdotto> toRemove = new ArrayList<>();
            for (SezioneProdotto s : menuItems.get(menuItems.keyAt(i))) {
                if (!s.isStampato()) {
                    toRemove.add(s);
                    pezziRimossi++;
                }
            }
            menuItems.get(menuItems.keyAt(i)).removeAll(toRemove);
        }
        popolaAdapterMenu();
        qty = 1;

        return pezziRimossi;
    }


    /**
     * @return Prodotti suddivisi a seconda della sezione di riferimento
     */
    public LongSparseArray<ArrayList<SezioneProdotto>> getMenuItems() {
        return menuItems;
    }

    /**
     * Metodo che popola l'adapterMenu con i valori dei prodotti della sezione
     */
    public void popolaAdapterMenu() {
        // Rebuilds the flat list from scratch in menuItems key order; LongSparseArray keeps its
        // keys sorted ascending.
        adapterMenu.clear();
        for (int i = 0; i < menuItems.size(); i++) {
            adapterMenu.addAll(menuItems.get(menuItems.keyAt(i)));
        }
    }

    public ArrayList<SezioneProdotto> getAdapterMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Sorts the shared list in place on every call. The sort is stable, so products within
            // one section keep their insertion order.
            adapterMenu.sort(Comparator.comparing(x -> x.getSezione().getOrdinamento()));
        } else {
            Collections.sort(adapterMenu, (object1, object2) -> Integer.compare(object1.getSezione().getOrdinamento(), object2.getSezione().getOrdinamento()));
        }
        return adapterMenu;
    }

    /**
     * Performs exactly the same in-place sort and returns the same list as getAdapterMenu.
     */
    public ArrayList<SezioneProdotto> getAdapterMenuMov() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            adapterMenu.sort(Comparator.comparing(x -> x.getSezione().getOrdinamento()));
        } else {
            Collections.sort(adapterMenu, (object1, object2) -> Integer.compare(object1.getSezione().getOrdinamento(), object2.getSezione().getOrdinamento()));
        }
        return adapterMenu;
    }

    public void addItems(long idSezione, ArrayList<SezioneProdotto> prodotti) {
        // The section list is created on first use.
        if (menuItems.get(idSezione) == null)
            menuItems.append(idSezione, new ArrayList<>());

        menuItems.get(idSezione).addAll(prodotti);
        popolaAdapterMenu();
    }

    public void addItem(long idSezione, SezioneProdotto prodotto) {
        if (menuItems.get(idSezione) == null)
            menuItems.append(idSezione, new ArrayList<>());

        menuItems.get(idSezione).add(prodotto);
        popolaAdapterMenu();
    }

    /**
     * Removes a single occurrence matched by equals, and drops the section key once its list is
     * empty so later lookups return null.
     */
    public void remove(SezioneProdotto s) {
        if (menuItems.get(s.getSezione().getId()) != null) {
            menuItems.get(s.getSezione().getId()).remove(s);
            if (menuItems.get(s.getSezione().getId()).isEmpty())
                menuItems.remove(s.getSezione().getId());
        }

        popolaAdapterMenu();
    }

    public void removeAll(SezioneProdotto s) {
        if (menuItems.get(s.getSezione().getId()) != null) {
            // Removes every entry of the section with the same product id, whether extra or not,
            // unlike remove, which drops only one.
            ArrayList<SezioneProdotto> collect = Utils.filterItems(menuItems.get(s.getSezione().getId()), x -> x.getProdotto().getId() == s.getProdotto().getId());
            menuItems.get(s.getSezione().getId()).removeAll(collect);

            if (menuItems.get(s.getSezione().getId()).isEmpty())
                menuItems.remove(s.getSezione().getId());
        }

        popolaAdapterMenu();
    }

    /**
     * Stores the given array itself rather than a copy, so later changes made through it must be
     * followed by updateItems.
     */
    public void setMenuItems(LongSparseArray<ArrayList<SezioneProdotto>> menuItems) {
        this.menuItems = menuItems;
        popolaAdapterMenu();
    }

    public long getIdMenu() {
        return idMenu;
    }

    /**
     * Counts pieces with the same per-section rule as getTotalePezziSezione, added across all
     * sections.
     */
    public int getPezziMenu() {
        int pezzi = 0;
        //Scorro le sezioni
        for (int i = 0; i < getMenuItems().size(); i++) {
            pezzi += getTotalePezziSezione(getMenuItems().keyAt(i));
        }

        return pezzi;
    }

    public void updateItems() {
        popolaAdapterMenu();
    }

    /**
     * Each section gets a new list, but the SezioneProdotto objects and the menu are shared with
     * this line. Changing a product, for example its turno through checkTurno, therefore affects
     * both lines.
     */
    public ItemListaMenuComposizione copy() {
        ItemListaMenuComposizione i = new ItemListaMenuComposizione(getQty(), getIdListino(), getIdMenu(),
                getPrezzoMenu(), getMenu(), nTurno);
        LongSparseArray<ArrayList<SezioneProdotto>> newMenuItems = new LongSparseArray<>();
        for (int g = 0; g < getMenuItems().size(); g++) {
            long key = getMenuItems().keyAt(g);

            newMenuItems.append(key, new ArrayList<>(getMenuItems().get(key)));
        }

        i.setMenuItems(newMenuItems);

        return i;
    }
}
