/*
 * Describes a cover or service charge tied to a room. It holds ids, a VAT id, a description, a
 * percentage, and an amount that, unlike the rest, can change after construction through
 * setImporto. toString renders COPERTO by its amount and currency symbol, and SERVIZIO by its
 * percentage.
 */
package it.brasabex.mobipos_order.models;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.utilslibrary.Utils;

public class CopService {

    private final long idCoperto, idSala;
    private final String descrizione;
    private final double percentuale;
    private final int idIva;
    private final Type type;
    private double importo;

    public CopService(long idCoperto, Type type, int idIva, long idSala, double importo, double percentuale, String descrizione) {
        this.idCoperto = idCoperto;
        this.idSala = idSala;
        this.descrizione = descrizione;
        this.importo = importo;
        this.percentuale = percentuale;
        this.idIva = idIva;
        this.type = type;
    }

    public int getIdIva() {
        return idIva;
    }

    public long getIdCoperto() {
        return idCoperto;
    }

    public long getIdSala() {
        return idSala;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getImporto() {
        return importo;
    }

    public double getPercentuale() {
        return percentuale;
    }

    public Type getType() {
        return type;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    @Override
    public String toString() {
        // For example, a COPERTO shows its description, the amount formatted by
        // Utils.decimalFormat, then the currency symbol. A SERVIZIO shows the percentage followed
        // by " %" and ignores importo.
        return descrizione + " " + (type.equals(Type.COPERTO) ? (Utils.decimalFormat(importo) + " " + DigitUtils.currencySymbol()) : Utils.decimalFormat(percentuale) + " %");
    }

    /**
     * Each type carries an integer code, 10 or 20, read through getVal rather than the ordinal.
     */
    public enum Type {
        COPERTO(10), SERVIZIO(20);

        private final int val;

        Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }
}
