/*
 * Holds the outcome of a card payment at a POS terminal: the result code, message, receipt text,
 * copies to print and amount, all fixed at construction and exportable as JSON.
 */
package it.brasabex.mobipos_order.epayments;

import it.brasabex.utilslibrary.Precision;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class PaymentPosResult {
    private final String idPayment;
    private final String resultPayment;
    private final String message;
    private final String ricevuta;
    private final double totale;
    private final int copie;

    /**
     * Shorthand for a result with no payment id, which is stored as an empty string.
     */
    public PaymentPosResult(String resultPayment, String message, String ricevuta, int copie, double totale) {
        this("", resultPayment, message, ricevuta, copie, totale);
    }

    public PaymentPosResult(String idPayment, String resultPayment, String message, String ricevuta, int copie, double totale) {
        this.idPayment = idPayment;
        this.resultPayment = resultPayment;
        this.message = message;
        this.ricevuta = ricevuta;
        this.totale = totale;
        this.copie = copie;
    }

    public int getCopie() {
        return copie;
    }

    public String getResultPayment() {
        return resultPayment;
    }

    public String getMessage() {
        return message;
    }

    public String getRicevuta() {
        return ricevuta;
    }

    /**
     * A receipt is printed only when there is receipt text and at least one copy; a null or empty
     * receipt, or copies of 0 or less, gives false.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean printRicevuta() {
        if (ricevuta == null || ricevuta.isEmpty() || copie <= 0)
            return false;
        return true;
    }

    /**
     * Rounds half up to two decimals on every read, so 10.126 becomes 10.13; the stored value
     * stays unrounded.
     */
    public double getTotale() {
        return Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP);
    }

    public String getIdPayment() {
        return idPayment;
    }

    /**
     * Writes the unrounded total, and stores the result code under the key
     * resultPaymentTransaction rather than under the field's name.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("idPayment", idPayment);
        jsonObject.put("resultPaymentTransaction", resultPayment);
        jsonObject.put("message", message);
        jsonObject.put("ricevuta", ricevuta);
        jsonObject.put("totale", totale);
        jsonObject.put("copie", copie);
        return jsonObject;
    }
}
