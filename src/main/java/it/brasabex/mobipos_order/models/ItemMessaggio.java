/*
 * Bundles one message: text, a bitmap, the waiter and the table it concerns, plus a list of
 * selected order items. The selection list is created empty and owned by this object.
 * setSelezionati replaces its contents rather than the list itself, so a reference taken from
 * getSelezionati keeps seeing the current selection.
 */
package it.brasabex.mobipos_order.models;

import android.graphics.Bitmap;

import it.brasabex.mobipos_order.models.tavoli.Tavolo;

import java.util.ArrayList;

public class ItemMessaggio {
    private final String textMessage;
    private final Bitmap bitmap;
    private final Cameriere cameriere;
    private final Tavolo tavolo;
    private final ArrayList<StpComanda> selezionati;

    public ItemMessaggio(String textMessage, Bitmap bitmap, Cameriere cameriere, Tavolo tavolo) {
        this.textMessage = textMessage;
        this.bitmap = bitmap;
        this.cameriere = cameriere;
        this.tavolo = tavolo;
        this.selezionati = new ArrayList<>();
    }

    public ArrayList<StpComanda> getSelezionati() {
        return selezionati;
    }

    /**
     * Clears first, then copies. Passing the list returned by getSelezionati would empty it before
     * the copy and leave nothing.
     */
    public void setSelezionati(ArrayList<StpComanda> list) {
        this.selezionati.clear();
        this.selezionati.addAll(list);
    }

    public String getTextMessage() {
        return textMessage;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Cameriere getCameriere() {
        return cameriere;
    }

    public Tavolo getTavolo() {
        return tavolo;
    }
}
