/*
 * Tracks one product's stock at a pv: the fixed esistenza read at construction and a running
 * currEsistenzaScaricata raised by addInVendita. The three ...Str getters format these as text,
 * printing whole numbers without decimals and fractional ones through Utils.decimalFormat.
 */
package it.brasabex.mobipos_order.models;

import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

public class ProductStock {

    private final String pv;
    private final String codiceProdotto;
    private final String descrizioneProdotto;

    private final double esistenza;
    private double currEsistenzaScaricata;

    public ProductStock(String pv, String codiceProdotto, String descrizioneProdotto, double esistenza, double currEsistenzaScaricata) {
        this.pv = pv;
        this.codiceProdotto = codiceProdotto;
        this.descrizioneProdotto = descrizioneProdotto;
        this.esistenza = esistenza;
        this.currEsistenzaScaricata = currEsistenzaScaricata;
    }

    /**
     * Missing keys fall back to "" for text and 0 for numbers, so a partial object still builds.
     */
    public ProductStock(JSONObject json) {
        this.pv = json.optString("pv", "");
        this.codiceProdotto = json.optString("codice", "");
        this.descrizioneProdotto = json.optString("descrizione", "");
        this.esistenza = json.optDouble("esistenza", 0);
        this.currEsistenzaScaricata = json.optDouble("currEsistenzaScaricata", 0);
    }

    /**
     * Adds to the running total; a negative argument lowers it.
     */
    public void addInVendita(double addInVendita){
        this.currEsistenzaScaricata += addInVendita;
    }

    public String getCodiceProdotto() {
        return codiceProdotto;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    /**
     * Gives "" when the total is 0; 3.0 prints as "3", while 2.5 goes through Utils.decimalFormat.
     */
    public String getCurrEsistenzaScaricataStr(){
        if(currEsistenzaScaricata != 0 && (currEsistenzaScaricata % 1) != 0)
            return Utils.decimalFormat(currEsistenzaScaricata);
        else {
            if(currEsistenzaScaricata != 0)
                return String.valueOf((long)currEsistenzaScaricata);
        }
        return "";
    }

    /**
     * Empty while the running total is 0; otherwise prints esistenza minus that total, e.g. 10 and
     * 3 give "7".
     */
    public String getEsistenzaTotStr(){
        if(currEsistenzaScaricata != 0){
            double valore = Utils.substract(esistenza, currEsistenzaScaricata);
            if((valore % 1) != 0)
                return Utils.decimalFormat(valore);
            else
                return String.valueOf((long)valore);
        }
        return "";
    }

    /**
     * Unlike the other two getters, this one prints 0 as "0" rather than "".
     */
    public String getEsistenzaStr(){
        if((esistenza % 1) != 0)
            return Utils.decimalFormat(esistenza);
        else
            return String.valueOf((long)esistenza);
    }

    public String getPuntoVendita() {
        return pv;
    }
}
