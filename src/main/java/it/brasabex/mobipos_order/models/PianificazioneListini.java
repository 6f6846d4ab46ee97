/*
 * Pairs a listino id and description with the idSale it applies to, given either as a ready list
 * or as a comma-separated string parsed into Long values.
 */
package it.brasabex.mobipos_order.models;

import it.brasabex.utilslibrary.DateController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PianificazioneListini {

    public static final SimpleDateFormat formatOre = DateController.getInternationalPatterHour();

    private final long id;
    private final int idListino;
    private final String descrizione;
    private final ArrayList<Long> idSale;

    public PianificazioneListini(long id, int idListino, String descrizione, String idSale) {
        // Parses the string before delegating, e.g. "1,4,7" becomes [1, 4, 7].
        this(id, idListino, descrizione, traduceStringToInteger(idSale));
    }

    public PianificazioneListini(long id, int idListino, String descrizione, ArrayList<Long> idSale) {
        this.id = id;
        this.idListino = idListino;
        this.descrizione = descrizione;
        this.idSale = idSale;
    }

    /**
     * Each piece goes to Long.parseLong untrimmed, so an empty string, an empty piece or a space
     * as in "1, 4" throws NumberFormatException.
     */
    private static ArrayList<Long> traduceStringToInteger(String idSale) {
        ArrayList<Long> sale = new ArrayList<>();
        for(String id : idSale.split(","))
            sale.add(Long.parseLong(id));
        return sale;
    }

    public long getId() {
        return id;
    }

    public int getIdListino() {
        return idListino;
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in this object.
     */
    public ArrayList<Long> getIdSale() {
        return idSale;
    }
}
