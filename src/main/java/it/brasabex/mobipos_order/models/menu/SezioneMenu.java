/*
 * Models one section of a menu: its ordering, its description, the minimum and maximum number of
 * choices, and the list of SezioneProdotto entries offered in it. The min and max limits are
 * multiplied by a menu quantity that starts at 1, so raising that quantity widens the allowed
 * range. Entries with a positive extra can be tested for or pulled out as a separate list. Android
 * N and above use streams for this, and older releases use a plain loop.
 */
package it.brasabex.mobipos_order.models.menu;

import android.os.Build;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class SezioneMenu {

    /**
     * Stored by reference from the constructor with no copy, and every query here reads it
     * directly.
     */
    private final ArrayList<SezioneProdotto> prodotti;
    private final int minEntry, maxEntry, ordinamento;
    private final String descrizione;
    private final long idProd;
    private long id;
    private int qtaMenu;

    public SezioneMenu(int ordinamento, int minEntry, int maxEntry, String descrizione, ArrayList<SezioneProdotto> prodotti) {
        // Sets id and idProd to 0; id can be assigned later through setId.
        this(0, 0, ordinamento, minEntry, maxEntry, descrizione, prodotti);
    }

    public SezioneMenu(long id, long idProd, int ordinamento, int minEntry, int maxEntry, String descrizione, ArrayList<SezioneProdotto> prodotti) {
        this.id = id;
        this.idProd = idProd;
        this.ordinamento = ordinamento;
        this.minEntry = minEntry;
        this.maxEntry = maxEntry;
        this.descrizione = descrizione;
        this.prodotti = prodotti;
        // Starts at 1, so getMinEntry and getMaxEntry return the raw limits until setQtaMenu
        // changes it.
        this.qtaMenu = 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdProd() {
        return idProd;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    public int getMinEntry() {
        // Example: minEntry 1 with qtaMenu 3 gives 3, and maxEntry 2 would give 6.
        return minEntry * getQtaMenu();
    }

    public int getMaxEntry() {
        return maxEntry * getQtaMenu();
    }

    public String getDescrizione() {
        return descrizione;
    }

    public boolean hasExtra() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // True only when at least one entry has extra above 0; an empty list gives false.
            return prodotti.stream().anyMatch(prodotto -> prodotto.getExtra() > 0d);
        } else {
            for (SezioneProdotto prodotto : prodotti) {
                if (prodotto.getExtra() > 0d)
                    return true;
            }
        }
        return false;
    }

    public ArrayList<SezioneProdotto> getSezioneExtra() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Keeps the entries with extra above 0, in list order.
            return (ArrayList<SezioneProdotto>) prodotti.stream().filter(prodotto -> prodotto.getExtra() > 0d).collect(Collectors.toList());
        } else {
            ArrayList<SezioneProdotto> sezioniExtra = new ArrayList<>();
            // On this path a null list yields an empty result.
            if (prodotti != null) {
                for (SezioneProdotto prodotto : prodotti) {
                    if (prodotto.getExtra() > 0d)
                        sezioniExtra.add(prodotto);
                }
            }
            return sezioniExtra;
        }
    }

    public ArrayList<SezioneProdotto> getProdotti() {
        return prodotti;
    }

    public int getQtaMenu() {
        return qtaMenu;
    }

    public void setQtaMenu(int qtaMenu) {
        // Scales both limits at once; 0 makes both of them 0.
        this.qtaMenu = qtaMenu;
    }
}
